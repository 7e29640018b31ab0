package com.symeren.rel4dmt_ide;

class AFragHeadEmg extends AFragHead {
    AFragHeadEmg(MainActivity Activity, String Text) {
        // An EMG header with the device badge, control id 20100000, and the given title.
        super(Activity, 20100000, Text, /*NoDevice*/false);
    }
}
