/*
 * Hosts the app's screen on top of the Unity player and owns its device links: classic Bluetooth
 * RFCOMM client and server connections, a BLE GATT link and a Wi-Fi sensor server. onCreate checks
 * storage, fills the Bluetooth slots, builds the executor and layouts, then polls the layout size
 * until the requested landscape orientation has taken effect before it shows the Unity player;
 * after 60 Unity frames that player is hidden and an AWindow takes its place. Unity pulls
 * '#'-separated commands one index at a time through OnUnityUpdate from the shared Iop_CmdStack,
 * which the model and camera setup methods fill. Each Bluetooth connection lives in a BlueInfo
 * slot of BT_Conns chosen from its device id, and both transports frame packets as a '#' byte, a
 * length field, the payload and a byte-sum checksum. The wrapped dialogs share one PopupOpen gate
 * and forward results through adapter callbacks.
 */
package com.symeren.rel4dmt_ide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class MainActivity extends UnityPlayerActivity
{
	static final int ANDROID_BUILD_GINGERBREAD = 9;
	static final int ANDROID_BUILD_HONEYCOMB = 11;
	static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;
	static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = 7;

	final boolean IsUnityActivity = (this instanceof UnityPlayerActivity);
	final boolean IsUnityChangePriority = false;
	/**
	 * mUnityPlayerScreen is true while the first Unity player screen is up, and OnUnityUpdate
	 * counts frames only while it is set; mUnityPlayerStartTime is the wall-clock millisecond of
	 * the player's first display, zero until then, and Iop_GetTime measures from it.
	 */
	boolean mUnityPlayerScreen; long mUnityPlayerStartTime;
	private int mNumFramesAfterBoot;
	/**
	 * Last left, top, right and bottom passed to UnityPlayer_Configure when showing the player.
	 */
	final Rect mUnityPlayerRect = new Rect();
	
	final String ClassName = this.getClass().getSimpleName();
	MainActivity mActivity = MainActivity.this; 

	/**
	 * Static, so one loaded font is shared by every instance of this activity; weak, so it can be
	 * collected, in which case onCreate loads it again from the asset.
	 */
	static WeakReference<Typeface> mTypefaceB;

	/**
	 * Set while one of the wrapped dialogs is showing. Every dialog method refuses and returns
	 * false while it is set, and each adapter clears it before forwarding the result.
	 */
	boolean PopupOpen;
	Handler mHandler; // class-instance handler (always run tasks in main thread)
	/**
	 * Size of the visible display frame, written by MyLayoutCallback on each layout pass, read by
	 * CheckOrientationAndCreateWindow and taken again from mLayoutMain in OnUnityUpdate.
	 */
	int mMeasuredW, mMeasuredH;
	FrameLayout mLayout;
	RelativeLayout mLayout2;
	/**
	 * Container that receives the Unity player and AWindow: mLayout2 on the Unity path, the
	 * content frame otherwise.
	 */
	ViewGroup mLayoutMain;

	AWindow mWindow;

	/**
	 * mRestricted is true while resuming waits for the keyguard to be dismissed; mFinishing lets
	 * only the first confirmed exit request finish the activity.
	 */
	private boolean mRestricted, mFinishing;
	boolean statePaused; // using as "onPause" event notification
	/**
	 * Set in onPause and cleared in onStart, onResume, onRestart and DoResumeWork.
	 */
	boolean mHintSnooze;

	private ScreenReceiver mReceiver;
	/**
	 * Screen-off pauses work at once, while user-present resumes only when onResume had put the
	 * resume off because of the keyguard.
	 */
	private ScreenReceiver.ScreenListener ScreenCb = new ScreenReceiver.ScreenListener() {
		@Override public void OnScreenOff() {
			DoPauseWork(true);
		}
		@Override public void OnUserPresent() {
			if (mRestricted) { mRestricted = false; DoResumeWork(true); }
		}
		@Override public void OnScreenOn() { }
	};

	private MyLayoutCallback mLayoutCallback = new MyLayoutCallback();
	/**
	 * Records the visible display frame on every global layout pass so the orientation poll can
	 * tell when the frame has turned landscape; the poll removes it once the first screen is
	 * created.
	 */
	class MyLayoutCallback implements ViewTreeObserver.OnGlobalLayoutListener {
		private void removeListener_15() { mLayoutMain.getViewTreeObserver().removeGlobalOnLayoutListener(this); }
		@SuppressLint("NewApi") private void removeListener_16() { mLayoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this); }
		/**
		 * removeOnGlobalLayoutListener exists only from Jelly Bean, so older platforms go through
		 * the deprecated removeGlobalOnLayoutListener.
		 */
		void removeListener() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) removeListener_16();
			else removeListener_15();
		}
		@Override
		public void onGlobalLayout() {
			Rect VisRect = new Rect();
			mLayoutMain.getWindowVisibleDisplayFrame(VisRect);
			mMeasuredW = VisRect.width();
			mMeasuredH = VisRect.height();
		}
	} //MyLayoutCallback

	/**
	 * Reposts itself every 50 ms until the measured frame agrees with AWindow.WinLandscape, so
	 * that, for example, a 1080x1920 frame taken before rotation is not used for a landscape
	 * window while 1920x1080 passes. It then stops the layout listener and either shows the Unity
	 * player across the whole measured frame or adds an AWindow of that size.
	 */
	private Runnable CheckOrientationAndCreateWindow = new Runnable() {
		@Override public void run() {
			if (AWindow.WinLandscape != (mMeasuredW >= mMeasuredH)) {
				mLayoutMain.postDelayed(CheckOrientationAndCreateWindow, 50);
			} else {
				mLayoutCallback.removeListener();
				if (IsUnityActivity) {
					UnityPlayer_Configure(true, 0, 0, mMeasuredW, mMeasuredH);
					mUnityPlayerScreen = true;
				} else {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					mWindow = new AWindow(mActivity, mMeasuredW, mMeasuredH);
					mLayoutMain.addView(mWindow, lp);
				}
			}
		}
	};

	/**
	 * Mirrors whether FLAG_KEEP_SCREEN_ON is set, so repeated acquire or release calls change the
	 * window only once.
	 */
	boolean _Wake_Acquired;

	/**
	 * Guards BTLE_Scan so a scan is started only when none is running and stopped only when one
	 * is.
	 */
	boolean mLeScanning;

	
	/**
	 * Called with WithSpace true from onCreate and false from onStart and onRestart. Returns false
	 * and finishes the activity when external storage is not mounted or, with WithSpace, when free
	 * space is under the fixed byte threshold; on every call that gets past the mount check it
	 * also deletes plain files in the external cache directory.
	 */
	boolean EnsureExternalStorage(boolean WithSpace)
	{
		String state = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(state)) {
			new Toaster(getApplicationContext(), null, "External storage is not ready.", false, false).DoShow();
			mActivity.finish();
			return false;
		}

		// Clear cache
		File ExtCacheDir = mActivity.getExternalCacheDir();
		if (null != ExtCacheDir) {
			int nbDeleted = 0; String[] Names = ExtCacheDir.list();
			for (String Name : Names) {
				// Entries whose names start with '.' and all subdirectories are kept; only plain
				// top-level files are deleted.
				if (Name.charAt(0) != '.') {
					File CacheFile = new File(ExtCacheDir, Name);
					if (!CacheFile.isDirectory()) { CacheFile.delete(); nbDeleted++; }
				}
			}
		}
		if (! WithSpace) return true;

		// Free space
		long freeSize = Environment.getExternalStorageDirectory().getFreeSpace();
		// Compares the free bytes of the external storage root against the required amount.
		if (freeSize < 4718592000L) {
			new Toaster(getApplicationContext(), null, "Requires more external storage space.", false, false).DoShow();
			mActivity.finish();
			return false;
		}
		return true;
	}

	/**
	 * Synchronized together with Wake_Release so the flag and the window flag change as one step;
	 * a failure is logged and not thrown.
	 */
	synchronized void Wake_Acquire()
	{
		try {
			if ( ! _Wake_Acquired ) {
				_Wake_Acquired = true;
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch(Exception ex) { if (Config.logging) TLog.logException(ex); }
	}

	synchronized void Wake_Release()
	{
		try {
			if ( _Wake_Acquired ) {
				_Wake_Acquired = false;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch(Exception ex) { if (Config.logging) TLog.logException(ex); }
	}

	/**
	 * Pauses the executor and then the window once per pause cycle: statePaused stops a screen-off
	 * followed by onStop from pausing them twice. The keep-screen-on flag is released every time,
	 * even before a window exists.
	 */
	void DoPauseWork(boolean Event)
	{
		if (mWindow != null && ! statePaused)
		{
			statePaused = true;
			mExecutor.OnPause();
			mWindow.OnPause(Event);
		}
		mRestricted = false;
		Wake_Release();
	}

	/**
	 * Runs from onResume when no keyguard blocks input, from onRestart and on user-present.
	 * Keep-screen-on is acquired on each call, but the executor and window resume only if a
	 * matching pause happened before.
	 */
	void DoResumeWork(boolean Event)
	{
		mRestricted = false; mHintSnooze = false; Wake_Acquire();
		if (mWindow != null && statePaused) {
			statePaused = false;
			mExecutor.OnResume();
			mWindow.OnResume(true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	MyExecutor mExecutor;

	/**
	 * mHandler was created on the main thread in onCreate, so finish() runs there whichever thread
	 * calls this.
	 */
	void FinishActivity() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mActivity.finish();
			}
		});
	}

	/**
	 * With Show true the player is placed at (l,t) with size (r-l)x(b-t) through margins in
	 * mLayoutMain, e.g. (0,0,1920,1080) gives a 1920x1080 player at the origin; the first call
	 * creates and adds it, later calls make it visible again and resize it. With Show false the
	 * coordinates are ignored and a visible player is hidden, paused and loses window focus.
	 */
	void UnityPlayer_Configure(boolean Show, int l, int t, int r, int b) {
		final String tag = "UPlayer_Config("+Show+") ";
		TLog.v(tag+"{");
		if (Show) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(r-l, b-t);
			lp.leftMargin = l; lp.topMargin = t;
			mUnityPlayerRect.set(l, t, r, b);
			if (mUnityPlayer == null) {
				TLog.v(tag+"allocating..");
				CreateUnityPlayer(); mLayoutMain.addView(mUnityPlayer, lp);
				// The player is made non-focusable so it does not take key or touch focus, and
				// windowFocusChanged(true) with resume() starts it rendering.
				mUnityPlayer.setFocusable(false); mUnityPlayer.setFocusableInTouchMode(false);
				mUnityPlayer.windowFocusChanged(true); mUnityPlayer.resume();
				mUnityPlayerVisible = true;
				TLog.v(tag+"allocate done");
			} else {
				if (! mUnityPlayerVisible) {
					TLog.v(tag+"configuring visibility..");
					mUnityPlayer.windowFocusChanged(true); mUnityPlayer.resume();
					mUnityPlayer.setVisibility(View.VISIBLE);
					mUnityPlayerVisible = true;
					TLog.v(tag+"configure visibility done");
				}
				mUnityPlayer.setLayoutParams(lp);
			}
			// Set only on the first show, so Iop_GetTime keeps counting from the first display
			// across later hide and show calls.
			if (mUnityPlayerStartTime == 0) mUnityPlayerStartTime = System.currentTimeMillis();
		} else { // !Show
			if (mUnityPlayerVisible) {
				mUnityPlayer.setVisibility(View.INVISIBLE);
				mUnityPlayer.pause();
				mUnityPlayer.windowFocusChanged(false);
				mUnityPlayerVisible = false;
			}
		}
		TLog.v(tag+"}");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both paths call super first; the non-Unity path also drops the title bar and sets
		// RGBX_8888 before any content exists.
		if (IsUnityActivity) {
			super.onCreate(savedInstanceState);
			mUnityPlayerScreen = false; mUnityPlayerStartTime = 0;
		} else {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFormat(PixelFormat.RGBX_8888);
		}
		TLog.e("Activity.onCreate()");

		// Create class instance handler
		mHandler = new Handler();
		
		// Make sure external storage is mounted and has enough space
		if (!EnsureExternalStorage(true)) return;
		
		// Keep the screen on
		this.Wake_Acquire();
		
		// Create out sub-folders in external files and cache
		mActivity.getExternalFilesDir(null).mkdirs();
		// These directory calls rely on the mount check done by EnsureExternalStorage above.
		mActivity.getExternalCacheDir().mkdirs();
		
		// Screen events and toasts
		mReceiver = new ScreenReceiver(this, ScreenCb);
		// The receiver drives ScreenCb and is unregistered in onDestroy.
		mReceiver.Register();
		AToast.Reset();
		
		// Fonts
		if (this.mTypefaceB == null || this.mTypefaceB.get() == null) mTypefaceB = new WeakReference<Typeface>( Typeface.createFromAsset( mActivity.getAssets(), "D2Coding.ttc") );

		// Bluetooth init
		BT_Initialize();
		// BT_Initialize fills every slot before anything can call BT_GetInfo. When BLE is
		// configured and BTLE_Init fails, the activity is already finishing, so onCreate stops
		// here.
		if (Config.BlueLe && !BTLE_Init()) return;

		// Executor
		mExecutor = new MyExecutor(mActivity);

		// The Wi-Fi server starts only in WifiMod; in that mode the BT_ start, receive and send
		// methods throw.
		if (Config.WifiMod) Wifi_StartServer();

		// (Initial) Main view frame setup
		mLayout = (FrameLayout) findViewById(android.R.id.content); mLayout.setBackgroundColor(Color.TRANSPARENT);
		// On the Unity path a transparent RelativeLayout is stacked over the content frame so the
		// player and AWindow can be placed with margins; otherwise views go straight into the
		// content frame.
		if (IsUnityActivity) {
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mLayout2 = new RelativeLayout(mActivity);
			mLayout2.setBackgroundColor(Color.TRANSPARENT);
			mLayout.addView(mLayout2, lp2);
			mLayoutMain = mLayout2;
		} else {
			mLayoutMain = mLayout;
		}

		// Initial screen-rect
		mLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutCallback);

		// Document-source directory
		File DocSlotA = new File(Environment.getExternalStorageDirectory(), ADocx.RootPath());
		// Makes sure the document root under external storage exists before the first window
		// opens.
		DocSlotA.mkdirs();
		
		// Go
		OnSelectAppMode(Config.IdexBuild);
	} //onCreate

	/**
	 * Sets IDE mode and the landscape window direction, asks for sensor landscape orientation and
	 * starts the 50 ms orientation poll that creates the first screen.
	 */
	private void OnSelectAppMode(boolean IdexBuild) {
		ADocx.IdexMode = true;
		AWindow.SetWindowDirection(true);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		mLayoutMain.postDelayed(CheckOrientationAndCreateWindow, 50);
	}

	@Override
	protected void onDestroy()
	{
		// Releases keep-screen-on and destroys the executor and window before the screen receiver
		// and Wi-Fi server are stopped and super runs; any exception is logged and passed to
		// ExceptionLogger.
		TLog.enter(ClassName + ".onDestroy");
		try {
			Wake_Release();
			if (mExecutor != null) mExecutor.OnDestroy();
			if (mWindow != null) mWindow.OnDestroy();

			if (null != mReceiver) { mReceiver.Unregister(); mReceiver = null; }
			Wifi_StopServer();
			
			super.onDestroy();
		}
		catch(Exception ex) { if (Config.logging) TLog.logException(ex); ExceptionLogger.Log(mActivity, ex); }
		finally { TLog.leave(); }
	} //onDestroy
	
	@Override
	protected void onPause()
	{
		// Only marks the snooze hint; executor and window are paused in onStop or on screen-off.
		TLog.enter(ClassName + ".onPause");
		try {
			super.onPause();
			mHintSnooze = true;
		}
		catch(Exception ex) { if (Config.logging) TLog.logException(ex); ExceptionLogger.Log(mActivity, ex); }
		finally { TLog.leave(); }
	} //onPause

	@Override
	protected void onResume()
	{
		TLog.enter(ClassName + ".onResume");
		try {
			super.onResume(); mHintSnooze = false;

			// While the keyguard blocks input, resuming is put off: mRestricted is set and
			// ScreenCb.OnUserPresent resumes after unlock.
			KeyguardManager kgm = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
			if (!kgm.inKeyguardRestrictedInputMode()) { mRestricted = false; DoResumeWork(true); }
			else {
				mRestricted = true; // Wait for ACTION_USER_PRESENT
			}
		}
		catch(Exception ex) { if (Config.logging) TLog.logException(ex); ExceptionLogger.Log(mActivity, ex); }
		finally { TLog.leave(); }
	} //onResume

	@Override
	protected void onStart() {
		TLog.enter(ClassName + ".onStart");
		try { super.onStart();
			// Checks storage again and clears the cache, without the free-space check.
			if (EnsureExternalStorage(false)) {
				mHintSnooze = false;
			}
		}
		catch(Exception ex) { if (Config.logging) TLog.logException(ex); ExceptionLogger.Log(mActivity, ex); }
		finally { TLog.leave(); }
	} //onStart

	@Override
	protected void onStop() {
		TLog.enter(ClassName + ".onStop");
		try {
			super.onStop();
			// Pauses the executor and window and releases keep-screen-on whenever the activity
			// leaves the screen.
			DoPauseWork(true);
		}
		catch(Exception ex) { if (Config.logging) TLog.logException(ex); ExceptionLogger.Log(mActivity, ex); }
		finally { TLog.leave(); }
	} //onStop

	@Override
	protected void onRestart() {
		TLog.enter(ClassName + ".onRestart");
		try {
			super.onRestart();
			// Resumes work after a stop only when storage is still mounted.
			if (EnsureExternalStorage(false)) {
				mHintSnooze = false; DoResumeWork(true);
			}
		}
		catch(Exception ex) { if (Config.logging) TLog.logException(ex); ExceptionLogger.Log(mActivity, ex); }
		finally { TLog.leave(); }
	} //onRestart
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The empty body swallows the back key so it never finishes the activity; exiting is offered
	 * by ShowCustomDialog with id -1.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Real callbacks are kept here while a dialog is open and the dialog gets the matching
	 * adapter. Each adapter acts only while PopupOpen is set, clears it and the stored callbacks,
	 * then forwards; a second event from the same dialog finds PopupOpen false and is dropped.
	 */
	private TextDialog.OnSelectListener				mTextDialog_OnSelectReal;
	private TextDialog.OnCancelListener				mTextDialog_OnCancelReal;
	private YesNoDialog.OnSelectListener			mYesNoDialog_OnClickReal;
	private SelectDialog.OnSelectListener			mSelectDialog_OnClickSelectReal;
	private SelectDialog.OnCancelListener			mSelectDialog_OnClickCancelReal;
	/**
	 * Clearing PopupOpen and the stored callbacks before calling Cb lets Cb open a new dialog
	 * whose callbacks are not wiped once Cb returns.
	 */
	private TextDialog.OnSelectListener				mTextDialog_OnSelectAdapter = new TextDialog.OnSelectListener() { @Override public void onSelect(String Text) {
		try {
			if (PopupOpen) { PopupOpen = false;
				TextDialog.OnSelectListener Cb = mTextDialog_OnSelectReal; mTextDialog_OnSelectReal = null; mTextDialog_OnCancelReal = null; // stop recursion
				if (Cb != null) Cb.onSelect(Text);
			}
		} catch(Exception ex) { ExceptionLogger.Log(mActivity, ex); }
	} };
	/**
	 * Both text callbacks are cleared, so a select event cannot fire after a cancel has been
	 * handled.
	 */
	private TextDialog.OnCancelListener				mTextDialog_OnCancelAdapter = new TextDialog.OnCancelListener() { @Override public void onCancel() {
		try {
			if (PopupOpen) { PopupOpen = false;
				TextDialog.OnCancelListener Cb = mTextDialog_OnCancelReal; mTextDialog_OnSelectReal = null; mTextDialog_OnCancelReal = null; // stop recursion
				if (Cb != null) Cb.onCancel();
			}
		} catch(Exception ex) { ExceptionLogger.Log(mActivity, ex); }
	} };
	/**
	 * Yes-no dialogs have a single callback, so only that one is cleared before forwarding.
	 */
	private YesNoDialog.OnSelectListener			mYesNoDialog_OnClickAdapter = new YesNoDialog.OnSelectListener() { @Override public void onSelect(boolean yes) {
		try { 
			if (PopupOpen) { PopupOpen = false;
				YesNoDialog.OnSelectListener Cb = mYesNoDialog_OnClickReal; mYesNoDialog_OnClickReal = null; // stop recursion
				if (Cb != null) Cb.onSelect(yes);
			}
		} catch(Exception ex) { ExceptionLogger.Log(mActivity, ex); }
	} };
	private SelectDialog.OnSelectListener			mSelectDialog_OnClickSelectAdapter = new SelectDialog.OnSelectListener() { @Override public void onSelect(int Index, String Item) { 
		try {
			if (PopupOpen) { PopupOpen = false;
				SelectDialog.OnSelectListener Cb = mSelectDialog_OnClickSelectReal; mSelectDialog_OnClickSelectReal = null; mSelectDialog_OnClickCancelReal = null; // stop recursion
				if (Cb != null) Cb.onSelect(Index, Item);
			}
		} catch(Exception ex) { ExceptionLogger.Log(mActivity, ex); }
	} };
	/**
	 * Clears both select callbacks, so a late select after cancel is ignored.
	 */
	private SelectDialog.OnCancelListener			mSelectDialog_OnClickCancelAdapter = new SelectDialog.OnCancelListener() { @Override public void onCancel() {
		try {
			if (PopupOpen) { PopupOpen = false;
				SelectDialog.OnCancelListener Cb = mSelectDialog_OnClickCancelReal; mSelectDialog_OnClickSelectReal = null; mSelectDialog_OnClickCancelReal = null; // stop recursion
				if (Cb != null) Cb.onCancel();
			}
		} catch(Exception ex) { ExceptionLogger.Log(mActivity, ex); }
	} };

	/**
	 * Passing this no-op listener instead of null makes SelectDialog get a cancel adapter, so a
	 * cancel still clears PopupOpen.
	 */
	SelectDialog.OnCancelListener SelectDialogOnCancelDummy = new SelectDialog.OnCancelListener() { public void onCancel() { } };
	
	/**
	 * Returns false and shows nothing while another popup is open; otherwise stores the callbacks
	 * and shows the dialog. The cancel adapter is passed only when CancelCb is not null.
	 */
	boolean TextDialog(int Icon, String Title, String Message, String Text, int TypeFlags, TextDialog.OnSelectListener SelectCb, TextDialog.OnCancelListener CancelCb) {
		if (PopupOpen) return false; else PopupOpen = true;
		mTextDialog_OnSelectReal = SelectCb;
		mTextDialog_OnCancelReal = CancelCb;
		TextDialog.OnSelectListener SelectCb_Adapter = mTextDialog_OnSelectAdapter;
		TextDialog.OnCancelListener CancelCb_Adapter = (CancelCb != null ? mTextDialog_OnCancelAdapter : null);
		TextDialog.show( mActivity, mHandler, Icon, Title, Message, Text, TypeFlags, SelectCb_Adapter, CancelCb_Adapter );
		return true;
	}
	/**
	 * Same as the overload above with the title given as a string resource id.
	 */
	boolean TextDialog(int Icon, int Title, String Message, String Text, int TypeFlags, TextDialog.OnSelectListener SelectCb, TextDialog.OnCancelListener CancelCb) {
		if (PopupOpen) return false; else PopupOpen = true;
		mTextDialog_OnSelectReal = SelectCb;
		mTextDialog_OnCancelReal = CancelCb;
		TextDialog.OnSelectListener SelectCb_Adapter = mTextDialog_OnSelectAdapter;
		TextDialog.OnCancelListener CancelCb_Adapter = (CancelCb != null ? mTextDialog_OnCancelAdapter : null);
		TextDialog.show( mActivity, mHandler, Icon, Title, Message, Text, TypeFlags, SelectCb_Adapter, CancelCb_Adapter );
		return true;
	}
	/**
	 * Message dialogs take only a select callback and reuse the text-dialog adapter.
	 */
	boolean MessageDialog(int Icon, String Title, String Message, TextDialog.OnSelectListener SelectCb) {
		if (PopupOpen) return false; else PopupOpen = true;
		mTextDialog_OnSelectReal = SelectCb;
		TextDialog.OnSelectListener SelectCb_Adapter = mTextDialog_OnSelectAdapter;
		TextDialog.showMessage( mActivity, mHandler, Icon, Title, Message, SelectCb_Adapter );
		return true;
	}
	boolean MessageDialog(int Icon, int Title, String Message, TextDialog.OnSelectListener SelectCb) {
		if (PopupOpen) return false; else PopupOpen = true;
		mTextDialog_OnSelectReal = SelectCb;
		TextDialog.OnSelectListener SelectCb_Adapter = mTextDialog_OnSelectAdapter;
		TextDialog.showMessage( mActivity, mHandler, Icon, Title, Message, SelectCb_Adapter );
		return true;
	}
	/**
	 * The shorter YesNoDialog overloads call this with null TextYes and TextNo.
	 */
	boolean YesNoDialogEx(int Icon, String Title, String Message, String TextYes, String TextNo, YesNoDialog.OnSelectListener SelectCb) {
		if (PopupOpen) return false; else PopupOpen = true;
		mYesNoDialog_OnClickReal = SelectCb;
		YesNoDialog.OnSelectListener SelectCb_Adapter = mYesNoDialog_OnClickAdapter;
		YesNoDialog.showEx( mActivity, mHandler, Icon, Title, Message, TextYes, TextNo, SelectCb_Adapter );
		return true;
	}
	boolean YesNoDialog(int Icon, String Title, String Message, YesNoDialog.OnSelectListener SelectCb) {
		return YesNoDialogEx(Icon, Title, Message, null, null, SelectCb);
	}
	boolean YesNoDialogEx(int Icon, int Title, String Message, String TextYes, String TextNo, YesNoDialog.OnSelectListener SelectCb) {
		if (PopupOpen) return false; else PopupOpen = true;
		mYesNoDialog_OnClickReal = SelectCb;
		YesNoDialog.OnSelectListener SelectCb_Adapter = mYesNoDialog_OnClickAdapter;
		YesNoDialog.showEx( mActivity, mHandler, Icon, Title, Message, TextYes, TextNo, SelectCb_Adapter );
		return true;
	}
	boolean YesNoDialog(int Icon, int Title, String Message, YesNoDialog.OnSelectListener SelectCb) {
		return YesNoDialogEx(Icon, Title, Message, null, null, SelectCb);
	}
	/**
	 * The overload without Flags passes 0.
	 */
	boolean SelectDialog(String Title, ArrayList<String> Strings, int Flags, SelectDialog.OnSelectListener SelectCb, SelectDialog.OnCancelListener CancelCb) {
		if (PopupOpen) return false; else PopupOpen = true;
		mSelectDialog_OnClickSelectReal = SelectCb;
		mSelectDialog_OnClickCancelReal = CancelCb;
		SelectDialog.OnSelectListener SelectCb_Adapter = mSelectDialog_OnClickSelectAdapter;
		SelectDialog.OnCancelListener CancelCb_Adapter = (CancelCb != null ? mSelectDialog_OnClickCancelAdapter : CancelCb);
		SelectDialog.show( mActivity, mHandler, Title, Strings, Flags, SelectCb_Adapter, CancelCb_Adapter );
		return true;
	}
	boolean SelectDialog(String Title, ArrayList<String> Strings, SelectDialog.OnSelectListener SelectCb, SelectDialog.OnCancelListener CancelCb) {
		return SelectDialog( Title, Strings, 0, SelectCb, CancelCb );
	}
	
	/**
	 * Handles the menu from ShowCustomDialog(-1): entry 0 confirms exit, entry 1 asks the window
	 * to capture the screen by setting its capture file.
	 */
	private SelectDialog.OnSelectListener OnSelectExit = new SelectDialog.OnSelectListener() { public void onSelect(int Index, String Item) {
		switch (Index) { case 0: OnClickExit.onSelect(true); break;
			case 1:
				if (mWindow != null) {
					Calendar cal = Calendar.getInstance();
					int dateY = cal.get(Calendar.YEAR);
					// Calendar.MONTH counts from 0 and JANUARY is 0, so this yields 1 to 12, e.g.
					// MONTH 2 gives 3.
					int dateM = (cal.get(Calendar.MONTH) + 1) - Calendar.JANUARY;
					int dateD = cal.get(Calendar.DATE);
					int timeH = cal.get(Calendar.HOUR_OF_DAY);
					int timeM = cal.get(Calendar.MINUTE);
					int timeS = cal.get(Calendar.SECOND);
					// Builds a name of the form yyyyMMdd_HHmmss.png from local time with
					// zero-padded fields.
					String Filename = String.format("%04d%02d%02d_%02d%02d%02d.png", dateY, dateM, dateD, timeH, timeM, timeS);
					// The file goes into _Screenshots under ADocx.RootPath() on external storage.
					synchronized (mWindow.mRenderLocker) { // Lock while swapping the file pointer
						mWindow.mScreenCaptureFile = new File(Environment.getExternalStorageDirectory(), ADocx.RootPath() + "/_Screenshots/" + Filename);
					}
				}
			break;
		}
	} };
	private SelectDialog.OnCancelListener OnCancelExit = new SelectDialog.OnCancelListener() { public void onCancel() { } };
	private SelectDialog.OnSelectListener OnSelectMain = new SelectDialog.OnSelectListener() { public void onSelect(int Index, String Item) {
		switch (Index) { case 0: OnClickMain.onSelect(true); break; } } };
	private SelectDialog.OnCancelListener OnCancelMain = new SelectDialog.OnCancelListener() { public void onCancel() { } };

	/**
	 * mFinishing lets only the first yes finish the activity; later answers are ignored.
	 */
	private YesNoDialog.OnSelectListener OnClickExit = new YesNoDialog.OnSelectListener() { public void onSelect(boolean yes) {
		if (yes && !mFinishing) {
			mFinishing = true;
			   mActivity.FinishActivity();
		}
	} };
	/**
	 * A yes closes every Bluetooth slot.
	 */
	private YesNoDialog.OnSelectListener OnClickMain = new YesNoDialog.OnSelectListener() { public void onSelect(boolean yes) {
		if (yes) {
			mActivity.BT_DisconnectAll();
		}
	} };

	/**
	 * Indices of the exit menu entries, in the order ShowCustomDialog adds them.
	 */
	private static final int OnSelectExit_IdExit		= 0;
	private static final int OnSelectExit_IdShot		= 1;
	
	/**
	 * With these values, id -1 shows a two-entry select menu and id -2 skips any prompt and
	 * disconnects every slot at once.
	 */
	private boolean Main_IntentOnBack = true, Exec_IntentOnBack = false, Intent_UseSelect = true;
	/**
	 * id -1 is the exit and screenshot menu, id -2 the disconnect-all request; any other id is
	 * only logged.
	 */
	void ShowCustomDialog(int id) {
		TLog.i("CUSTOM-DLG : "+id);
		if (id == -1) {
			if (Main_IntentOnBack) {
				if (Intent_UseSelect) {
					ArrayList<String> SelectValues = new ArrayList<String>();
					SelectValues.add("Exit the application");
					SelectValues.add("Save current screen");
					mActivity.SelectDialog("Select...", SelectValues, 1, OnSelectExit, OnCancelExit);
				}
				else YesNoDialogEx( android.R.drawable.ic_dialog_alert,
						android.R.string.dialog_alert_title, "Exit?", "Exit", "Cancel", OnClickExit);
			}
			else OnClickExit.onSelect(true);
		}
		else
		if (id == -2) {
			if (Exec_IntentOnBack) {
				if (Intent_UseSelect) {
					ArrayList<String> SelectValues = new ArrayList<String>();
					SelectValues.add(getResources().getString( android.R.string.yes) );
					mActivity.SelectDialog(null, SelectValues, 1, OnSelectMain, OnCancelMain);
				}
				else YesNoDialogEx( android.R.drawable.ic_dialog_alert,
						null, null, getResources().getString(android.R.string.yes), getResources().getString(android.R.string.no), OnClickMain);
			}
			else OnClickMain.onSelect(true);
		}
		else{
			TLog.v("Unknown Custom-Dialog: "+id);
		}
	}
	
	/**
	 * Plays the default notification ringtone when Snd is true and vibrates for v milliseconds
	 * when v is positive; each step logs its own failure without stopping the other.
	 */
	void App_Notify(boolean Snd, long v)
	{
		Context aContext = mActivity.getApplicationContext();
		if (Snd) {
			try {
				Uri notification = RingtoneManager.getActualDefaultRingtoneUri(aContext, RingtoneManager.TYPE_NOTIFICATION);
				Ringtone ringtone = RingtoneManager.getRingtone(aContext, notification);
				ringtone.play();
			} catch (Exception e) { TLog.logException(e); }
		}
		if (v > 0) {
			try {
		        Vibrator vibrator = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE );
		        vibrator.vibrate( v );
			} catch (Exception e) { TLog.logException(e); }
		}
	} //App_Notify()


	/**
	 * Starts at -32767, so the first Iop_SetupModel queues activation unless Iop_ModelIndex holds
	 * that same value.
	 */
	private int Iop_ModelIndex_Old = -Short.MAX_VALUE;
	/**
	 * Iop_Cam is the live camera that callers change; Iop_Cam_Old is the last camera sent, built
	 * invalid so the first Iop_SetupCamera always queues commands.
	 */
	final Iop_Camera Iop_Cam = new Iop_Camera(); private final Iop_Camera Iop_Cam_Old = new Iop_Camera(true);

	/**
	 * Whole seconds plus the remaining milliseconds times 0.001, e.g. 2345 ms gives 2 + 0.345 =
	 * 2.345.
	 */
	float Iop_GetTime() {
		long Ms = System.currentTimeMillis() - mUnityPlayerStartTime;
		return ((int)(Ms/1000))+(((int)(Ms%1000))*0.001f);
	}

	/**
	 * Unity polls with NumCmds = 0, 1, 2 and so on; index 0 refreshes the queue, each call returns
	 * the command at that index, and the first index past the end returns "" and empties the
	 * queue. With three queued commands, calls 0 to 2 return them and call 3 returns "" and clears
	 * the list.
	 */
	public String OnUnityUpdate(int NumCmds) {
		// Frames are counted only while the first Unity screen is up; the 60th call schedules the
		// swap to an AWindow and clears the flag so it happens once.
		if (mUnityPlayerScreen && ++mNumFramesAfterBoot >= 60) {
		     mUnityPlayerScreen = false;
		     // The size is taken now from mLayoutMain and used 100 ms later to build the AWindow.
		     mMeasuredW = mLayoutMain.getWidth(); mMeasuredH = mLayoutMain.getHeight();
		     mHandler.postDelayed( new Runnable() {
		       @Override public void run() {
		    	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		    	 UnityPlayer_Configure(false, 0, 0, 0, 0);
		    	 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		    	 mWindow = new AWindow(mActivity, mMeasuredW, mMeasuredH);
		    	 // Places the AWindow's surface above the Unity player's surface.
		    	 mWindow.setZOrderOnTop(true);
		    	 mLayoutMain.addView(mWindow, lp);
		       }
		     }, 100);
		}
		synchronized(Iop_CmdStack) { try {
			if (NumCmds == 0) {
				Iop_GetTime();

				// When view 0 has no Unity dialog fragment the default model and camera commands
				// are queued; otherwise the fragment queues its own.
				AViewIdex Idex = (mWindow == null?null:(AViewIdex)mWindow.View_FindView(0));

				if (Idex == null || Idex.mUnityFragDiag == null) {
					Iop_SetupModel();
					// Fixed integer arguments, in the same form Iop_SetupCamera produces them
					// after scaling by Iop_FScale.
					Iop_CmdStack.add("Camera_SetPosition#0#0#5000");
					Iop_CmdStack.add("Camera_SetOrientation#0#0#0");
					Iop_CmdStack.add("Camera_SetOrthoSize#1000");
				} else {
					Idex.mUnityFragDiag.OnUnityUpdate();
				}
			}

			/* Retrieve executed update request */
			int NumStackItems = Iop_CmdStack.size(); if (NumCmds>=NumStackItems) {
				// Clears only a non-empty queue; asking past the end of an empty queue just
				// returns "".
				if (NumStackItems > 0) Iop_CmdStack.clear();
				return "";
			} //if
			// Commands stay queued until an index past the end is polled, so Unity can fetch them
			// one by one.
			return Iop_CmdStack.get(NumCmds);
			
		} catch(Exception ex) { TLog.logException(ex); Iop_CmdStack.clear(); return ""; } }
	}

	/**
	 * Runs inside OnUnityUpdate's lock on Iop_CmdStack. Queues Model_SetActive and Posture_Save
	 * only when the model index has changed since the last call.
	 */
	void Iop_SetupModel() {
		if (Iop_ModelIndex_Old==Iop_ModelIndex) return;
		Iop_ModelIndex_Old = Iop_ModelIndex;
	
		// Activate the model
		Iop_CmdStack.add("Model_SetActive#" + Iop_ModelIndex);
		Iop_CmdStack.add("Posture_Save");
	}
	
	/**
	 * Places the camera on a sphere of radius Distance around Center, with pitch lifting it and
	 * azimuth turning it about the vertical axis. With the defaults (center 0,1,0, azimuth 180,
	 * distance 3, pitch 0): OffY 0, radius 3, OffX about 0, OffZ -3, so position 0#1000#-3000,
	 * orientation 0#360000#0 and ortho size 1000. Nothing is queued when the camera equals the one
	 * last sent.
	 */
	void Iop_SetupCamera() {
		if (Iop_Camera.Equals(Iop_Cam, Iop_Cam_Old)) return;
		synchronized(Iop_CmdStack) {
			final float DEG2RAD = 0.0174532925f; //(2*pi/360)
			// Copied before the commands are built, so a camera equal to this one is skipped on
			// the next call.
			Iop_Cam_Old.From(Iop_Cam);
			float PitchRad = Iop_Cam.PitchDeg * DEG2RAD;
			float UnityOffY = Iop_Cam.Distance * (float) Math.sin( PitchRad );
			float UnityAzimuthRadius = Iop_Cam.Distance * (float) Math.cos( PitchRad );
			float AzimuthRad = Iop_Cam.AzimuthDeg * DEG2RAD;
			float UnityOffX = (float) Math.sin( AzimuthRad ) * UnityAzimuthRadius;
			float UnityOffZ = (float) Math.cos( AzimuthRad ) * UnityAzimuthRadius;
			// Each coordinate is scaled by Iop_FScale and rounded, e.g. Center[1] 1 plus offset 0
			// gives 1000.
			int UnityCamPosXi = Math.round( (Iop_Cam.Center[0]+UnityOffX) * Iop_FScale );
			int UnityCamPosYi = Math.round( (Iop_Cam.Center[1]+UnityOffY) * Iop_FScale );
			int UnityCamPosZi = Math.round( (Iop_Cam.Center[2]+UnityOffZ) * Iop_FScale );
			Iop_CmdStack.add("Camera_SetPosition#" + UnityCamPosXi + "#" + UnityCamPosYi + "#" + UnityCamPosZi);
			int UnityCamOriXi = Math.round( Iop_Cam.PitchDeg * Iop_FScale );
			// Yaw is the azimuth turned by 180 degrees, so the default azimuth 180 is sent as
			// 360000; roll is always 0.
			int UnityCamOriYi = Math.round( (Iop_Cam.AzimuthDeg+180f) * Iop_FScale );
			Iop_CmdStack.add("Camera_SetOrientation#" + UnityCamOriXi + "#" + UnityCamOriYi + "#" + 0);
			// OrthoSize 1.0 is sent as 1000.
			int UnityCamOrthoSizei = Math.round( Iop_Cam.OrthoSize * Iop_FScale );
			Iop_CmdStack.add("Camera_SetOrthoSize#" + UnityCamOrthoSizei);
		}
	}

/**
 * Fixed-point factor for float values sent as integers in commands.
 */
static final int Iop_FScale = 1000;
/**
 * Command queue shared by Unity's poll and the model and camera setup; both setup paths run while
 * holding its lock.
 */
final ArrayList<String> 				Iop_CmdStack			= new ArrayList<String>();
		/**
		 * Model index sent in Model_SetActive whenever it differs from the one last sent.
		 */
		int								Iop_ModelIndex			= 2;
/**
 * Value holder for the orbit camera; Equals compares field by field with exact float equality, and
 * From copies every field.
 */
static class Iop_Camera {
	final float[]	Center		= new float[3];
	float			AzimuthDeg;
	float			Distance;
	float			PitchDeg;
	float			OrthoSize;
	Iop_Camera() { Reset(); }
	/**
	 * The invalid form fills every field with -32767 so it differs from the live camera unless
	 * that camera holds those exact values.
	 */
	Iop_Camera(boolean Invalidate) { Reset(); if (Invalidate) {
		float Invalid = -Short.MAX_VALUE;
		Arrays.fill(Center, Invalid); AzimuthDeg = Invalid; Distance = Invalid; PitchDeg = Invalid; OrthoSize = Invalid;
	}}
	/**
	 * Defaults: center (0,1,0), azimuth 180 degrees, distance 3, pitch 0 and ortho size 1.
	 */
	void Reset() {
		Center[0] = 0; Center[1] = +1; Center[2] = 0;
		AzimuthDeg = 180;
		Distance = 3.0f;
		PitchDeg = 0;
		OrthoSize = 1.0f;
	}
	void From(Iop_Camera Other) { 
		System.arraycopy(Other.Center, 0, Center, 0, Center.length);
		AzimuthDeg = Other.AzimuthDeg;
		Distance = Other.Distance;
		PitchDeg = Other.PitchDeg;
		OrthoSize = Other.OrthoSize;
	}
	static boolean Equals(Iop_Camera c1, Iop_Camera c2) {
		if (c1.AzimuthDeg != c2.AzimuthDeg) return false;
		if (c1.Distance != c2.Distance) return false;
		if (c1.PitchDeg != c2.PitchDeg) return false;
		if (c1.OrthoSize != c2.OrthoSize) return false;
		if (!Arrays.equals(c1.Center, c2.Center)) return false;
		return true;
	}
} // Unity

	/**
	 * The prefix is the '#' byte plus the eight-character length field; the length counts prefix,
	 * payload and checksum.
	 */
	static final int	SIZE_PREFIX = 9;
	static final int		SIZE_MAGIC = 1;
	static final int		SIZE_PKLEN = 8;
	static final int		SIZE_CKSUM = 2;
	static final int	MAGIC = '#';
	
	// Model
	static final int iBase = 0, iHips = 1, iSpin = 2, iChes = 3, iNeck = 4, iHead = 5, iUarmL = 6,	iUarmR = 7,	iLarmL = 8, iLarmR = 9, iHandL = 10,
		iHandR = 11, iUlegL = 12, iUlegR = 13, iLlegL = 14, iLlegR = 15, iFootL = 16, iFootR = 17, NumJoints = 18;
	/**
	 * The well-known Serial Port Profile UUID, used both for the RFCOMM client socket and for the
	 * server's service record.
	 */
	static final UUID	APP_UUID		= UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

	static final int WifiPort = 9750;
	/**
	 * Service record name the RFCOMM server registers.
	 */
	static final String			SDP_NAME		= "RelSmartCare";
	/**
	 * Idle limit in milliseconds for each packet field read, and the retry limit for each BLE
	 * write chunk.
	 */
	static final long BTX_READ_TIMOUT = 8000;
	/**
	 * Slot count: BT_GetInfo uses Class*32+Index for slots 0 to 127, and slot 128 is the fallback.
	 */
	static final int BT_MaxConn = 1+128;
	/**
	 * Placeholder address and name for no device; it is stored when history is cleared, and
	 * passing it to BT_StartClient opens the device picker.
	 */
	static final String BT_NullDevice = "---";
	static final int Bt_InvalidConn = BT_MaxConn - 1;
	/**
	 * Polling interval in milliseconds while waiting for data or a write slot.
	 */
	static final long BT_RECV_SLEEP = 50;
	/**
	 * TryCount value that BT_RecvAvail never decrements, so it waits until data arrives.
	 */
	static final int BT_TRY_INFINITE = Integer.MAX_VALUE;

	/**
	 * Last progress message and its time, updated by BT_LogInfo.
	 */
	long BT_LastInfoTime;
	final ArrayList<BlueInfo> BT_Conns = new ArrayList<BlueInfo>(BT_MaxConn);
	/**
	 * BT_DeviceAccessLock is held by a client start task across listing and selection;
	 * BT_DeviceAccessLockUnlocker is the monitor it waits on until the connect attempt or picker
	 * ends.
	 */
	final Object BT_DeviceAccessLock = new Object();
	final Object BT_DeviceAccessLockUnlocker = new Object();
	String BT_LastInfo = "";

	/**
	 * Called once from onCreate; each slot is built with its list position.
	 */
	void BT_Initialize() {
		for (int IDD = 0; IDD < BT_MaxConn; IDD++) BT_Conns.add(new BlueInfo(IDD));
	}

	/**
	 * Maps a device id to its slot, e.g. class 2 index 3 gives 67. Results outside 0 to 128, such
	 * as class 5 index 0 giving 160, fall back to slot 128, which class 4 index 0 also reaches
	 * directly.
	 */
	BlueInfo BT_GetInfo(int IDD) {
		int _Class = BlueInfo.IddClass(IDD), _Index = BlueInfo.IddIndex(IDD);
		int ConnIndex = _Class*32 + _Index;
		if (ConnIndex >= 0 && ConnIndex < BT_MaxConn) return BT_Conns.get(ConnIndex);
		return BT_Conns.get(Bt_InvalidConn);
	}

	/**
	 * Addresses live in the "bt_addrs" preferences under addr_<IDD> and are written when a
	 * connection succeeds.
	 */
	String BT_GetConnAddrHistory(int IDD, String DefVal) {
		SharedPreferences p = mActivity.getSharedPreferences("bt_addrs", 0);
		return p.getString("addr_"+IDD, DefVal);
	}

	/**
	 * Writes BT_NullDevice instead of removing the key, so a later lookup returns the placeholder
	 * rather than DefVal.
	 */
	void BT_ClearConnAddrHistory(int IDD) {
		SharedPreferences Pref = mActivity.getSharedPreferences("bt_addrs", 0);
		SharedPreferences.Editor PrefEdit = Pref.edit();
		PrefEdit.putString("addr_"+IDD, BT_NullDevice);
		PrefEdit.apply();
	}

	/**
	 * Records the message and its time besides logging it.
	 */
	void BT_LogInfo(String msg) {
		TLog.i(msg);
		BT_LastInfoTime = System.currentTimeMillis();
		BT_LastInfo = msg;
	}

	/**
	 * Errors are shown as a toast through mHandler.
	 */
	void BT_LogError(String msg) {
		Toaster.Show(mActivity, mHandler, msg, false);
	}

	/**
	 * Covers all 129 slots, including the fallback.
	 */
	void BT_DisconnectAll() {
		for (int IDD = 0; IDD < BT_MaxConn; IDD++) BT_Disconnect(IDD);
	}

	@SuppressLint("NewApi")
	void BT_Disconnect(int IDD) {
		BlueInfo B = BT_GetInfo(IDD);
		BT_ConnectListener DisconnListener = null;
		synchronized(B.Sync) {
			TLog.enter("BT_Disconnect:" + IDD + "()");
			try {
				// Each resource is closed in its own try so one failure does not stop the others;
				// close errors are ignored.
				if (B.ServerSocket != null) { try { B.ServerSocket.close(); B.ServerSocket = null; } catch(Exception e) { } }
				if (B.bt_os != null) { try { B.bt_os.close(); B.bt_os = null; } catch(Exception e) { } }
				if (B.bt_is != null) { try { B.bt_is.close(); B.bt_is = null; } catch(Exception e) { } }
				if (B.Socket != null) { try { B.Socket.close(); B.Socket = null; } catch(Exception e) { } }
				if (Config.BlueLe) {
					B.mLeConnStep = BTLE_ConnStep.Disconnected;
					if (B.mLeGatt != null) {
						try { B.mLeGatt.disconnect(); } catch(Exception e) { }
						try { B.mLeGatt.close(); } catch(Exception e) { }
						B.mLeGatt = null;
					}
					// Removes the address mapping so later GATT callbacks for this device find no
					// slot.
					if (B.ClientTargetAddr != null && !BT_NullDevice.equals(B.ClientTargetAddr)) mLeAddrToInfo.remove(B.ClientTargetAddr);
				}
			}
			catch(Exception ex) { TLog.logException(ex); }
			finally {
				// Runs even when closing threw, so the slot always ends disconnected and idle.
				B.Connected = false; B.InProgress = false;
				B.ClientTargetAddr = BT_NullDevice; B.ClientTargetName = BT_NullDevice;
				if (B.Listener != null) { DisconnListener = B.Listener; B.Listener = null; }
			}
		}
		// The listener is called outside B.Sync. A listener is still pending only when an attempt
		// ended before success cleared it, so the saved address is cleared and OnConnect reports
		// false only then.
		if (DisconnListener != null) {
			BT_ClearConnAddrHistory(IDD);
			try { DisconnListener.OnConnect(IDD, false); } catch(Exception ex) { TLog.logException(ex); }
		}
		TLog.leave();
	}

	/**
	 * Listener is called once: with true when the connection succeeds, or with false through
	 * BT_Disconnect when it fails. Passing BT_NullDevice as TargetAddr makes the task ask the user
	 * for a bonded device.
	 */
	void BT_StartClient(int IDD, String TargetAddr, BT_ConnectListener Listener) {
		if (Config.WifiMod) { TLog.e("BT_StartClient in WiFi mode"); throw new RuntimeException("BT_StartClient in WiFi mode"); }
		BlueInfo B = BT_GetInfo(IDD);
		B.ServerMode = false; B.InProgress = true; B.Listener = Listener;
		new Thread(new BT_ClientStartTask(IDD, SDP_NAME, APP_UUID, TargetAddr)).start();
	}

	/**
	 * Listens for one incoming connection on a worker thread; there is no listener, so callers
	 * watch B.Connected.
	 */
	void BT_StartServer(int IDD) {
		if (Config.WifiMod) { TLog.e("BT_StartServer in WiFi mode"); throw new RuntimeException("BT_StartServer in WiFi mode"); }
		BlueInfo B = BT_GetInfo(IDD);
		B.ServerMode = true; B.InProgress = true;
		new Thread(new BT_ServerStartTask(IDD, SDP_NAME, APP_UUID)).start();
	}

	/**
	 * Returns whatever bytes are available, polling every 50 ms while none are. TryCount bounds
	 * the polls, e.g. 20 gives about one second, and BT_TRY_INFINITE waits without limit; when the
	 * tries run out with nothing read it throws.
	 */
	byte[] BT_RecvAvail(int IDD, int TryCount) throws Exception {
		if (Config.WifiMod) { TLog.e("BT_Recv in WiFi mode"); throw new RuntimeException("BT_Recv in WiFi mode"); }
		BlueInfo B = BT_GetInfo(IDD);
		TLog.enter("BT_RecvAvail:" + IDD + "()", false);
		byte[] buf;
		try {
			int len;
			synchronized(B.Sync) { len = B.bt_is.available(); }
			while (len == 0 && TryCount > 0) {
				Thread.sleep(BT_RECV_SLEEP);
				synchronized(B.Sync) {
					len = B.bt_is.available();
					if (TryCount != BT_TRY_INFINITE) TryCount--;
				}
			}
			if (len <= 0) throw new Exception("Available is negative");
			buf = new byte[len];
			synchronized(B.Sync) { B.bt_is.read(buf); }
		}
		finally { TLog.leave(); }
		return buf;
	}

	/**
	 * Integer.MAX_VALUE milliseconds acts as no timeout.
	 */
	byte[] BT_RecvFully(int IDD, int len) throws Exception {
		return BT_RecvFullyEx(IDD, len, Integer.MAX_VALUE);
	}

	byte[] BT_RecvFullyEx(int IDD, int len, long timeout) throws Exception {
		byte[] buf = new byte[len];
		BT_RecvFullyEx(IDD, buf, 0, len, timeout);
		return buf;
	}

	void BT_RecvFully(int IDD, byte[] buf, int pos, int len) throws Exception {
		BT_RecvFullyEx(IDD, buf, pos, len, Integer.MAX_VALUE);
	}

	/**
	 * Reads exactly len bytes into buf at pos. The timeout measures idle time only: it restarts
	 * after every successful read, so a slow steady stream never times out.
	 */
	void BT_RecvFullyEx(int IDD, byte[] buf, int pos, int len, long timeout) throws Exception {
		if (Config.WifiMod) { TLog.e("BT_Recv in WiFi mode"); throw new RuntimeException("BT_Recv in WiFi mode"); }
		BlueInfo B = BT_GetInfo(IDD);
		TLog.enter("BT_RecvFullyEx:" + IDD + "(" + len + ")", false);
		try {
			long active_tick = System.currentTimeMillis();
			while (len > 0) {
				int now;
				synchronized(B.Sync) { now = B.bt_is.available(); }
				while (now == 0) {
					if (System.currentTimeMillis() - active_tick >= timeout) throw new SocketTimeoutException("Bluetooth read timout (" + timeout + "ms)");
					Thread.sleep(BT_RECV_SLEEP);
					synchronized(B.Sync) { now = B.bt_is.available(); }
				}
				if (now < 0) throw new Exception("Available is negative");
				// Caps the read at the remaining count so bytes of the next packet stay in the
				// stream.
				if (now > len) now = len;
				synchronized(B.Sync) { now = B.bt_is.read(buf, pos, now); }
				pos += now; len -= now;
				active_tick = System.currentTimeMillis();
			}
		}
		finally { TLog.leave(); }
	}

	/**
	 * Writes the whole array.
	 */
	void BT_Send(int IDD, byte[] buf, boolean flush) throws Exception {
		BT_Send(IDD, buf, 0, buf.length, flush);
	}

	/**
	 * The write runs under B.Sync so a concurrent send or disconnect cannot interleave with it;
	 * flushing only on request lets BTX_SendPacket flush once after its last piece.
	 */
	void BT_Send(int IDD, byte[] buf, int pos, int len, boolean flush) throws Exception {
		if (Config.WifiMod) { TLog.e("BT_Send in WiFi mode"); throw new RuntimeException("BT_Send in WiFi mode"); }
		BlueInfo B = BT_GetInfo(IDD);
		TLog.enter("BT_Send", false);
		try {
			synchronized(B.Sync) {
				B.bt_os.write(buf, pos, len);
				if (flush) B.bt_os.flush();
			}
		}
		finally { TLog.leave(); }
	}

	/**
	 * Receives one framed packet: skips bytes up to a '#', reads the length, the payload and,
	 * except for EMG ids, the checksum. Returns the payload, or null for a bad length or checksum;
	 * timeouts and stream errors are thrown. With BLE configured the BLE variant is used.
	 */
	byte[] BTX_RecvPacket(int IDD) throws Exception {
		if (Config.BlueLe) return BTXLE_RecvPacket(IDD);
		final boolean USE_CKSUM = !BlueInfo.IsEmg(IDD);
		final boolean IsPux = BlueInfo.IsPus(IDD) || BlueInfo.IsPul(IDD);
		TLog.enter("BTX_RecvPacket", false);
		try {
			// The zero-filled prefix makes the loop below read at least one byte, and any bytes
			// other than '#' are skipped to find the next packet start.
			byte[] prefix = new byte[SIZE_PREFIX];
			while (prefix[0] != MAGIC) BT_RecvFullyEx(IDD, prefix, 0, SIZE_MAGIC, BTX_READ_TIMOUT);
			BT_RecvFullyEx(IDD, prefix, SIZE_MAGIC, SIZE_PKLEN, BTX_READ_TIMOUT);
			// The length covers prefix, payload and checksum, e.g. 16 with a checksum leaves 16 -
			// 9 - 2 = 5 payload bytes.
			int SizePkt = DataUtils.GetHexInt(prefix, SIZE_MAGIC, SIZE_PKLEN);
			int SizeDat = SizePkt - SIZE_PREFIX - (USE_CKSUM ? SIZE_CKSUM : 0);
			// E.g. a length of 10 with a checksum gives -1, and null is returned before any
			// payload is read.
			if (SizeDat < 0) { TLog.e("BTX: Invalid packet length"); return null; }
			byte[] datbuf = BT_RecvFullyEx(IDD, SizeDat, BTX_READ_TIMOUT);
			byte[] sumbuf = (USE_CKSUM ? BT_RecvFullyEx(IDD, SIZE_CKSUM, BTX_READ_TIMOUT) : null);
			// The checksum is the byte sum, wrapping modulo 256, of the whole prefix ('#' and
			// length) and the payload; the checksum field itself is not included.
			byte CkSum = 0;
			for (int i = 0; i < SIZE_PREFIX; i++) CkSum += prefix[i];
			for (int i = 0; i < SizeDat; i++) CkSum += datbuf[i];
			// Data packets start with '!' on PUS/PUL devices; on others, everything but '$' is data
			boolean IsDataPacket = (datbuf.length > 0 && (IsPux ? datbuf[0] == '!' : datbuf[0] != '$'));
			// Short control packets are logged as text; data packets are not.
			if (datbuf.length <= 64 && !IsDataPacket) TLog.i("BTX: Rcvd " + datbuf.length + " bytes (" + new String(datbuf) + ")");
			// EMG ids send no checksum, so their payload is returned unchecked.
			if (!USE_CKSUM) return datbuf;
			byte RefCkSum = (byte) DataUtils.GetHexInt(sumbuf, 0, SIZE_CKSUM);
			// On mismatch the whole packet has already been read, so the stream stays aligned for
			// the next call.
			if (CkSum == RefCkSum) return datbuf;
			TLog.e("BTX: Invalid checksum");
		}
		finally { TLog.leave(); }
		return null;
	}

	void BTX_SendPacket(int IDD, byte[] buf) throws Exception {
		BTX_SendPacket(IDD, buf, 0, buf.length);
	}

	/**
	 * Sends prefix, payload and checksum as three writes with one flush at the end. The length
	 * field always includes the two checksum bytes, e.g. a 5-byte payload is sent with length 16.
	 * With BLE configured the BLE variant is used.
	 */
	void BTX_SendPacket(int IDD, byte[] buf, int pos, int len) throws Exception {
		if (Config.BlueLe) { BTXLE_SendPacket(IDD, buf, pos, len); return; }
		TLog.enter("BTX_SendPacket");
		int SizePkt = len + SIZE_PREFIX + SIZE_CKSUM;
		try {
			byte[] prefix = new byte[SIZE_PREFIX];
			prefix[0] = MAGIC;
			Base16Crypto.EncodeInt(prefix, SIZE_MAGIC, SIZE_PKLEN, SizePkt, false);
			byte[] sumbuf = new byte[SIZE_CKSUM];
			byte CkSum = 0;
			for (int i = 0; i < SIZE_PREFIX; i++) CkSum += prefix[i];
			for (int i = 0; i < len; i++) CkSum += buf[pos+i];
			Base16Crypto.EncodeInt(sumbuf, 0, SIZE_CKSUM, CkSum, false);
			BT_Send(IDD, prefix, 0, SIZE_PREFIX, false);
			BT_Send(IDD, buf, pos, len, false);
			BT_Send(IDD, sumbuf, 0, SIZE_CKSUM, true);
			if (buf.length <= 32) TLog.i("BTX: Sent " + buf.length + " bytes (" + new String(buf) + ")");
			else TLog.i("BTX: Sent " + buf.length + " bytes");
		}
		finally { TLog.leave(); }
	}

/**
 * Called once per connect attempt: true on success, false from BT_Disconnect on failure.
 */
interface BT_ConnectListener { void OnConnect(int IDD, boolean Success); }
	/**
	 * Starts a client connection on its own thread. With a target address it connects directly;
	 * without one it lists bonded devices in a select dialog and waits until the picker or connect
	 * attempt ends. With BLE configured it hands a fixed address to BTLE_Connect instead.
	 */
	@SuppressWarnings("resource")
	class BT_ClientStartTask implements Runnable
	{
		/**
		 * Picker items are "address = name"; OnSelectDevice splits them at the first '='.
		 */
		private static final String AddrAndNameSeparatorString = " = ";
		private static final char AddrAndNameSeparator = '=';

		Set<BluetoothDevice> Devices;
		ArrayList<String> NameList;
		int IDD;
		String SdpName; UUID AppUuid; String TargetAddr;
		String Tag;
		BT_ClientStartTask(int IDD, String SdpName, UUID AppUuid, String TargetAddr) {
			// BT_NullDevice becomes null, which means ask the user.
			String TargetAddrOrNull = (BT_NullDevice.equals(TargetAddr) ? null : TargetAddr);
			this.SdpName = SdpName; this.AppUuid = AppUuid; this.TargetAddr = TargetAddrOrNull;
			this.IDD = IDD;
			this.Tag = "IDD{" + BlueInfo.IddClass(IDD) + ":" + BlueInfo.IddIndex(IDD) + "}: ";
		}
		@Override public void run() {
			// The default locale is used for the case-insensitive address match and the picker
			// label.
			final Locale _Locale = Locale.getDefault();
			TLog.enter(this.getClass().getSimpleName());
			try
			{
				if (Config.BlueLe) {
					this.TargetAddr = "02:00:00:00:00:01";
					BTLE_Connect(this.IDD, this.TargetAddr);
				} else
				{
					String TargetName = "(Unknown)";
					if (this.TargetAddr != null) this.TargetAddr = this.TargetAddr.trim();
					
					// Held through listing and, on the picker path, until the connect thread or a
					// picker callback notifies, so a second client task waits here and cannot open
					// its own picker at the same time.
					synchronized(BT_DeviceAccessLock)
					{
						debug: {
							BT_LogInfo(this.Tag + "Getting adapter");
							BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter(); if (Adapter == null) throw new Exception("Bluetooth adapter not found");
							
							BT_LogInfo(this.Tag + "Getting bonded devices");
							this.Devices = Adapter.getBondedDevices();
							
							BT_LogInfo(this.Tag + "Creating device list");
							this.NameList = new ArrayList<String>();
							for (BluetoothDevice D : this.Devices) {
								String Addr = D.getAddress();
								String Name = D.getName();
								// Addresses match case-insensitively after trimming; TargetName
								// stays "(Unknown)" when the target is not bonded, and
								// ConnectThread then fails with "Device not found".
								if ( (this.TargetAddr != null) && (this.TargetAddr.toLowerCase(_Locale).equals(Addr.trim().toLowerCase(_Locale))) ) TargetName = Name;
								String AddrAndName = Addr + AddrAndNameSeparatorString + Name;
								this.NameList.add(AddrAndName);
							}
		
							// Keeps the picker from being empty; choosing this entry fails in
							// ConnectThread because no bonded device has its address.
							if (this.Devices.size() == 0) {
								this.NameList.add("00:00:00:00:00:00" + AddrAndNameSeparatorString + "No device found");
							}
							
							if (this.TargetAddr != null) {
								BT_LogInfo(this.Tag + "Direct connect..");
								
								Connect(this.TargetAddr, TargetName);
								
							} else {
								
								BT_LogInfo(this.Tag + "Device selection..");
								// 1-based number for the label, e.g. index 0 shows as 1.
								int DevNum = 1+BlueInfo.IddIndex(this.IDD);
								String DevName;
								if (BlueInfo.IsMon(this.IDD)) DevName = String.format(_Locale, "ROM %d", DevNum);
								else if (BlueInfo.IsEmg(this.IDD)) DevName = String.format(_Locale, "2EM %d", DevNum);
								else DevName = String.format(_Locale, "A2P/PUL %d", DevNum);
								// When another popup is open this throws, and the catch below
								// disconnects the slot, which reports false to the listener.
								if (!mActivity.SelectDialog("Select "+DevName, this.NameList, 1, this.OnSelectDevice, this.OnCancelDevice))
									throw new Exception("Another dialog is open");
								// Waits for a notify from ConnectThread's finally or a picker
								// callback; only this monitor is released while waiting,
								// BT_DeviceAccessLock stays held.
								synchronized(BT_DeviceAccessLockUnlocker) {
									try { BT_DeviceAccessLockUnlocker.wait(); } catch(Exception e) { }
								}
								BT_LogInfo(this.Tag + "Returning..");
							}
							
						}
					} // synchronized(BT_DeviceAccessLock)
				}
			}
			catch(Exception ex) { String emsg = TLog.logException(ex); BT_LogError(this.Tag + emsg); BT_Disconnect(this.IDD); }
			finally { TLog.leave(); }
		}
		
		/**
		 * Opens an RFCOMM socket to the chosen device, publishes its streams, saves the address
		 * and reports success; any failure disconnects the slot. Its finally always wakes the
		 * waiting start task.
		 */
		class ConnectThread implements Runnable {
			String Addr, Name;
			ConnectThread(String Addr, String Name) {
				this.Addr = Addr; this.Name = Name;
			}
			@Override public void run() {
				TLog.enter("ConnectThread.run");
				try {
					
					BlueInfo B = BT_GetInfo(IDD);
					B.ClientTargetAddr = this.Addr; B.ClientTargetName = this.Name;
					debug: {
						BT_LogInfo(Tag + "Getting adapter");
						BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter(); if (Adapter == null) throw new Exception("Bluetooth adapter not found");
						
						BT_LogInfo(Tag + "Finding relevant device");
						B.RemoteDevice = null;
						// Searches the bonded set captured by the start task, so only bonded
						// devices can be reached.
						for (BluetoothDevice Device : Devices) {
							if (Addr.equalsIgnoreCase(Device.getAddress())) { B.RemoteDevice = Device; break; }
						}
						if (B.RemoteDevice == null) throw new Exception("Device not found (" + Addr + ")");
						
						BT_LogInfo(Tag + "Creating socket");
						B.Socket = B.RemoteDevice.createRfcommSocketToServiceRecord(AppUuid);
						
						BT_LogInfo(Tag + "InProgress");
						// Discovery is cancelled before the blocking connect, since an ongoing
						// discovery slows RFCOMM connects.
						Adapter.cancelDiscovery();
						B.Socket.connect();
						
						// Streams and flags are published under B.Sync so readers and
						// BT_Disconnect see them change together.
						synchronized(B.Sync) {
							BT_LogInfo(Tag + "Retrieving streams");
							B.bt_is = B.Socket.getInputStream();
							B.bt_os = B.Socket.getOutputStream();
							
							BT_LogInfo(Tag + "Ready to communicate");
							B.Connected = true;
							B.InProgress = false;
							B.EverSucceededToConnect = true;
							
							SharedPreferences p = mActivity.getSharedPreferences("bt_addrs", 0);
							SharedPreferences.Editor e = p.edit();
							// Saved for BT_GetConnAddrHistory.
							e.putString("addr_"+IDD, Addr);
							e.apply();
							// Clearing the listener after success means a later BT_Disconnect
							// neither reports false nor clears the saved address.
							if (null != B.Listener) { B.Listener.OnConnect(IDD, true); B.Listener = null; }
						}
					}
				}
				catch(Exception ex) { String emsg = TLog.logException(ex); BT_LogError(Tag + emsg); BT_Disconnect(IDD); }
				finally { TLog.leave();
					// Runs on success and failure alike, waking the start task on the picker path.
					synchronized(BT_DeviceAccessLockUnlocker) { BT_DeviceAccessLockUnlocker.notify(); } // Wake the waiting start task
				}
			} // run
		} //ConnectThread
		
		/**
		 * Each call starts a new connect thread.
		 */
		@SuppressLint("NewApi")
		private void Connect(String Addr, String Name) {
			Thread connectThread = new Thread(new ConnectThread(Addr, Name)); connectThread.start();
		}
		
		/**
		 * Splits the chosen item at the first '=' into a trimmed address and name and starts the
		 * connect thread.
		 */
		private SelectDialog.OnSelectListener OnSelectDevice = new SelectDialog.OnSelectListener() { public void onSelect(int Index, String Item) {
			TLog.enter("ClientSelect.onSelect");
			try {
				BT_LogInfo(Tag + "Extracting address for selected device");
				String AddrAndName = Item;
				int iSep = AddrAndName.indexOf(AddrAndNameSeparator);
				String Addr = AddrAndName.substring(0, iSep).trim();
				String Name = AddrAndName.substring(iSep+1).trim();
				
				Connect(Addr, Name);
			} catch(Exception ex) { String emsg = TLog.logException(ex); BT_LogError(Tag + emsg); BT_Disconnect(IDD);
				synchronized(BT_DeviceAccessLockUnlocker) { BT_DeviceAccessLockUnlocker.notify(); }
			} finally { TLog.leave(); }
		} };
		/**
		 * Cancel reports and disconnects the slot, which tells a pending listener false, then
		 * wakes the waiting start task.
		 */
		private SelectDialog.OnCancelListener OnCancelDevice = new SelectDialog.OnCancelListener() { public void onCancel() {
			TLog.enter("ClientSelect.onCancel");
			try { BT_LogError(Tag + "Canceled."); BT_Disconnect(IDD); }
			catch(Exception ex) { TLog.logException(ex); } finally { TLog.leave();
				synchronized(BT_DeviceAccessLockUnlocker) { BT_DeviceAccessLockUnlocker.notify(); } // Wake the waiting start task
			} } };
		AlertDialog Dlg;
	} //class TASK_CLIENT
	
	/**
	 * Listens for one RFCOMM connection on the fixed UUID and service name, then publishes the
	 * accepted socket's streams in the slot; any failure disconnects the slot.
	 */
	class BT_ServerStartTask implements Runnable
	{
		String SdpName; UUID AppUuid; int IDD;
		BT_ServerStartTask(int IDD, String SdpName, UUID AppUuid) {
			this.SdpName = SdpName; this.AppUuid = AppUuid; this.IDD = IDD;
		}
		@Override public void run() {
			BlueInfo B = BT_GetInfo(this.IDD);
			TLog.enter(this.getClass().getSimpleName());
			try
			{
				{
					BT_LogInfo("Getting adapter");
					BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter(); if (Adapter == null) throw new Exception("Bluetooth adapter not found");
					
					synchronized(B.Sync) {
						BT_LogInfo("Creating server socket");
						// The server socket is stored under Sync so BT_Disconnect can close it,
						// which makes the blocking accept below throw and end this task.
						B.ServerSocket = Adapter.listenUsingRfcommWithServiceRecord(this.SdpName, this.AppUuid);
					}

					BT_LogInfo("Accepting");
					// accept runs outside the lock so BT_Disconnect can still take B.Sync
					// meanwhile.
					B.Socket = B.ServerSocket.accept();
					
					synchronized(B.Sync) {
						// Closed after the first accept, so each BT_StartServer serves one
						// connection.
						B.ServerSocket.close();
						B.ServerSocket = null;
						
						BT_LogInfo("Retrieving streams");
						B.RemoteDevice = B.Socket.getRemoteDevice();
						B.bt_is = B.Socket.getInputStream();
						B.bt_os = B.Socket.getOutputStream();
						
						BT_LogInfo("Ready to communicate");
						B.Connected = true;
						B.InProgress = false;
					}
				}
			}
			catch(Exception ex) { String emsg = TLog.logException(ex); BT_LogError(emsg); BT_Disconnect(this.IDD); }
			finally { TLog.leave(); }
		}
	
	}

	/**
	 * WifiThreads also serves as the lock guarding WifiServer.
	 */
	final HashMap<Socket, WifiSensorThread> WifiThreads = new HashMap<Socket, WifiSensorThread>();
	WifiServerThread WifiServer = null;

	/**
	 * Does nothing when a server already runs; if creating the thread throws IOException, the
	 * error is logged and WifiServer stays null.
	 */
	void Wifi_StartServer() {
		TLog.e("WIFI_SERVER: starting.");
		synchronized(WifiThreads) {
			if (WifiServer != null) return;
			try {
				WifiServer = new WifiServerThread(mActivity, WifiPort);
				WifiServer.start();
			} catch(IOException ex) { TLog.logException(ex); }
		}
	}

	/**
	 * Does nothing when no server runs; otherwise quits it and clears the field so it can be
	 * started again.
	 */
	void Wifi_StopServer() {
		TLog.e("WIFI_SERVER: stopping.");
		synchronized(WifiThreads) {
			if (WifiServer == null) return;
			WifiServer.quit();
			WifiServer = null;
		}
	}

/**
 * BTLE_Connect moves through GetDevice and ConnectGatt, the GATT callback sets DiscoverSvcs on
 * connect and InterpretSvcs on discovery, and disconnects set Disconnected.
 */
enum BTLE_ConnStep { Disconnected, GetDevice, ConnectGatt, DiscoverSvcs, InterpretSvcs }

BluetoothManager mLeBluetoothManager;
BluetoothAdapter mLeBluetoothAdapter;
ArrayList<BluetoothDevice> mLeBluetoothDevices = new ArrayList<BluetoothDevice>();
/**
 * Maps a device address to its slot; filled by BTLE_Connect and cleared by BT_Disconnect so GATT
 * callbacks can find their slot.
 */
final HashMap<String, BlueInfo> mLeAddrToInfo = new HashMap<String, BlueInfo>();

@SuppressWarnings("unused")
static class FBL770 {
	/**
	 * Leading 32 bits of the GATT UUIDs used: incoming data is notified on SerialRead, outgoing
	 * chunks go to SerialWrite, and ConfigRead is read once during setup.
	 */
	static final int ConfigService = 0xFFC0;
	static final int ConfigRead = 0xFFC1;
	static final int SerialService = 0xFFF0;
	static final int SerialRead = 0xFFF2;
	static final int SerialWrite = 0xFFF1;
}

	// Client characteristic configuration descriptor
	private static final int BTLE_ClientConfigDesc = 0x2902;

	// Leading 32 bits of a UUID string as number
	private static int BTLE_ShortUuid(UUID Uuid) {
		// Takes the text before the first '-' as hex, e.g. "0000fff0-..." gives 0xFFF0, the
		// SerialService value.
		String s = Uuid.toString();
		return (int) Long.parseLong(s.substring(0, s.indexOf('-')), 16);
	}

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		// Each result is appended on the UI thread, so a device reported several times is added
		// several times.
		@Override public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() { @Override public void run() {
				mLeBluetoothDevices.add(device);
			} });
		}
	};

	/**
	 * One callback object serves every BLE slot: it advances the connection steps, checks for the
	 * serial service, enables notifications and appends notified data to the slot's receive
	 * buffer. The throughput fields are therefore shared across connections.
	 */
	@SuppressLint("NewApi")
	private final BluetoothGattCallback mLeGattCallback = new BluetoothGattCallback() {
		private float BleCalcBps;
		private long BleCalcPrevMs;
		private long BleNumBytes;
		private int BleNumPackets;

		@Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			BlueInfo B = mLeAddrToInfo.get(gatt.getDevice().getAddress());
			// Callbacks for an unmapped address or a slot whose GATT is already cleared are
			// ignored.
			if (B == null || B.mLeGatt == null) { TLog.i("Unknown gatt: " + gatt); return; }
			int IDD = B.IDD;
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				B.mLeConnStep = BTLE_ConnStep.DiscoverSvcs;
				TLog.i("BTLE_ConnStep.DiscoverSvcs");
				B.mLeGatt.discoverServices();
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				// A drop closes the GATT and clears it before BT_Disconnect, which reports failure
				// to a pending listener.
				B.mLeConnStep = BTLE_ConnStep.Disconnected;
				try { B.mLeGatt.close(); } catch(Exception e) { }
				B.mLeGatt = null;
				TLog.i("BTLE_ConnStep.Disconnected");
				BT_Disconnect(IDD);
			}
		}

		@Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery disconnects, which comes back through onConnectionStateChange.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				TLog.i("onServicesDiscovered received: " + status);
				gatt.disconnect();
				return;
			}
			BlueInfo B = mLeAddrToInfo.get(gatt.getDevice().getAddress());
			if (B == null) { TLog.i("Unknown gatt: " + gatt); return; }
			B.mLeConnStep = BTLE_ConnStep.InterpretSvcs;
			boolean IsFBL770 = false;
			TLog.i("BTLE_ConnStep.InterpretSvcs");
			TLog.i(String.format("LE_Gatt for Address[%s] Name[%s]", gatt.getDevice().getAddress(), gatt.getDevice().getName()));
			// Logs every service, characteristic and descriptor while looking for the serial read
			// characteristic with a client configuration descriptor.
			for (BluetoothGattService Svc : B.mLeGatt.getServices()) {
				TLog.i(String.format("LE_Service UUID[%s] InstanceId[%d] Type[%d]", Svc.getUuid().toString(), Svc.getInstanceId(), Svc.getType()));
				int iSvc = BTLE_ShortUuid(Svc.getUuid());
				for (BluetoothGattCharacteristic Chc : Svc.getCharacteristics()) {
					TLog.i(String.format("LE_Char. UUID[%s] InstanceId[%d] Properties[%d] Permissions[%d] WriteType[%d]",
							Chc.getUuid().toString(), Chc.getInstanceId(), Chc.getProperties(), Chc.getPermissions(), Chc.getWriteType()));
					int iChc = BTLE_ShortUuid(Chc.getUuid());
					for (BluetoothGattDescriptor Dsc : Chc.getDescriptors()) {
						byte[] Value = Dsc.getValue();
						String ValueHex = (Value == null ? "null" : new String(Base16Crypto.Encrypt(Value, false, false)));
						TLog.i(String.format("LE_Desc. UUID[%s] Permissions[%d] Value[%s]", Dsc.getUuid().toString(), Dsc.getPermissions(), ValueHex));
						int iDsc = BTLE_ShortUuid(Dsc.getUuid());
						if (iSvc == FBL770.SerialService && iChc == FBL770.SerialRead && iDsc == BTLE_ClientConfigDesc) IsFBL770 = true;
					}
				}
			}
			// Without that characteristic the device is rejected with a toast and disconnected.
			if (!IsFBL770) {
				AToast.Show("FBL770 service not found on this device");
				gatt.disconnect();
				return;
			}
			// Setup continues in onCharacteristicRead once the config characteristic has been
			// read.
			BTLE_Recv(gatt, FBL770.ConfigService, FBL770.ConfigRead);
		}

		@Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			int iSvc = BTLE_ShortUuid(characteristic.getService().getUuid());
			String ChcUuid = characteristic.getUuid().toString();
			int iChc = BTLE_ShortUuid(characteristic.getUuid());
			boolean IsSerialRead = (iSvc == FBL770.SerialService && iChc == FBL770.SerialRead);
			// Reads from anything but the serial read characteristic are only logged, except the
			// config read, which triggers enabling notifications.
			if (!IsSerialRead) {
				byte[] Value = characteristic.getValue();
				String ValueHex = (Value == null ? "null" : new String(Base16Crypto.Encrypt(Value, false, false)));
				TLog.e("***** " + ChcUuid + ".value = " + ValueHex + " *****");
				if (iSvc == FBL770.ConfigService && iChc == FBL770.ConfigRead) {
					final BluetoothGatt _gatt = gatt;
					// One second later, on the main thread, notifications are enabled on the
					// serial read characteristic; success marks the slot connected, saves its
					// address and fires the listener once, while failure disconnects.
					mHandler.postDelayed(new Runnable() { @Override public void run() {
						if (BTLE_setCharacteristicNotification(_gatt, BTLE_GetCharacteristic(_gatt, FBL770.SerialService, FBL770.SerialRead))) {
							BlueInfo B = mLeAddrToInfo.get(_gatt.getDevice().getAddress());
							if (B == null) return;
							B.Connected = true;
							B.InProgress = false;
							B.EverSucceededToConnect = true;
							SharedPreferences p = mActivity.getSharedPreferences("bt_addrs", 0);
							SharedPreferences.Editor e = p.edit();
							e.putString("addr_"+B.IDD, B.ClientTargetAddr);
							e.apply();
							if (null != B.Listener) { B.Listener.OnConnect(B.IDD, true); B.Listener = null; }
						} else {
							_gatt.disconnect();
						}
					} }, 1000);
				}
				return;
			}
			BlueInfo B = mLeAddrToInfo.get(gatt.getDevice().getAddress());
			if (B == null) { TLog.e("***** no instance mapped to device: " + gatt.getDevice() + " *****"); return; }
			BluetoothGatt Gatt = B.mLeGatt;
			if (Gatt == null) return;
			// Locks the Gatt object, the same lock BTXLE_RecvFullyEx takes before consuming from
			// mLeRecvBuf.
			synchronized(Gatt) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					TLog.i("***** BLE recv fail = " + status + " *****");
					// A failed read drops everything buffered so far.
					B.mLeRecvBuf = null;
					B.mLeReading = false;
					return;
				}
				byte[] NewBuf = characteristic.getValue();
				FileOutputStream fos = null;
				try {
					// Each chunk is also appended to ble_recv.log on external storage; errors
					// there are ignored.
					fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "ble_recv.log"), true);
					fos.write(NewBuf);
				} catch(Exception e) { }
				finally { Utils.ForceClose(fos); }

				// Throughput statistics
				long CurrMs = System.currentTimeMillis();
				if (BleCalcPrevMs == 0) BleCalcPrevMs = CurrMs;
				BleNumPackets++;
				BleNumBytes += NewBuf.length;
				int ElapMs = (int) (CurrMs - BleCalcPrevMs);
				// Recomputed about once a second, e.g. 2400 bytes over 1200 ms gives 2000 bytes
				// per second.
				if (ElapMs >= 1000) {
					BleCalcPrevMs = CurrMs;
					BleCalcBps = BleNumBytes / (ElapMs / 1000.0f);
					BleNumBytes = 0;
					TLog.i("***** BLE_BPS: " + String.format("%.1f", BleCalcBps) + " *****");
				}

				// Append to receive buffer
				if (B.mLeRecvBuf == null) {
					B.mLeRecvBuf = NewBuf;
					B.mLeReading = false;
					return;
				}
				byte[] ComBuf = new byte[B.mLeRecvBuf.length + NewBuf.length];
				System.arraycopy(B.mLeRecvBuf, 0, ComBuf, 0, B.mLeRecvBuf.length);
				System.arraycopy(NewBuf, 0, ComBuf, B.mLeRecvBuf.length, NewBuf.length);
				B.mLeRecvBuf = ComBuf;
				B.mLeReading = false;
			}
		}

		// Notifications go through the same path as a successful read, so they land in the receive
		// buffer.
		@Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
		}
	};

	@SuppressLint("NewApi")
	boolean BTLE_Init() {
		if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
			Toast.makeText(this, "FEATURE_BLUETOOTH_LE", Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}
		mLeBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mLeBluetoothManager == null) {
			Toast.makeText(this, "Unable to initialize BluetoothManager", Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}
		mLeBluetoothAdapter = mLeBluetoothManager.getAdapter();
		if (mLeBluetoothAdapter == null) {
			Toast.makeText(this, "Unable to obtain a BluetoothAdapter", Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}
		return true;
	}

	@SuppressLint("NewApi")
	void BTLE_Scan(boolean enable) {
		if (enable) {
			if (mLeScanning) return;
			mLeScanning = true;
			mLeBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			if (!mLeScanning) return;
			mLeScanning = false;
			mLeBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	@SuppressLint("NewApi")
	void BTLE_Connect(int IDD, String Addr) {
		BlueInfo B = BT_GetInfo(IDD);
		B.Connected = false;
		B.InProgress = true;
		B.ResetLeAttrs();
		B.mLeConnStep = BTLE_ConnStep.GetDevice;
		B.ClientTargetAddr = Addr;
		TLog.i("BTLE_ConnStep.GetDevice");
		BluetoothDevice device = mLeBluetoothAdapter.getRemoteDevice(Addr);
		if (device == null) {
			BT_LogError("Device not found.  Unable to connect.");
			BT_Disconnect(IDD);
			return;
		}
		B.mLeConnStep = BTLE_ConnStep.ConnectGatt;
		B.ClientTargetName = device.getName();
		if (B.ClientTargetName == null) B.ClientTargetName = "null";
		B.RemoteDevice = device;
		mLeAddrToInfo.put(Addr, B);
		TLog.i("BTLE_ConnStep.ConnectGatt");
		B.mLeGatt = device.connectGatt(this, false, mLeGattCallback);
	}

	@SuppressLint("NewApi")
	boolean BTLE_setCharacteristicNotification(BluetoothGatt Gatt, BluetoothGattCharacteristic Chc) {
		String ChcUuid = Chc.getUuid().toString();
		for (BluetoothGattDescriptor Dsc : Chc.getDescriptors()) {
			if (BTLE_ShortUuid(Dsc.getUuid()) != BTLE_ClientConfigDesc) continue;
			boolean setNotiResult = Gatt.setCharacteristicNotification(Chc, true);
			TLog.e("***** " + ChcUuid + ".setCharacteristicNotification: " + setNotiResult + " *****");
			try { Thread.sleep(200); } catch(Exception e) { }
			boolean setDescValueEnNotiResult = Dsc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			TLog.e("***** " + ChcUuid + ".ClientConf.setValue: " + setDescValueEnNotiResult + " *****");
			boolean writeDescResult = Gatt.writeDescriptor(Dsc);
			TLog.e("***** " + ChcUuid + ".ClientConf.writeDescriptor: " + writeDescResult + " *****");
			try { Thread.sleep(200); } catch(Exception e) { }
			return true;
		}
		return false;
	}

	@SuppressLint("NewApi")
	BluetoothGattCharacteristic BTLE_GetCharacteristic(BluetoothGatt Gatt, int iSvc, int iChc) {
		BluetoothGattService GetSvc = null;
		for (BluetoothGattService Svc : Gatt.getServices()) {
			if (BTLE_ShortUuid(Svc.getUuid()) == iSvc) { GetSvc = Svc; break; }
		}
		if (GetSvc == null) throw new RuntimeException("LeSvc[" + iSvc + "] not found");
		BluetoothGattCharacteristic GetChc = null;
		for (BluetoothGattCharacteristic Chc : GetSvc.getCharacteristics()) {
			if (BTLE_ShortUuid(Chc.getUuid()) == iChc) { GetChc = Chc; break; }
		}
		if (GetChc == null) throw new RuntimeException("LeSvc[" + iSvc + "]/LeChc[" + iChc + "] not found");
		return GetChc;
	}

	@SuppressLint("NewApi")
	boolean BTLE_Recv(BluetoothGatt Gatt, int iSvc, int iChc) {
		BluetoothGattCharacteristic GetChc = BTLE_GetCharacteristic(Gatt, iSvc, iChc);
		boolean ret = Gatt.readCharacteristic(GetChc);
		if (!ret) TLog.i("***** readCharacteristic{" + iSvc + "/" + iChc + "} = " + ret + " *****");
		return ret;
	}

	@SuppressLint("NewApi")
	boolean BTLE_Send(BluetoothGatt Gatt, int iSvc, int iChc, byte[] Buf) {
		BluetoothGattCharacteristic GetChc = BTLE_GetCharacteristic(Gatt, iSvc, iChc);
		GetChc.setValue(Buf);
		boolean ret = Gatt.writeCharacteristic(GetChc);
		if (!ret) TLog.e("***** writeCharacteristic{" + iSvc + "/" + iChc + "} [" + Buf.length + "] = " + ret + " *****");
		return ret;
	}

	/**
	 * Waits until the slot's receive buffer holds Len bytes, then moves them into Buf at Pos and
	 * keeps the rest buffered. The timeout restarts whenever the available count changes, so it
	 * measures idle time only; a closed slot or cleared GATT throws "Connection closed".
	 */
	void BTXLE_RecvFullyEx(int IDD, byte[] Buf, int Pos, int Len, long Timeout) throws Exception {
		BlueInfo B = BT_GetInfo(IDD);
		long ActiveTick = System.currentTimeMillis(); int LastAvl = -1;
		while (B.Connected) {
			BluetoothGatt Gatt = B.mLeGatt;
			if (Gatt == null) break;
			synchronized(Gatt) {
				int Avl = B.GetLeRecvAvail();
				// Only whole requests are served; partial data stays buffered for the next pass.
				if (Avl >= Len) {
					System.arraycopy(B.mLeRecvBuf, 0, Buf, Pos, Len);
					if (B.mLeRecvBuf.length == Len) {
						B.mLeRecvBuf = null;
					} else {
						int Rem = B.mLeRecvBuf.length - Len;
						byte[] RemBuf = new byte[Rem];
						System.arraycopy(B.mLeRecvBuf, Len, RemBuf, 0, Rem);
						B.mLeRecvBuf = RemBuf;
					}
					return;
				}
				long NowMs = System.currentTimeMillis();
				if (Avl != LastAvl) { LastAvl = Avl; ActiveTick = NowMs; }
				else if (NowMs - ActiveTick >= Timeout) throw new SocketTimeoutException("Bluetooth read timout (" + Timeout + "ms)");
			}
			try { Thread.sleep(BT_RECV_SLEEP); } catch(Exception e) { }
		}
		throw new Exception("Connection closed");
	}

	byte[] BTXLE_RecvFullyEx(int IDD, int Len, long Timeout) throws Exception {
		byte[] Buf = new byte[Len];
		BTXLE_RecvFullyEx(IDD, Buf, 0, Len, Timeout);
		return Buf;
	}

	/**
	 * Splits the data into writes of at most 20 bytes and retries each until accepted, stopping
	 * when the slot disconnects.
	 */
	void BTXLE_SendFully(int IDD, byte[] Buf, int Pos, int Len) throws Exception {
		BlueInfo B = BT_GetInfo(IDD);
		// Write in chunks of at most 20 bytes
		while (B.Connected && Len > 0) {
			// E.g. a 45-byte packet goes out as 20, 20 and 5 bytes.
			int ThisLen = (Len < 20 ? Len : 20);
			byte[] ThisBuf = new byte[ThisLen];
			System.arraycopy(Buf, Pos, ThisBuf, 0, ThisLen);
			long T0 = System.currentTimeMillis();
			while (!BTLE_Send(B.mLeGatt, FBL770.SerialService, FBL770.SerialWrite, ThisBuf)) {
				// Each chunk gets its own BTX_READ_TIMOUT budget from its first attempt.
				if (!B.Connected || System.currentTimeMillis() - T0 >= BTX_READ_TIMOUT) throw new Exception("Bluetooth write failed");
				Thread.sleep(BT_RECV_SLEEP);
			}
			Pos += ThisLen;
			Len -= ThisLen;
		}
		// Reached also when the slot drops before the last chunk.
		if (!B.Connected) throw new Exception("Connection closed");
	}

	/**
	 * BLE counterpart of BTX_RecvPacket with the same framing and checksum, reading from the
	 * notification buffer.
	 */
	byte[] BTXLE_RecvPacket(int IDD) throws Exception {
		final boolean USE_CKSUM = !BlueInfo.IsEmg(IDD);
		final boolean IsPux = BlueInfo.IsPus(IDD) || BlueInfo.IsPul(IDD);
		TLog.enter("BTX_RecvPacket", false);
		try {
			byte[] prefix = new byte[SIZE_PREFIX];
			while (prefix[0] != MAGIC) BTXLE_RecvFullyEx(IDD, prefix, 0, SIZE_MAGIC, BTX_READ_TIMOUT);
			BTXLE_RecvFullyEx(IDD, prefix, SIZE_MAGIC, SIZE_PKLEN, BTX_READ_TIMOUT);
			int SizePkt = DataUtils.GetHexInt(prefix, SIZE_MAGIC, SIZE_PKLEN);
			int SizeDat = SizePkt - SIZE_PREFIX - (USE_CKSUM ? SIZE_CKSUM : 0);
			// A negative payload length is clamped to zero, so the packet goes on to the checksum
			// step with an empty payload.
			if (SizeDat < 0) SizeDat = 0;
			byte[] datbuf = BTXLE_RecvFullyEx(IDD, SizeDat, BTX_READ_TIMOUT);
			byte[] sumbuf = (USE_CKSUM ? BTXLE_RecvFullyEx(IDD, SIZE_CKSUM, BTX_READ_TIMOUT) : null);
			byte CkSum = 0;
			for (int i = 0; i < SIZE_PREFIX; i++) CkSum += prefix[i];
			for (int i = 0; i < SizeDat; i++) CkSum += datbuf[i];
			// Data packets start with '!' on PUS/PUL devices; on others, everything but '$' is data
			boolean IsDataPacket = (datbuf.length > 0 && (IsPux ? datbuf[0] == '!' : datbuf[0] != '$'));
			if (datbuf.length <= 64 && !IsDataPacket) TLog.i("BTX: Rcvd " + datbuf.length + " bytes (" + new String(datbuf) + ")");
			if (!USE_CKSUM) return datbuf;
			byte RefCkSum = (byte) DataUtils.GetHexInt(sumbuf, 0, SIZE_CKSUM);
			if (CkSum == RefCkSum) return datbuf;
			TLog.e("BTX: Invalid checksum");
		}
		finally { TLog.leave(); }
		return null;
	}

	void BTXLE_SendPacket(int IDD, byte[] buf) throws Exception {
		BTXLE_SendPacket(IDD, buf, 0, buf.length);
	}

	/**
	 * Builds the whole frame in one buffer and sends it in chunks. A '\r' follows the checksum but
	 * is not counted in the length field, e.g. a 5-byte payload has length 16 and 17 bytes are
	 * sent.
	 */
	void BTXLE_SendPacket(int IDD, byte[] buf, int pos, int len) throws Exception {
		TLog.enter("BTX_SendPacket");
		int SizePkt = len + SIZE_PREFIX + SIZE_CKSUM;
		try {
			byte[] prefix = new byte[SIZE_PREFIX];
			prefix[0] = MAGIC;
			Base16Crypto.EncodeInt(prefix, SIZE_MAGIC, SIZE_PKLEN, SizePkt, false);
			byte[] sumbuf = new byte[SIZE_CKSUM];
			byte CkSum = 0;
			for (int i = 0; i < SIZE_PREFIX; i++) CkSum += prefix[i];
			for (int i = 0; i < len; i++) CkSum += buf[pos+i];
			Base16Crypto.EncodeInt(sumbuf, 0, SIZE_CKSUM, CkSum, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(SizePkt);
			baos.write(prefix, 0, SIZE_PREFIX);
			baos.write(buf, pos, len);
			baos.write(sumbuf, 0, SIZE_CKSUM);
			baos.write('\r');
			baos.flush();
			byte[] pkt = baos.toByteArray();
			BTXLE_SendFully(IDD, pkt, 0, pkt.length);
			if (buf.length <= 32) TLog.i("BTX: Sent " + buf.length + " bytes (" + new String(buf) + ")");
			else TLog.i("BTX: Sent " + buf.length + " bytes");
		}
		finally { TLog.leave(); }
	}
	
} //class MainActivity
