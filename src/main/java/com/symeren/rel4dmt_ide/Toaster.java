/*
 * Shows a Toast from any thread: ShowEx runs it at once on the main thread and otherwise posts the
 * Toaster, as a Runnable, to the given Handler. With PostExit it then finishes the Activity it was
 * given. Show and ShowAndExit fix PostExit to false and true.
 */
package com.symeren.rel4dmt_ide;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

class Toaster
	implements Runnable
{
	Context context;
	Handler handler;
	String message;
	boolean LongLife;
	boolean PostExit;
	final String ClassName = getClass().getSimpleName();
	Toaster (Context context, Handler handler, String message, boolean LongLife, boolean PostExit)
	{
		this.context = context;
		this.handler = handler;
		this.message = message;
		this.LongLife = LongLife;
		this.PostExit = PostExit;
	}
	/**
	 * The toast is built on the application context when given an Activity, yet finish is still
	 * called on the Activity itself. A PostExit request with a non-Activity context only logs an
	 * error.
	 */
	void DoShow ()
	{
		Context AppContext;
		if (context instanceof Activity)
			AppContext = context.getApplicationContext();
		else
			AppContext = context;
		int duration = LongLife ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		Toast.makeText(AppContext, message, duration).show();
		if (PostExit)
		{
			if (context instanceof Activity)
			{
				((Activity) context).finish();
			}
			else
			{
				if (Config.logging)
				{
					TLog.e(ClassName + ": Couldn't exit (context is not an instance of Activity)");
				}
			}
		}
	}
	public void run ()
	{
		DoShow();
	}
	static void ShowEx (Context context, Handler handler, String message, boolean LongLife, boolean PostExit)
	{
		Toaster t = new Toaster(context, handler, message, LongLife, PostExit);
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			t.DoShow();
		}
		else
		{
			handler.post(t);
		}
	}
	static void Show (Context context, Handler handler, String message, boolean LongLife)
	{
		ShowEx(context, handler, message, LongLife, false);
	}
	static void ShowAndExit (Context context, Handler handler, String message, boolean LongLife)
	{
		ShowEx(context, handler, message, LongLife, true);
	}
}
