/*
 * Converts between horizontal pixels in a Rect and time in seconds: the right edge shows the
 * decoded scroll time and the rect width spans Window seconds. The Data variants map through the
 * record's time conversion and use its TotalSeconds as the maximum.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Rect;

class UiProcessor
{
	/**
	 * Moving left from Area.right goes back in time: with scroll decoded to 60 s, Window 10 s,
	 * width 500 px and x 250 px left of right, Seconds = 60 - 250*10/500 = 55. Safe clamps the
	 * result to 0..TsMaxSeconds.
	 */
	public static float PixelsToSecondsEx(float TsScroll, float TsMaxSeconds, float TsWindow, float x, Rect Area, boolean Safe)
	{
		float Seconds = TS.Range_Decode(TsScroll, TsMaxSeconds) + (x - Area.right) * TsWindow / Area.width();
		if (Safe)
		{
			Seconds = Utils.ConstrainF(0, TsMaxSeconds, Seconds);
		}
		return Seconds;
	}
	
	public static float PixelsToSeconds(TS RefTs, float MaxSeconds, float x, Rect Area, boolean Safe)
	{
		return PixelsToSecondsEx(RefTs.Scroll, MaxSeconds, RefTs.Window, x, Area, Safe);
	}
	
	public static float PixelsToData(TS RefTs, ARecx Rec, float x, Rect Area, boolean Safe)
	{
		float Seconds = UiProcessor.PixelsToSecondsEx(RefTs.Scroll, Rec.TotalSeconds(), RefTs.Window, x, Area, Safe);
		return Rec.TimeToData(Seconds);
	}
	
	public static float SecondsToPixelsEx(float TsScroll, float TsMaxSeconds, float TsWindow, float Seconds, Rect Area, boolean Safe)
	{
		// Seconds is passed through Range_Decode with the same maximum as TsScroll, so it is taken
		// in TS-encoded form, as RangeX is. Safe keeps x within Area.left..Area.right - 1.
		float x = Area.right + Area.width() * (TS.Range_Decode(Seconds, TsMaxSeconds) - TS.Range_Decode(TsScroll, TsMaxSeconds)) / TsWindow;
		if (Safe)
		{
			x = Utils.ConstrainF(Area.left, Area.right - 1, x);
		}
		return x;
	}
	
	public static float SecondsToPixels(TS RefTs, float MaxSeconds, float Seconds, Rect Area, boolean Safe)
	{
		return SecondsToPixelsEx(RefTs.Scroll, MaxSeconds, RefTs.Window, Seconds, Area, Safe);
	}
	
	public static float DataToPixels(TS RefTs, ARecx Rec, float Data, Rect Area, boolean Safe)
	{
		float Seconds = Rec.DataToTime(Data);
		return SecondsToPixels(RefTs, Rec.TotalSeconds(), Seconds, Area, Safe);
	}
}
