/*
 * A base info panel that holds IDD (initially -1) and gives a margin of 2% of its height, rounded.
 */
package com.symeren.rel4dmt_ide;

class AFragInfo extends ACtrl {
    AFragInfo(MainActivity Activity, int CtrlId) {
        super(Activity, CtrlId);
    }
    int IDD = -1;
    int GetGeneralMargin() {
        return Math.round(mCtrlRect.height() * 0.02f);
    }
}
