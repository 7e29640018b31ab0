/*
 * Static helpers for an Android app that cover calendar fields, color math and HSL conversion,
 * anchor and layout arithmetic, easing and keyframe animation, bitmap loading, scaling and
 * rotation, canvas drawing of rectangles and multi-line text, file and stream I/O, zlib
 * compression, base conversion and reversible encodings of the device ID, and null-tolerant JSON
 * getters. Several methods share static scratch objects (paints, a RectF ring, line-end arrays,
 * scaler instances) and guard them with synchronized blocks on those objects. Bitmap loading runs
 * through GetBitmapA or GetBitmapR to decode, then a chain of BmpScaler strategies that compute
 * the target size, then CreateScaledBitmapWrap to draw; ReplaceSource decides whether the input
 * bitmap is recycled. Text drawing first turns text into exclusive line-end indices with
 * SplitStringLines2 or BreakText, and the DrawTextMulti methods then draw those lines. Resource
 * lookups try the app's external files directory first and then the assets.
 */
package com.symeren.rel4dmt_ide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.GetChars;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
class Utils
{
	/**
	 * QPI and HPI are a quarter and a half of pi; HPI maps a 0..1 progress onto a quarter turn in
	 * the COS and SIN transitions.
	 */
	static final double QPI = Math.PI * 0.25;
	static final double HPI = Math.PI * 0.5;
	/**
	 * Fractions used as the breakpoints of the piecewise hue function in __Hue2RGB and as the ±1/3
	 * hue offsets in HSL2RGB.
	 */
	private static final double _1_d_6 = 1.0 / 6.0;
	private static final double _1_d_3 = 1.0 / 3.0;
	private static final double _1_d_2 = 0.5;
	private static final double _2_d_3 = 2.0 / 3.0;

	/**
	 * Three shared paints: one with no flags for exact copies, one with anti-aliasing and bitmap
	 * filtering for scaling and rotation, and one whose alpha Bmp_Opacity sets on each call.
	 * Because they are static, any state a method changes on them is seen by every later caller.
	 */
	private static final Paint __PaintNoFlags = new Paint(0);
	private static final Paint __PaintAntiFilter = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private static final Paint __PaintOpacity = new Paint(0);

	/**
	 * Easing curves that AddTransition applies to a progress value in 0..1.
	 * GetTransitionFromShortenString matches them from three-letter codes.
	 */
	enum Transition
	{LINEAR, ACCELERATE, DECELERATE, ACC_DEC, DEC_ACC, COS, SIN}

	/**
	 * Strategy that computes a destination size from a current width and height and writes it into
	 * DestSize at IndexW and IndexH. GetBitmapResized chains several scalers and feeds each one
	 * the size the previous one produced. AssetPath and ResourceId identify the source; none of
	 * the scalers here reads them.
	 */
	static interface BmpScaler
	{
		int IndexW = 0;
		int IndexH = 1;
		void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH);
	}

	/**
	 * Multiplies each side by its own factor and rounds. For example, 100x50 with factors 1.5 and
	 * 2 gives 150x100.
	 */
	static class BmpScalerWithScale implements BmpScaler
	{
		float ScaleX;
		float ScaleY;
		BmpScalerWithScale(float ScaleX, float ScaleY)
		{
			this.ScaleX = ScaleX;
			this.ScaleY = ScaleY;
		}
		@Override
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			DestSize[IndexW] = Utils.Round((float)BmpW * this.ScaleX);
			DestSize[IndexH] = Utils.Round((float)BmpH * this.ScaleY);
		}
	}

	/**
	 * Shared instance that ScaleBitmapEx reuses while holding a lock on it; its fields are
	 * overwritten on each call.
	 */
	private static final BmpScalerWithSize _BmpScalerWithSize = new BmpScalerWithSize(0, 0);

	/**
	 * Ignores the input size and reports the fixed DstW x DstH.
	 */
	static class BmpScalerWithSize implements BmpScaler
	{
		int DstW;
		int DstH;
		BmpScalerWithSize(int DstW, int DstH)
		{
			this.DstW = DstW;
			this.DstH = DstH;
		}
		@Override
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			DestSize[IndexW] = this.DstW;
			DestSize[IndexH] = this.DstH;
		}
	}

	/**
	 * Shared instance that ScaleBitmapFitSize2Ex reuses while holding a lock on it.
	 */
	private static final BmpScalerWithSizeKeepAspect _BmpScalerWithSizeKeepAspect = new BmpScalerWithSizeKeepAspect(0, 0);
	/**
	 * Fits the bitmap inside a FitW x FitH box and keeps its aspect ratio.
	 */
	static class BmpScalerWithSizeKeepAspect implements BmpScaler
	{
		int FitW;
		int FitH;
		BmpScalerWithSizeKeepAspect(int FitW, int FitH)
		{
			this.FitW = FitW;
			this.FitH = FitH;
		}
		@Override
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			// Tries the full width first; if the proportional height overflows the box, it fits
			// the height instead. For 400x200 into 100x100, width 100 gives height 50, which fits,
			// so the result is 100x50. For 200x400, height 200 overflows, so the height becomes
			// 100 and the width 50. Integer division truncates, and a zero BmpW or BmpH throws
			// ArithmeticException.
			int NewW = this.FitW;
			int NewH = NewW * BmpH / BmpW;
			if(NewH > this.FitH)
			{
				NewH = this.FitH;
				NewW = NewH * BmpW / BmpH;
			}
			DestSize[IndexW] = NewW;
			DestSize[IndexH] = NewH;
		}
	}

	/**
	 * Shared instance that ScaleBitmapFitOneSideEx reuses while holding a lock on it.
	 */
	private static final BmpScalerWithSizeA1KeepAspect _BmpScalerWithSizeA1KeepAspect = new BmpScalerWithSizeA1KeepAspect(0, true);
	/**
	 * Sets one side to SizeToFit and derives the other from the aspect ratio; the derived side has
	 * no bound.
	 */
	static class BmpScalerWithSizeA1KeepAspect implements BmpScaler
	{
		int SizeToFit;
		boolean IsFitWidth;
		BmpScalerWithSizeA1KeepAspect(int SizeToFit, boolean IsFitWidth)
		{
			this.SizeToFit = SizeToFit;
			this.IsFitWidth = IsFitWidth;
		}
		@Override
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			int SizeW, SizeH;
			// For example, fitting width 100 on a 300x150 bitmap gives height 100*150/300 = 50.
			if(this.IsFitWidth)
			{
				SizeW = this.SizeToFit;
				SizeH = SizeW * BmpH / BmpW;
			}
			else
			{
				SizeH = this.SizeToFit;
				SizeW = SizeH * BmpW / BmpH;
			}
			DestSize[IndexW] = SizeW;
			DestSize[IndexH] = SizeH;
		}
	}

	/**
	 * Forces a given width-to-height ratio by changing only one side.
	 */
	static class BmpScalerWithAspect implements BmpScaler
	{
		float AspectRatio;
		boolean ModifyWidth;
		BmpScalerWithAspect(float AspectRatio, boolean ModifyWidth)
		{
			this.AspectRatio = AspectRatio;
			this.ModifyWidth = ModifyWidth;
		}
		@Override
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			// With AspectRatio 2 and input 100x100, ModifyWidth gives 200x100; otherwise the
			// result is 100x50.
			if(ModifyWidth)
				BmpW = Utils.Round((float)BmpH * this.AspectRatio);
			else
				BmpH = Utils.Round((float)BmpW / this.AspectRatio);
			DestSize[IndexW] = BmpW;
			DestSize[IndexH] = BmpH;
		}
	}

	/**
	 * Forces a width-to-height ratio and picks which side to change, so the result either encloses
	 * the input size (ScaleToBeLarger) or fits within it.
	 */
	static class BmpScalerWithAspectEx implements BmpScaler
	{
		float AspectRatio;
		boolean ScaleToBeLarger;
		BmpScalerWithAspectEx(float AspectRatio, boolean ScaleToBeLarger)
		{
			this.AspectRatio = AspectRatio;
			this.ScaleToBeLarger = ScaleToBeLarger;
		}
		@Override
		public void Resize(String AssetPath, int ResourceId, int[] DestSize, int BmpW, int BmpH)
		{
			// With ratio 2 on 100x80, the ratio height is 50. When growing, 80 > 50, so the width
			// becomes 160 and the result is 160x80. When shrinking, 80 is not less than 50, so the
			// height becomes 50 and the result is 100x50.
			if(this.ScaleToBeLarger)
			{
				int AspectH = Utils.Round((float)BmpW / this.AspectRatio);
				if(BmpH > AspectH)
					BmpW = Utils.Round((float)BmpH * this.AspectRatio);
				else
					BmpH = AspectH;
			}
			else
			{
				int AspectH = Utils.Round((float)BmpW / this.AspectRatio);
				if(BmpH < AspectH)
					BmpW = Utils.Round((float)BmpH * this.AspectRatio);
				else
					BmpH = AspectH;
			}
			DestSize[IndexW] = BmpW;
			DestSize[IndexH] = BmpH;
		}
	}

	/**
	 * Accessor pairs: the one-argument form reads a Calendar field and the two-argument form sets
	 * it.
	 */
	static long CalendarMillis(Calendar c)
	{
		return c.getTimeInMillis();
	}

	static void CalendarMillis(Calendar c, long Millis)
	{
		c.setTimeInMillis(Millis);
	}

	static int CalendarDateY(Calendar c)
	{
		return c.get(Calendar.YEAR);
	}

	static void CalendarDateY(Calendar c, int DateY)
	{
		c.set(Calendar.YEAR, DateY);
	}

	/**
	 * Months are 1-based here. Calendar.MONTH is 0 for January, so January reads as 1.
	 */
	static int CalendarDateM(Calendar c)
	{
		return c.get(Calendar.MONTH) + Calendar.JANUARY + 1;
	}

	/**
	 * Inverse of the getter: 1 maps back to Calendar.JANUARY.
	 */
	static void CalendarDateM(Calendar c, int DateM)
	{
		c.set(Calendar.MONTH, DateM + Calendar.JANUARY - 1);
	}

	static int CalendarDateD(Calendar c)
	{
		return c.get(Calendar.DAY_OF_MONTH);
	}

	static void CalendarDateD(Calendar c, int DateD)
	{
		c.set(Calendar.DAY_OF_MONTH, DateD);
	}

	/**
	 * The hour uses HOUR_OF_DAY, so it lies in 0..23.
	 */
	static int CalendarTimeH(Calendar c)
	{
		return c.get(Calendar.HOUR_OF_DAY);
	}

	static void CalendarTimeH(Calendar c, int TimeH)
	{
		c.set(Calendar.HOUR_OF_DAY, TimeH);
	}

	static int CalendarTimeM(Calendar c)
	{
		return c.get(Calendar.MINUTE);
	}

	static void CalendarTimeM(Calendar c, int TimeM)
	{
		c.set(Calendar.MINUTE, TimeM);
	}

	static int CalendarTimeS(Calendar c)
	{
		return c.get(Calendar.SECOND);
	}

	static void CalendarTimeS(Calendar c, int TimeS)
	{
		c.set(Calendar.SECOND, TimeS);
	}

	static int CalendarTimeL(Calendar c)
	{
		return c.get(Calendar.MILLISECOND);
	}

	static void CalendarTimeL(Calendar c, int TimeL)
	{
		c.set(Calendar.MILLISECOND, TimeL);
	}

	/**
	 * Halves each RGB channel and keeps alpha. Masking with FE clears each channel's low bit, so
	 * the shift never carries a bit into the neighbouring channel. For example, 0xFF804020 becomes
	 * 0xFF402010.
	 */
	static int Darken(int iColor)
	{
		return (0xFF000000 & iColor) + ((0x00FEFEFE & iColor) >>> 1);
	}

	/**
	 * Moves each RGB channel halfway towards 255 by adding half of the channel's complement. For
	 * example, red 0x80 has complement 0x7F; half of that after clearing the low bit is 0x3F,
	 * giving 0xBF. Alpha is kept.
	 */
	static int Lighten(int iColor)
	{
		return (0xFF000000 & iColor) + (0x00FFFFFF & iColor) + ((0x00FEFEFE & ~iColor) >>> 1);
	}

	/**
	 * Position of item Cur out of Num items of width FixedSize spread across TotalSpace with equal
	 * gaps. With OuterGaps there are Num+1 gaps, including one at each end. For space 100, size 20
	 * and 3 items, the gaps total 40: item 0 starts at 1*40/4 = 10, item 1 at 2*40/4+20 = 40, and
	 * item 2 at 70.
	 */
	static int StepWithSize(int TotalSpace, int FixedSize, int Cur, int Num, boolean OuterGaps)
	{
		if(OuterGaps)
		{
			int TotalGaps = TotalSpace - FixedSize * Num;
			int SpaceLeft = (Cur + 1) * TotalGaps / (Num + 1);
			return SpaceLeft + FixedSize * Cur;
		}
		else
		{
			// Without outer gaps the first item sits at 0 and the last at TotalSpace-FixedSize,
			// and a single item is centred. For space 100, size 20 and 3 items, the positions are
			// 0, 40 and 80.
			if(Num <= 1)
				return (TotalSpace - FixedSize) / 2;
			else
				return (TotalSpace - FixedSize) * Cur / (Num - 1);
		}
	}

	/**
	 * Position of item Cur when the gap is fixed and the cells share the space. With OuterGaps
	 * each step is TotalSpace/Num, offset by FixedGap. Without it, FixedGap is added to the total
	 * before dividing; for total 100, gap 10 and 3 items the positions are 0, 36 and 73. A Num of
	 * zero throws ArithmeticException.
	 */
	static int StepWithGap(int TotalSpace, int FixedGap, int Cur, int Num, boolean OuterGaps)
	{
		if(OuterGaps)
		{
			int SpaceLeft = TotalSpace * Cur / Num;
			return FixedGap + SpaceLeft;
		}
		else
		{
			return (TotalSpace + FixedGap) * Cur / Num;
		}
	}

	/**
	 * Copies the first num elements from s into d; the destination is the first argument.
	 */
	static void memcpy_num(byte[] d, byte[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}

	static void memcpy_num(short[] d, short[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}

	static void memcpy_num(int[] d, int[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}

	static void memcpy_num(long[] d, long[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}

	static void memcpy_num(float[] d, float[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}

	static void memcpy_num(double[] d, double[] s, int num)
	{
		System.arraycopy(s, 0, d, 0, num);
	}

	/**
	 * The fill helpers walk nested arrays so that every leaf float array receives the value.
	 */
	static void FloatArrays_Fill(float[] Array, float Value)
	{
		Arrays.fill(Array, Value);
	}

	static void FloatArrays_Fill(float[][] Array2, float Value)
	{
		for(float[] Array : Array2)
			Arrays.fill(Array, Value);
	}

	static void FloatArrays_Fill(float[][][] Array3, float Value)
	{
		for(float[][] Array2 : Array3)
			for(float[] Array : Array2)
				Arrays.fill(Array, Value);
	}

	static void FloatArrays_Fill(float[][][][] Array4, float Value)
	{
		for(float[][][] Array3 : Array4)
			for(float[][] Array2 : Array3)
				for(float[] Array : Array2)
					Arrays.fill(Array, Value);
	}

	/**
	 * The copy helpers copy only the overlap. At each level the shorter length bounds the loop, so
	 * mismatched shapes never index out of range, and extra destination elements are left as they
	 * were.
	 */
	static void FloatArrays_Copy(float[] Src, float[] Dst)
	{
		System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
	}

	static void FloatArrays_Copy(float[][] Src2, float[][] Dst2)
	{
		int count2 = Math.min(Src2.length, Dst2.length);
		for(int j = 0; j < count2; ++j)
		{
			float[] Src = Src2[j];
			float[] Dst = Dst2[j];
			System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
		}
	}

	static void FloatArrays_Copy(float[][][] Src3, float[][][] Dst3)
	{
		int count3 = Math.min(Src3.length, Dst3.length);
		for(int k = 0; k < count3; ++k)
		{
			float[][] Src2 = Src3[k];
			float[][] Dst2 = Dst3[k];
			int count2 = Math.min(Src2.length, Dst2.length);
			for(int j = 0; j < count2; ++j)
			{
				float[] Src = Src2[j];
				float[] Dst = Dst2[j];
				System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
			}
		}
	}

	static void FloatArrays_Copy(float[][][][] Src4, float[][][][] Dst4)
	{
		int count4 = Math.min(Src4.length, Dst4.length);
		for(int m = 0; m < count4; ++m)
		{
			float[][][] Src3 = Src4[m];
			float[][][] Dst3 = Dst4[m];
			int count3 = Math.min(Src3.length, Dst3.length);
			for(int k = 0; k < count3; ++k)
			{
				float[][] Src2 = Src3[k];
				float[][] Dst2 = Dst3[k];
				int count2 = Math.min(Src2.length, Dst2.length);
				for(int j = 0; j < count2; ++j)
				{
					float[] Src = Src2[j];
					float[] Dst = Dst2[j];
					System.arraycopy(Src, 0, Dst, 0, Math.min(Src.length, Dst.length));
				}
			}
		}
	}

	/**
	 * The horizontal anchor is packed into bits 0-1: 0 is left, 1 is centre and 2 is right. The
	 * field value times w/2 is the distance from the anchor point back to the left edge.
	 */
	static final int XAncMask = 0x00000003;
	static final int XAncShift = 0;
	static final int XAnc0 = 0 << XAncShift;
	static final int XAncH = 1 << XAncShift;
	static final int XAnc1 = 2 << XAncShift;

	/**
	 * For example, width 100 at x 300 returns 250 with XAncH and 200 with XAnc1.
	 */
	static int XAnchorI(int w, int x, int Anchor)
	{
		return x - ((Anchor & XAncMask)>>>XAncShift)*w/2;
	}

	/**
	 * The vertical anchor uses bits 4-5 (mask 0x30, shift 4): 0 is top, 1 is middle and 2 is
	 * bottom. Together with the X bits, one int carries both axes.
	 */
	static final int YAncMask = 0x00000030;
	static final int YAncShift = 2*2;
	static final int YAnc0 = 0 << YAncShift;
	static final int YAncH = 1 << YAncShift;
	static final int YAnc1 = 2 << YAncShift;

	static int YAnchorI(int h, int y, int Anchor)
	{
		return y - ((Anchor & YAncMask)>>>YAncShift)*h/2;
	}

	static float XAnchorF(float w, float x, int Anchor)
	{
		return x - (float)((Anchor & XAncMask)>>>XAncShift)*w/2f;
	}

	static float YAnchorF(float h, float y, int Anchor)
	{
		return y - (float)((Anchor & YAncMask)>>>YAncShift)*h/2f;
	}

	/**
	 * Places the rectangle so that its anchor point lands at x,y, then grows it by InfX and InfY
	 * on each side. For example, 40x20 with UAncHH at 100,100 and an inflation of 2 gives left 78,
	 * top 88, right 122 and bottom 112.
	 */
	static Rect AnchoredRectInf(int SizeW, int SizeH, int x, int y, int Anchor, int InfX, int InfY)
	{
		x -= (((Anchor & XAncMask)>>>XAncShift))*SizeW/2;
		y -= (((Anchor & YAncMask)>>>YAncShift))*SizeH/2;
		return new Rect(x - InfX, y - InfY, x + SizeW + InfX, y + SizeH + InfY);
	}

	static Rect AnchoredRect(int SizeW, int SizeH, int x, int y, int Anchor)
	{
		return Utils.AnchoredRectInf(SizeW, SizeH, x, y, Anchor, 0, 0);
	}

	static Rect AnchoredBitmapRectInf(Bitmap bmp, int x, int y, int Anchor, int InfX, int InfY)
	{
		return Utils.AnchoredRectInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, InfX, InfY);
	}

	static Rect AnchoredBitmapRectInf(Bitmap bmp, int x, int y, int Anchor, int Inflate)
	{
		return Utils.AnchoredRectInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, Inflate, Inflate);
	}

	static Rect AnchoredBitmapRect(Bitmap bmp, int x, int y, int Anchor)
	{
		return Utils.AnchoredRect(bmp.getWidth(), bmp.getHeight(), x, y, Anchor);
	}

	/**
	 * The float version divides by 2f, so it keeps half pixels; the int version truncates them.
	 */
	static RectF AnchoredRectFInf(float SizeW, float SizeH, float x, float y, int Anchor, float InfX, float InfY)
	{
		x -= (float)(((Anchor & XAncMask)>>>XAncShift))*SizeW/2f;
		y -= (float)(((Anchor & YAncMask)>>>YAncShift))*SizeH/2f;
		return new RectF(x - InfX, y - InfY, x + SizeW + InfX, y + SizeH + InfY);
	}

	static RectF AnchoredRectF(float SizeW, float SizeH, float x, float y, int Anchor)
	{
		return Utils.AnchoredRectFInf(SizeW, SizeH, x, y, Anchor, 0f, 0f);
	}

	static RectF AnchoredBitmapRectFInf(Bitmap bmp, float x, float y, int Anchor, float InfX, float InfY)
	{
		return Utils.AnchoredRectFInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, InfX, InfY);
	}

	static RectF AnchoredBitmapRectFInf(Bitmap bmp, float x, float y, int Anchor, float Inflate)
	{
		return Utils.AnchoredRectFInf(bmp.getWidth(), bmp.getHeight(), x, y, Anchor, Inflate, Inflate);
	}

	static RectF AnchoredBitmapRectF(Bitmap bmp, float x, float y, int Anchor)
	{
		return Utils.AnchoredRectF(bmp.getWidth(), bmp.getHeight(), x, y, Anchor);
	}

	/**
	 * Returns the smaller of Scroll and Min. For example, Scroll 50 and Min 20 give 20.
	 */
	static float LimitScrollMinF(float Scroll, float Page, float Min)
	{
		return (Min < Scroll ? Min : Scroll);
	}

	static int LimitScrollMinI(int Scroll, int Page, int Min)
	{
		return (Min < Scroll ? Min : Scroll);
	}

	/**
	 * If the page ending at Scroll+Page stops short of Max, returns Max-Page; otherwise returns
	 * Scroll. For Scroll 10, Page 50 and Max 100, 60 < 100, so the result is 50.
	 */
	static float LimitScrollMaxF(float Scroll, float Page, float Max)
	{
		return (Max > Scroll + Page ? Max - Page : Scroll);
	}

	static int LimitScrollMaxI(int Scroll, int Page, int Max)
	{
		return (Max > Scroll + Page ? Max - Page : Scroll);
	}

	/**
	 * Space left over when DrawSize is placed in PageSize.
	 */
	static int SpacingI(int PageSize, int DrawSize)
	{
		return PageSize - DrawSize;
	}

	static float SpacingF(float PageSize, float DrawSize)
	{
		return PageSize - DrawSize;
	}

	/**
	 * Offset that centres DrawSize in PageSize. For example, 100 and 30 give 35; the int form
	 * truncates odd remainders.
	 */
	static int CenteringI(int PageSize, int DrawSize)
	{
		return (PageSize - DrawSize) / 2;
	}

	static float CenteringF(float PageSize, float DrawSize)
	{
		return (PageSize - DrawSize) * 0.5f;
	}

	static int CenterI(int Min, int Max)
	{
		return (Min + Max) / 2;
	}

	static float CenterF(float Min, float Max)
	{
		return (Min + Max) * 0.5f;
	}

	/**
	 * Size of a core with a layer of StrataSize on both sides. For example, core 10 and strata 3
	 * give 16.
	 */
	static int PlanetaryI(int CoreSize, int StrataSize)
	{
		return StrataSize + CoreSize + StrataSize;
	}

	static float PlanetaryF(float CoreSize, float StrataSize)
	{
		return StrataSize + CoreSize + StrataSize;
	}

	/**
	 * Total span of CellCount cells with gaps only between them. For example, 3 cells of 10 with
	 * gap 2 give 34. A CellCount of 0 gives -CellGap.
	 */
	static int TableSizeI(int CellSize, int CellGap, int CellCount)
	{
		return (CellSize + CellGap) * CellCount - CellGap;
	}

	/**
	 * Float overload that shares the int version's name.
	 */
	static float TableSizeI(float CellSize, float CellGap, int CellCount)
	{
		return (CellSize + CellGap) * CellCount - CellGap;
	}

	/**
	 * Math.round on a float rounds halves up and returns an int. The double overload narrows
	 * Math.round's long result to int.
	 */
	static int Round(float Value)
	{
		return Math.round(Value);
	}

	static int Round(double Value)
	{
		return (int)Math.round(Value);
	}

	/**
	 * Clamps Val into Min..Max. The Max check runs last, so if Min > Max the result is Max.
	 */
	static int ConstrainI(int Min, int Max, int Val)
	{
		if(Val < Min) Val = Min;
		if(Val > Max) Val = Max;
		return Val;
	}

	static long ConstrainL(long Min, long Max, long Val)
	{
		if(Val < Min) Val = Min;
		if(Val > Max) Val = Max;
		return Val;
	}

	static float ConstrainF(float Min, float Max, float Val)
	{
		if(Val < Min) Val = Min;
		if(Val > Max) Val = Max;
		return Val;
	}

	static double ConstrainD(double Min, double Max, double Val)
	{
		if(Val < Min) Val = Min;
		if(Val > Max) Val = Max;
		return Val;
	}

	/**
	 * Returns a uniform integer in Min..Max inclusive by scaling Math.random's [0,1) by Max-Min+1
	 * and truncating. For example, 1..6 yields one of six values.
	 */
	static int Random(int Min, int Max)
	{
		return (int)((Max - Min + 1) * Math.random()) + Min;
	}

	/**
	 * The float and double versions scale Math.random across the span from Min towards Max.
	 */
	static float Random(float Min, float Max)
	{
		return (float)((Max - Min) * Math.random()) + Min;
	}

	static double Random(double Min, double Max)
	{
		return (Max - Min) * Math.random() + Min;
	}

	static boolean IsNullOrEmpty(CharSequence Text)
	{
		return ((Text == null) || (Text.length() == 0));
	}

	/**
	 * The ValueAt overloads return Default instead of throwing for a null array or an out-of-range
	 * index.
	 */
	static <T> T ValueAt(T[] Values, int Index, T Default)
	{
		return Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default;
	}

	static byte ValueAt(byte[] Values, int Index, byte Default)
	{
		return Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default;
	}

	static short ValueAt(short[] Values, int Index, short Default)
	{
		return Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default;
	}

	static char ValueAt(char[] Values, int Index, char Default)
	{
		return Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default;
	}

	static int ValueAt(int[] Values, int Index, int Default)
	{
		return Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default;
	}

	static long ValueAt(long[] Values, int Index, long Default)
	{
		return Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default;
	}

	static float ValueAt(float[] Values, int Index, float Default)
	{
		return Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default;
	}

	static double ValueAt(double[] Values, int Index, double Default)
	{
		return Values != null && Index >= 0 && Index < Values.length ? Values[Index] : Default;
	}

	static Object NonNull(Object Value, Object ValueForNull)
	{
		return Value == null ? ValueForNull : Value;
	}

	static String NonNullStr(String Value, String ValueForNull)
	{
		return Value == null ? ValueForNull : Value;
	}

	/**
	 * Capacity of the shared char-array cache, and how many of its oldest entries are dropped
	 * together when it fills.
	 */
	private static final int MaxCachedCharArray = 1024;
	private static final int CutCachedCharArray = 256;

	/**
	 * Converts a CharSequence to a char array: a String through toCharArray, a GetChars
	 * implementation by a bulk copy, and any other type character by character.
	 */
	private static CachedResource.ResourceConverter CharSequenceToCharArrayConverter = new CachedResource.ResourceConverter()
	{
		@Override
		public Object Convert(Object SrcObj)
		{
			CharSequence Seq = (CharSequence)SrcObj;
			char[] Buf;
			if(Seq instanceof String)
			{
				Buf = ((String)Seq).toCharArray();
			}
			else if(SrcObj instanceof GetChars)
			{
				int len = Seq.length();
				Buf = new char[len];
				((GetChars)Seq).getChars(0, len, Buf, 0);
			}
			else
			{
				int len = Seq.length();
				Buf = new char[len];
				for(int i = 0; i < len; ++i)
					Buf[i] = Seq.charAt(i);
			}
			return Buf;
		}
	};

	/**
	 * Shared cache that DrawTextMulti2 and DrawPosText use, so that drawing the same text
	 * repeatedly reuses one char array. Lookup goes through a HashMap, so sequences that are equal
	 * by equals and hashCode share an entry.
	 */
	static CachedResource<CharSequence, char[]> CachedCharArray = new CachedResource<CharSequence, char[]>(CharSequenceToCharArrayConverter, MaxCachedCharArray, CutCachedCharArray);

	/**
	 * Bounded memo of Convert results keyed by the source object. Entries are kept in insertion
	 * order in two parallel arrays, and Indices maps each source to its slot. When the cache is
	 * full, the oldest CutRes entries are evicted in one batch and the rest shift down.
	 */
	static class CachedResource<TSrc, TCvt>
	{
		interface ResourceConverter
		{
			public Object Convert(Object SrcObj);
		}

		ResourceConverter Converter;
		int MaxRes;
		int CutRes;
		/**
		 * RstRes is the number of entries that survive an eviction (MaxRes - CutRes).
		 */
		int RstRes;
		Object[] SrcObjs;
		Object[] CvtObjs;
		int NumObjs;
		HashMap<Object, Integer> Indices;

		CachedResource(ResourceConverter Converter, int MaxRes, int CutRes)
		{
			this.Converter = Converter;
			this.MaxRes = MaxRes;
			this.CutRes = CutRes;
			this.RstRes = this.MaxRes - this.CutRes;
			this.SrcObjs = new Object[MaxRes];
			this.CvtObjs = new Object[MaxRes];
			this.NumObjs = 0;
			this.Indices = new HashMap<Object, Integer>(MaxRes);
		}

		void Clear()
		{
			Arrays.fill(SrcObjs, null);
			Arrays.fill(CvtObjs, null);
			this.NumObjs = 0;
			this.Indices.clear();
		}

		/**
		 * Returns the cached conversion if present; otherwise it converts the source, evicting
		 * first if the cache is full. With MaxRes 1024 and CutRes 256, the 1025th distinct key
		 * drops the keys in slots 0..255, shifts slots 256..1023 down to 0..767, and stores the
		 * new key in slot 768.
		 */
		@SuppressWarnings("unchecked")
		TCvt Get(TSrc SrcObj)
		{
			Object CvtObj;
			Integer IndexValue = this.Indices.get(SrcObj);
			if(IndexValue != null)
			{
				CvtObj = this.CvtObjs[IndexValue.intValue()];
			}
			else
			{
				if(this.NumObjs == this.MaxRes)
				{
					// drop the oldest CutRes entries and shift the rest down
					Integer InvalidIndex = -1;

					// Marking the evicted keys with -1 lets the rebuild loop skip them; each
					// survivor's index is reduced by CutRes in the new map.
					for(int i = 0; i < this.CutRes; ++i)
						this.Indices.put(this.SrcObjs[i], InvalidIndex);
					HashMap<Object, Integer> NewIndices = new HashMap<Object, Integer>(MaxRes);
					for(int i = 0; i < this.MaxRes; ++i)
					{
						Integer OldIndexValue = this.Indices.get(SrcObjs[i]);
						if(!InvalidIndex.equals(OldIndexValue))
							NewIndices.put(this.SrcObjs[i], OldIndexValue.intValue() - this.CutRes);
					}
					this.Indices = NewIndices;
					System.arraycopy(this.SrcObjs, this.CutRes, this.SrcObjs, 0, this.RstRes);
					System.arraycopy(this.CvtObjs, this.CutRes, this.CvtObjs, 0, this.RstRes);
					for(int i = this.RstRes; i < this.MaxRes; ++i)
					{
						this.SrcObjs[i] = null;
						this.CvtObjs[i] = null;
					}
					this.NumObjs = this.RstRes;
				}
				// A new entry always lands at NumObjs, the end of the insertion order, so slot 0
				// always holds the oldest entry.
				CvtObj = this.Converter.Convert(SrcObj);
				this.SrcObjs[this.NumObjs] = SrcObj;
				this.CvtObjs[this.NumObjs] = CvtObj;
				this.Indices.put(SrcObj, this.NumObjs);
				++this.NumObjs;
			}
			return (TCvt)CvtObj;
		}
	}

	/**
	 * Rough width in em units: characters below 128 count 0.6 and all others count 1. For example,
	 * "ab" plus one character at or above 128 gives 2.2.
	 */
	static float EstimateTextWidth(CharSequence Text)
	{
		int Len = Text.length();
		float EstimatedTextUnitW = 0;
		for(int i = 0; i < Len; ++i)
		{
			char ch = Text.charAt(i);
			if(ch >= 128)
				EstimatedTextUnitW += 1;
			else
				EstimatedTextUnitW += 0.6f;
		}
		return EstimatedTextUnitW;
	}

	/**
	 * Compares year, then month, then day. The sign gives the order, and the value is the first
	 * non-zero difference. For example, equal years with months 3 and 1 return 2 whatever the days
	 * are.
	 */
	static int CompareDate(int Date1Y, int Date1M, int Date1D, int Date2Y, int Date2M, int Date2D)
	{
		int Comp;
		Comp = Date1Y - Date2Y;
		if(Comp == 0)
		{
			Comp = Date1M - Date2M;
			if(Comp == 0)
			{
				Comp = Date1D - Date2D;
			}
		}
		return Comp;
	}

	/**
	 * Converts the milliseconds to year, 1-based month and day in the default time zone through
	 * Calendar.getInstance, then compares.
	 */
	static int CompareDate(int Date1Y, int Date1M, int Date1D, long Date2Mils)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Date2Mils);
		int Date2Y = c.get(Calendar.YEAR);
		int Date2M = c.get(Calendar.MONTH) + Calendar.JANUARY + 1;
		int Date2D = c.get(Calendar.DAY_OF_MONTH);
		return CompareDate(Date1Y, Date1M, Date1D, Date2Y, Date2M, Date2D);
	}

	/**
	 * Blends the RGB of C1 towards C2, using Variator8 in 0..256 as the weight out of 256. Each
	 * channel moves by (diff*weight)>>8; for example, red 0 to 255 at weight 128 gives 127. Only
	 * the RGB bytes are set in a blended result; at the endpoints C1 or C2 is returned whole.
	 */
	static int LerpColor(int C1, int C2, int Variator8)
	{
		if(Variator8 <= 0)
			return C1;
		if(Variator8 >= 256)
			return C2;
		int C1R = (C1 >>> 16) & 255;
		int C1G = (C1 >>> 8) & 255;
		int C1B = (C1) & 255;
		int C2R = (C2 >>> 16) & 255;
		C1R += (((C2R - C1R) * Variator8) >> 8);
		int C2G = (C2 >>> 8) & 255;
		C1G += (((C2G - C1G) * Variator8) >> 8);
		int C2B = (C2) & 255;
		C1B += (((C2B - C1B) * Variator8) >> 8);
		return ((C1R << 16) + (C1G << 8) + C1B);
	}

	/**
	 * A float weight in 0..1 becomes 0..256 by rounding 256*Variator; for example, 0.5 becomes
	 * 128.
	 */
	static int LerpColor(int C1, int C2, float Variator)
	{
		return LerpColor(C1, C2, Round(256.0f * Variator));
	}

	/**
	 * The same blend with the channels passed separately.
	 */
	static int LerpColorEx(int C1R, int C1G, int C1B, int C2R, int C2G, int C2B, int Variator8)
	{
		if(Variator8 <= 0)
			return ((C1R << 16) + (C1G << 8) + C1B);
		if(Variator8 >= 256)
			return ((C2R << 16) + (C2G << 8) + C2B);
		return ((C1R + (((C2R - C1R) * Variator8) >> 8)) << 16) + ((C1G + (((C2G - C1G) * Variator8) >> 8)) << 8) + ((C1B + (((C2B - C1B) * Variator8) >> 8)));
	}

	static int LerpColorEx(int C1R, int C1G, int C1B, int C2R, int C2G, int C2B, float Variator)
	{
		return LerpColorEx(C1R, C1G, C1B, C2R, C2G, C2B, Round(256.0f * Variator));
	}

	/**
	 * Same as LerpColor, but the alpha byte is blended too; >>> 24 extracts alpha without sign
	 * extension.
	 */
	static int LerpColorAlpha(int C1, int C2, int Variator8)
	{
		if(Variator8 <= 0)
			return C1;
		if(Variator8 >= 256)
			return C2;
		int C1A = (C1 >>> 24);
		int C1R = (C1 >>> 16) & 255;
		int C1G = (C1 >>> 8) & 255;
		int C1B = (C1) & 255;
		int C2A = (C2 >>> 24);
		C1A += (((C2A - C1A) * Variator8) >> 8);
		int C2R = (C2 >>> 16) & 255;
		C1R += (((C2R - C1R) * Variator8) >> 8);
		int C2G = (C2 >>> 8) & 255;
		C1G += (((C2G - C1G) * Variator8) >> 8);
		int C2B = (C2) & 255;
		C1B += (((C2B - C1B) * Variator8) >> 8);
		return ((C1A << 24) + (C1R << 16) + (C1G << 8) + C1B);
	}

	static int LerpColorAlpha(int C1, int C2, float Variator)
	{
		return LerpColorAlpha(C1, C2, Round(256.0f * Variator));
	}

	/**
	 * Shifting alpha into bit 24 sets the int's sign bit for alphas of 128 and above, which is how
	 * ARGB packs into an int.
	 */
	static int LerpColorAlphaEx(int C1A, int C1R, int C1G, int C1B, int C2A, int C2R, int C2G, int C2B, int Variator8)
	{
		if(Variator8 <= 0)
			return ((C1A << 24) + (C1R << 16) + (C1G << 8) + C1B);
		if(Variator8 >= 256)
			return ((C2A << 24) + (C2R << 16) + (C2G << 8) + C2B);
		return ((C1A + (((C2A - C1A) * Variator8) >> 8)) << 24) + ((C1R + (((C2R - C1R) * Variator8) >> 8)) << 16) + ((C1G + (((C2G - C1G) * Variator8) >> 8)) << 8) + ((C1B + (((C2B - C1B) * Variator8) >> 8)));
	}

	static int LerpColorAlphaEx(int C1A, int C1R, int C1G, int C1B, int C2A, int C2R, int C2G, int C2B, float Variator)
	{
		return LerpColorAlphaEx(C1A, C1R, C1G, C1B, C2A, C2R, C2G, C2B, Round(256.0f * Variator));
	}

	/**
	 * Returns 1 if this call recycled the bitmap and 0 for null or an already recycled bitmap, so
	 * the results can be summed.
	 */
	static int RecycleBitmap(Bitmap bmp)
	{
		if(bmp != null && !bmp.isRecycled())
		{
			bmp.recycle();
			return 1;
		}
		return 0;
	}

	/**
	 * Recycles each bitmap, nulls each slot, and returns how many were recycled.
	 */
	static int RecycleBitmaps(Bitmap[] bmps)
	{
		int NumRecycled = 0;
		if(bmps != null)
			for(int i = 0; i < bmps.length; ++i)
			{
				NumRecycled += Utils.RecycleBitmap(bmps[i]);
				bmps[i] = null;
			}
		return NumRecycled;
	}

	/**
	 * Returns a new ARGB copy drawn with the given alpha (0..255). The shared opacity paint stays
	 * locked while its alpha is set and used. With ReplaceSource the input is recycled.
	 */
	static Bitmap Bmp_Opacity(Bitmap bmp, int Alpha, boolean ReplaceSource)
	{
		Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		bmp2.eraseColor(0);
		Canvas c = new Canvas(bmp2);
		synchronized(__PaintOpacity)
		{
			__PaintOpacity.setAlpha(Alpha);
			c.drawBitmap(bmp, 0, 0, __PaintOpacity);
		}
		if(ReplaceSource)
			Utils.RecycleBitmap(bmp);
		return bmp2;
	}

	/**
	 * Rotates about the centre into a new bitmap sized to the rotated bounding box. A zero angle
	 * returns the input itself, so ReplaceSource has no effect in that case.
	 */
	static Bitmap Bmp_Rotate(Bitmap bmp, float Angle, boolean Filter, boolean ReplaceSource)
	{
		Bitmap nbmp;
		if(Angle != 0)
		{
			Paint p = (Filter ? __PaintAntiFilter : __PaintNoFlags);
			float hw = bmp.getWidth() * 0.5f;
			float hh = bmp.getHeight() * 0.5f;
			// The corners, taken relative to the centre, are rotated, and the minimum and maximum
			// of the results give the new box. For example, a 100x50 bitmap turned 90 degrees
			// gives a box of about 50x100; adding 0.99 before truncating rounds the extent up.
			PointF[] Pts = new PointF[4];
			for(int i = 0; i < 4; ++i)
				Pts[i] = new PointF();
			Pts[0].set(-hw, -hh);
			Pts[1].set(+hw, -hh);
			Pts[2].set(-hw, +hh);
			Pts[3].set(+hw, +hh);
			double Radians = Math.toRadians(Angle);
			float sin = (float)Math.sin(Radians);
			float cos = (float)Math.cos(Radians);
			PointF min = new PointF(), max = new PointF();
			for(int i = 0; i < 4; ++i)
			{
				float ox = Pts[i].x;
				float oy = Pts[i].y;
				float nx = (ox * cos - oy * sin);
				float ny = (ox * sin + oy * cos);
				Pts[i].set(nx, ny);
				if(nx < min.x) min.x = nx;
				if(nx > max.x) max.x = nx;
				if(ny < min.y) min.y = ny;
				if(ny > max.y) max.y = ny;
			}
			int nw = (int)(max.x - min.x + 0.99f);
			int nh = (int)(max.y - min.y + 0.99f);
			nbmp = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
			nbmp.eraseColor(0);
			Canvas nc = new Canvas(nbmp);
			// The filter flags are added only when missing and are restored afterwards, because p
			// is a shared static paint.
			int OFlags = p.getFlags();
			final int FilterFlags = Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG;
			if(Filter && (OFlags & FilterFlags) != FilterFlags)
				p.setFlags(OFlags | FilterFlags);
			p.setAlpha(255);
			// Draws at the centre of the new bitmap with origin 0.5,0.5 so that the rotated image
			// is centred.
			Utils.DrawBitmapXformEx(nc, bmp, p, nw * 0.5f, nh * 0.5f, 0.5f, 0.5f, 1.0f, 1.0f, Angle);
			if(Filter && (OFlags & FilterFlags) != FilterFlags)
				p.setFlags(OFlags);
			if(ReplaceSource)
				Utils.RecycleBitmap(bmp);
		}
		else
		{
			nbmp = bmp;
		}
		return nbmp;
	}

	/**
	 * ScaleBitmap defaults ReplaceSource to true, so the input is recycled when the size changes.
	 */
	static Bitmap ScaleBitmap(Bitmap bmp, int SizeW, int SizeH)
	{
		return ScaleBitmapEx(bmp, SizeW, SizeH, true);
	}

	static Bitmap ScaleBitmapEx(Bitmap bmp, int SizeW, int SizeH, boolean ReplaceSource)
	{
		// The shared scaler is set and used inside one lock, so concurrent calls can't overwrite
		// each other's target size.
		synchronized(_BmpScalerWithSize)
		{
			_BmpScalerWithSize.DstW = SizeW;
			_BmpScalerWithSize.DstH = SizeH;
			return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSize);
		}
	}

	/**
	 * Fits into a square box of side FitSize.
	 */
	static Bitmap ScaleBitmapFitSize1(Bitmap bmp, int FitSize)
	{
		return ScaleBitmapFitSize2(bmp, FitSize, FitSize);
	}

	static Bitmap ScaleBitmapFitSize2(Bitmap bmp, int FitW, int FitH)
	{
		return ScaleBitmapFitSize2Ex(bmp, FitW, FitH, true);
	}

	static Bitmap ScaleBitmapFitSize2Ex(Bitmap bmp, int FitW, int FitH, boolean ReplaceSource)
	{
		synchronized(_BmpScalerWithSizeKeepAspect)
		{
			_BmpScalerWithSizeKeepAspect.FitW = FitW;
			_BmpScalerWithSizeKeepAspect.FitH = FitH;
			return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSizeKeepAspect);
		}
	}

	static Bitmap ScaleBitmapFitOneSide(Bitmap bmp, int Size, boolean IsFitWidth)
	{
		return ScaleBitmapFitOneSideEx(bmp, Size, IsFitWidth, true);
	}

	static Bitmap ScaleBitmapFitOneSideEx(Bitmap bmp, int Size, boolean IsFitWidth, boolean ReplaceSource)
	{
		synchronized(_BmpScalerWithSizeA1KeepAspect)
		{
			_BmpScalerWithSizeA1KeepAspect.IsFitWidth = IsFitWidth;
			_BmpScalerWithSizeA1KeepAspect.SizeToFit = Size;
			return GetBitmapResized(bmp, ReplaceSource, _BmpScalerWithSizeA1KeepAspect);
		}
	}

	/**
	 * Copies the w x h region at x,y into a new ARGB bitmap. With ReplaceSource the source is
	 * recycled afterwards.
	 */
	static Bitmap CropBitmap(Bitmap bmp, int x, int y, int w, int h, boolean ReplaceSource)
	{
		Paint p = __PaintNoFlags;
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		p.setAlpha(255);
		Rect RectSrc = new Rect();
		Rect RectDst = new Rect();
		RectSrc.set(x, y, x + w, y + h);
		RectDst.set(0, 0, w, h);
		c.drawBitmap(bmp, RectSrc, RectDst, p);
		if(ReplaceSource)
			Utils.RecycleBitmap(bmp);
		return out;
	}

	/**
	 * Variator 0 gives Value0 and 1 gives Value1; values outside 0..1 extrapolate. The Scale
	 * overloads multiply the result.
	 */
	static float Lerp(float Value0, float Value1, float Variator)
	{
		return (Value1 - Value0) * Variator + Value0;
	}

	static double Lerp(double Value0, double Value1, double Variator)
	{
		return (Value1 - Value0) * Variator + Value0;
	}

	static float Lerp(float Value0, float Value1, float Variator, float Scale)
	{
		return ((Value1 - Value0) * Variator + Value0) * Scale;
	}

	static double Lerp(double Value0, double Value1, double Variator, double Scale)
	{
		return ((Value1 - Value0) * Variator + Value0) * Scale;
	}

	/**
	 * Rounded variants; the double forms return long, as Math.round does.
	 */
	static int LerpRound(float Value0, float Value1, float Variator)
	{
		return Math.round((Value1 - Value0) * Variator + Value0);
	}

	static long LerpRound(double Value0, double Value1, double Variator)
	{
		return Math.round((Value1 - Value0) * Variator + Value0);
	}

	static int LerpRound(float Value0, float Value1, float Variator, float Scale)
	{
		return Math.round(((Value1 - Value0) * Variator + Value0) * Scale);
	}

	static long LerpRound(double Value0, double Value1, double Variator, double Scale)
	{
		return Math.round(((Value1 - Value0) * Variator + Value0) * Scale);
	}

	/**
	 * Maps a three-letter code, ignoring case, to a Transition; an unknown code gives
	 * DefaultTransition. A null string throws NullPointerException.
	 */
	static Transition GetTransitionFromShortenString(String TranString, Transition DefaultTransition)
	{
		Transition Tran;
		String s = TranString.toUpperCase();
		if("LIN".equals(s))
			Tran = Transition.LINEAR;
		else if("ACC".equals(s))
			Tran = Transition.ACCELERATE;
		else if("DEC".equals(s))
			Tran = Transition.DECELERATE;
		else if("A_D".equals(s))
			Tran = Transition.ACC_DEC;
		else if("D_A".equals(s))
			Tran = Transition.DEC_ACC;
		else if("COS".equals(s))
			Tran = Transition.COS;
		else if("SIN".equals(s))
			Tran = Transition.SIN;
		else
			Tran = DefaultTransition;
		return Tran;
	}

	/**
	 * Applies the easing curve to a value expected in 0..1; LINEAR and any unlisted value pass
	 * through unchanged.
	 */
	private static float CalcTransitionCore(Transition T, float Var)
	{
		if(T == Transition.ACCELERATE) // y=x^2
		{
			Var = Var * Var;
		}
		else if(T == Transition.DECELERATE) // y=x^0.5
		{
			Var = (float)Math.sqrt(Var);
		}
		else if(T == Transition.ACC_DEC)
		{
			// if x<=0.5, y=2*x^2 // y=0.5 when x=0.5
			// if x>=0.5, y=0.5*(1+(2x-1)^0.5) // y=0.5 when x=0.5
			Var *= 2; //range:0~2
			// At 0.25 (scaled to 0.5) the result is 0.25, halved to 0.125. At 0.75 (scaled to 1.5)
			// it is 1+sqrt(0.5), about 1.707, halved to about 0.854.
			if(Var <= 1)
				Var *= Var;
			else
				Var = 1 + (float)Math.sqrt(Var - 1);
			Var *= 0.5f; // scale back to 0~1
		}
		else if(T == Transition.DEC_ACC)
		{
			// if x<=0.5, y=0.5*(2x)^0.5 // y=0.5 when x=0.5
			// if x>=0.5, y=0.5*(1+(2x-1)^2) // y=0.5 when x=0.5
			Var *= 2; //range:0~2
			// At 0.25 the result is sqrt(0.5), about 0.707, halved to about 0.354. At 0.75 it is
			// 1+0.25 = 1.25, halved to 0.625.
			if(Var <= 1)
				Var = (float)Math.sqrt(Var);
			else
				Var = 1 + ((Var - 1) * (Var - 1));
			Var *= 0.5f; // scale back to 0~1
		}
		else if(T == Transition.COS)
		{
			// COS eases in: 0 gives 0 and 1 gives 1-cos(pi/2) = 1. SIN eases out.
			Var = 1 - (float)Math.cos(Var * Utils.HPI);
		}
		else if(T == Transition.SIN)
		{
			Var = (float)Math.sin(Var * Utils.HPI);
		}
		return Var;
	}

	/**
	 * Clamps the progress to 0..1 before easing, so the endpoints are exact and values outside the
	 * range don't extrapolate.
	 */
	static float AddTransition(Transition T, float Var)
	{
		if(Var <= 0)
			Var = 0;
		else if(Var >= 1)
			Var = 1;
		else if(T != Transition.LINEAR)
			Var = CalcTransitionCore(T, Var);
		return Var;
	}

	/**
	 * Treats Var as a position on a cycle of period 4, like quarter turns. LINEAR gives a triangle
	 * wave and COS a sine-like wave, both passing through 0, 1, 0, -1. Absolute folds the cycle so
	 * that the results are non-negative.
	 */
	static float AddAngularTransition(Transition T, boolean Absoulte, float Var)
	{
		int Quadrant;
		if(Var <= 0)
			Var = 4 - (-Var) % 4; // forward limit period=4
		if(Var >= 4)
			Var = Var % 4; // backward limit period=4
		if(Absoulte)
		{
			// Folds 2..4 onto 2..0 and then 1..2 onto 1..0, so the result lies in 0..1. For
			// example, 3.5 and 1.5 both become 0.5.
			if(Var >= 2)
				Var = 4 - Var; // reduce period to 2
			if(Var >= 1)
				Var = 2 - Var; // reduce period to 1
		}
		// Splits Var into a quadrant and a fraction. For Var 2.25 the quadrant is 3 and the
		// fraction 0.25; quadrant 3 is odd, so there is no flip, and being at least 3 it is
		// negated, giving -0.25 for LINEAR. For Var 1.25 the quadrant is 2, so the fraction flips
		// to 0.75.
		if(T == Transition.LINEAR || T == Transition.COS)
		{
			Quadrant = (int)Math.floor(Var);
			Var -= Quadrant; // range=0~1
			++Quadrant;
			if((Quadrant & 1) == 0)
				Var = 1 - Var; // flip in 2nd and 4th quadrants
			if(T == Transition.COS)
				Var = CalcTransitionCore(T, Var);
			if(Quadrant >= 3)
				Var = -Var; // invert in 3rd-4th quadrants
		}
		else
		{
			// Other transitions are applied directly to the wrapped value, without quadrant
			// handling.
			Var = CalcTransitionCore(T, Var);
		}
		if(Absoulte && Var < 0)
		{
			Var = -Var;
		}
		return Var;
	}

	/**
	 * Scales Var into unit progress, eases it and scales it back. For example, Unit 200, Var 50
	 * and ACCELERATE give 0.0625*200 = 12.5.
	 */
	static float AddTransitionUnit(Transition T, float Unit, float Var)
	{
		return Utils.AddTransition(T, Var / Unit) * Unit;
	}

	static float AddAngularTransitionUnit(Transition T, boolean Absolute, float Unit, float Var)
	{
		return Utils.AddAngularTransition(T, Absolute, Var / Unit) * Unit;
	}

	/**
	 * Tweens from Value0 to Value1 over Duration1. With Repeat the progress wraps by Duration1;
	 * for example, duration 2 and progress 5 give 1, which is halfway.
	 */
	static float Animate1(float Value0, float Value1, float Duration1, boolean Repeat, Transition T, float Progress)
	{
		float prog;
		if(Repeat)
			prog = Progress % Duration1;
		else
			prog = Progress;
		if(prog <= 0)
		{
			prog = 0;
		}
		else if(prog < Duration1)
		{
			prog /= Duration1;
		}
		else
		{
			prog = 1;
		}
		prog = AddTransition(T, prog);
		return (Value1 - Value0) * prog + Value0;
	}

	/**
	 * Keyframe tween: Values[i] is reached at the end of segment i, and Value0 is the start.
	 * Running sums of Durations locate the segment that contains the progress, which is then
	 * normalised and eased within that segment. Past the total, the last value is held. Count must
	 * not exceed the 10-element scratch arrays.
	 */
	static float AnimateN(float Value0, float[] Values, float[] Durations, int Count, boolean Repeat, Transition T, float Progress)
	{
		// The accumulation array is shared scratch, so the lock covers its whole use. The AnimateK
		// wrappers take the same lock first, which works because Java monitors are re-entrant.
		synchronized(__AnimateAccumDurations)
		{
			float[] AccumDurations = __AnimateAccumDurations;
			float TotalDuration = 0;
			for(int k = 0; k < Count; ++k)
			{
				TotalDuration += Durations[k];
				AccumDurations[k] = TotalDuration;
			}
			float prog;
			if(Repeat)
				prog = Progress % TotalDuration;
			else
				prog = Progress;
			// Example: Value0 0, Values 10 and 20, Durations 1 and 3, progress 2. The running sums
			// are 1 and 4, so segment 1 covers 1..4; the local progress is (2-1)/3, about 0.333,
			// and LINEAR gives about 13.3.
			if(prog <= 0)
				return Value0;
			float V0, V1;
			for(int i = 0; i < Count; ++i)
			{
				if(prog < AccumDurations[i])
				{
					if(i == 0)
						V0 = Value0;
					else
						V0 = Values[i - 1];
					V1 = Values[i];
					// Equal endpoints return at once and skip the division by the segment's
					// duration.
					if(V0 == V1)
						return V0;
					if(i != 0)
						prog -= AccumDurations[i - 1];
					prog /= Durations[i];
					prog = AddTransition(T, prog);
					return (V1 - V0) * prog + V0;
				}
			}
			return Values[Count - 1];
		}
	}

	/**
	 * Scratch arrays shared by AnimateN and the fixed-arity wrappers; their length caps Count at
	 * 10.
	 */
	static private final float[] __AnimateAccumDurations = new float[10];
	static private final float[] __AnimateValues = new float[10];
	static private final float[] __AnimateDurations = new float[10];

	/**
	 * Fills the shared value and duration arrays and calls AnimateN while holding the lock, so
	 * another thread can't overwrite them in between.
	 */
	static float Animate2(float Value0, float Value1, float Value2, float Duration1, float Duration2, boolean Repeat, Transition T, float Progress)
	{
		synchronized(__AnimateAccumDurations)
		{
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;
			Values[0] = Value1;
			Values[1] = Value2;
			Durations[0] = Duration1;
			Durations[1] = Duration2;
			return AnimateN(Value0, Values, Durations, 2, Repeat, T, Progress);
		}
	}

	static float Animate3(float Value0, float Value1, float Value2, float Value3, float Duration1, float Duration2, float Duration3, boolean Repeat, Transition T, float Progress)
	{
		synchronized(__AnimateAccumDurations)
		{
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;
			Values[0] = Value1;
			Values[1] = Value2;
			Values[2] = Value3;
			Durations[0] = Duration1;
			Durations[1] = Duration2;
			Durations[2] = Duration3;
			return AnimateN(Value0, Values, Durations, 3, Repeat, T, Progress);
		}
	}

	static float Animate4(float Value0, float Value1, float Value2, float Value3, float Value4, float Duration1, float Duration2, float Duration3, float Duration4, boolean Repeat, Transition T, float Progress)
	{
		synchronized(__AnimateAccumDurations)
		{
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;
			Values[0] = Value1;
			Values[1] = Value2;
			Values[2] = Value3;
			Values[3] = Value4;
			Durations[0] = Duration1;
			Durations[1] = Duration2;
			Durations[2] = Duration3;
			Durations[3] = Duration4;
			return AnimateN(Value0, Values, Durations, 4, Repeat, T, Progress);
		}
	}

	static float Animate5(float Value0, float Value1, float Value2, float Value3, float Value4, float Value5, float Duration1, float Duration2, float Duration3, float Duration4, float Duration5, boolean Repeat, Transition T, float Progress)
	{
		synchronized(__AnimateAccumDurations)
		{
			float[] Values = __AnimateValues;
			float[] Durations = __AnimateDurations;
			Values[0] = Value1;
			Values[1] = Value2;
			Values[2] = Value3;
			Values[3] = Value4;
			Values[4] = Value5;
			Durations[0] = Duration1;
			Durations[1] = Duration2;
			Durations[2] = Duration3;
			Durations[3] = Duration4;
			Durations[4] = Duration5;
			return AnimateN(Value0, Values, Durations, 5, Repeat, T, Progress);
		}
	}

	/**
	 * Visibility factor: rises from 0 to 1 over AppearDuration, holds 1 over ShowDuration, falls
	 * to 0 over DisappearDuration, and holds 0 over HideDuration.
	 */
	static float AnimateOnOff(float AppearDuration, float ShowDuration, float DisappearDuration, float HideDuration, boolean Repeat, Transition T, float Progress)
	{
		return Animate4(0, 1, 1, 0, 0, AppearDuration, ShowDuration, DisappearDuration, HideDuration, Repeat, T, Progress);
	}

	/**
	 * Mask whose alpha byte is Alpha and whose RGB bits are all set; ANDed with a color, the RGB
	 * bits pass through unchanged.
	 */
	static int GetAlphaMask(int Alpha)
	{
		return (Alpha << 24) | 0x00FFFFFF;
	}

	static void DrawRectInf(Canvas c, float l, float t, float r, float b, int color, float InfX, float InfY, boolean fill, Paint p)
	{
		float l1 = l - InfX, r1 = r + InfX;
		float t1 = t - InfY, b1 = b + InfY;
		Utils.DrawRect(c, l1, t1, r1, b1, color, fill, p);
	}

	/**
	 * Draws nothing when the color's alpha byte is zero. The paint's style is switched for the
	 * draw and restored afterwards; the paint's color is left at the drawn color.
	 */
	static void DrawRect(Canvas c, float l, float t, float r, float b, int color, boolean fill, Paint p)
	{
		if((color & 0xFF000000) == 0)
			return;
		Paint.Style OldStyle = p.getStyle();
		Paint.Style NewStyle;
		if(fill)
		{
			NewStyle = Paint.Style.FILL;
		}
		else
		{
			NewStyle = Paint.Style.STROKE;
		}
		if(OldStyle != NewStyle)
			p.setStyle(NewStyle);
		p.setColor(color);
		c.drawRect(l, t, r, b, p);
		if(OldStyle != NewStyle)
			p.setStyle(OldStyle);
	}

	static void DrawRect(Canvas c, int color, boolean fill, Paint p)
	{
		Utils.DrawRect(c, 0, 0, c.getWidth(), c.getHeight(), color, fill, p);
	}

	static void DrawRect(Canvas c, Rect rc, int color, boolean fill, Paint p)
	{
		Utils.DrawRect(c, rc.left, rc.top, rc.right, rc.bottom, color, fill, p);
	}

	static void DrawRect(Canvas c, RectF rc, int color, boolean fill, Paint p)
	{
		Utils.DrawRect(c, rc.left, rc.top, rc.right, rc.bottom, color, fill, p);
	}

	/**
	 * Fills everything inside the clip bounds except the rectangle l,t,r,b, using four bands:
	 * above, below, left and right. The side bands span only t..b.
	 */
	static void OutFillRect(Canvas c, float l, float t, float r, float b, int color, Paint p)
	{
		Rect Bounds = new Rect();
		c.getClipBounds(Bounds);
		Utils.DrawRect(c, Bounds.left, Bounds.top, Bounds.right, t, color, true, p);
		Utils.DrawRect(c, Bounds.left, b, Bounds.right, Bounds.bottom, color, true, p);
		Utils.DrawRect(c, Bounds.left, t, l, b, color, true, p);
		Utils.DrawRect(c, r, t, Bounds.right, b, color, true, p);
	}

	/**
	 * Ring of 20 reusable RectF objects for the rounded-rectangle helpers. The index advances
	 * under a lock, so concurrent callers get different entries and a slot is reused only after 20
	 * more calls.
	 */
	static final RectF[] __DrawRound_Rects = new RectF[] {
			new RectF(), new RectF(), new RectF(), new RectF(), new RectF(),
			new RectF(), new RectF(), new RectF(), new RectF(), new RectF(),
			new RectF(), new RectF(), new RectF(), new RectF(), new RectF(),
			new RectF(), new RectF(), new RectF(), new RectF(), new RectF(),
	};

	static int __DrawRound_iRect = 0;

	static void DrawRound(Canvas c, float l, float t, float r, float b, float radius, int color, boolean fill, Paint p)
	{
		if((color & 0xFF000000) == 0)
			return;
		Paint.Style OldStyle = p.getStyle();
		Paint.Style NewStyle;
		if(fill)
		{
			NewStyle = Paint.Style.FILL;
		}
		else
		{
			NewStyle = Paint.Style.STROKE;
		}
		if(OldStyle != NewStyle)
			p.setStyle(NewStyle);
		RectF __RoundRect;
		synchronized(__DrawRound_Rects)
		{
			// The index is pre-incremented, so the first call uses slot 1 and slot 0 comes up
			// after the wrap-around.
			if(++__DrawRound_iRect >= __DrawRound_Rects.length)
				__DrawRound_iRect = 0;
			__RoundRect = __DrawRound_Rects[__DrawRound_iRect];
		}
		p.setColor(color);
		__RoundRect.set(l, t, r, b);
		c.drawRoundRect(__RoundRect, radius, radius, p);
		if(OldStyle != NewStyle)
			p.setStyle(OldStyle);
	}

	static void DrawRoundInf(Canvas c, float l, float t, float r, float b, float radius, int color, float InfX, float InfY, boolean fill, Paint p)
	{
		float l1 = l - InfX, r1 = r + InfX;
		float t1 = t - InfY, b1 = b + InfY;
		Utils.DrawRound(c, l1, t1, r1, b1, radius, color, fill, p);
	}

	static void DrawRound(Canvas c, Rect rc, float radius, int color, boolean fill, Paint p)
	{
		Utils.DrawRound(c, rc.left, rc.top, rc.right, rc.bottom, radius, color, fill, p);
	}

	static void DrawRound(Canvas c, RectF rc, float radius, int color, boolean fill, Paint p)
	{
		Utils.DrawRound(c, rc.left, rc.top, rc.right, rc.bottom, radius, color, fill, p);
	}

	/**
	 * Draws an outer rounded rectangle and then, inset by inset on each side, an inner one in the
	 * second color, with the same radius for both. A fully transparent color skips its layer, and
	 * two transparent colors skip everything.
	 */
	static void DrawRoundDouble(Canvas c, float l, float t, float r, float b, float radius, float inset, int argb_out, int argb_in, boolean fill, Paint p)
	{
		boolean ClearOut = (argb_out & 0xFF000000) == 0;
		boolean ClearIn = (argb_in & 0xFF000000) == 0;
		if(ClearOut && ClearIn)
			return;
		Paint.Style OldStyle = p.getStyle();
		Paint.Style NewStyle;
		if(fill)
		{
			NewStyle = Paint.Style.FILL;
		}
		else
		{
			NewStyle = Paint.Style.STROKE;
		}
		if(OldStyle != NewStyle)
			p.setStyle(NewStyle);
		RectF __RoundRect;
		synchronized(__DrawRound_Rects)
		{
			if(++__DrawRound_iRect >= __DrawRound_Rects.length)
				__DrawRound_iRect = 0;
			__RoundRect = __DrawRound_Rects[__DrawRound_iRect];
		}
		__RoundRect.set(l, t, r, b);
		if(ClearOut)
		{
		}
		else
		{
			p.setColor(argb_out);
			c.drawRoundRect(__RoundRect, radius, radius, p);
		}
		if(ClearIn)
		{
		}
		else
		{
			p.setColor(argb_in);
			// inset changes the shared RectF in place, so it has to come after the outer draw.
			__RoundRect.inset(inset, inset);
			c.drawRoundRect(__RoundRect, radius, radius, p);
		}
		if(OldStyle != NewStyle)
			p.setStyle(OldStyle);
	}

	static void DrawRoundDouble(Canvas c, Rect rc, float radius, float inset, int argb_out, int argb_in, boolean fill, Paint p)
	{
		Utils.DrawRoundDouble(c, rc.left, rc.top, rc.right, rc.bottom, radius, inset, argb_out, argb_in, fill, p);
	}

	static void DrawRoundDouble(Canvas c, RectF rc, float radius, float inset, int argb_out, int argb_in, boolean fill, Paint p)
	{
		Utils.DrawRoundDouble(c, rc.left, rc.top, rc.right, rc.bottom, radius, inset, argb_out, argb_in, fill, p);
	}

	/**
	 * Sets stroke width 1, the color, the default typeface in bold or normal, and the size in
	 * pixels.
	 */
	static void ConfigTextPaint(Paint p, Context Ctx, boolean bold, float TextSizeInPx, int color)
	{
		p.setStrokeWidth(1);
		p.setColor(color);
		p.setTypeface(Typeface.create(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL));
		Utils.SetTextSizeInPx(p, Ctx, TextSizeInPx);
	}

	static void SetTextSizeInPx(Paint p, Context Ctx, float SizeInPx)
	{
		p.setTextSize(SizeInPx);
	}

	/**
	 * Converts dp to pixels with the display density; for example, 10dp at density 2 is 20px. The
	 * Sp version uses scaledDensity, which follows the user's font scale.
	 */
	static void SetTextSizeInDp(Paint p, Context Ctx, float SizeInDp)
	{
		DisplayMetrics dm = Ctx.getResources().getDisplayMetrics();
		float SizeInPixel = dm.density * SizeInDp;
		p.setTextSize(SizeInPixel);
	}

	static void SetTextSizeInSp(Paint p, Context Ctx, float SizeInSp)
	{
		DisplayMetrics dm = Ctx.getResources().getDisplayMetrics();
		float SizeInPixel = dm.scaledDensity * SizeInSp;
		p.setTextSize(SizeInPixel);
	}

	/**
	 * Uses the paint's text size as the line height.
	 */
	static float GetTextHeight(Paint p)
	{
		return p.getTextSize();
	}

	/**
	 * Turns an anchored y into the baseline y that Canvas.drawText needs. Ascent and descent are
	 * taken as magnitudes; a FontSize-tall box is anchored first, and the baseline then sits
	 * FontAsc below its top, raised by half the excess of ascent plus descent over FontSize. For y
	 * 100 with a top anchor, ascent 16, descent 4 and size 18, the result is 100+16-1 = 115.
	 */
	static float GetTextDrawYAnchor(float y, int Anchor, float FontAsc, float FontDsc, float FontSize)
	{
		if(FontAsc < 0)
			FontAsc = -FontAsc;
		if(FontDsc < 0)
			FontDsc = -FontDsc;
		float FontSpace = FontAsc + FontDsc;
		// YAncMask keeps only the vertical bits, so the horizontal anchor doesn't affect y.
		int YAnc = Anchor & YAncMask;
		if(YAnc != YAnc0)
			y = Utils.YAnchorF(FontSize, y, YAnc);
		y += FontAsc;
		float YOffset = (FontSpace - FontSize) * 0.5f;
		return y - YOffset;
	}

	static float GetTextDrawYAnchorEx(float y, int Anchor, Paint p)
	{
		return GetTextDrawYAnchor(y, Anchor, p.ascent(), p.descent(), p.getTextSize());
	}

	/**
	 * Binary search for how many characters from Pos fit in MaxWidth; returns Pos plus that count.
	 * It relies on the measured width growing with length. If 7 of 10 characters fit it returns
	 * Pos+7; if none fit it returns Pos, and BreakTextEx then forces at least one character.
	 */
	static int GetTextBreakingIndex(CharSequence s, int Pos, int Len, float MaxWidth, Paint p)
	{
		int l = 0;
		int r = Len - 1;
		while(l <= r)
		{
			final int m = (l + r) / 2;
			final float tw = p.measureText(s, Pos, Pos + m + 1);
			if(tw <= MaxWidth)
				l = m + 1;
			else
				r = m - 1;
		}
		return Pos + l;
	}

	/**
	 * Shared scratch for the hard-line ends in BreakTextEx, guarded by a lock on the array; it
	 * caps one call at 256 hard lines.
	 */
	static private final int BreakText_CrlfLineEnds[] = new int[256];

	static int BreakText(CharSequence s, int Pos, int Len, float MaxWidth, int[] LineEnds, Paint p)
	{
		return BreakTextEx(s, Pos, Len, MaxWidth, null, LineEnds, p);
	}

	/**
	 * Wraps text into LineEnds. It first splits on CR and LF into hard lines, then breaks each
	 * hard line greedily by width. Each entry is the exclusive end index of one drawn line, and
	 * the count is returned. When OutWidth is non-null, OutWidth[0] receives the widest line.
	 * LineEnds must be large enough for every line.
	 */
	static int BreakTextEx(CharSequence s, int Pos, int Len, float MaxWidth, float[] OutWidth, int[] LineEnds, Paint p)
	{
		synchronized(BreakText_CrlfLineEnds)
		{
			int CrlfLineCount = Utils.SplitStringLines2(s, Pos, Len, BreakText_CrlfLineEnds);
			int LineCount = 0;
			int P = Pos;
			float Width = 0;
			for(int L = 0; L < CrlfLineCount; ++L)
			{
				final int E = BreakText_CrlfLineEnds[L];
				// Skips the line-break characters left over from the previous hard line so that
				// they aren't measured.
				while(P < E)
				{
					final char ch = s.charAt(P);
					if(ch == '\r' || ch == '\n')
						++P;
					else
						break;
				}
				// A hard line with no printable characters still takes a slot, so blank lines keep
				// their vertical space.
				if(P == E)
				{
					LineEnds[LineCount++] = E;
					P = E;
					continue;
				}
				while(P < E)
				{
					int B = GetTextBreakingIndex(s, P, E - P, MaxWidth, p);
					// Advancing by at least one character keeps the loop from stalling when a
					// single character is wider than MaxWidth.
					if(B <= P)
						B = P + 1;
					if(OutWidth != null)
					{
						float w = p.measureText(s, P, B);
						if(w > Width)
							Width = w;
					}
					LineEnds[LineCount++] = B;
					P = B;
				}
			}
			if(OutWidth != null)
				OutWidth[0] = Width;
			return LineCount;
		}
	}

	/**
	 * Shared array for DrawTextMulti__, guarded by a lock on it; it caps that call at 128 lines.
	 */
	static private final String LinesForMultilineText[] = new String[128];

	/**
	 * Splits on CR, LF or CRLF into a new array. A trailing terminator doesn't add an empty last
	 * line, and a string with no breaks comes back as itself. For example, "a\r\nb\n" gives
	 * "a","b" and "a\n\nb" gives "a","","b".
	 */
	static String[] SplitStringLines__(String s)
	{
		int i = 0;
		int Start = 0;
		int Len = s.length();
		ArrayList<String> Lines = new ArrayList<String>(20);
		while(i < Len)
		{
			char ch = s.charAt(i);
			if(ch == '\r' || ch == '\n')
			{
				String Line = s.substring(Start, i);
				Lines.add(Line);
				++i;
				if(ch == '\r')
				{
					// strip LF after CR
					if(i < Len && s.charAt(i) == '\n')
						++i;
				}
				Start = i;
			}
			else
			{
				++i;
			}
		}
		if(i > Start)
		{
			String Line;
			if(Start == 0)
			{
				Line = s;
			}
			else
			{
				Line = s.substring(Start, i);
			}
			Lines.add(Line);
		}
		return Lines.toArray(new String[Lines.size()]);
	}

	/**
	 * The same split, written into the caller's Lines array; returns the count and throws
	 * ArrayIndexOutOfBoundsException if the array is too small.
	 */
	static int SplitStringLines__(String s, String[] Lines)
	{
		int i = 0;
		int Start = 0;
		int Len = s.length();
		int NumLine = 0;
		while(i < Len)
		{
			char ch = s.charAt(i);
			if(ch == '\r' || ch == '\n')
			{
				Lines[NumLine++] = s.substring(Start, i);
				++i;
				if(ch == '\r')
				{
					// strip LF after CR
					if(i < Len && s.charAt(i) == '\n')
						++i;
				}
				Start = i;
			}
			else
			{
				++i;
			}
		}
		if(i > Start)
		{
			if(Start == 0)
			{
				Lines[NumLine++] = s;
			}
			else
			{
				Lines[NumLine++] = s.substring(Start, i);
			}
		}
		return NumLine;
	}

	/**
	 * Shared scratch for the allocating SplitStringLines2 overload, guarded by a lock on it and
	 * capped at 128 lines.
	 */
	private static final int[] SplitStringLines2_LineEnds = new int[128];

	static int[] SplitStringLines2(CharSequence s)
	{
		return SplitStringLines2(s, 0, s.length());
	}

	/**
	 * Returns the exclusive end index of each line, not counting terminators; the loop stops at
	 * index Len. The result is a fresh packed copy, so the scratch can be reused. For example,
	 * "ab\r\ncd" gives [2, 6].
	 */
	static int[] SplitStringLines2(CharSequence s, int i, int Len)
	{
		synchronized(SplitStringLines2_LineEnds)
		{
			int NumLine = 0;
			int Pos = i;
			int[] LineEnds = SplitStringLines2_LineEnds;
			while(i < Len)
			{
				char ch = s.charAt(i);
				if(ch == '\r' || ch == '\n')
				{
					LineEnds[NumLine++] = i;
					++i;
					if(ch == '\r')
					{
						// strip LF after CR
						if(i < Len && s.charAt(i) == '\n')
							++i;
					}
					Pos = i;
				}
				else
				{
					++i;
				}
			}
			if(i > Pos)
			{
				LineEnds[NumLine++] = i;
			}
			int[] LineEndsPacked = new int[NumLine];
			System.arraycopy(LineEnds, 0, LineEndsPacked, 0, NumLine);
			return LineEndsPacked;
		}
	}

	static int SplitStringLines2(CharSequence s, int[] LineEnds)
	{
		return SplitStringLines2(s, 0, s.length(), LineEnds);
	}

	/**
	 * The same scan into the caller's array. Each following line starts after the CR and LF
	 * characters that come after the previous end, and the drawing loops skip those characters.
	 */
	static int SplitStringLines2(CharSequence s, int i, int Len, int[] LineEnds)
	{
		int NumLine = 0;
		int Pos = i;
		while(i < Len)
		{
			char ch = s.charAt(i);
			if(ch == '\r' || ch == '\n')
			{
				LineEnds[NumLine++] = i;
				++i;
				if(ch == '\r')
				{
					// strip LF after CR
					if(i < Len && s.charAt(i) == '\n')
						++i;
				}
				Pos = i;
			}
			else
			{
				++i;
			}
		}
		if(i > Pos)
		{
			LineEnds[NumLine++] = i;
		}
		return NumLine;
	}

	/**
	 * Splits the text into the shared array under its lock and draws the lines.
	 */
	static void DrawTextMulti__(Canvas c, float x, float y, int Anchor, String Text, float SpacingRatio, Paint p)
	{
		synchronized(LinesForMultilineText)
		{
			String[] Lines = LinesForMultilineText;
			int NumLine = Utils.SplitStringLines__(Text, Lines);
			Utils.DrawTextMulti(c, x, y, Anchor, Lines, NumLine, SpacingRatio, p);
		}
	}

	/**
	 * Draws each string on its own line with the paint set to left alignment for the call; the
	 * horizontal anchor is applied by measuring each line. The total height counts Spacing between
	 * lines but only one text height for the last line; for 3 lines, height 20 and ratio 1.5, it
	 * is 30*3-10 = 80.
	 */
	static void DrawTextMulti__(Canvas c, float x, float y, int Anchor, String[] Lines, float SpacingRatio, Paint p)
	{
		Paint.Align OldAlign = p.getTextAlign();
		p.setTextAlign(Paint.Align.LEFT);
		float Height = Utils.GetTextHeight(p);
		float Spacing = Height * SpacingRatio;
		float TotalHeight = Lines.length * Spacing - (Spacing - Height);
		float TextY = Utils.YAnchorF(TotalHeight, y, Anchor);
		TextY = GetTextDrawYAnchor(TextY, YAnc0, p.ascent(), p.descent(), p.getTextSize());
		int XAnc = Anchor & XAncMask;
		for(String Line : Lines)
		{
			float TextX = x;
			if(XAnc != XAnc0)
			{
				int w = Math.round(p.measureText(Line, 0, Line.length()));
				TextX = Utils.XAnchorF(w, TextX, Anchor);
			}
			if(Line.length() > 0)
			{
				c.drawText(Line, TextX, TextY, p);
			}
			TextY += Spacing;
		}
		p.setTextAlign(OldAlign);
	}

	private static boolean DrawTextMulti2_UseApiAlignH = true;

	/**
	 * Draws the whole text wrapped inside the rectangle.
	 */
	static void DrawTextMultiRect(Canvas c, float l, float t, float r, float b, int Anchor, CharSequence Text, float SpacingRatio, Paint p)
	{
		Utils.DrawTextMultiRect(c, l, t, r, b, Anchor, Text, 0, Text.length(), SpacingRatio, p);
	}

	/**
	 * Chooses whether horizontal alignment uses Paint.Align or manual measuring; both paths put
	 * each line at the left, centre or right of the rectangle.
	 */
	private static boolean DrawTextMultiRect_UseApiAlignH = true;

	/**
	 * Shared line-end scratch, locked for the whole call; BreakText writes into it, which caps the
	 * call at 128 lines.
	 */
	private static final int DrawTextMultiRect_LineEnds[] = new int[128];

	/**
	 * Wraps the text to width r-l, places the block at the top, middle or bottom of the rectangle
	 * by the vertical anchor, and draws each line aligned by the horizontal anchor. No clipping is
	 * applied, so lines beyond the bottom are still drawn. The paint's alignment is restored at
	 * the end.
	 */
	static void DrawTextMultiRect(Canvas c, float l, float t, float r, float b, int Anchor, CharSequence Text, int Pos, int Len, float SpacingRatio, Paint p)
	{
		synchronized(DrawTextMultiRect_LineEnds)
		{
			Paint.Align OldAlign = p.getTextAlign();
			float TextSize = Utils.GetTextHeight(p);
			float TextSpacing = TextSize * SpacingRatio;
			float TextX = 0, TextY;
			int LineCount = Utils.BreakText(Text, Pos, Len, r - l, DrawTextMultiRect_LineEnds, p);
			// Block height. For example, 3 lines at size 20 and ratio 1.2 give 2*24+20 = 68.
			float TextH = (LineCount - 1) * TextSpacing + TextSize;
			int XAnc = Anchor & XAncMask;
			int YAnc = Anchor & YAncMask;
			if(YAnc == YAnc0)
			{
				TextY = t;
			}
			else if(YAnc == YAncH)
			{
				TextY = (t + b) * 0.5f - TextH * 0.5f;
			}
			else
			{
				TextY = b - TextH;
			}
			// TextY is the top of the block at this point; it is converted to the first baseline.
			TextY = GetTextDrawYAnchor(TextY, YAnc0, p.ascent(), p.descent(), p.getTextSize());
			Paint.Align AlignX = null;
			if(Utils.DrawTextMultiRect_UseApiAlignH)
			{
				if(XAnc == XAnc0)
				{
					AlignX = Paint.Align.LEFT;
					TextX = l;
				}
				else if(XAnc == XAncH)
				{
					AlignX = Paint.Align.CENTER;
					TextX = (l + r) * 0.5f;
				}
				else
				{
					AlignX = Paint.Align.RIGHT;
					TextX = r;
				}
				p.setTextAlign(AlignX);
			}
			else
			{
				p.setTextAlign(Paint.Align.LEFT);
			}
			for(int L = 0; L < LineCount; ++L)
			{
				final int End = Utils.DrawTextMultiRect_LineEnds[L];
				// Skips the leading CR and LF left from the previous line. A line made only of
				// breaks draws nothing but still advances TextY.
				while(Pos < End)
				{
					final char ch = Text.charAt(Pos);
					if(ch != '\r' && ch != '\n')
						break;
					++Pos;
				}
				if(Pos < End)
				{
					if(!Utils.DrawTextMultiRect_UseApiAlignH)
					{
						if(XAnc == XAnc0)
						{
							TextX = l;
						}
						else
						{
							float TextW = p.measureText(Text, Pos, End);
							if(XAnc == XAncH)
							{
								TextX = (l + r) * 0.5f - TextW * 0.5f;
							}
							else
							{
								TextX = r - TextW;
							}
						}
					}
					c.drawText(Text, Pos, End, TextX, TextY, p);
				}
				Pos = End;
				TextY += TextSpacing;
			}
			p.setTextAlign(OldAlign);
		}
	}

	/**
	 * Shared line-end scratch for the anchor-point overload of DrawTextMulti2.
	 */
	private static final int DrawTextMulti2_LineEnds[] = new int[128];

	/**
	 * Splits the text into the shared line ends under a lock and draws the lines at the anchor
	 * point.
	 */
	static void DrawTextMulti2(Canvas c, float x, float y, int Anchor, CharSequence Text, float SpacingRatio, Paint p)
	{
		synchronized(DrawTextMulti2_LineEnds)
		{
			int[] LineEnds = DrawTextMulti2_LineEnds;
			int NumLine = Utils.SplitStringLines2(Text, LineEnds);
			Utils.DrawTextMulti2(c, x, y, Anchor, Text, LineEnds, NumLine, SpacingRatio, p);
		}
	}

	/**
	 * Draws the lines given by end indices from SplitStringLines2. The characters come from the
	 * shared char-array cache, so the same CharSequence is drawn without a new copy each frame.
	 * Alignment is switched only if it differs, and it is restored afterwards.
	 */
	static void DrawTextMulti2(Canvas c, float x, float y, int Anchor, CharSequence Text, int[] LineEnds, int LineCount, float SpacingRatio, Paint p)
	{
		Paint.Align OldAlign = p.getTextAlign();
		float Height = Utils.GetTextHeight(p);
		float Spacing = Height * SpacingRatio;
		float TotalHeight = LineCount * Spacing - (Spacing - Height);
		float TextY = Utils.YAnchorF(TotalHeight, y, Anchor);
		TextY = GetTextDrawYAnchor(TextY, YAnc0, p.ascent(), p.descent(), p.getTextSize());
		int XAnc = Anchor & XAncMask;
		Paint.Align AlignX = Paint.Align.LEFT;
		if(Utils.DrawTextMulti2_UseApiAlignH)
		{
			if(XAnc == XAnc0)
			{
				AlignX = Paint.Align.LEFT;
			}
			else if(XAnc == XAncH)
			{
				AlignX = Paint.Align.CENTER;
			}
			else
			{
				AlignX = Paint.Align.RIGHT;
			}
		}
		if(OldAlign != AlignX)
			p.setTextAlign(AlignX);
		// Each line is drawn from the char array as an offset and a count, matching
		// Canvas.drawText(char[], int, int, ...).
		char[] Chars = CachedCharArray.Get(Text);
		int E, Pos = 0;
		for(int L = 0; L < LineCount; ++L)
		{
			E = LineEnds[L];
			while(Pos < E)
			{
				final char ch = Chars[Pos];
				if(ch != '\r' && ch != '\n')
					break;
				++Pos;
			}
			if(Pos < E)
			{
				if(Utils.DrawTextMulti2_UseApiAlignH)
				{
					c.drawText(Chars, Pos, E - Pos, x, TextY, p);
				}
				else
				{
					float TextX = x;
					if(XAnc != XAnc0)
					{
						int w = Math.round(p.measureText(Chars, Pos, E - Pos));
						TextX = Utils.XAnchorF(w, TextX, Anchor);
					}
					c.drawText(Chars, Pos, E - Pos, TextX, TextY, p);
				}
			}
			Pos = E;
			TextY += Spacing;
		}
		if(OldAlign != AlignX)
			p.setTextAlign(OldAlign);
	}

	/**
	 * Draws LineCount entries from Lines at the anchor point, with the same height and baseline
	 * math as DrawTextMulti2, and reads DrawTextMulti2's alignment flag. Empty lines draw nothing
	 * but still take their spacing.
	 */
	static void DrawTextMulti(Canvas c, float x, float y, int Anchor, String[] Lines, int LineCount, float SpacingRatio, Paint p)
	{
		Paint.Align OldAlign = p.getTextAlign();
		float Height = Utils.GetTextHeight(p);
		float Spacing = Height * SpacingRatio;
		float TotalHeight = LineCount * Spacing - (Spacing - Height);
		float TextY = Utils.YAnchorF(TotalHeight, y, Anchor);
		TextY = GetTextDrawYAnchor(TextY, YAnc0, p.ascent(), p.descent(), p.getTextSize());
		int XAnc = Anchor & XAncMask;
		if(Utils.DrawTextMulti2_UseApiAlignH)
		{
			Paint.Align AlignX;
			if(XAnc == XAnc0)
			{
				AlignX = Paint.Align.LEFT;
			}
			else if(XAnc == XAncH)
			{
				AlignX = Paint.Align.CENTER;
			}
			else
			{
				AlignX = Paint.Align.RIGHT;
			}
			p.setTextAlign(AlignX);
		}
		else
		{
			p.setTextAlign(Paint.Align.LEFT);
		}
		for(int i = 0; i < LineCount; ++i)
		{
			final String Line = Lines[i];
			if(Line.length() > 0)
			{
				if(Utils.DrawTextMulti2_UseApiAlignH)
				{
					c.drawText(Line, x, TextY, p);
				}
				else
				{
					float TextX = x;
					if(XAnc != XAnc0)
					{
						int w = Math.round(p.measureText(Line, 0, Line.length()));
						TextX = Utils.XAnchorF(w, TextX, Anchor);
					}
					c.drawText(Line, TextX, TextY, p);
				}
			}
			TextY += Spacing;
		}
		p.setTextAlign(OldAlign);
	}

	/**
	 * Chooses whether DrawTextSingle aligns through Paint.Align or by measuring the text.
	 */
	private static boolean DrawTextSingle_UseApiAlignH = true;

	static void DrawTextSingle(Canvas c, float x, float y, int Anchor, String Text, Paint p)
	{
		Utils.DrawTextSingle(c, x, y, Anchor, Text, 0, Text.length(), p);
	}

	/**
	 * Pos and Len select a substring, and drawText receives Pos..Pos+Len. The early return checks
	 * the length of the whole string.
	 */
	static void DrawTextSingle(Canvas c, float x, float y, int Anchor, String Text, int Pos, int Len, Paint p)
	{
		if(Text.length() <= 0)
			return;
		Paint.Align OldAlign = p.getTextAlign();
		float Height = Utils.GetTextHeight(p);
		// The vertical anchor applies to one text height.
		float TextY = Utils.YAnchorF(Height, y, Anchor);
		TextY = GetTextDrawYAnchor(TextY, YAnc0, p.ascent(), p.descent(), p.getTextSize());
		int XAnc = Anchor & XAncMask;
		float TextX = x;
		if(Utils.DrawTextSingle_UseApiAlignH)
		{
			Paint.Align AlignH;
			if(XAnc == XAnc0)
			{
				AlignH = Paint.Align.LEFT;
			}
			else if(XAnc == XAncH)
			{
				AlignH = Paint.Align.CENTER;
			}
			else
			{
				AlignH = Paint.Align.RIGHT;
			}
			p.setTextAlign(AlignH);
		}
		else
		{
			p.setTextAlign(Paint.Align.LEFT);
			if(XAnc != XAnc0)
			{
				int w = Math.round(p.measureText(Text, Pos, Pos + Len));
				TextX = Utils.XAnchorF(w, TextX, Anchor);
			}
		}
		c.drawText(Text, Pos, Pos + Len, TextX, TextY, p);
		p.setTextAlign(OldAlign);
	}

	/**
	 * When false, positioned text is drawn one character at a time with drawText.
	 */
	private static boolean DrawPosText_UseApi = false;

	/**
	 * In the per-character path, character i is drawn at xy[2i], xy[2i+1].
	 */
	static void DrawPosText(Canvas c, String s, float[] xy, Paint p)
	{
		if(Utils.DrawPosText_UseApi)
			c.drawPosText(s, xy, p);
		else
			Utils.DrawPosText(c, s, 0, s.length(), xy, p);
	}

	static void DrawPosText(Canvas c, char[] chars, int pos, int len, float[] xy, Paint p)
	{
		if(Utils.DrawPosText_UseApi)
			c.drawPosText(chars, pos, len, xy, p);
		else
			for(int i = 0; i < len; ++i)
				c.drawText(chars, pos + i, 1, xy[i + i + 0], xy[i + i + 1], p);
	}

	/**
	 * Under the API path, a whole String goes to the String overload and anything else goes
	 * through the cached char array.
	 */
	static void DrawPosText(Canvas c, CharSequence cs, int pos, int len, float[] xy, Paint p)
	{
		if(Utils.DrawPosText_UseApi)
			if(cs instanceof String && pos == 0 && len == cs.length())
				Utils.DrawPosText(c, (String)cs, xy, p);
			else
				Utils.DrawPosText(c, Utils.CachedCharArray.Get(cs), pos, len, xy, p);
		else
			for(int i = 0; i < len; ++i)
				c.drawText(cs, pos + i, pos + i + 1, xy[i + i + 0], xy[i + i + 1], p);
	}

	/**
	 * The anchor offset is computed in int division; for example, a width of 101 centred gives an
	 * offset of 50.
	 */
	static void DrawBitmap(Canvas c, Bitmap bmp, Paint p, float x, float y, int Anchor)
	{
		c.drawBitmap(bmp,
				x - bmp.getWidth() * ((Anchor & XAncMask)>>>XAncShift)/2,
				y - bmp.getHeight() * ((Anchor & YAncMask)>>>YAncShift)/2, p);
	}

	/**
	 * Transforms around x,y by translating, scaling and rotating (in degrees), then draws so that
	 * the point OriginX,OriginY, given as fractions of the bitmap size, lands on x,y. An origin of
	 * 0.5,0.5 centres the bitmap. save and restore leave the canvas matrix as it was.
	 */
	static void DrawBitmapXformEx(Canvas c, Bitmap bmp, Paint p, float x, float y, float OriginX, float OriginY, float ScaleX, float ScaleY, float Angle)
	{
		int bw = bmp.getWidth(), bh = bmp.getHeight();
		c.save(Canvas.MATRIX_SAVE_FLAG);
		c.translate(x, y);
		if(ScaleX != 1 || ScaleY != 1)
			c.scale(ScaleX, ScaleY);
		if(Angle != 0)
			c.rotate(Angle);
		c.drawBitmap(bmp, -bw*OriginX, -bh*OriginY, p);
		c.restore();
	}

	static void DrawBitmapXform(Canvas c, Bitmap bmp, Paint p, float x, float y, float ScaleX, float ScaleY, float Angle)
	{
		DrawBitmapXformEx(c, bmp, p, x, y, 0.5f, 0.5f, ScaleX, ScaleY, Angle);
	}

	/**
	 * Two-step blend. Begin copies the destination bitmap into the temporary canvas (clipped in
	 * the Ex form); the caller then draws onto the temporary, and End draws the temporary back
	 * with LerpAlpha, so the new drawing mixes with the old at that strength. Both bitmaps are
	 * drawn at 0,0.
	 */
	static void DrawMixedBeginEx(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p, int l, int t, int r, int b)
	{
		p.setAlpha(255);
		cTmp.save(Canvas.CLIP_SAVE_FLAG);
		cTmp.clipRect(l, t, r, b);
		cTmp.drawBitmap(bDst, 0, 0, p);
		cTmp.restore();
	}

	static void DrawMixedBegin(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p)
	{
		p.setAlpha(255);
		cTmp.drawBitmap(bDst, 0, 0, p);
	}

	static void DrawMixedEndEx(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p, int l, int t, int r, int b, int LerpAlpha)
	{
		p.setAlpha(LerpAlpha);
		cDst.save(Canvas.CLIP_SAVE_FLAG);
		cDst.clipRect(l, t, r, b);
		cDst.drawBitmap(bTmp, 0, 0, p);
		cDst.restore();
	}

	/**
	 * Skips the final draw when LerpAlpha is 0 or less, leaving the destination unchanged.
	 */
	static void DrawMixedEnd(Canvas cDst, Bitmap bDst, Canvas cTmp, Bitmap bTmp, Paint p, int LerpAlpha)
	{
		if(LerpAlpha > 0)
		{
			p.setAlpha(LerpAlpha);
			cDst.drawBitmap(bTmp, 0, 0, p);
		}
	}

	/**
	 * Cols and Rows count vertices, while drawBitmapMesh takes cell counts, hence the minus one.
	 * Coords holds Cols*Rows x,y pairs.
	 */
	static void DrawBitmapMesh(Canvas c, Bitmap bmp, int Cols, int Rows, float[] Coords, Paint p)
	{
		int[] colors = null;
		c.drawBitmapMesh(bmp, Cols - 1, Rows - 1, Coords, 0, colors, 0, p);
	}

	/**
	 * RGB to HSL, with each output in 0..1 written to hsl[0..2]; alpha is ignored. For example,
	 * pure red gives hue 0, saturation 1 and lightness 0.5.
	 */
	static void RGB2HSL(int rgb, double[] hsl)
	{
		double r, g, b;
		r = (double)Color.red(rgb) / 255;
		g = (double)Color.green(rgb) / 255;
		b = (double)Color.blue(rgb) / 255;
		double max = Math.max(Math.max(r, g), b);
		double min = Math.min(Math.min(r, g), b);
		double h, s, l;
		l = (min + max) * 0.5;
		if(max == min)
		{
			h = s = 0;
		}
		else
		{
			final double min_max_diff = max - min;
			final double min_max_sum = max + min;
			s = (l > 0.5 ? min_max_diff / (2 - min_max_sum) : min_max_diff / min_max_sum);
			// The hue sector comes from whichever channel is largest; for red, adding 6 keeps the
			// hue non-negative when green < blue. Dividing by 6 maps the hue to 0..1.
			if(max == r)
			{
				h = (g - b) / min_max_diff + (g < b ? 6 : 0);
			}
			else if(max == g)
			{
				h = (b - r) / min_max_diff + 2;
			}
			else
			{
				h = (r - g) / min_max_diff + 4;
			}
			h = h / 6;
		}
		hsl[0] = h;
		hsl[1] = s;
		hsl[2] = l;
	}

	/**
	 * Channel value for hue position t, piecewise over sixths, after wrapping t into 0..1.
	 */
	private static double __Hue2RGB(double p, double q, double t)
	{
		if(t < 0) t += 1;
		if(t > 1) t -= 1;
		if(t < _1_d_6)
			return p + (q - p) * 6.0 * t;
		else if(t < _1_d_2)
			return q;
		else if(t < _2_d_3)
			return p + (q - p) * (_2_d_3 - t) * 6.0;
		else
			return p;
	}

	/**
	 * Inverse of RGB2HSL; s of 0 gives grey. The red and blue channels sample the hue shifted by
	 * +1/3 and -1/3. The results are rounded to 0..255 and packed with alpha.
	 */
	static int HSL2RGB(double h, double s, double l, int alpha)
	{
		double r, g, b;
		if(s == 0)
		{
			r = g = b = l;
		}
		else
		{
			double q = l < _1_d_2 ? l * (1 + s) : l + s - l * s;
			double p = 2 * l - q;
			r = __Hue2RGB(p, q, h + _1_d_3);
			g = __Hue2RGB(p, q, h);
			b = __Hue2RGB(p, q, h - _1_d_3);
		}
		return Color.argb(alpha, (int)Math.round(r * 255), (int)Math.round(g * 255), (int)Math.round(b * 255));
	}

	/**
	 * Chunk size for the compression and stream-reading loops.
	 */
	static private int CodeZip_TempBufferSize = 8*1024;

	/**
	 * encode compresses with Deflater (zlib format) in 8 KB chunks, and decode inflates the
	 * result. Decode throws DataFormatException when inflation stalls needing more input or a
	 * dictionary, so truncated data fails rather than looping. The inflater is released in
	 * finally.
	 */
	static byte[] CodeZip(byte[] buf, boolean encode) throws Exception
	{
		if(encode)
		{
			Deflater deflater = new Deflater();
			deflater.setInput(buf);
			deflater.finish();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);
			byte[] tmp = new byte[CodeZip_TempBufferSize];
			int byteCount;
			while(!deflater.finished())
			{
				byteCount = deflater.deflate(tmp);
				baos.write(tmp, 0, byteCount);
			}
			deflater.end();
			baos.close();
			return baos.toByteArray();
		}
		else
		{
			Inflater inflater = new Inflater();
			try
			{
				inflater.setInput(buf);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);
				byte[] tmp = new byte[CodeZip_TempBufferSize];
				int byteCount;
				while(!inflater.finished())
				{
					byteCount = inflater.inflate(tmp);
					if(byteCount == 0 && (inflater.needsInput() || inflater.needsDictionary()))
						throw new DataFormatException("Incomplete compressed data");
					baos.write(tmp, 0, byteCount);
				}
				baos.close();
				return baos.toByteArray();
			}
			finally
			{
				inflater.end();
			}
		}
	}

	/**
	 * Shifts each byte by a key derived from uid: its default-charset bytes, each XORed with 0xFF,
	 * repeated cyclically. Encode adds and decode subtracts with byte wraparound, so decode with
	 * the same uid undoes encode. buf is changed in place and returned. An empty uid makes the
	 * modulo throw ArithmeticException when buf isn't empty.
	 */
	static byte[] CodeUid(String uid, byte[] buf, boolean encode)
	{
		byte[] ubuf = uid.getBytes();
		final int ulen = ubuf.length;
		for(int i = 0; i < ulen; ++i)
			ubuf[i] ^= 0xFF;
		if(encode)
		{
			for(int i = 0; i < buf.length; ++i)
				buf[i] += ubuf[i % ulen];
		}
		else
		{
			for(int i = 0; i < buf.length; ++i)
				buf[i] -= ubuf[i % ulen];
		}
		return buf;
	}

	/**
	 * Reads until the end of the stream; available() only sizes the first buffer.
	 */
	static byte[] ReadFully(InputStream is) throws Exception
	{
		// available() may return 0, in which case the initial capacity falls back to 8 KB.
		int avail = is.available();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(avail > 0 ? avail : CodeZip_TempBufferSize);
		byte[] buf = new byte[CodeZip_TempBufferSize];
		int n;
		while((n = is.read(buf)) != -1)
			baos.write(buf, 0, n);
		return baos.toByteArray();
	}

	/**
	 * The stream is closed in finally even if reading throws.
	 */
	static byte[] Read(File _File) throws Exception
	{
		InputStream is = null;
		try
		{
			is = new FileInputStream(_File);
			return Utils.ReadFully(is);
		}
		finally
		{
			Utils.ForceClose(is);
		}
	}

	/**
	 * Decodes the file's bytes as UTF-8.
	 */
	static String ReadString(File _File) throws Exception
	{
		return new String(Utils.Read(_File), "UTF-8");
	}

	/**
	 * Append true adds to the end of the file; false truncates it first. Close errors are
	 * swallowed by ForceClose.
	 */
	static void WriteEx(boolean Append, File _File, byte[] buf) throws Exception
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(_File, Append);
			os.write(buf);
		}
		finally
		{
			Utils.ForceClose(os);
		}
	}

	static void Write(File _File, byte[] buf) throws Exception
	{
		Utils.WriteEx(false, _File, buf);
	}

	static void Append(File _File, byte[] buf) throws Exception
	{
		Utils.WriteEx(true, _File, buf);
	}

	static void WriteStringEx(boolean Append, File _File, String str) throws Exception
	{
		Utils.WriteEx(Append, _File, str.getBytes("UTF-8"));
	}

	static void WriteString(File _File, String str) throws Exception
	{
		Utils.WriteStringEx(false, _File, str);
	}

	static void AppendString(File _File, String str) throws Exception
	{
		Utils.WriteStringEx(true, _File, str);
	}

	/**
	 * Closes c and swallows any exception; null is ignored.
	 */
	static void ForceClose(Closeable c)
	{
		if(c != null)
		{
			try
			{
				c.close();
			}
			catch(Exception ex)
			{
			}
		}
	}

	/**
	 * Writes the integer part in the given base, using digits 0-9 and then lowercase letters. A
	 * value below 1 gives an empty string. For example, 255 in base 16 gives "ff".
	 */
	static String BigDecimalToBaseString(BigDecimal BigVal, int Base)
	{
		BigDecimal BigOne = BigDecimal.ONE;
		BigDecimal BigDiv = BigDecimal.valueOf(Base);
		StringBuilder rsb = new StringBuilder();
		while(BigVal.compareTo(BigOne) >= 0)
		{
			int digit = BigVal.remainder(BigDiv).intValue();
			BigVal = BigVal.divideToIntegralValue(BigDiv);
			char ch;
			if(digit < 10)
				ch = (char)(digit + '0');
			else
				ch = (char)(digit - 10 + 'a');
			rsb.append(ch);
		}
		return rsb.reverse().toString();
	}

	/**
	 * Parses digits ignoring case, and skips characters that aren't valid for Base instead of
	 * rejecting them. For example, "1-f" in base 16 gives 31.
	 */
	static BigDecimal BigDecimalFromBaseString(CharSequence Str, int Base)
	{
		BigDecimal BigVal = BigDecimal.ZERO;
		int len = Str.length();
		if(len == 0)
			return BigVal;
		BigDecimal BigMul = BigDecimal.valueOf(Base);
		for(int i = 0; i < len; ++i)
		{
			char ch = Str.charAt(i);
			int digit;
			if(ch >= '0' && ch <= '9')
			{
				digit = ch - '0';
			}
			else
			{
				// ORing with 0x20 lowercases ASCII letters.
				int lch = ch | 0x20;
				if(lch >= 'a' && lch <= 'z')
					digit = (ch | 0x20) - 'a' + 10;
				else
					digit = -1;
			}
			// characters that are not digits of this base are skipped
			if(digit >= 0 && digit < Base)
			{
				BigVal = BigVal.multiply(BigMul);
				BigVal = BigVal.add(BigDecimal.valueOf(digit));
			}
		}
		return BigVal;
	}

	/**
	 * Reversible letter mapping of a lowercase hex string. Each digit is added to the previous
	 * output value (seeded by the length mod 16), inverted within 4 bits, and written as a letter
	 * from 'a'; decode reverses this using the previous input letter. For example, "0" encodes
	 * with seed 1 to ~(0+1)&15 = 14, the letter 'o'.
	 */
	static String CodeUUID_L1(String UUID, boolean Encode)
	{
		int Len = UUID.length();
		StringBuilder sb = new StringBuilder(Len);
		int Old = Len & 0xF;
		if(Encode)
		{
			for(int i = 0; i < Len; ++i)
			{
				char ch = UUID.charAt(i);
				int Now;
				if(ch >= '0' && ch <= '9')
					Now = ch - '0';
				else
					Now = ch - 'a' + 10;
				Now = ~((Now + Old) & 0xF) & 0xF;
				Old = Now;
				sb.append((char)(Now + 'a'));
			}
		}
		else
		{
			for(int i = 0; i < Len; ++i)
			{
				char ch = UUID.charAt(i);
				int _Now = ch - 'a';
				int Now = ((~_Now & 0xF) + 16 - Old) & 0xF;
				if(Now < 10)
					ch = (char)(Now + '0');
				else
					ch = (char)(Now - 10 + 'a');
				sb.append(ch);
				Old = _Now;
			}
		}
		return sb.toString();
	}

	/**
	 * Encode prefixes the length as two hex digits, reverses the string, reads it as base 20 and
	 * rewrites it in base 16. Decode converts base 16 back to base 20, reverses, strips the length
	 * and pads with zeros. Reversing moves the original's trailing characters to the front, where
	 * the numeric conversion drops zeros.
	 */
	static String CodeUUID_L2(String UUID, boolean Encode)
	{
		if(Encode)
		{
			// Example: "a0" becomes "02a0", reversed to "0a20", which is 4040 in base 20 and "fc8"
			// in hex. Decoding yields "a20", reversed to "02a", so one zero is appended to get
			// "a0".
			String LenHex = String.format(Locale.US, "%02x", Integer.valueOf(UUID.length()));
			String FwdHex = LenHex + UUID;
			String RevHex = new StringBuilder(FwdHex).reverse().toString();
			BigDecimal BigNum = BigDecimalFromBaseString(RevHex, 20);
			return BigDecimalToBaseString(BigNum, 16);
		}
		BigDecimal BigNum = BigDecimalFromBaseString(UUID, 16);
		String RevHex = BigDecimalToBaseString(BigNum, 20);
		String FwdHex = new StringBuilder(RevHex).reverse().toString();
		String LenHex = FwdHex.substring(0, 2);
		String UUIDNoEz = FwdHex.substring(2);
		int Len = Integer.parseInt(LenHex, 16);
		int LenNoEz = UUIDNoEz.length();
		if(LenNoEz == Len)
		{
			TLog.v("LEN_EQ");
			return UUIDNoEz;
		}
		// restore the trailing zeros lost in the numeric conversion
		StringBuilder sb = new StringBuilder(Len);
		sb.append(UUIDNoEz);
		int NumEz = Len - LenNoEz;
		TLog.v("LEN_NEQ, Req=" + Len + ", Now=" + LenNoEz + ", Add=" + NumEz);
		for(int i = 0; i < NumEz; ++i)
			sb.append('0');
		return sb.toString();
	}

	/**
	 * Keeps only hex characters, lowercased, and drops separators and other punctuation. Returns
	 * null for null, the literal "null", one fixed rejected value, any letter g-z, or a result
	 * with no non-zero digit. With Decimal set and only digits present, the string is read as a
	 * decimal number and rewritten in hex.
	 */
	static String CorrectUUID(String UUID, boolean Decimal)
	{
		if(UUID == null)
			return null;
		if("9774d56d682e549c".equals(UUID))
			return null;
		if("null".equals(UUID))
			return null;
		int Len = UUID.length();
		boolean HasNonZeros = false;
		boolean HasHexChars = false;
		StringBuilder sb = new StringBuilder(32);
		for(int i = 0; i < Len; ++i)
		{
			char ch = UUID.charAt(i);
			boolean IsNumeral = (ch >= '0' && ch <= '9');
			if(!IsNumeral)
				ch |= 0x20;
			if(IsNumeral || (ch >= 'a' && ch <= 'f'))
			{
				if(!HasNonZeros && ch != '0')
					HasNonZeros = true;
				if(!HasHexChars && !IsNumeral)
					HasHexChars = true;
				sb.append(ch);
			}
			else if(ch >= 'g' && ch <= 'z')
			{
				return null;
			}
		}
		if(!HasNonZeros)
			return null;
		String s = sb.toString();
		return Decimal && !HasHexChars ? BigDecimalToBaseString(new BigDecimal(s), 16) : s;
	}

	/**
	 * Uses encoding level 2.
	 */
	static String GetUUID(Context context)
	{
		return GetUUIDEx(context, 2);
	}

	/**
	 * Reads the Settings.Secure "android_id" value, normalises it, and optionally encodes it:
	 * level 1 uses CodeUUID_L1 and any level above 1 uses CodeUUID_L2, while 0 or less returns the
	 * normalised value. A null ID passes through unencoded.
	 */
	static String GetUUIDEx(Context context, int EncryptLevel)
	{
		String UUID = CorrectUUID(Settings.Secure.getString(context.getContentResolver(), "android_id"), false);
		if(EncryptLevel > 0 && UUID != null)
		{
			if(EncryptLevel == 1)
				UUID = CodeUUID_L1(UUID, true);
			else
				UUID = CodeUUID_L2(UUID, true);
		}
		if(Config.logging)
			TLog.i("[UUID] FINAL: " + UUID);
		return UUID;
	}

	/**
	 * Returns -1 if the package info can't be read.
	 */
	static int GetAppVersionCode(Context context)
	{
		try
		{
			PackageInfo pki = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pki.versionCode;
		}
		catch(Exception e)
		{
			if(Config.logging)
				TLog.logException(e);
			return -1;
		}
	}

	/**
	 * nameOnly returns the trimmed versionName; otherwise the result is "code(name)". Any
	 * exception, including a null name, yields "(Unknown)".
	 */
	static String GetAppVersionText(Context context, boolean nameOnly)
	{
		try
		{
			PackageInfo pki = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int Version = pki.versionCode;
			String VersionName = pki.versionName.trim();
			if(nameOnly)
				return VersionName;
			return Version + "(" + VersionName + ")";
		}
		catch(Exception e)
		{
			if(Config.logging)
				TLog.logException(e);
			return "(Unknown)";
		}
	}

	static String GetOSVersionText()
	{
		int SdkVersion = Build.VERSION.SDK_INT;
		String ReadableVersion = Build.VERSION.RELEASE;
		return ReadableVersion + "(SDK" + SdkVersion + ")";
	}

	/**
	 * Drops a repeated manufacturer prefix from the model, compared ignoring case; for example,
	 * manufacturer "Maker" with model "MAKER X1" gives "Maker X1".
	 */
	static String GetModelText()
	{
		String Vendor = Build.MANUFACTURER.trim();
		String Model = Build.MODEL.trim();
		if(Model.toLowerCase(Locale.US).startsWith(Vendor.toLowerCase(Locale.US)))
			Model = Model.substring(Vendor.length()).trim();
		return Vendor + " " + Model;
	}

	/**
	 * Takes the MD5 of the string's default-charset bytes and passes it through
	 * Base16Crypto.Encrypt before building the String.
	 */
	static String CalcMD5(String Src)
	{
		byte[] Bytes16 = Base16Crypto.Encrypt(CalcMD5(Src.getBytes()), false, false);
		return new String(Bytes16);
	}

	/**
	 * Returns an empty array if MD5 isn't available.
	 */
	static byte[] CalcMD5(byte[] SrcBytes)
	{
		try
		{
			MessageDigest MD5 = MessageDigest.getInstance("MD5");
			MD5.update(SrcBytes);
			return MD5.digest();
		}
		catch(Exception e)
		{
			if(Config.logging)
				TLog.logException(e);
			return new byte[0];
		}
	}

	/**
	 * Stores JSONObject.NULL for null, so the key is present with a JSON null.
	 */
	static void JsonPut(JSONObject J, String Key, Object Value) throws JSONException
	{
		J.put(Key, Value == null ? JSONObject.NULL : Value);
	}

	/**
	 * These getters treat a missing key and a JSON null alike: object getters return null and
	 * primitive getters return the default. A present value of the wrong type throws
	 * JSONException.
	 */
	static Object JsonGetObject(JSONObject J, String Key) throws JSONException
	{
		return J.isNull(Key) ? null : J.get(Key);
	}

	static String JsonGetString(JSONObject J, String Key) throws JSONException
	{
		return J.isNull(Key) ? null : J.getString(Key);
	}

	static boolean JsonGetBool(JSONObject J, String Key, boolean Def) throws JSONException
	{
		return J.isNull(Key) ? Def : J.getBoolean(Key);
	}

	static int JsonGetI32(JSONObject J, String Key, int Def) throws JSONException
	{
		return J.isNull(Key) ? Def : J.getInt(Key);
	}

	static long JsonGetI64(JSONObject J, String Key, long Def) throws JSONException
	{
		return J.isNull(Key) ? Def : J.getLong(Key);
	}

	static float JsonGetF32(JSONObject J, String Key, float Def) throws JSONException
	{
		return J.isNull(Key) ? Def : (float)J.getDouble(Key);
	}

	static double JsonGetF64(JSONObject J, String Key, double Def) throws JSONException
	{
		return J.isNull(Key) ? Def : J.getDouble(Key);
	}

	/**
	 * Checks the build product name for a few emulator substrings.
	 */
	static boolean IsEmulator()
	{
		return Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.contains("GOOGLE_SDK") || Build.PRODUCT.contains("sdk_x86") || Build.PRODUCT.contains("SDK_X86");
	}

	static boolean IsMainThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Runs the routine inline when already on the handler's thread and posts it otherwise; an
	 * inline run finishes before this returns, and a posted one runs later.
	 */
	static void RunOnMainThread(Handler _Handler, Runnable Routine)
	{
		if(_Handler.getLooper().getThread() == Thread.currentThread())
			Routine.run();
		else
			_Handler.post(Routine);
	}

	/**
	 * Output modes for GetResourceCore: an existence check (Boolean), an open stream
	 * (InputStream), or the whole contents (byte[]).
	 */
	static final private int ResourceOutput_Exists = 0;
	static final private int ResourceOutput_Stream = 1;
	static final private int ResourceOutput_Buffer = 2;

	/**
	 * Looks up fname first under the app's external files directory and then in the assets, and
	 * returns the result in the chosen mode. When nothing is found, existence mode returns false
	 * and the other modes throw FileNotFoundException. In stream mode the caller owns the returned
	 * stream and must close it. TLog.enter wraps the lookup, and TLog.leave runs in finally.
	 */
	static private Object GetResourceCore(Context c, String fname, int Output, boolean AllowCoding) throws Exception
	{
		TLog.enter("Res@" + fname, false);
		InputStream is = null;
		try
		{
			if(AllowCoding && fname.endsWith(".mp3"))
			{
				fname.lastIndexOf('.', fname.length() - 5);
			}
			if(is == null)
			{
				try
				{
					// Any failure here is swallowed, so the lookup falls through to the assets.
					File sdpath = c.getExternalFilesDir(null);
					is = new FileInputStream(new File(sdpath, fname));
					if(Config.logging)
						TLog.i("from exdir, raw");
					if(Output == Utils.ResourceOutput_Exists)
					{
						Utils.ForceClose(is);
						return true;
					}
				}
				catch(Exception ex)
				{
				}
			}
			if(is == null)
			{
				try
				{
					AssetManager am = c.getAssets();
					if(Output == Utils.ResourceOutput_Exists)
					{
						// In existence mode the asset is only opened and closed at once.
						am.open(fname).close();
					}
					else
					{
						is = am.open(fname);
					}
					if(Config.logging)
						TLog.i("from asset, raw");
					if(Output == Utils.ResourceOutput_Exists)
					{
						return true;
					}
				}
				catch(Exception ex)
				{
				}
			}
			if(is == null)
			{
				if(Config.logging)
					TLog.i("not found.");
				if(Output == Utils.ResourceOutput_Exists)
				{
					return false;
				}
				else
				{
					throw new FileNotFoundException(fname + " not found.");
				}
			}
			if(Output == Utils.ResourceOutput_Stream)
			{
				return is;
			}
			else
			{
				byte buf[];
				try
				{
					// The stream is closed on both success and failure, and the exception is
					// rethrown.
					buf = Utils.ReadFully(is);
					Utils.ForceClose(is);
				}
				catch(Exception e)
				{
					if(Config.logging)
						TLog.logException(e);
					Utils.ForceClose(is);
					throw e;
				}
				return buf;
			}
		}
		finally
		{
			TLog.leave();
		}
	}

	/**
	 * Any exception from the lookup yields false.
	 */
	static boolean IsResourceEx(Context c, String fname, boolean AllowCoding)
	{
		try
		{
			return (Boolean)GetResourceCore(c, fname, Utils.ResourceOutput_Exists, AllowCoding);
		}
		catch(Exception e)
		{
			if(Config.logging)
				TLog.logException(e);
		}
		return false;
	}

	static boolean IsResource(Context c, String fname)
	{
		return Utils.IsResourceEx(c, fname, true);
	}

	static InputStream GetResourceAsStreamEx(Context c, String fname, boolean AllowCoding) throws Exception
	{
		return (InputStream)GetResourceCore(c, fname, Utils.ResourceOutput_Stream, AllowCoding);
	}

	static InputStream GetResourceAsStream(Context c, String fname) throws Exception
	{
		return Utils.GetResourceAsStreamEx(c, fname, true);
	}

	/**
	 * Returns null instead of throwing when the resource is missing or unreadable.
	 */
	static byte[] GetResourceEx(Context c, String fname, boolean AllowCoding)
	{
		try
		{
			return (byte[])GetResourceCore(c, fname, Utils.ResourceOutput_Buffer, AllowCoding);
		}
		catch(Exception e)
		{
			if(Config.logging)
				TLog.logException(e);
		}
		return null;
	}

	static byte[] GetResource(Context c, String fname)
	{
		return Utils.GetResourceEx(c, fname, true);
	}

	/**
	 * Decodes with the platform's default charset, whereas ReadString uses UTF-8.
	 */
	static String GetResourceString(Context c, String fname)
	{
		byte[] buf = GetResource(c, fname);
		if(buf == null)
			return null;
		return new String(buf);
	}

	// Hand-written UTF-8 decoder, used when the charset decoder fails
	static CharBuffer BytesToChars2(byte[] utf8, int pos, int len)
	{
		// Each byte sequence yields at most one char, so len chars are enough. Sequences of 1 to 4
		// bytes are recognised by the lead-byte pattern; a lead byte that is unrecognised or too
		// close to the end becomes '?'. For example, C3 A9 decodes to 0xE9.
		CharBuffer cb = CharBuffer.allocate(len);
		int c;
		final int e = len + pos;
		while(pos < e)
		{
			c = utf8[pos++] & 255;
			if((c & 128) == 0)
			{
			}
			else if((c & 224) == 192 && pos < e)
			{
				c = ((c & 63) << 6);
				c |= utf8[pos++] & 255 & 63;
			}
			else if((c & 240) == 224 && pos + 1 < e)
			{
				c = ((c & 31) << 12);
				c |= (utf8[pos++] & 255 & 63) << 6;
				c |= utf8[pos++] & 255 & 63;
			}
			else if((c & 248) == 240 && pos + 2 < e)
			{
				c = ((c & 15) << 18);
				c |= (utf8[pos++] & 255 & 63) << 12;
				c |= (utf8[pos++] & 255 & 63) << 6;
				c |= utf8[pos++] & 255 & 63;
			}
			else
			{
				c = '?';
			}
			cb.append((char)c);
		}
		((java.nio.Buffer) cb).flip();
		return cb;
	}

	/**
	 * Tries a strict UTF-8 decoder first; on malformed input it throws, and the lenient
	 * BytesToChars2 is used instead.
	 */
	static CharBuffer BytesToChars(byte[] buf)
	{
		try
		{
			final Charset charset = Charset.forName("UTF-8");
			final CharsetDecoder decoder = charset.newDecoder();
			ByteBuffer bb = ByteBuffer.wrap(buf);
			CharBuffer cb = decoder.decode(bb);
			return cb;
		}
		catch(Exception ex)
		{
		}
		return Utils.BytesToChars2(buf, 0, buf.length);
	}

	static String[] ReadAllLines(byte[] buf)
	{
		return Utils.ReadAllLinesEx(buf, false, false);
	}

	/**
	 * Splits decoded text into lines on CR, LF or CRLF. TrimCol trims each line, and TrimRow drops
	 * empty lines (checked after trimming when both are set). The text after the last break is
	 * always considered, so "a\n" gives "a" and "" unless TrimRow is set. Returns null on any
	 * exception.
	 */
	static String[] ReadAllLinesEx(byte[] buf, boolean TrimCol, boolean TrimRow)
	{
		ArrayList<String> Lines = new ArrayList<String>();
		try
		{
			CharBuffer cb = Utils.BytesToChars(buf);
			StringBuilder sb = new StringBuilder();
			char ch;
			int len = cb.length();
			String Line;
			for(int i = 0; i < len; )
			{
				ch = cb.charAt(i);
				if(ch == '\r' || ch == '\n')
				{
					// to next line
					if(ch == '\r' && i + 1 < len && cb.charAt(i + 1) == '\n')
					{
						// strip LF after CR
						++i;
					}
					Line = sb.toString();
					if(TrimCol || TrimRow)
					{
						if(TrimCol)
							Line = Line.trim();
						if(!TrimRow || Line.length() > 0)
							Lines.add(Line);
					}
					else
					{
						Lines.add(Line);
					}
					sb.setLength(0);
				}
				else
				{
					sb.append(ch);
				}
				++i;
			}
			Line = sb.toString();
			if(TrimCol || TrimRow)
			{
				if(TrimCol)
					Line = Line.trim();
				if(!TrimRow || Line.length() > 0)
					Lines.add(Line);
			}
			else
			{
				Lines.add(Line);
			}
		}
		catch(Exception ex)
		{
			return null;
		}
		return Lines.toArray(new String[Lines.size()]);
	}

	static String[] ReadAllLines(InputStream is)
	{
		return Utils.ReadAllLinesEx(is, false, false);
	}

	/**
	 * Reads the stream to its end and leaves it open; returns null on any failure.
	 */
	static String[] ReadAllLinesEx(InputStream is, boolean TrimCol, boolean TrimRow)
	{
		String[] ss;
		try
		{
			byte[] buf = Utils.ReadFully(is);
			ss = Utils.ReadAllLinesEx(buf, TrimCol, TrimRow);
		}
		catch(Exception ex)
		{
			ss = null;
		}
		return ss;
	}

	/**
	 * Decodes a drawable resource, asking for ARGB_8888.
	 */
	static Bitmap GetBitmapR(Context Ctx, int ResourceId)
	{
		BitmapFactory.Options Opts = new BitmapFactory.Options();
		Opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(Ctx.getResources(), ResourceId, Opts);
	}

	/**
	 * Opens the stream through GetResourceAsStream (external files directory, then assets),
	 * decodes it, and always closes the stream; returns null on failure.
	 */
	static Bitmap GetBitmapA(Context Ctx, String AssetPath)
	{
		Bitmap bmp = null;
		InputStream is = null;
		try
		{
			is = Utils.GetResourceAsStream(Ctx, AssetPath);
			BitmapFactory.Options Opts = new BitmapFactory.Options();
			Opts.inDither = true;
			Opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp = BitmapFactory.decodeStream(is, null, Opts);
		}
		catch(Exception ex)
		{
			if(Config.logging)
				TLog.logException(ex);
		}
		finally
		{
			Utils.ForceClose(is);
		}
		return bmp;
	}

	/**
	 * A non-null AssetPath takes priority over ResourceId.
	 */
	static Bitmap GetBitmap(Context Ctx, String AssetPath, int ResourceId)
	{
		if(AssetPath != null)
			return GetBitmapA(Ctx, AssetPath);
		else
			return GetBitmapR(Ctx, ResourceId);
	}

	/**
	 * Draws src scaled into a new w x h ARGB bitmap; a copy at the same size uses the unfiltered
	 * paint. It always returns a new bitmap and leaves src as it was.
	 */
	static Bitmap CreateScaledBitmapWrap(Bitmap src, int w, int h)
	{
		Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Paint p;
		final Canvas c = new Canvas(dst);
		if(w == src.getWidth() && h == src.getHeight())
			p = __PaintNoFlags;
		else
			p = __PaintAntiFilter;
		c.drawBitmap(src, null, new Rect(0, 0, w, h), p);
		return dst;
	}

	/**
	 * Loads from a resource or an asset, runs each non-null scaler in order on the running size,
	 * and scales the bitmap if needed. With ReplaceSource, the loaded bitmap is returned as is
	 * when the size didn't change; otherwise it is recycled after the copy. Without ReplaceSource,
	 * a scaled copy is always made and the loaded bitmap is not recycled.
	 */
	static Bitmap GetBitmapResized(Context Ctx, boolean ReplaceSource, boolean FromResource, int ResourceId, String AssetPath, BmpScaler... Scalers)
	{
		Bitmap bmp;
		if(FromResource)
		{
			if(Config.logging)
				TLog.i("bitmap from resource: " + ResourceId);
			bmp = GetBitmapR(Ctx, ResourceId);
		}
		else
		{
			if(Config.logging)
				TLog.i("bitmap from asset: " + AssetPath);
			String _AssetPath;
			// anything after '#' is not part of the asset path
			int TagIndex = AssetPath.indexOf('#');
			// For example, "img/a.png#2" loads "img/a.png"; the scalers still receive the full
			// path with the tag.
			if(TagIndex >= 0)
				_AssetPath = AssetPath.substring(0, TagIndex);
			else
				_AssetPath = AssetPath;
			bmp = GetBitmapA(Ctx, _AssetPath);
		}
		if(bmp == null)
			return null;
		final int BmpW = bmp.getWidth(), BmpH = bmp.getHeight();
		int DstW = BmpW, DstH = BmpH;
		if(Scalers != null && Scalers.length > 0)
		{
			int NewSize[] = null;
			for(BmpScaler Scaler : Scalers)
			{
				if(Scaler == null)
					continue;
				if(NewSize == null)
					NewSize = new int[2];
				// For example, chaining BmpScalerWithScale(2,2) and then
				// BmpScalerWithSizeKeepAspect(100,100) on 40x30 gives 80x60 and then 100x75.
				Scaler.Resize(AssetPath, ResourceId, NewSize, DstW, DstH);
				DstW = NewSize[BmpScaler.IndexW];
				DstH = NewSize[BmpScaler.IndexH];
			}
		}
		if(ReplaceSource)
		{
			final Bitmap bmpNew;
			if(BmpW != DstW || BmpH != DstH)
			{
				bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
				if(bmp != bmpNew)
				{
					RecycleBitmap(bmp);
					bmp = bmpNew;
				}
			}
			return bmp;
		}
		else
		{
			Bitmap bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
			return bmpNew;
		}
	}

	/**
	 * The same sizing as the loader overload, applied to an existing bitmap; the scalers receive
	 * null and 0 as the source identifiers.
	 */
	static Bitmap GetBitmapResized(Bitmap bmp, boolean ReplaceSource, BmpScaler... Scalers)
	{
		final int BmpW = bmp.getWidth(), BmpH = bmp.getHeight();
		int DstW = BmpW, DstH = BmpH;
		if(Scalers != null && Scalers.length > 0)
		{
			int NewSize[] = null;
			for(BmpScaler Scaler : Scalers)
			{
				if(Scaler == null)
					continue;
				if(NewSize == null)
					NewSize = new int[2];
				Scaler.Resize(null, 0, NewSize, DstW, DstH);
				DstW = NewSize[BmpScaler.IndexW];
				DstH = NewSize[BmpScaler.IndexH];
			}
		}
		if(ReplaceSource)
		{
			final Bitmap bmpNew;
			if(BmpW != DstW || BmpH != DstH)
			{
				bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
				if(bmp != bmpNew)
				{
					RecycleBitmap(bmp);
					bmp = bmpNew;
				}
			}
			return bmp;
		}
		else
		{
			Bitmap bmpNew = CreateScaledBitmapWrap(bmp, DstW, DstH);
			return bmpNew;
		}
	}

	/**
	 * Builds an ARGB bitmap from two images over their common size: RGB from ColorPath and alpha
	 * from AlphaPath. Both sources are recycled once the result is built.
	 */
	static Bitmap GetBitmapTransparent(Context Ctx, String ColorPath, String AlphaPath)
	{
		Bitmap bmpColor = Utils.GetBitmapA(Ctx, ColorPath);
		if(bmpColor == null)
			return null;
		Bitmap bmpAlpha = Utils.GetBitmapA(Ctx, AlphaPath);
		if(bmpAlpha == null)
			return null;
		int w = Math.min(bmpColor.getWidth(), bmpAlpha.getWidth());
		int h = Math.min(bmpColor.getHeight(), bmpAlpha.getHeight());
		Bitmap bmpTrans = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int y;
		int[] lineColors = new int[w];
		int[] lineAlphas = new int[w];
		for(y = 0; y < h; ++y)
		{
			// Rows are processed one at a time, so only two buffers of width w are needed.
			// Shifting the green bits 8-15 left by 16 puts them in the alpha bits 24-31.
			bmpColor.getPixels(lineColors, 0, w, 0, y, w, 1);
			bmpAlpha.getPixels(lineAlphas, 0, w, 0, y, w, 1);
			// the green channel of the alpha image becomes the alpha channel
			for(int x = 0; x < w; ++x)
				lineColors[x] = ((lineColors[x] & 0x00FFFFFF) | ((lineAlphas[x] & 0x0000FF00) << 16));
			bmpTrans.setPixels(lineColors, 0, w, 0, y, w, 1);
		}
		Utils.RecycleBitmap(bmpColor);
		Utils.RecycleBitmap(bmpAlpha);
		return bmpTrans;
	}

	/**
	 * Combined anchors: the first letter is horizontal and the second vertical; 0 is the start, H
	 * the half and 1 the end. For example, UAncHH centres on both axes.
	 */
	static final int UAnc00 = XAnc0 | YAnc0;
	static final int UAnc01 = XAnc0 | YAnc1;
	static final int UAnc10 = XAnc1 | YAnc0;
	static final int UAnc11 = XAnc1 | YAnc1;
	static final int UAnc0H = XAnc0 | YAncH;
	static final int UAnc1H = XAnc1 | YAncH;
	static final int UAncH0 = XAncH | YAnc0;
	static final int UAncH1 = XAncH | YAnc1;
	static final int UAncHH = XAncH | YAncH;

	/**
	 * Holds one interpolation weight so that many values can be interpolated at the same point.
	 * Get matches Utils.Lerp and Round matches LerpRound.
	 */
	static class Lerper
	{
		float Variator;

		Lerper(float Variator)
		{
			this.Variator = Variator;
		}

		void SetVariator(float Variator)
		{
			this.Variator = Variator;
		}

		float Get(float Value0, float Value1)
		{
			return (Value1 - Value0) * Variator + Value0;
		}

		float Get(float Value0, float Value1, float Scale)
		{
			return ((Value1 - Value0) * Variator + Value0) * Scale;
		}

		double Get(double Value0, double Value1)
		{
			return (Value1 - Value0) * Variator + Value0;
		}

		double Get(double Value0, double Value1, double Scale)
		{
			return ((Value1 - Value0) * Variator + Value0) * Scale;
		}

		int Round(float Value0, float Value1)
		{
			return Math.round((Value1 - Value0) * Variator + Value0);
		}

		int Round(float Value0, float Value1, float Scale)
		{
			return Math.round(((Value1 - Value0) * Variator + Value0) * Scale);
		}

		long Round(double Value0, double Value1)
		{
			return Math.round((Value1 - Value0) * Variator + Value0);
		}

		long Round(double Value0, double Value1, double Scale)
		{
			return Math.round(((Value1 - Value0) * Variator + Value0) * Scale);
		}
	}
}
