/*
 * Builds a fragment from a Pu2 header, a test diagram and a test info pane, gives the last two the
 * same record and document, and keeps both in mRec and mDoc.
 */
package com.symeren.rel4dmt_ide;

class AFragPu2Test extends AFrag {

    AFragPu2Test(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc,
            String Title) {

        super(Activity, CtrlId,
                new AFragHeadPu2(Activity, Title),
                new AFragDiagPu2Test(Activity, _Rec, _Doc),
                new AFragInfoPu2Test(Activity, _Rec, _Doc)  );

        mRec = _Rec;
        mDoc = _Doc;
    }
}
