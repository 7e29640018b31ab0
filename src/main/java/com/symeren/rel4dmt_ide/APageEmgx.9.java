package com.symeren.rel4dmt_ide;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class APageEmgx extends ACtrl {

	AViewIdex mView = AViewIdex.This;
	private static int Up_NumVertexSamples_Raw = 16384;

	private int mUiCtrlDevice = -1;

	void Up_RenderGraph(Canvas c, Paint p, Rect rc, int DataType, float VScale, float GOff, float DOff, int NumVerticesMax, int LineColor, float LineWidth, int NumVGrids, int VGridLineColor, int VGridTextColor, boolean VGridTextLeft, boolean VGridUnitInteger, int NumHDivs, int HDivLineColor, int D, int Dx) {
		Utils.DrawRect(c, rc, 0xFFFFFFFF, true, p);
		EmgRecx mRec = mView.mEmgRecs[D];
		EmgRecx mRec2 = mView.mEmgRecs[Dx];
		EmgTest mDoc = mView.mEmgTest[D];
		EmgTest mDoc2 = mView.mEmgTest[Dx];
		int rw = rc.width(), rh = rc.height();
		boolean FirstVertex;
		// Screen y grows downward, so the scale is negative; a span of VScale data units fills the
		// full height.
		float SclY = -rh / VScale;
		float LineL = rc.left, LineR = rc.right - 1, LineT = rc.top, LineB = rc.bottom - 1;
		// Baseline sits GOff of the height above the bottom; e.g. GOff 0.5, rh 200, bottom 300
		// gives AddY 199.
		int i, AddX = rc.left, AddY = Math.round(rc.bottom - 1 - rh * GOff);
		float OStrokeW;
		float CompFilterCoef1, CompFilterCoef2, CompFilterd;
		float MaxSinWidth;
		boolean CompForLow, CompSinWidthMajor;
		TS RefTs = AIdex.mAppTs;
		synchronized (mRec.Dat_Sync) {
			float VertexX1, VertexY1, VertexX2, VertexY2, VertexYSub1, VertexData;
			int iVert, NumVertexSamples;
			float ToThresRatio, ToThresRatio2, Thres, Thres2;
			PagedCacheFile SPoolBuf, FPoolBuf, XPoolBuf;
			switch (DataType) {
			case 11: case 12: SPoolBuf = null; FPoolBuf = mRec.Rms_PoolFile.fm; XPoolBuf = mRec2.Rms_PoolFile.fm; break;
			case 10: case 1: SPoolBuf = null; FPoolBuf = mRec.Rms_PoolFile.fm; XPoolBuf = null; break;
			case 0: SPoolBuf = mRec.Dat_PoolFile.fm; FPoolBuf = null; XPoolBuf = null; break;
			// Other data types leave only the white background, returning before the paint or
			// canvas state is changed.
			default: return;
			}
			int xData, DataFrom, DataTo;
			int SumDataBeg = -1, SumDataEnd = -1;
			DataTo = mRec.Dat_Read - 1;
			FirstVertex = true;
			// Differenced types stop at the shorter of the two recordings so both buffers hold
			// every index read.
			if (DataType == 11 || DataType == 12) DataTo = Math.min(DataTo, mRec2.Dat_Read - 1);
			// Scales values to percent of threshold; e.g. Thres 50 gives ratio 2, so a value of 25
			// shows as 50%.
			Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres); ToThresRatio = 100.f / Thres;
			Thres2 = mDoc2.GetApplyMvic(mRec2, mDoc2.RmsThres); ToThresRatio2 = 100f / Thres2;
			Paint.Style RStyle = Paint.Style.STROKE, OStyle = p.getStyle();
			if (OStyle != RStyle) p.setStyle(RStyle);
			OStrokeW = p.getStrokeWidth();
			p.setStrokeWidth(LineWidth);
			p.setColor(LineColor);
			// The clip is restored before the grids are drawn, so labels placed left of rc stay
			// visible.
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			VertexX2 = VertexY2 = 0;
			float CompVertWid;
			NumVertexSamples = Math.min(rw, NumVerticesMax);
			DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec, rc.left, rc, false)));
			CompForLow = true; CompSinWidthMajor = true; CompFilterd = 0;
			{
				float _Dpp; boolean doDiffer;
				// Filter weight is vertices per sample in the window, capped at 1; e.g. 400
				// vertices over 4000 samples gives 0.1 new, 0.9 kept.
				_Dpp = mRec.TimeToData(RefTs.Window); CompFilterCoef2 = Math.min(1, NumVertexSamples / _Dpp); CompFilterCoef1 = 1 - CompFilterCoef2;
				doDiffer = _Dpp > NumVertexSamples;
				// skip the vertices that lie before the start of the data
				for (iVert = 0; iVert <= NumVertexSamples; iVert++) {
					if (UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false) >= 0) break;
				}
				if (doDiffer) {
					// more samples than vertices: each vertex takes the sample that deviates most from the filtered signal
					for (; iVert <= NumVertexSamples; ++iVert) {
						float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
						if (fIndex > DataTo) break;
						xData = (int) fIndex;
						if (SumDataBeg < 0) SumDataBeg = xData;
						if (SumDataEnd < xData) SumDataEnd = xData;
						if (DataType == 10) VertexData = (SPoolBuf != null ? Cache_Int16(SPoolBuf, xData) : Cache_Float(FPoolBuf, xData)) * ToThresRatio;
						else if (DataType == 11) VertexData = (SPoolBuf != null ? Cache_Int16(SPoolBuf, xData) : Cache_Float(FPoolBuf, xData)) * ToThresRatio - Cache_Float(XPoolBuf, xData) * ToThresRatio2;
						else if (DataType == 12) VertexData = (SPoolBuf != null ? Cache_Int16(SPoolBuf, xData) : Cache_Float(FPoolBuf, xData)) - Cache_Float(XPoolBuf, xData);
						else VertexData = (SPoolBuf != null ? Cache_Int16(SPoolBuf, xData) : Cache_Float(FPoolBuf, xData));
						MaxSinWidth = 0;
						// DataFrom moves past each vertex's sample, so every sample feeds the
						// filter once and none between vertices is dropped.
						for (i = Math.min(xData, DataFrom); i <= xData; ++i) {
							if (DataType == 10) VertexYSub1 = (SPoolBuf != null ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i)) * ToThresRatio;
							else if (DataType == 11) VertexYSub1 = (SPoolBuf != null ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i)) * ToThresRatio - Cache_Float(XPoolBuf, i) * ToThresRatio2;
							else if (DataType == 12) VertexYSub1 = (SPoolBuf != null ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i)) - Cache_Float(XPoolBuf, i);
							else VertexYSub1 = (SPoolBuf != null ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i));
							CompFilterd = CompFilterd * CompFilterCoef1 + VertexYSub1 * CompFilterCoef2;
							CompVertWid = VertexYSub1 - CompFilterd;
							if (CompVertWid < 0) CompVertWid = -CompVertWid;
							// With CompSinWidthMajor set, the largest deviation on either side
							// wins; otherwise only the side picked by CompForLow counts.
							if (CompSinWidthMajor || CompForLow == (VertexYSub1 - CompFilterd < 0)) if (CompVertWid > MaxSinWidth) {
								MaxSinWidth = CompVertWid;
								VertexData = VertexYSub1;
							}
						}
						CompForLow = !CompForLow;
						DataFrom = xData + 1;
						VertexX1 = VertexX2;
						VertexY1 = VertexY2;
						// Uses rw - 1 so the last vertex lands on the rightmost pixel inside the
						// clip.
						VertexX2 = AddX + ((rw - 1) * iVert / NumVertexSamples);
						VertexY2 = AddY + (VertexData - DOff) * SclY;
						if (FirstVertex) FirstVertex = false;
						else c.drawLine(VertexX1, VertexY1, VertexX2, VertexY2, p);
					}
				} else for (; iVert <= NumVertexSamples; ++iVert) {
					// interpolate between the two samples around the vertex
					float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
					if (fIndex > DataTo) {
						break;
					}
					xData = (int) fIndex;
					int i1 = xData, i2 = xData + 1;
					// The last vertex may fall on DataTo itself; clamping keeps the second sample
					// within read data.
					if (i2 > DataTo) i2 = DataTo;
					if (SumDataBeg < 0) SumDataBeg = i1;
					if (SumDataEnd < i2) SumDataEnd = i2;
					float fLerp = fIndex - xData;
					if (fLerp < 0) fLerp = 0;
					else if (fLerp > 1) fLerp = 1;
					float Data1, Data2, Data1X = 0, Data2X = 0;
					if (SPoolBuf != null) {
						Data1 = Cache_Int16(SPoolBuf, i1);
						Data2 = Cache_Int16(SPoolBuf, i2);
					} else {
						Data1 = Cache_Float(FPoolBuf, i1);
						Data2 = Cache_Float(FPoolBuf, i2);
						if (DataType == 11 || DataType == 12) {
							Data1X = Cache_Float(XPoolBuf, i1);
							Data2X = Cache_Float(XPoolBuf, i2);
						}
					}
					VertexData = (Data2 - Data1) * fLerp + Data1;
					if (DataType == 10) VertexData *= ToThresRatio;
					else if (DataType == 11) VertexData = VertexData * ToThresRatio - (Data1X + (Data2X - Data1X) * fLerp) * ToThresRatio2;
					else if (DataType == 12) VertexData -= Data1X + (Data2X - Data1X) * fLerp;
					VertexX1 = VertexX2;
					VertexY1 = VertexY2;
					VertexX2 = AddX + ((rw - 1) * iVert / NumVertexSamples);
					VertexY2 = AddY + (VertexData - DOff) * SclY;
					if (FirstVertex) FirstVertex = false;
					else c.drawLine(VertexX1, VertexY1, VertexX2, VertexY2, p);
				}
			}
			c.restore();
			if (OStyle != RStyle) p.setStyle(OStyle);
			p.setStrokeWidth(OStrokeW);
			if (DataType == 0) {
				if (mDoc.RawOffsetAuto && SumDataBeg >= 0) {
					// Cal and Adj RawOffset
					long Sum = 0;
					SPoolBuf.position(SumDataBeg);
					// Reads consecutive shorts from SumDataBeg, so the range must stay contiguous.
					for (i = SumDataBeg; i <= SumDataEnd; Sum += (long) SPoolBuf.getShort(), i++) ;
					float Avr;
					Avr = (float)(Sum / (double)(SumDataEnd - SumDataBeg + 1));
					// Moves the offset 5% toward the visible mean each frame; e.g. offset 0, mean
					// 100 gives 5.
					mDoc.RawOffset += (Avr - mDoc.RawOffset) * 0.05f;
				}

			}
		} // ~RawData Lock

		// draw grids
		if (NumHDivs > 0) {
			p.setColor(HDivLineColor);
			for (i = 0; i < NumHDivs; i++) {
				int x = rc.left + rw * i / NumHDivs;
				c.drawLine(x, LineT, x, LineB, p);
			}
		}
		if (NumVGrids > 0) {
			float TextR, TextSize = Math.min(xPels(22), Math.min(rw / 25f, rh / (float) NumVGrids * 0.5f));
			TextR = rc.left - xPels(11);
			float y, ZeroY = rh * GOff, OutY, Units;
			p.setTextSize(TextSize);
			for (i = 0; i < NumVGrids; i++) {
				// Lines are evenly spaced without touching the edges; e.g. 3 grids, rh 200 give y
				// 50, 100, 150.
				y = (float)(i + 1) / (NumVGrids + 1) * rh; Units = DOff + (y - ZeroY) * VScale / rh; OutY = LineB - y;
				if (VGridLineColor != 0) {
					p.setColor(VGridLineColor);
					c.drawLine(LineL, OutY, LineR, OutY, p);
				}
				if (VGridTextColor != 0) {
					String Text;
					if (DataType == 10 || DataType == 11) Text = String.format("%.1f", Units) + "%";
					else if (VGridUnitInteger) Text = Math.round(Units) + "㎶";
					else Text = String.format("%.1f", Units) + "㎶";
					p.setColor(VGridTextColor);
					Utils.DrawTextSingle(c, TextR, OutY, 0x12, Text, p);
				}
			}
		}
	}

	void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
		EmgTest mDoc = mView.mEmgTest[D];
		boolean Ctrling = mUiCtrlDevice == D;
		// Raw view allows at most 2048 vertices, centres the baseline and derives line width from
		// 0.75% of the height, bounded by 1 and 3.
		Up_RenderGraph(c, p, rc, 0, mDoc.RawScale, 0.5f, mDoc.RawOffset, Up_NumVertexSamples_Raw / 8, 0xFF4488FF, Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f)), 3, 0xFFCCCCCC, Ctrling ? 0xFFFF0000 : 0xFF888888, true, false, 10, 0xFFCCCCCC, D, D);
	}
}
