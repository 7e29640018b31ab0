/*
 * Passes everything to AFragInfoPuxAnal, giving false as its fourth constructor argument.
 */
package com.symeren.rel4dmt_ide;

class AFragInfoPu2Anal extends AFragInfoPuxAnal {
    AFragInfoPu2Anal(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, _Rec, _Doc, false);
    }
}
