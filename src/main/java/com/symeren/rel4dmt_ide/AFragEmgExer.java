/*
 * Builds an exercise fragment from an EMG header titled "Exercise" and exercise diagram and info
 * parts that share one record and document.
 */
package com.symeren.rel4dmt_ide;

class AFragEmgExer extends AFrag {
    AFragEmgExer(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc) {
        super(
            Activity, CtrlId,
            new AFragHeadEmg(Activity, "Exercise"), //head
            new AFragDiagEmgExer(Activity, _Rec, _Doc), //diag
            new AFragInfoEmgExer(Activity, _Rec, _Doc)); //info
        mRec = _Rec; mDoc = _Doc;
    }
}
