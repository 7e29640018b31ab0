package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import java.util.Arrays;

class APageEmgx extends ACtrl
{
	static final int NumDevsMax = Math.min(8, 8);
	static final Rect lSect = new Rect();
	static final Rect lTime = new Rect();
	static final Rect[] lGrphs = new Rect[NumDevsMax];
	private static int PageL;
	private static int PageR;
	private static int MiniB;
	private static int TimeH;
	private static int StatT;

	static int mReservedCmd = -1;

	private MainLaneInfo[] mMainLaneInfos = new MainLaneInfo[MaxNumMainLane];

	AViewIdex mView = AViewIdex.This;

	static class MainLaneInfo
	{
		boolean mEnabled;
		int mIndex;
		final EmgxInfo[] mViceInfos = new EmgxInfo[2];
		int GrpMode = 1;

		int GetNumEnabledViceLanes()
		{
			// A disabled main lane counts as zero, whatever its vice flags say.
			if (!mEnabled)
				return 0;
			int num = 0;
			for (int iVice = 0; iVice < 2; iVice++)
			{
				if (mViceInfos[iVice].mEnabled)
					num++;
			}
			return num;
		}
	}

	int mMode = 0;
	int NumTicks;
	final long[] mTickMils = new long[128];

	private boolean mFirstRender = true;
	private int Up_CtrlCmd = -1;
	private Bitmap _commonButton1;
	private Bitmap _commonButton2;

	final UiSelectPicker uiSelectPicker = new UiSelectPicker();
	final UiRangePicker uiRangePicker = new UiRangePicker();

	private final Rect[] __rc2s = new Rect[NumDevsMax];
	private final ADocx[] __Docs = new ADocx[NumDevsMax];
	private final int[] __Grps = new int[NumDevsMax];

	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		if (mReservedCmd >= 0)
		{
			// Cleared before OnCommand runs, so a command that reserves another one is kept for
			// the next frame rather than lost.
			int cmd = mReservedCmd;
			mReservedCmd = -1;
			OnCommand(this, cmd);
		}

		ACtrlUtil.Save();
		try
		{
			if (DoLayout())
				Ctrl_InvalidateCommands();

			int commonButtonImageSizeX = Math.round(wh * 0.15f);
			int commonButtonImageSizeY = Math.round(wh * 0.15f);
			_commonButton1 = GetImage(this, "emgxCommonButton1", "emgx/tool/empty", commonButtonImageSizeX,
				commonButtonImageSizeY);
			_commonButton2 = GetImage(this, "emgxCommonButton2", "emgx/tool/empty_a", commonButtonImageSizeX,
				commonButtonImageSizeY);

			V2_DrawMainToolPanel(c, p, UiRoot, UiDown);
			V2_DrawMiniToolPanel(c, p, UiRoot, UiDown);

			{
				Utils.DrawRect(c, PageL, MiniB, PageR, StatT, HtmlColor(0xF3F3F3), true, p);
			}

			if (mMode != 4)
			{
				// Each hit region is registered only once; without the lookup it would be added
				// again every frame.
				if (UiRoot.FindFast(this, 0x1E) == null)
					UiRoot.Add(new RectF(lSect), this, 0x1E);

				DrawSect(c, p);
			}

			if (mMode != 4)
			{
				if (UiRoot.FindFast(this, 0x28) == null)
					UiRoot.Add(new RectF(lTime), this, 0x28);
				DrawTime(c, p);
			}

			DrawBodyPanel(c, p, UiRoot, UiDown);
			V2_DrawStatPanel(c, p, UiRoot, UiDown);
			mFirstRender = false;
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Runs even after a swallowed exception. The button bitmaps are held only for the
			// duration of one draw.
			ACtrlUtil.Load();

			_commonButton1 = null;
			_commonButton2 = null;
		}
	}

	private void DrawSect(Canvas c, Paint p)
	{
		if (GetTotalEnabledViceLanes() <= 0)
			return;

		// Cleared each call so entries from an earlier frame with more lanes are not passed on
		// again.
		Arrays.fill(__Docs, null);
		Arrays.fill(__rc2s, null);
		Arrays.fill(__Grps, 0);

		int NumDocs = 0;
		for (int L = 0; L < NumDevsMax; L++)
		{
			int D = L;
			// Lane D maps to main lane D/2 and vice slot D%2; for example, D=5 is main lane 2,
			// slot 1.
			MainLaneInfo mainInfo = mMainLaneInfos[D / 2];
			int iVice = D % 2;
			EmgxInfo viceInfo = mainInfo.mViceInfos[iVice];
			if (viceInfo.isEnabled())
			{
				int GrpMode = GetGrpMode(D);
				// Lanes in mode 2 are skipped, so the arrays are compacted and index NumDocs no
				// longer matches the lane number.
				if (GrpMode != 2)
				{
					__Docs[NumDocs] = mView.mEmgTest[D];
					__rc2s[NumDocs] = lGrphs[L];
					__Grps[NumDocs] = GrpMode;
					NumDocs++;
				}
			}
		}
		AFragDiagEmgTest.RenderRngRect(c, p, mWindow, lSect, __rc2s, __Docs, NumDocs, AIdex.mAppTs, uiRangePicker,
			uiSelectPicker, mMode, __Grps, mMode != 1);
	}

	private void DrawTime(Canvas c, Paint p)
	{
		Rect rc = lTime;
		int rw = rc.width();
		int rh = rc.height();
		EmgxInfo info = GetFirstEnabledViceLane();
		int D = info.mIndex;
		EmgRecx mRec = mView.mEmgRecs[D];
		EmgTest mDoc = mView.mEmgTest[D];
		int GrpMode = GetGrpMode(D);
		EmgTest.IntDps(mRec.Dps);
		TS RefTs = AIdex.mAppTs;
		boolean Ctrling = Up_CtrlCmd == 40;
		Utils.DrawRect(c, rc, Ctrling ? -65536 : HtmlColor(13553358), true, p);
		if (GrpMode == 2 && mDoc.FftArray == null)
			return;

		if (NumTicks > 0)
		{
			// The scaled tick is cached under this key, so loading and scaling happen only on the
			// first draw.
			Bitmap Tick = GetAutoBmp("EmgxTick");
			if (Tick == null)
			{
				int TickH = Math.max(1, Math.round(TimeH * 0.96f));
				Tick = Utils.GetBitmapA(mActivity, "emgx/tick.png");
				// odd width so the tick has a center pixel
				int TickW = Tick.getWidth() * TickH / Tick.getHeight() | 1;
				Tick = Utils.ScaleBitmap(Tick, TickW, TickH);
				AddAutoRes("EmgxTick", Tick);
			}
			p.setAlpha(255);
			c.save(2);
			c.clipRect(rc);
			int TickT = rc.top + (rh - Tick.getHeight()) / 2;
			for (int iTick = 0; iTick < NumTicks; iTick++)
			{
				float Secs = mTickMils[iTick] / 1000.0f;
				UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
				float TickX = UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
				c.drawBitmap(Tick, TickX - Tick.getWidth() * 0.5f, TickT, p);
			}
			c.restore();
		}

		int InfoColor;
		if (Ctrling)
			InfoColor = HtmlColor(16777215);
		else
			InfoColor = HtmlColor(0);

		float TextSize = xPels(22);
		float[] fs = mDoc.FftArray;
		// A missing FFT array is labelled as if its length were 500.
		int FftLength = fs == null ? 500 : mDoc.FftArray.length;
		float TextY = rc.exactCenterY();
		float Text1X = rc.left + TextSize * 0.5f;
		float Text2X = rc.exactCenterX();
		float Text3X = rc.right - TextSize * 0.5f;
		p.setTextSize(TextSize);
		p.setColor(InfoColor);

		for (int iText = 0; iText < 3; iText++)
		{
			float TextX;
			float Pixels;
			int TextAnchor;
			if (iText == 0)
			{
				Pixels = 0.0f;
				TextX = Text1X;
				TextAnchor = 16;
			}
			else if (iText == 1)
			{
				Pixels = rw / 2;
				TextX = Text2X;
				TextAnchor = 17;
			}
			else
			{
				Pixels = rw;
				TextX = Text3X;
				TextAnchor = 18;
			}

			String Text;
			if (GrpMode == 2)
			{
				Text = iText == 0 ? "0Hz"
					: iText == 1 ? (FftLength == 500 ? "250Hz" : "500Hz") : (FftLength == 500 ? "500Hz" : "1000Hz");
			}
			else
			{
				float Secs = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left + Pixels, rc, false);
				int IntSecs = Math.round(100.0f * Secs);
				// The sign is handled separately because IntSecs/100 loses it for values between
				// -1 and 0; for example, -0.05 s gives -5, which prints "-0.05".
				boolean Negative = IntSecs < 0;
				if (Negative)
					IntSecs = -IntSecs;
				// Rounded to hundredths; for example, 1.234 s becomes 123, so 1 and 23 print as
				// "1.23".
				int IntFrac = IntSecs % 100;
				IntSecs /= 100;
				if (Negative)
					Text = "-" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
				else
					Text = "" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
			}
			Utils.DrawTextSingle(c, TextX, TextY, TextAnchor, Text, p);
		}
		Utils.DrawTextSingle(c, rc.left - TextSize * 0.5f, TextY, 18, "\u25c1", p);
		Utils.DrawTextSingle(c, rc.right + 0.5f * TextSize, TextY, 16, "\u25b7", p);
		Utils.DrawTextSingle(c, rc.left - 2.0f * TextSize, TextY, 18, "Time", p);
	}

	static int Cache_Int16(PagedCacheFile Cache, int ix)
	{
		int FilePos = ix + ix;
		// The page is fetched only when it differs from the previous one, so sequential reads stay
		// on the cached page.
		int iPage = FilePos >>> Cache.mPageSizeBits;
		if (Cache.mPagePrev != iPage)
			Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = Cache.mPageSizeMask & FilePos;
		// Each value is two little-endian bytes at byte offset 2*ix; the short cast sign-extends,
		// so bytes FF FF give -1, not 65535.
		int UInt16Val = ((CacheBuf[CachePos + 1] & 0xff) << 8) + (CacheBuf[CachePos + 0] & 0xff);
		return (short) UInt16Val;
	}

	static int Cache_Int32(PagedCacheFile Cache, int ix)
	{
		// Four bytes per element; ix must stay below 2^29, otherwise the shift overflows and the
		// page index becomes wrong.
		int FilePos = ix << 2;
		int iPage = FilePos >>> Cache.mPageSizeBits;
		if (Cache.mPagePrev != iPage)
			Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = Cache.mPageSizeMask & FilePos;
		int Int32Val = ((CacheBuf[CachePos + 3] & 0xff) << 24) + ((CacheBuf[CachePos + 2] & 0xff) << 16)
			+ ((CacheBuf[CachePos + 1] & 0xff) << 8) + (CacheBuf[CachePos + 0] & 0xff);
		return Int32Val;
	}

	static float Cache_Float(PagedCacheFile Cache, int ix)
	{
		int FilePos = ix << 2;
		int iPage = FilePos >>> Cache.mPageSizeBits;
		if (Cache.mPagePrev != iPage)
			Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = Cache.mPageSizeMask & FilePos;
		// Reads the same little-endian bytes as Cache_Int32 and reinterprets them as IEEE float
		// bits.
		int Int32Val = ((CacheBuf[CachePos + 3] & 0xff) << 24) + ((CacheBuf[CachePos + 2] & 0xff) << 16)
			+ ((CacheBuf[CachePos + 1] & 0xff) << 8) + (CacheBuf[CachePos + 0] & 0xff);
		return Float.intBitsToFloat(Int32Val);
	}
}
