/*
 * Holds four positions and a window width in seconds, copies them between instances and saves or
 * loads them as JSON under "TS." keys. Integer.MAX_VALUE marks the end of the recording:
 * Range_Encode snaps values near either end to 0 or that marker, and Range_Decode turns them back
 * into seconds clamped to the recording length.
 */
package com.symeren.rel4dmt_ide;

import org.json.JSONObject;

class TS
{
	float RangeX;
	float RangeY;
	float Select;
	float Scroll;
	float Window;
	static float WindowMin = 1.0f;
	static float WindowMax = 20.0f;
	TS ()
	{
		Reset(true);
	}
	TS (TS Other)
	{
		From(Other);
	}
	void Reset (boolean WithWindow)
	{
		RangeX = 0;
		RangeY = Integer.MAX_VALUE;
		Select = Integer.MAX_VALUE;
		Scroll = Integer.MAX_VALUE;
		if (WithWindow)
			Window = 5.0f;
	}
	void From (TS Other)
	{
		RangeX = Other.RangeX;
		RangeY = Other.RangeY;
		Select = Other.Select;
		Scroll = Other.Scroll;
		Window = Other.Window;
	}
	void Save (JSONObject J) throws Exception
	{
		Utils.JsonPut(J, "TS.RangeX", RangeX);
		Utils.JsonPut(J, "TS.RangeY", RangeY);
		Utils.JsonPut(J, "TS.Select", Select);
		Utils.JsonPut(J, "TS.Scroll", Scroll);
		Utils.JsonPut(J, "TS.Window", Window);
	}
	void Load (JSONObject J) throws Exception
	{
		RangeX = Utils.JsonGetF32(J, "TS.RangeX", RangeX);
		RangeY = Utils.JsonGetF32(J, "TS.RangeY", RangeY);
		Select = Utils.JsonGetF32(J, "TS.Select", Select);
		Scroll = Utils.JsonGetF32(J, "TS.Scroll", Scroll);
		Window = Utils.JsonGetF32(J, "TS.Window", Window);
	}
	// Integer.MAX_VALUE stands for "end of the recording"
	static float Range_Decode (float Value, float TotalSeconds)
	{
		if (Value == 0)
			Value = 0.0f;
		else
			if (Value == Integer.MAX_VALUE)
				Value = TotalSeconds;
		return Utils.ConstrainF(0.0f, TotalSeconds, Value);
	}
	/**
	 * Margin is 2 s while AIdex.mRunning is set, else 0.25 s. PreferZero picks the winner when
	 * both ends are in reach: TotalSeconds 3, Margin 2, Value 1.5 gives 0 with PreferZero and
	 * Integer.MAX_VALUE without.
	 */
	static float Range_Encode (float Value, float TotalSeconds, boolean PreferZero)
	{
		float Margin;
		if (AIdex.mRunning)
			Margin = 2.0f;
		else
			Margin = 0.25f;
		if (PreferZero)
		{
			if (Value <= Margin)
				Value = 0.0f;
			else
				if (Value >= TotalSeconds - Margin)
					Value = Integer.MAX_VALUE;
		}
		else
		{
			if (Value >= TotalSeconds - Margin)
				Value = Integer.MAX_VALUE;
			else
				if (Value <= Margin)
					Value = 0.0f;
		}
		return Value;
	}
	static float Window_Constrain (float Window)
	{
		return Utils.ConstrainF(WindowMin, WindowMax, Window);
	}
}
