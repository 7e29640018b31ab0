/*
 * Base activity that can host a Unity player: onCreate only sets up a titleless window,
 * CreateUnityPlayer builds the player on demand at most once, and pause, resume, configuration and
 * focus events are forwarded only while the player exists and mUnityPlayerVisible is set.
 * onDestroy quits the player.
 */
package com.symeren.rel4dmt_ide;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity 
	{
	protected UnityPlayer mUnityPlayer;
	/**
	 * Gates every forwarding call below; cleared on create and on destroy.
	 */
	boolean mUnityPlayerVisible;

	protected void CreateUnityPlayer()
		{
		if(mUnityPlayer !=null) return;
		mUnityPlayer = new UnityPlayer(this); 
		}

	// Setup activity window; the player is created later
	@Override protected void onCreate (Bundle savedInstanceState) 
		{
		// Window features must be requested before any content is added, so this precedes
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBX_8888);

		mUnityPlayer = null;
		mUnityPlayerVisible =false;
		}

	// Quit Unity
	@Override protected void onDestroy () 
		{
		if(mUnityPlayer !=null)
			{
			// The field is nulled after quit so that later callbacks skip the player.
			mUnityPlayer.quit();
			mUnityPlayer =null;
			}

		mUnityPlayerVisible =false;
		super.onDestroy();
		}

	// Pause Unity
	@Override protected void onPause() 
		{
		super.onPause();
		if(mUnityPlayer != null && mUnityPlayerVisible) mUnityPlayer.pause();
		}

	// Resume Unity
	@Override protected void onResume() 
		{
		super.onResume();
		if(mUnityPlayer != null && mUnityPlayerVisible) mUnityPlayer.resume();
		}

	// Notify Unity of the configuration change.
	@Override public void onConfigurationChanged(Configuration newConfig)
		{
		super.onConfigurationChanged(newConfig);
		if(mUnityPlayer != null && mUnityPlayerVisible) mUnityPlayer.configurationChanged(newConfig);
		}
 
	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus) 
		{
		super.onWindowFocusChanged(hasFocus);
		if(mUnityPlayer != null && mUnityPlayerVisible) mUnityPlayer.windowFocusChanged(hasFocus);
		}
	}
