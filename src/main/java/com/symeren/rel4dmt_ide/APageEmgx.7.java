package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

class APageEmgx extends ACtrl {
    static final int NumDevsMax = Math.min(8, 8);
    private static int GsclL, GsclR;
    static final Rect[] lModls = new Rect[NumDevsMax],
            lChnls = new Rect[NumDevsMax],
            lGrphs = new Rect[NumDevsMax],
            lInfos = new Rect[NumDevsMax];
    static final String[] mBodyChnlNames = {"CH.01", "CH.02", "CH.03", "CH.04", "CH.05", "CH.06", "CH.07", "CH.08",
            "CH.09", "CH.10", "CH.11", "CH.12", "CH.13", "CH.14", "CH.15", "CH.16"};
    static final String[] mGrpModeNames = {"BPF", "RMS", "FFT", "%MVIC", "\u0394%MVIC", "\u0394RMS"};
    private static final String[] _emgHardNames = {"E001", "E002", "E003", "E004"};

    private Bitmap _commonButton1, _commonButton2;
    static class MainLaneInfo {
        boolean mEnabled;
        int mIndex;
        final EmgxInfo[] mViceInfos = new EmgxInfo[2];
        int GrpMode = 1;

        /**
         * Returns 0 whenever the main lane is disabled. Every mViceInfos entry must be non-null.
         */
        int GetNumEnabledViceLanes() {
            if (!mEnabled)
                return 0;

            int num = 0;
            for (int i = 0, ii = mViceInfos.length; i < ii; i++) {
                if (mViceInfos[i].mEnabled)
                    num++;
            }
            return num;
        }
    }
    private MainLaneInfo[] mMainLaneInfos = new MainLaneInfo[MaxNumMainLane];

    final EmgxInfo[] mInfos = new EmgxInfo[NumDevsMax];
    int mMode = 0;
    private boolean mFirstRender = true;
    private int mExerIndex = 0;
    private final AUiValue uTimeWindowText = new AUiValue();
    private final AUiValue uImbalCenterText = new AUiValue();
    final Rect _rcImbalanceTempRectGrph = new Rect();
    final Rect _rcImbalanceTempRectInfo = new Rect();
    private AUiValue[] _uMuscleNames = new AUiValue[NumDevsMax];

    AViewIdex mView = AViewIdex.This;

    private void DrawBodyPanel(Canvas canvas, Paint p, UiSet uiRoot, UiSet uiDown) {
        // -1 means no press on this control. Every command id here is at least 200, so -1 never
        // matches a button.
        final int uiDownId = uiDown != null && uiDown.Ctrl == this ? uiDown.CtrlId : -1;

        // Info columns: the left half for even lanes, the right half for odd lanes.
        int InfoL = lInfos[0].left, InfoR = lInfos[0].right,
                L2 = InfoL, R2 = (InfoL + InfoR) / 2,
                L3 = R2, R3 = InfoR;

        for (int d = 0; d < NumDevsMax; d++) {
            // Lanes 0..7 map to four main lanes of two vice lanes each, e.g. d = 5 is main 2, vice
            // 1. mMainLaneInfos[0..3] and their mViceInfos must be non-null.
            int iMain = d / 2;
            MainLaneInfo m = mMainLaneInfos[iMain];
            if (!m.mEnabled)
                continue;
            int iVice = d % 2;
            EmgxInfo info = m.mViceInfos[iVice];

            // Device name.
            if (iVice == 0) {
                Rect rcModl = lModls[iMain];
                ACtrlUtil.AutoResetUserTextSize = xPels(32);
                ACtrlUtil.Label(canvas, p, rcModl.left, rcModl.top, rcModl.right, rcModl.bottom, _emgHardNames[iMain],
                        0, HtmlColor(0x6D6D6D));
            }

            // Channel
            Rect rcChnl = lChnls[d];
            int ChnlW = xPels(64);
            int Margin = Math.max(1, xPels(4));
            // Channel text fits a third of the button width or of the row height, whichever is
            // smaller.
            float TextSize = Math.min(ChnlW / 3f, rcChnl.height() / 3f);
            for (int btn = 0, bn = 2; btn < bn; btn++) {
                ACtrlUtil.ButtonFlatColor = HtmlColor(0xCCCCCC);
                String ChnlT;
                int cmd;
                if (btn == 0) {
                    ChnlT = mBodyChnlNames[d];
                    // Selected device index.
                    cmd = d + 200;
                    ACtrlUtil.ButtonTextColor = !info.isEnabled() ? HtmlColor(0x7E7E7E) :
                            (iVice == 0) ? HtmlColor(0x016CBA) : HtmlColor(0xD43737);
                } else {
                    if (_uMuscleNames[d] == null)
                        _uMuscleNames[d] = new AUiValue();
                    if (info.mMuscle < 0 || info.mMuscle >= muscleNames.length) {
                        ChnlT = "Muscle";
                    } else {
                        // The cache key packs muscle and side, e.g. muscle 12 with mMuscleDir 1
                        // gives 1012. It stays unique only while muscle indices are below 1000.
                        if (!_uMuscleNames[d].Check(info.mMuscle + info.mMuscleDir * 1000)) {
                            _uMuscleNames[d].Text(muscleNames[info.mMuscle] +
                                    ((info.mMuscleDir == 0) ? "\u24C1" : "\u24C7"));
                        }
                        ChnlT = _uMuscleNames[d].Text();
                    }

                    // Muscle selection.
                    cmd = d + 1000;
                    ACtrlUtil.ButtonTextColor = HtmlColor(0x5D5D5D);
                }

                ACtrlUtil.AutoResetMaxTextSize = xPels(32);
                int T = rcChnl.top;
                int B = rcChnl.bottom;
                int L, R;
                if (btn == 0) {
                    L = rcChnl.left;
                    R = rcChnl.left + ChnlW;
                } else {
                    L = rcChnl.left + ChnlW + Margin;
                    R = rcChnl.right;
                }
                boolean itemPushed = cmd >= 0 && uiDownId == cmd;
                UiUtil.DrawTextButton(canvas, p, this, uiRoot, cmd,
                        L, T, R, B, null, 0, 0f, itemPushed ? _commonButton2 : _commonButton1);
                p.setTextSize(TextSize);
                p.setColor(ACtrlUtil.ButtonTextColor);
                float yChnl = rcChnl.exactCenterY();
                if (btn == 0)
                    Utils.DrawTextSingle(canvas, (L + R) * .5f, yChnl, 17, ChnlT, p);
                else
                    Utils.DrawTextMultiRect(canvas, L + Margin, T, R - Margin, B, 17, ChnlT, 1f, p);
            }

            if (mMode == 4) {
                if (d == mExerIndex) {
                    int l = rcChnl.left, t = rcChnl.top, r = rcChnl.right, b = rcChnl.bottom;
                    Utils.DrawRect(canvas, l - 2, t - 2, r + 2, b + 2, 0xFFFF0000, /* filled = */ false, p);
                }
            } else {
                // While saving, or when the lane is off, nothing below is drawn for this lane.
                if (AIdex.mSaving || !info.isEnabled())
                    continue;
                // Pair bounds: d & ~1 is the even lane of the pair and d | 1 the odd one, e.g. d =
                // 5 gives 4 and 5. A disabled partner collapses the span to lane d alone.
                int dTop = !mInfos[d & ~1].isEnabled() ? d : d & ~1;
                int dBot = !mInfos[d | 1].isEnabled() ? d : d | 1;

                int GrpLT = lGrphs[dTop].top;
                int grppG = lGrphs[dBot].bottom;
                // The info frame is drawn once per pair. The even lane draws it across both lanes,
                // and an odd lane draws its own only when its partner is disabled. Otherwise the
                // even lane has already covered it.
                if ((d & 1) == 0 || !mInfos[d ^ 1].isEnabled()) {
                    Utils.DrawRect(canvas, lInfos[d].left, GrpLT, lInfos[d].right, grppG, HtmlColor(0xFFFFFF), true, p);
                    Utils.DrawRect(canvas, lInfos[d].left, GrpLT, lInfos[d].right, grppG, HtmlColor(0x959595), false, p);
                }

                // Imbalance mode renders only from the even lane of an enabled pair.
                if (mMode == 3 && ((d & 1) != 0 || !mInfos[d ^ 1].isEnabled()))
                    continue;

                // Render
                GetDeviceIconIndex(d);
                EmgxInfo Info = mInfos[d];
                Rect rcGrph;

                if (mMode == 3 /* Imbalance */) {
                    // The pair shares one graph spanning both lanes.
                    rcGrph = _rcImbalanceTempRectGrph;
                    Rect rcInfo = _rcImbalanceTempRectInfo;
                    rcGrph.set(lGrphs[d]);
                    // The pair graph stretches from the even lane's top to the odd lane's bottom.
                    rcGrph.bottom = lGrphs[d + 1].bottom;
                    rcInfo.set(lInfos[d]);
                    rcInfo.bottom = lInfos[d + 1].bottom;
                } else {
                    rcGrph = lGrphs[d];
                }

                // Register graph.
                if (uiRoot.FindFast(this, d + 300) == null)
                    uiRoot.Add(new RectF(rcGrph), this, d + 300);

                int GrpMode = GetGrpMode(d);
                EmgRecx mRec = mView.mEmgRecs[d];
                EmgTest mDoc = mView.mEmgTest[d];
                final TS RefTs = mDoc.RefTs();
                final int IntDps = EmgTest.IntDps(mRec.Dps);
                boolean IsFft = GrpMode == 2 /* FFT */;

                mDoc.Range_CheckAndCalculate(mRec, mMode);
                Utils.DrawRect(canvas, rcGrph, 0xFF000000, false, p);
                switch (GrpMode) {
                    case 0: // BPF
                        Up_RenderRaw(canvas, p, true, d, rcGrph);
                        break;
                    case 1: // RMS
                        Up_RenderRms(canvas, p, true, d, rcGrph);
                        break;
                    case 2: // FFT
                        // The spectrum is computed lazily and only once. If it still comes back
                        // null, a stronger white veil replaces the spectrum.
                        if (mDoc.FftArray == null)
                            mDoc.Fft_Calculate(mRec);
                        // Render the spectrum only once it has been calculated.
                        if (mDoc.FftArray != null) {
                            Up_RenderFft(canvas, p, d, rcGrph);
                            Utils.DrawRect(canvas, rcGrph, 0x44FFFFFF, true, p);
                        } else {
                            Utils.DrawRect(canvas, rcGrph, 0x88FFFFFF, true, p);
                        }
                        Up_RenderRms(canvas, p, false, d, rcGrph);
                        // The hint appears only when the test has stopped and no spectrum could be
                        // produced.
                        if (!mDoc.IsRunning() && mDoc.FftArray == null) {
                            Rect rp = rcGrph;
                            p.setColor(0xFF444444);
                            float Font = Math.min(rp.width() / 25f, rp.height() / 5f);
                            p.setTextSize(Font);
                            Utils.DrawTextSingle(canvas, rp.centerX(), rp.top + rp.height() * .25f, 17,
                                    "Out of evaluative range.", p);
                        }
                        break;
                    case 3: // %MVIC
                        Up_RenderRmsThres(canvas, p, true, d, rcGrph);
                        break;
                    case 4: // Diff %MVIC
                        Up_RenderRmsThresDiff(canvas, p, true, d, d + 1, rcGrph);
                        break;
                    case 5: // Diff RMSs
                        Up_RenderRmsDiff(canvas, p, true, d, d + 1, rcGrph);
                        break;
                    default:
                        break;
                }

                // Font
                {
                    // The label font is the smallest of 22 px, a fifth of the graph height and a
                    // twenty-fifth of its width.
                    float FontE = Math.min(xPels(22), Math.min(rcGrph.height() / 5f, rcGrph.width() / 25f));
                    float L = rcGrph.left - xPels(11);
                    float MgnV = FontE * .1f;
                    p.setTextSize(FontE);
                    // DPS
                    if (!IsFft) {
                        p.setColor(0xFF888888);
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma.
                        String TxtDps = String.format("DPS: %.1f", mRec.Dps);
                        Utils.DrawTextSingle(canvas, L, rcGrph.bottom - MgnV, 34, TxtDps, p);
                    }
                    // Time division
                    if (!IsFft) {
                        if (!uTimeWindowText.Check(RefTs.Window))
                            uTimeWindowText.Text(String.format("TDIV: %.1fs", RefTs.Window * .1f));
                        Utils.DrawTextSingle(canvas, L, rcGrph.top + MgnV, 2, uTimeWindowText.Text(), p);
                    }
                    // Mode name
                    float RawSpc = rcGrph.left + rcGrph.width() * .35f;
                    String ModeText = mGrpModeNames[GrpMode];
                    int modeForeColor = GrpMode != 0 ? Utils.Darken(0xFFFF0000) : 0xFF0000FF;
                    p.setColor(modeForeColor);
                    if (IsFft)
                        Utils.DrawTextSingle(canvas, RawSpc, rcGrph.top + MgnV, 1, ModeText, p);
                    else
                        Utils.DrawTextSingle(canvas, RawSpc, rcGrph.bottom - MgnV, 33, ModeText, p);
                    // Difference value of the pair at the last read sample.
                    if (GrpMode >= 4) {
                        EmgRecx mRecDiv = mView.mEmgRecs[d];
                        EmgTest mDocDiv = mView.mEmgTest[d];
                        EmgRecx mRecDiv2 = mView.mEmgRecs[d ^ 1];
                        EmgTest mDocDiv2 = mView.mEmgTest[d ^ 1];
                        // This is the last sample read by both lanes, clamped so an empty record
                        // gives index 0. For example, Dat_Read 10 and 7 give Idx 6.
                        final int Idx = Math.min(Math.max(0, mRecDiv.Dat_Read - 1), Math.max(0, mRecDiv2.Dat_Read - 1));
                        boolean Mvic = (GrpMode == 4);
                        final float Vall = EmgTest.RngDiff_GetValue(Mvic ? 1 : 0, mDocDiv, mRecDiv, mDocDiv2, mRecDiv2, Idx);

                        // The offset separates the %MVIC and RMS keys, so switching GrpMode
                        // re-formats the text even when Vall is unchanged.
                        if (!uImbalCenterText.Check((Mvic ? 100000 : 200000) + Vall)) {
                            if (Mvic)
                                uImbalCenterText.Text(String.format("%.1f%%", Vall));
                            else
                                uImbalCenterText.Text(String.format("%.1f%s", Vall, "\u33b6"));
                        }

                        p.setTextSize(Math.min(xPels(72), Math.min(rcGrph.height() / 5f, rcGrph.width() / 25f)));
                        p.setColor(0xFF444444);
                        Utils.DrawTextSingle(canvas, rcGrph.centerX(), rcGrph.centerY(), 17,
                                uImbalCenterText.Text(), p);
                    }
                }
                // Gain scale buttons: + on the upper half, - on the lower half.
                {
                    int GsclT = rcGrph.top;
                    // The gap is 5% of the height, at least 1 px. The minus button ends on the
                    // graph bottom, with the rounding remainder left in the gap. For example,
                    // height 101 gives gap 5 and halves of 48: plus spans 0..48 and minus spans
                    // 53..101.
                    int gsclGap = Math.max(1, Math.round(rcGrph.height() * .05f));
                    int gsclHalfH = (rcGrph.height() - gsclGap) / 2;
                    int gsclLocalNegT = gsclHalfH + (rcGrph.height() - (gsclHalfH + gsclHalfH));
                    int LocalCmd;
                    ACtrlUtil.ButtonFlatColor = HtmlColor(0xE8E8E8);
                    ACtrlUtil.ButtonTextColor = 0xFF000000;

                    ACtrlUtil.AutoResetUserTextSize = xPels(30);
                    ACtrlUtil.CmdButton(canvas, p, uiRoot, this, (LocalCmd = d + 500), GsclL, GsclT, GsclR, GsclT + gsclHalfH,
                            "+", uiDownId == LocalCmd ? 1f : 0f);

                    ACtrlUtil.AutoResetUserTextSize = xPels(30);
                    ACtrlUtil.CmdButton(canvas, p, uiRoot, this, (LocalCmd = d + 400), GsclL, GsclT + gsclLocalNegT, GsclR,
                            GsclT + gsclLocalNegT + gsclHalfH, "-", uiDownId == LocalCmd ? 1f : 0f);
                }

                // Infos
                {
                    // Even lanes write in the left info column and odd lanes in the right one.
                    int infoTextL = ((d & 1) == 0) ? L2 : L3;
                    int infoTextR = ((d & 1) == 0) ? R2 : R3;
                    int InfoT = GrpLT;
                    int infoB = grppG;

                    int InfoColor = ((d & 1) == 0) ? HtmlColor(0x016CBA) : HtmlColor(0xD43737);
                    float MvicApply = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
                    // For different mode render different info.

                    // Mode MVIC
                    if (mMode == 0) {
                        // Starting from mFirstRender forces the full text to be built on the first
                        // frame even when no cached value differs.
                        boolean Changed = mFirstRender;
                        if (mFirstRender || !Info.uMaMvic.Check(Info.mMvic)) {
                            Changed = true;
                            Info.uMaMvic.Text(String.format("%.1f", Info.mMvic));
                        }
                        if (mFirstRender || !Info.uMaMvicTemp.Check(Info.mMvicTemp)) {
                            Changed = true;
                            Info.uMaMvicTemp.Text(String.format("%.1f", Info.mMvicTemp));
                        }
                        if (mFirstRender || !Info.uMaMinRms.Check(mDoc.RngStats_Min)) {
                            Changed = true;
                            Info.uMaMinRms.Text(String.format("%.1f", mDoc.RngStats_Min) + "\u33b6");
                        }
                        if (mFirstRender || !Info.uMaMaxRms.Check(mDoc.RngStats_Max)) {
                            Changed = true;
                            Info.uMaMaxRms.Text(String.format("%.1f", mDoc.RngStats_Max) + "\u33b6");
                        }
                        if (mFirstRender || !Info.uMaAvrRms.Check(mDoc.RngStats_Avr)) {
                            Changed = true;
                            Info.uMaAvrRms.Text(String.format("%.1f", mDoc.RngStats_Avr) + "\u33b6");
                        }
                        // -1 stands in while range mode is on. Toggling the mode then changes the
                        // key and refreshes the text.
                        if (mFirstRender || !Info.uMaOneRms.Check(AIdex.mRangeMode ? -1f : mDoc.m1.VarOne)) {
                            Changed = true;
                            Info.uMaOneRms.Text(AIdex.mRangeMode ? "-\u33b6" : String.format("%.1f", mDoc.m1.VarOne) + "\u33b6");
                        }
                        // This scales RMS to percent of MVIC, e.g. MvicApply 200 makes 50 read as
                        // 25%. A zero MvicApply gives Infinity or NaN in float math, not an
                        // exception.
                        float FullScale = 100 / MvicApply;
                        if (mFirstRender || !Info.uMaMinRto.Check(mDoc.RngStats_Min * FullScale)) {
                            Changed = true;
                            Info.uMaMinRto.Text(String.format("%.1f", mDoc.RngStats_Min * FullScale) + "%");
                        }
                        if (mFirstRender || !Info.uMaMaxRto.Check(mDoc.RngStats_Max * FullScale)) {
                            Changed = true;
                            Info.uMaMaxRto.Text(String.format("%.1f", mDoc.RngStats_Max * FullScale) + "%");
                        }
                        if (mFirstRender || !Info.uMaAvrRto.Check(mDoc.RngStats_Avr * FullScale)) {
                            Changed = true;
                            Info.uMaAvrRto.Text(String.format("%.1f", mDoc.RngStats_Avr * FullScale) + "%");
                        }
                        if (mFirstRender || !Info.uMaOneRto.Check(AIdex.mRangeMode ? -1f : mDoc.m1.VarOne * FullScale)) {
                            Changed = true;
                            Info.uMaOneRto.Text(AIdex.mRangeMode ? "-%" : String.format("%.1f", mDoc.m1.VarOne * FullScale) + "%");
                        }
                        if (Changed) {
                            // With no temporary MVIC, the layout drops the bracketed second value.
                            if (Info.mMvicTemp == 0f)
                                Info.uMaInfo.Map("Text", String.format("`808080`MVIC:\r\n``%s\r\n\r\n`808080`Mean:\r\n``%s(%s)\r\n\r\n`808080`Max:\r\n``%s(%s)\r\n\r\n`808080`Min:\r\n``%s(%s)\r\n\r\n`808080`Point:\r\n``%s(%s)",
                                        Info.uMaMvic.Text() + "\u33b6", Info.uMaAvrRms.Text(), Info.uMaAvrRto.Text(), Info.uMaMaxRms.Text(), Info.uMaMaxRto.Text(), Info.uMaMinRms.Text(), Info.uMaMinRto.Text(), Info.uMaOneRms.Text(), Info.uMaOneRto.Text()));
                            else
                                Info.uMaInfo.Map("Text", String.format("`808080`MVIC:\r\n``%s(%s)\r\n\r\n`808080`Mean:\r\n``%s(%s)\r\n\r\n`808080`Max:\r\n``%s(%s)\r\n\r\n`808080`Min:\r\n``%s(%s)\r\n\r\n`808080`Point:\r\n``%s(%s)",
                                        Info.uMaMvic.Text() + "\u33b6", Info.uMaMvicTemp.Text() + "\u33b6", Info.uMaAvrRms.Text(), Info.uMaAvrRto.Text(), Info.uMaMaxRms.Text(), Info.uMaMaxRto.Text(), Info.uMaMinRms.Text(), Info.uMaMinRto.Text(), Info.uMaOneRms.Text(), Info.uMaOneRto.Text()));
                        }
                        // Save and Load bracket the style overrides, so later buttons get the
                        // previous ACtrlUtil styling back.
                        ACtrlUtil.Save();
                        ACtrlUtil.ButtonFlatColor = 0;
                        ACtrlUtil.ButtonShadowColor = 0;
                        ACtrlUtil.ButtonTextColor = InfoColor;
                        ACtrlUtil.AutoResetUserTextSize = xPels(30);
                        ACtrlUtil.CmdButton(canvas, p, uiRoot, this, d + 600, infoTextL, InfoT, infoTextR, infoB,
                                Info.uMaInfo.Text(), uiDownId == d + 700 ? 1f : 0f);
                        ACtrlUtil.Load();
                    }
                    // Mode reaction time
                    else if (mMode == 1) {
                        boolean Changed;
                        // The text is rebuilt when uiValidate reports a change or on the first
                        // frame. The SD multiplier check below can also force a rebuild.
                        if (mFirstRender || mDoc.m2.uiValidate(RefTs, mRec.TotalSeconds(), MvicApply))
                            Changed = true;
                        else
                            Changed = false;

                        if (!Info.uRtSdMul.Check(mDoc.m2.CfgSd)) {
                            Changed = true;
                            Info.uRtSdMul.Text(String.format("%d SD", mDoc.m2.CfgSd));
                        }
                        if (Changed) {
                            Info.uRtInfo.Map("Text", String.format("%s\r\n\r\n`808080`Reference Value:\r\n``%s\r\n\r\n`808080`Stimulation Time:\r\n``%s\r\n\r\n`808080`Reaction Time:\r\n``%s",
                                    Info.uRtSdMul.Text(), mDoc.m2.uVarRef.Text(), mDoc.m2.uVarStmTime.Text(), mDoc.m2.uVarRacTime.Text()));
                        }
                        ACtrlUtil.Save();
                        ACtrlUtil.ButtonFlatColor = 0;
                        ACtrlUtil.ButtonShadowColor = 0;
                        ACtrlUtil.ButtonTextColor = InfoColor;
                        ACtrlUtil.AutoResetUserTextSize = xPels(30);
                        ACtrlUtil.CmdButton(canvas, p, uiRoot, this, d + 600, infoTextL, InfoT, infoTextR, infoB,
                                Info.uRtInfo.Text(), uiDownId == d + 700 ? 1f : 0f);
                        ACtrlUtil.Load();
                    }
                    // Mode ratio times
                    else if (mMode == 2) {
                        boolean Changed = mFirstRender;
                        for (int ri = 0, rn = 5; ri < rn; ri++) {
                            if (!Info.uMfRatios[ri].Check(mDoc.Win_RatioIndices[ri])) {
                                Changed = true;
                                // An index of 0 means the level was not reached. Otherwise the
                                // time after the peak is in seconds, e.g. index 1500, Win_MaxIdx
                                // 1000 and IntDps 1000 give "0.50s".
                                Info.uMfRatios[ri].Text(mDoc.Win_RatioIndices[ri] == 0 ? "N/A" : String.format("%.2fs", (mDoc.Win_RatioIndices[ri] - mDoc.Win_MaxIdx) / (float) IntDps));
                            }
                        }

                        if (Changed) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0, ii = 5; i < ii; i++) {
                                // The labels run from 90% down to 50%, with a line break after the
                                // third, e.g. "90%: a 80%: b 70%: c\r\n60%: d 50%: e".
                                sb.append(String.valueOf(90 - i * 10)).append("%: ").append(Info.uMfRatios[i].Text());
                                if (i < ii - 1) {
                                    if (i % 3 == 2)
                                        sb.append("\r\n");
                                    else
                                        sb.append(" ");
                                }
                            }
                            Info.uMfInfo.Map("Text", sb.toString());
                        }

                        ACtrlUtil.Save();
                        ACtrlUtil.ButtonFlatColor = 0;
                        ACtrlUtil.ButtonShadowColor = 0;
                        ACtrlUtil.ButtonTextColor = InfoColor;
                        ACtrlUtil.AutoResetUserTextSize = xPels(30);
                        ACtrlUtil.CmdButton(canvas, p, uiRoot, this, d + 700, infoTextL, InfoT, infoTextR, infoB,
                                Info.uMfInfo.Text(), uiDownId == d + 700 ? 1f : 0f);
                        ACtrlUtil.Load();
                    }
                    // Imbalance mode uses the pair lanes of EMG.
                    else if (mMode == 3) {
                        for (int dghi = 0, dghi2 = 2; dghi < dghi2; dghi++) {
                            int dgh = dghi == 0 ? d : d ^ 1;
                            // This reassigns Info, so code after this loop sees the odd lane's
                            // entry.
                            Info = mInfos[dgh];

                            infoTextL = ((dgh & 1) == 0) ? L2 : L3;
                            infoTextR = ((dgh & 1) == 0) ? R2 : R3;

                            InfoColor = ((dgh & 1) == 0) ? HtmlColor(0x016CBA) : HtmlColor(0xD43737);
                            String Sym = (dghi == 0) ? "%" : "\u33b6";
                            EmgTest.RangeAvrMaxMin rngVar;
                            boolean Changed;

                            rngVar = (dghi == 0) ? mDoc.RngDiffP : mDoc.RngDiffV;
                            Changed = mFirstRender;
                            if (mFirstRender || !Info.uMaMvic.Check(MvicApply)) {
                                Changed = true;
                                Info.uMaMvic.Text(String.format("%.1f", MvicApply));
                            }
                            if (mFirstRender || !Info.uMaMinRms.Check(rngVar.Min)) {
                                Changed = true;
                                Info.uMaMinRms.Text(String.format("%.1f", rngVar.Min) + Sym);
                            }
                            if (mFirstRender || !Info.uMaMaxRms.Check(rngVar.Max)) {
                                Changed = true;
                                Info.uMaMaxRms.Text(String.format("%.1f", rngVar.Max) + Sym);
                            }
                            if (mFirstRender || !Info.uMaAvrRms.Check(rngVar.Avr)) {
                                Changed = true;
                                Info.uMaAvrRms.Text(String.format("%.1f", rngVar.Avr) + Sym);
                            }
                            if (dghi == 0) {
                                if (mFirstRender || !Info.uMaOneRms.Check(AIdex.mRangeMode ? -1f : mDoc.imbalanceOneRatio)) {
                                    Changed = true;
                                    Info.uMaOneRms.Text(AIdex.mRangeMode ? "-%" : String.format("%.1f", mDoc.imbalanceOneRatio) + "%");
                                }
                            } else {
                                if (mFirstRender || !Info.uMaOneRms.Check(AIdex.mRangeMode ? -1f : mDoc.imbalanceOneValue)) {
                                    Changed = true;
                                    Info.uMaOneRms.Text(AIdex.mRangeMode ? "-\u33b6" : String.format("%.1f", mDoc.imbalanceOneValue) + "\u33b6");
                                }
                            }
                            if (Changed) {
                                Info.uMaInfo.Map("Text", String.format("`808080`1. Difference V - %s\r\n\r\nMean:\r\n``%s\r\n\r\n`808080`Max:\r\n``%s\r\n\r\n`808080`Min:\r\n``%s\r\n\r\n`808080`2. Time:\r\n``%s\r\n\r\n`808080`3. Reference V:\r\n``%s",
                                        Sym, Info.uMaAvrRms.Text(), Info.uMaMaxRms.Text(), Info.uMaMinRms.Text(), Info.uMaOneRms.Text(), Info.uMaMvic.Text() + "\u33b6"));
                            }
                            ACtrlUtil.Save();
                            ACtrlUtil.ButtonFlatColor = 0;
                            ACtrlUtil.ButtonShadowColor = 0;
                            ACtrlUtil.ButtonTextColor = InfoColor;
                            ACtrlUtil.AutoResetUserTextSize = xPels(30);
                            ACtrlUtil.CmdButton(canvas, p, uiRoot, this, d + 700, infoTextL, InfoT, infoTextR, infoB,
                                    Info.uMaInfo.Text(), uiDownId == d + 700 ? 1f : 0f);
                            ACtrlUtil.Load();
                        }
                    }
                }
            }
        }

        // The exercise panel is drawn after all lanes, so it paints over them.
        if (mMode == 4) {
            DrawBodyPanel_Exercise(canvas, p, uiRoot, uiDown);
        }
    }
}
