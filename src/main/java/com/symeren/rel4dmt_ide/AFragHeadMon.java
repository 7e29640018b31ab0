package com.symeren.rel4dmt_ide;

class AFragHeadMon extends AFragHead {
    AFragHeadMon(MainActivity Activity, String Text) {
        // A monitor header with the device badge, control id 10100000, and the given title.
        super(Activity, 10100000, Text, /*NoDevice*/false);
    }
}
