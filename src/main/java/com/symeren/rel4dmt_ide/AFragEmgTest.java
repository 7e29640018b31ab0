/*
 * Builds a test fragment from an EMG header with a caller-supplied title and test diagram and info
 * parts sharing one record and document. While a test is running, it adds a red blink over the
 * fragment.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class AFragEmgTest extends AFrag {
    AFragEmgTest(MainActivity Activity, int CtrlId, ARecx _Rec, ADocx _Doc, String Title) {
        super(
            Activity, CtrlId,
            new AFragHeadEmg(Activity, Title), //head
            new AFragDiagEmgTest(Activity, _Rec, _Doc), //diag
            new AFragInfoEmgTest(Activity, _Rec, _Doc)); //info
        mRec = _Rec; mDoc = _Doc;
    }
    @Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        super.OnDraw(c, p, UiRoot, UiDown);
        if (mDoc.IsRunning()) {
            if ((((AFragDiagEmgTest)mDiag).GetEmgMode()) == 1) {
                Rect rc = mCtrlRectOut; //fill icon blink
                long NotifyElapsed =
                        System.currentTimeMillis()-ADocx.EmgTestStartNotifyMs;
                // The blink only happens in EMG mode 1, during the first 1500 ms after the notify
                // time. At 600 ms elapsed, 600%500=100 is under 250, so the rectangle is filled;
                // at 800 ms, 300 leaves it blank.
                if (NotifyElapsed<1500 && (int)NotifyElapsed%500<250)
                    Utils.DrawRect(c, rc, 0xFFFF0000, true, p);
            }
        }
    }
}
