package com.symeren.rel4dmt_ide;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of the app under Robolectric, for the host only: it launches MainActivity with
 * storage mounted, lets the Unity stand-in run until the app adds its AWindow, hands that window a
 * surface whose canvas draws into a bitmap, and then acts as a person would: touches, the back
 * key, dialogs, paired stand-in sensors, files put on the phone, a restart. It has a notification
 * sound and a browser, and prints the sounds, vibrations and activities the app starts. Runs on
 * Robolectric's main thread.
 */
class Phone
{
	MainActivity mActivity;
	ActivityController<MainActivity> mController;
	BitmapHolder mHolder;
	PrintStream mOut = System.out;
	private int mToastsSeen, mDialogsSeen;
	private Object mVibrationSeen;
	private final java.util.Set<Object> mScreenToastsSeen = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
	private final java.util.Set<Object> mSoundsSeen = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

	Phone()
	{
		Context App = RuntimeEnvironment.getApplication();
		// A phone has a notification sound (Robolectric has none: the app's ringtone was null) and its ringer on.
		Uri Sound = Uri.parse("content://media/internal/audio/media/1");
		((AudioManager) App.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		RingtoneManager.setActualDefaultRingtoneUri(App, RingtoneManager.TYPE_NOTIFICATION, Sound);
		ShadowMediaPlayer.MediaInfo Played = new ShadowMediaPlayer.MediaInfo(500, 0);
		Played.scheduleEventAtOffset(1, (Mp, Smp) -> { if (mSoundsSeen.add(Mp)) mOut.println("sound: " + Sound); });   // as it plays (the shadow may post this twice)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(App, Sound), Played);
		// and a browser for web pages
		ComponentName Browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		IntentFilter Web = new IntentFilter(Intent.ACTION_VIEW);
		Web.addDataScheme("http");
		Web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(App.getPackageManager()).addActivityIfNotPresent(Browser);
		shadowOf(App.getPackageManager()).addIntentFilterForActivity(Browser, Web);
		ActivityThread.currentActivityThread().getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override public Instrumentation.ActivityResult onStartActivity(Intent i)
			{
				mOut.println("started: " + i.getAction() + " type=" + i.getType() + " data=" + i.getData() + " subject="
					+ i.getStringExtra(Intent.EXTRA_SUBJECT) + " stream=" + i.getParcelableExtra(Intent.EXTRA_STREAM));
				return null;
			}
		});
		Start();
	}

	/**
	 * Starts MainActivity, lets the Unity stand-in run until the app adds its AWindow and hands
	 * that window a surface whose canvas draws into a bitmap.
	 */
	private void Start()
	{
		mController = Launch();
		mActivity = mController.get();
		for (int Ms = 0; mActivity.mWindow == null; Ms += 20) {
			if (Ms > 20000) throw new IllegalStateException("the app made no window");
			Pump(20);
		}
		AWindow W = mActivity.mWindow;
		mHolder = new BitmapHolder(W.WinW, W.WinH);
		W.surfaceCreated(mHolder);
		W.surfaceChanged(mHolder, PixelFormat.RGBA_8888, mHolder.mBitmap.getWidth(), mHolder.mBitmap.getHeight());
		Pump(1000);
	}

	/** Launches MainActivity as Android does, on a phone with external storage mounted. */
	static ActivityController<MainActivity> Launch()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A phone has an Android ID (the app makes registration numbers from it); Robolectric has none.
		android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3a9c1e27b4d860");
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Closes the app as Android does when it is finished. */
	void Close()
	{
		mController.pause().stop().destroy();
		Pump(200);
	}

	/**
	 * Finishes the app and starts it again from its icon, as a person does after "Exit the
	 * application": Android keeps the process (the app's statics), its storage and preferences.
	 */
	void Restart()
	{
		mActivity.finish();
		Close();
		mHolder = null;
		Start();
	}

	/** Copies a file of the host onto the phone's external storage, at Path under it (folders made). */
	void Put(File From, String Path) throws java.io.IOException
	{
		File To = new File(Environment.getExternalStorageDirectory(), Path);
		To.getParentFile().mkdirs();
		java.nio.file.Files.copy(From.toPath(), To.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		mOut.println("put: " + Path + " (" + To.length() + " bytes)");
	}

	/** Lets Ms of real time pass, running the main thread's queue as it goes. */
	void Pump(long Ms)
	{
		long End = System.currentTimeMillis() + Ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
			Report();
			ForgetDrawing();
		} while (System.currentTimeMillis() < End);
	}

	/**
	 * Robolectric's default graphics records every call drawn on a canvas, and into a bitmap, as
	 * history; the window draws as long as the program runs, so the host drops that history.
	 */
	private void ForgetDrawing()
	{
		if (mHolder == null || !(Shadow.extract(mHolder.mBitmap) instanceof ShadowLegacyBitmap)) return;
		AWindow W = mActivity.mWindow;
		synchronized (W.mRenderLocker) {
			java.util.List<Canvas> Canvases = new java.util.ArrayList<>(java.util.Arrays.asList(W.mRenderCanvass));
			java.util.List<Bitmap> Bitmaps = new java.util.ArrayList<>(java.util.Arrays.asList(W.mRenderBuffers));
			Canvases.add(W.mTempCanvas);
			Bitmaps.add(W.mTempBuffer);
			Bitmaps.add(mHolder.mBitmap);
			for (Canvas c : Canvases) if (c != null) ((ShadowLegacyCanvas) Shadow.extract(c)).resetCanvasHistory();
			for (Bitmap b : Bitmaps) if (b != null) ((ShadowLegacyBitmap) Shadow.extract(b)).setDescription("");
		}
	}

	private void Touch(int Action, long Down, float X, float Y)
	{
		MotionEvent e = MotionEvent.obtain(Down, SystemClock.uptimeMillis(), Action, X, Y, 0);
		mActivity.mWindow.dispatchTouchEvent(e);
		e.recycle();
	}

	void Tap(float X, float Y) { Press(X, Y, 100); }

	void LongPress(float X, float Y) { Press(X, Y, 1500); }

	/**
	 * Waits, as a person does, while a screen rebuilds its hit areas after a command and for two
	 * frames more (up to 5 s): the window drops the pressed area when it clears them, which would
	 * lose a touch begun just before.
	 */
	void Settle()
	{
		long End = System.currentTimeMillis() + 5000, Frame = -1;
		while (System.currentTimeMillis() < End) {
			boolean Pending = false;
			synchronized (mActivity.mWindow.mRenderLocker) {
				for (AView V : mActivity.mWindow.mViews) Pending |= AView.IsAlive(V) && V.UiInvalidated;
			}
			if (Pending) Frame = -1;
			else if (Frame < 0) Frame = mActivity.mWindow.NumRender;
			else if (mActivity.mWindow.NumRender >= Frame + 2) break;
			Pump(10);
		}
	}

	/**
	 * A press that came while the window had cleared a screen's hit areas to rebuild them, or whose
	 * area it cleared while it was held (a rebuild the press did not cause), did nothing: the screen
	 * forgets it. A person sees that and presses again. A long press may rebuild them itself once
	 * held long enough (a list's choose mode): only a drop within a tap's length is a lost press.
	 */
	private void Press(float X, float Y, long Ms)
	{
		for (int Try = 0; Try < 3; Try++) {
			Settle();
			long Down = SystemClock.uptimeMillis();
			Touch(MotionEvent.ACTION_DOWN, Down, X, Y);
			AView V = mActivity.mWindow.View_TopView();
			UiSet Pressed = AView.IsAlive(V) && !V.UiInvalidated ? V.UiDown : null;
			boolean Lost = AView.IsAlive(V) && V.UiDown == null && V.UiRoot.Childs.isEmpty();
			Pump(Math.min(Ms, 100));
			Lost |= Pressed != null && V.UiDown == null;
			if (Ms > 100) Pump(Ms - 100);
			Touch(MotionEvent.ACTION_UP, Down, X, Y);
			Pump(300);
			if (!Lost) break;
		}
	}

	void Swipe(float X1, float Y1, float X2, float Y2)
	{
		Settle();
		long Down = SystemClock.uptimeMillis();
		Touch(MotionEvent.ACTION_DOWN, Down, X1, Y1);
		for (int i = 1; i <= 10; i++) {
			Pump(30);
			Touch(MotionEvent.ACTION_MOVE, Down, X1 + (X2 - X1) * i / 10, Y1 + (Y2 - Y1) * i / 10);
		}
		Touch(MotionEvent.ACTION_UP, Down, X2, Y2);
		Pump(300);
	}

	void Back()
	{
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Pump(500);
	}

	/** The hit areas that the screens drew last, named "Ctrl:CtrlId" as UiSet names them. */
	java.util.LinkedHashMap<String, android.graphics.RectF> UiAreas()
	{
		java.util.LinkedHashMap<String, android.graphics.RectF> Areas = new java.util.LinkedHashMap<>();
		synchronized (mActivity.mWindow.mRenderLocker) {
			for (AView V : mActivity.mWindow.mViews) if (AView.IsAlive(V)) UiAreas(V.UiRoot, Areas);
		}
		return Areas;
	}

	private static void UiAreas(UiSet Ui, java.util.Map<String, android.graphics.RectF> Areas)
	{
		for (UiSet c : new java.util.ArrayList<>(Ui.Childs)) {
			android.graphics.RectF r = OnScreen(c);
			if (r != null) Areas.put(c.toString(), r);
			UiAreas(c, Areas);
		}
	}

	/** A visible hit area where it is on screen: shifted by the scroll of the groups holding it, as UiSet.HitTest does. */
	private static android.graphics.RectF OnScreen(UiSet u)
	{
		if (u == null || u.Ctrl == null || u.Area == null || (u.Attr & UiSet.ATTR_VISIBLE) == 0) return null;
		android.graphics.RectF r = new android.graphics.RectF(u.Area);
		for (UiSet g = u.Parent; g != null; g = g.Parent) r.offset(g.ScrollX, g.ScrollY);
		return r;
	}

	/** Where a hit area, "Ctrl:CtrlId" as UiAreas names it, stands on screen once drawn. */
	android.graphics.RectF Area(String Name)
	{
		return Standing(Name, () -> UiAreas().get(Name));
	}

	/** Taps the middle of a hit area, "Ctrl:CtrlId" as UiAreas names it. */
	void TapUi(String Name)
	{
		android.graphics.RectF r = Area(Name);
		Tap(r.centerX(), r.centerY());
	}

	/** Taps the middle of the hit area a control drew under CtrlId. */
	void TapCtrl(Object Ctrl, int CtrlId)
	{
		android.graphics.RectF r = Standing(Ctrl + ":" + CtrlId, () -> {
			synchronized (mActivity.mWindow.mRenderLocker) {
				for (AView V : mActivity.mWindow.mViews) {
					android.graphics.RectF a = AView.IsAlive(V) ? OnScreen(V.UiRoot.FindFast(Ctrl, CtrlId)) : null;
					if (a != null) return a;
				}
			}
			return null;
		});
		Tap(r.centerX(), r.centerY());
	}

	/**
	 * Where a hit area is once drawn and standing still for two frames (a list easing to where it
	 * was scrolled, a screen settling): a person waits for that, up to 15 s.
	 */
	private android.graphics.RectF Standing(String What, java.util.function.Supplier<android.graphics.RectF> Find)
	{
		android.graphics.RectF r = null;
		for (long End = System.currentTimeMillis() + 15000; ; ) {
			long Frame = mActivity.mWindow.NumRender;
			do Pump(20); while (mActivity.mWindow.NumRender < Frame + 2 && System.currentTimeMillis() < End);
			android.graphics.RectF n = Find.get();
			if (n != null && r != null && Math.abs(n.left - r.left) < 1 && Math.abs(n.top - r.top) < 1) return n;
			if (n != null) r = n;
			if (System.currentTimeMillis() > End) {
				if (r == null) throw new IllegalStateException("no " + What + " on screen; there are " + UiAreas().keySet());
				return r;
			}
		}
	}

	/** The screen as the window last posted it, as a PNG. */
	void Shot(File Png) throws Exception
	{
		Pump(300);
		try (FileOutputStream f = new FileOutputStream(Png)) {
			synchronized (mHolder) { mHolder.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, f); }
		}
		mOut.println("screenshot: " + Png.getAbsolutePath());
	}

	Dialog LatestDialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) throw new IllegalStateException("no dialog is open");
		return d;
	}

	void Pick(int Item)
	{
		shadowOf((AlertDialog) LatestDialog()).clickOnItem(Item);
		Pump(500);
	}

	/** Picks the first item of the latest dialog that contains Text. */
	void Pick(String Text)
	{
		CharSequence[] Items = shadowOf((AlertDialog) LatestDialog()).getItems();
		for (int i = 0; i < Items.length; i++) if (Items[i].toString().contains(Text)) { Pick(i); return; }
		throw new IllegalStateException("no item " + Text + " in " + java.util.Arrays.toString(Items));
	}

	void Type(String Text)
	{
		AlertDialog d = (AlertDialog) LatestDialog();
		EditText Edit = Find(d.getWindow().getDecorView(), EditText.class);
		Edit.setText(Text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Pump(500);
	}

	void Answer(boolean Yes)
	{
		((AlertDialog) LatestDialog()).getButton(Yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		Pump(500);
	}

	/** Pairs stand-in sensor N (1..) of a kind: rom, 2em or a2p. */
	void Pair(String Kind, int N)
	{
		String Address = String.format("00:11:22:33:%02X:%02X", Kind.hashCode() & 0x7f, N);
		switch (Kind) {
			case "rom": HostBluetooth.Pair(Address, "ROM " + N, new RomSensorStandIn()); break;
			case "2em": HostBluetooth.Pair(Address, "2EM " + N, new EmgUnitStandIn()); break;
			case "a2p": HostBluetooth.Pair(Address, "A2P " + N, new PuxSensorStandIn()); break;
			default: throw new IllegalArgumentException("no sensor kind " + Kind);
		}
		mOut.println("paired: " + Kind + " " + N + " at " + Address);
	}

	String A3(String Cmd, String Arg)
	{
		String r = mActivity.mExecutor.A3_Command(Cmd, Arg);
		mOut.println("A3_Command(" + Cmd + ", " + Arg + ") = " + r);
		return r;
	}

	/** Prints what a person reads or feels besides the screen: new toasts, new dialogs and vibrations. */
	void Report()
	{
		Vibrator Vib = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		Object Vibration = shadowOf(Vib).getVibrationAttributesFromLastVibration();   // a new one each vibration
		if (Vibration != mVibrationSeen) {
			mVibrationSeen = Vibration;
			mOut.println("vibration: " + shadowOf(Vib).getMilliseconds() + " ms");
		}
		if (mToastsSeen < ShadowToast.shownToastCount()) {
			mToastsSeen = ShadowToast.shownToastCount();
			mOut.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (String t : ScreenToasts(true)) mOut.println("screen toast: " + t);
		List<Dialog> Dialogs = ShadowDialog.getShownDialogs();
		for (; mDialogsSeen < Dialogs.size(); mDialogsSeen++) {
			Dialog d = Dialogs.get(mDialogsSeen);
			if (!(d instanceof AlertDialog)) continue;
			mOut.println("dialog: " + shadowOf((AlertDialog) d).getTitle());
			CharSequence Msg = shadowOf((AlertDialog) d).getMessage();
			if (Msg != null) mOut.println("  " + Msg);
			CharSequence[] Items = ((AlertDialog) d).getListView() == null ? null : shadowOf((AlertDialog) d).getItems();
			for (int i = 0; Items != null && i < Items.length; i++) mOut.println("  [" + i + "] " + Items[i]);
		}
	}

	/** The messages the app shows on its own screen (AToast); with New, only those not reported yet. */
	java.util.List<String> ScreenToasts(boolean New)
	{
		java.util.List<String> Texts = new java.util.ArrayList<>();
		try {
			java.lang.reflect.Field Msgs = AToast.class.getDeclaredField("MsgArray"), Sync = AToast.class.getDeclaredField("Sync");
			Msgs.setAccessible(true); Sync.setAccessible(true);
			synchronized (Sync.get(null)) {
				for (AToast.Message m : (List<AToast.Message>) Msgs.get(null))
					if (!New || mScreenToastsSeen.add(m)) Texts.add(m.MsgText);
			}
		} catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
		return Texts;
	}

	/** The files the app wrote under external storage. */
	void ListFiles()
	{
		File Root = Environment.getExternalStorageDirectory();
		ListFiles(Root, Root.getAbsolutePath().length() + 1);
	}

	private void ListFiles(File Dir, int Cut)
	{
		File[] Files = Dir.listFiles();
		if (Files == null) return;
		java.util.Arrays.sort(Files);
		for (File f : Files) {
			if (f.isDirectory()) ListFiles(f, Cut);
			else mOut.println("file: " + f.getAbsolutePath().substring(Cut) + " (" + f.length() + " bytes)");
		}
	}

	static <T extends View> T Find(View v, Class<T> Type)
	{
		if (Type.isInstance(v)) return Type.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = Find(((ViewGroup) v).getChildAt(i), Type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** A surface holder whose canvas draws into a bitmap. */
	static class BitmapHolder implements SurfaceHolder
	{
		final Bitmap mBitmap;
		private final Surface mSurface = new Surface(new SurfaceTexture(0)) {
			@Override public boolean isValid() { return true; }
		};

		BitmapHolder(int W, int H) { mBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888); }

		@Override public Canvas lockCanvas() { synchronized (this) { return new Canvas(mBitmap); } }
		@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
		@Override public void unlockCanvasAndPost(Canvas canvas) { }
		@Override public Surface getSurface() { return mSurface; }
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()); }
		@Override public boolean isCreating() { return false; }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
	}
}
