package com.symeren.rel4dmt_ide;

class AFragHeadPu1 extends AFragHead {
    AFragHeadPu1(MainActivity Activity, String Text) {
        // A Pu1 header with the device badge, control id 30100000, and the given title.
        super(Activity, 30100000, Text, /*NoDevice*/false);
    }
}
