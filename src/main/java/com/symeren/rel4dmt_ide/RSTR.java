/*
 * Fixed user-facing status texts; OnConnect toasts ConnectionFailed when a connection attempt
 * fails.
 */
package com.symeren.rel4dmt_ide;

class RSTR {     // --------------------------------------------------- class: R.STR

    static final String AutoConnectingRecentDevice = "Auto connecting recent device...";
    static final String ConnectionFailed = "Connection failed";
    static final String ReadingDeviceConfig = "Reading device config...";
    static final String ReadDeviceConfigDone = "Got device config";
}
