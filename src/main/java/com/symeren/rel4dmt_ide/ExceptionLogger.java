package com.symeren.rel4dmt_ide;

import android.content.Context;
import android.util.Log;

/**
 * Logs an exception caught on the main, render or commit thread; it never throws.
 */
class ExceptionLogger
{
	static
		void
		Log(Context context, Exception e)
	{
		try
		{
			Log.e(context == null ? "ExceptionLogger" : context.getPackageName(), String.valueOf(e), e);
		}
		catch (Throwable t) { }
	}
}
