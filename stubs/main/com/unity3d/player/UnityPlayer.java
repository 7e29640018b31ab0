package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which can't be had here. It draws nothing; while
 * resumed it runs, once a frame on its own thread, what the app's Unity scene script does each
 * frame: calls the activity's public OnUnityUpdate(n) for n = 0, 1, ... until it returns "".
 */
public class UnityPlayer extends FrameLayout
{
	private static final long FrameMs = 16;
	private final Activity mActivity;
	private Thread mEngine;
	private volatile boolean mResumed;

	public UnityPlayer(Activity activity)
	{
		super(activity);
		mActivity = activity;
	}

	public void resume()
	{
		mResumed = true;
		if (mEngine != null) return;
		mEngine = new Thread(new Runnable() {
			@Override public void run() { RunFrames(); }
		}, "UnityMain");
		mEngine.setDaemon(true);
		mEngine.start();
	}

	public void pause() { mResumed = false; }

	public void quit()
	{
		mResumed = false;
		Thread Engine = mEngine; mEngine = null;
		if (Engine != null) Engine.interrupt();
	}

	public void windowFocusChanged(boolean hasFocus) { }

	public void configurationChanged(Configuration newConfig) { }

	private void RunFrames()
	{
		try {
			java.lang.reflect.Method Update = mActivity.getClass().getMethod("OnUnityUpdate", int.class);
			while (mEngine == Thread.currentThread()) {
				if (mResumed) {
					for (int n = 0; !"".equals(Update.invoke(mActivity, n)); n++) { }
				}
				Thread.sleep(FrameMs);
			}
		}
		catch (InterruptedException e) { }
		catch (Exception e) { throw new RuntimeException(e); }
	}
}
