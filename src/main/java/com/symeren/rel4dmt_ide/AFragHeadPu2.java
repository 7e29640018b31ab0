package com.symeren.rel4dmt_ide;

class AFragHeadPu2 extends AFragHead {
    AFragHeadPu2(MainActivity Activity, String Text) {
        // A Pu2 header with the device badge; it uses the same control id 30100000 as the Pu1
        // header.
        super(Activity, 30100000, Text, /*NoDevice*/false);
    }
}
