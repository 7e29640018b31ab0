/*
 * Renders a stack of AView screens into off-screen bitmaps on a worker thread and copies
 * ("commits") each finished bitmap, scaled and letterboxed, onto this SurfaceView at a paced
 * interval. Two bitmaps alternate as render and commit targets, and NumRender and NumCommit,
 * guarded by mBufferLocker, tell each side when a frame is ready or a slot is free. The commit
 * runs on a CommitWorker thread, or through handler posts when mUseAutoCommitter is set. Surface
 * callbacks drive OnCreate, OnResume, OnPause and OnDestroy, which create or free the buffers and
 * start or stop the workers. Keys and touches go to the top view under mRenderLocker, and view
 * stack changes are posted to the handler with a two-phase transition animation.
 */
package com.symeren.rel4dmt_ide;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
final class AWindow extends SurfaceView implements SurfaceHolder.Callback {

	static final long SurfaceRestoreTimer = 1000; // ms
	/**
	 * Effect ids for view transitions; View_TransFx picks the effect used by every transition, and
	 * View_TransFxCount is one past the last id.
	 */
	static final int View_TransFxNone = 0;
	static final int View_TransFxSlide = 1;
	static final int View_TransFxSplitDown = 2;
	static final int View_TransFxScale = 3;
	static int View_TransFx = View_TransFxScale;
	static final int View_TransFxCount = 4;
	/**
	 * When true, Thread_TryCommit posts mCommitRoutine to the handler and blocks until it runs,
	 * instead of calling Commit on the worker thread.
	 */
	private static boolean mCommitInMainThread = false;
	/**
	 * Transition kinds; Render_ViewTransFx treats View_TransPop as the reverse direction of Add
	 * and Replace.
	 */
	static final int View_TransNone = 0;
	static final int View_TransAdd = 1;
	static final int View_TransPop = 2;
	static final int View_TransReplace = 3;
	/**
	 * Transition state: View_TransStep 0 is the outgoing phase and 1 the incoming phase, each
	 * lasting View_TransAniamteTime ms, so a whole transition takes about 500 ms.
	 */
	private int View_TransType;
	private static boolean View_TransFxSlideHorizontal = true;
	private static final int View_TransAniamteTime = 250;
	private int View_TransStep;
	private long View_TransTime;
	/**
	 * With a value of 0.25 the scale effect shrinks the image to 0.875 or enlarges it to 1.25 at
	 * full progress; Min and Max hold those two end values.
	 */
	private static final float View_TransFxScale_Val = 1.0f / 4.0f;
	private static final float View_TransFxScale_Min = 1.0f - View_TransFxScale_Val * 0.5f;
	private static final float View_TransFxScale_Max = 1.0f + View_TransFxScale_Val;
	private static final int CanvasPaint_DefaultFlags = 0;
	/**
	 * __Commit_Flush keeps TmrInstall at most this many ms behind the clock, so after a stall the
	 * pacing does not try to catch up with a burst of back-to-back commits.
	 */
	private static final long THREAD_MAXIMUM_OVERDUE = 100;

	/**
	 * Design resolution and aspect ratio set by SetWindowDirection; mUiScale and the
	 * optimal-surface sizing are measured against WinSetupW and WinSetupH.
	 */
	static int WinSetupW, WinSetupH, WinRatioX, WinRatioY;

	static float WinAspect;
	static boolean WinLandscape, WinPortrait;

	/**
	 * When true the surface buffer is fixed to the possibly smaller mSurfWorkSize, and touch
	 * coordinates are rescaled between the real and work sizes.
	 */
	static boolean UseOptimalSurface = true;

	private Paint TouchPaint;

	private Paint WindowPaint;

	/**
	 * With two buffers the render and commit sides alternate bitmaps; with one, the render thread
	 * waits on the mRenderStep handshake instead.
	 */
	private static final int NumBuffers = 2;
	/**
	 * NumRender - NumCommit is the number of rendered frames not yet shown; the render thread
	 * stops drawing while it equals NumBuffers.
	 */
	int mRenderTarget, mCommitTarget;
	boolean mBuffersAvail;
	long NumRender, NumCommit;
	Bitmap[] mRenderBuffers = new Bitmap[NumBuffers];
	Canvas[] mRenderCanvass = new Canvas[NumBuffers];
	/**
	 * Holds a snapshot of the outgoing screen for transition effects; it is sized like the render
	 * buffers.
	 */
	Bitmap mTempBuffer;
	Canvas mTempCanvas;

	/**
	 * mRenderLocker serialises view list changes, rendering and input dispatch; mBufferLocker
	 * guards buffers, targets and counters, so in the two-buffer path Commit can blit one buffer
	 * while the other is being drawn.
	 */
	final Object mRenderLocker = new Object();
	final Object mBufferLocker = new Object();

	/**
	 * CanvasSRect covers the whole window bitmap and CanvasDRect is where it lands on the work
	 * surface; the scale factors are DRect size over window size.
	 */
	private Rect CanvasSRect = new Rect();
	private Rect CanvasDRect = new Rect();
	private float CanvasOutScaleX = 1.0f, CanvasOutScaleY = 1.0f;
	private Paint CanvasPaint = new Paint(CanvasPaint_DefaultFlags);
	private Paint CopyingPaint = new Paint();
	private PointF mTouchPoint = new PointF();

	Thread mRenderWorkerThread, mCommitWorkerThread;
	RenderWorker mRenderWorker;
	CommitWorker mCommitWorker;
	boolean mRunning, mPaused;
	/**
	 * 0 means ready to render, 1 rendering, 2 rendered and waiting for commit; the single-buffer
	 * path relies on it.
	 */
	private int mRenderStep;

	MainActivity mActivity;
	Handler mHandler;
	SurfaceHolder mHolder;
	final String ClassName;
	boolean mCreated, mSurfaceAvail;
	AConsole mConsole;
	/**
	 * While either flag is set, surface callbacks are ignored, Render_Window draws nothing and
	 * Commit only advances the counters.
	 */
	boolean mRecreatingForMovie, mPlayingMovie;

	long Fps_CheckTime;
	int Fps_NumFrames;
	/**
	 * Fps_Now is the rate over the last 10 frames and Fps_Fus its exponentially smoothed value.
	 */
	float Fps_Now, Fps_Fus;

	/**
	 * mSurfRealSize is the size passed to the constructor and mSurfWorkSize the size of the actual
	 * surface buffer and of the window bitmaps.
	 */
	private final Point mSurfRealSize = new Point();
	private final Point mSurfWorkSize = new Point();

	long SurfaceRestoreTick;
	/**
	 * mThreadPaused is set by Thread_Pause and cleared by Thread_Resume; changes are made under
	 * mThreadPausedLocker so a parked CommitWorker can be woken.
	 */
	private final Object mThreadPausedLocker = new Object();
	private boolean mThreadPaused;
	private long mThreadKickTime;

	@SuppressLint("NewApi")
	private void __getRealMetrics(Display d, DisplayMetrics o) {
		d.getRealMetrics(o);
	}

	/**
	 * Runs on the handler thread for the main-thread commit mode; it shares the monitor that
	 * Thread_TryCommit waits on, and that wait releases the lock so this routine can enter.
	 */
	private final Runnable mCommitRoutine = new Runnable(){
		@Override
		public void run(){
			synchronized(mCommitRoutine){
				// If the waiting worker already timed out it cleared mCommitWaiting, so a late
				// post does nothing.
				if(!mCommitWaiting)return;
				try{
					Commit();
				}catch(Throwable t){
				}
				// Reached even when Commit throws, so the waiting worker is released.
				mCommitRoutine.notify();
			}
		}
	};

	/**
	 * mAutoCommitterScheduled keeps at most one mAutoCommitter queued on the handler; it is set
	 * and cleared inside synchronized(mAutoCommitter).
	 */
	private boolean mCommitWaiting, mAutoCommitterScheduled;

	/**
	 * When true no CommitWorker thread is started; the render thread posts mAutoCommitter to the
	 * handler instead.
	 */
	private boolean mUseAutoCommitter = false;
	private final Runnable mAutoCommitter = new Runnable(){
		// Commits only while rendered frames are pending; it sleeps until about 5 ms before the
		// next deadline when at least 10 ms remain, e.g. TO = 20 with 8 ms elapsed gives rem = 12
		// and a 7 ms sleep.
		boolean TryCommit(){
			boolean Ret = false;
			if(mRunning && !mPaused && NumRender > NumCommit){
				long Tmr = System.currentTimeMillis(), TO, rem;
				long[] TimeoutAndRemain = __TimeoutAndRemain;
				Thread_GetTimeInfo(Tmr, TimeoutAndRemain);
				TO = TimeoutAndRemain[0];
				rem = TimeoutAndRemain[1];
				// __Commit_Flush adds __TmrIncrement to TmrInstall, so the next deadline moves
				// forward by this period.
				__TmrIncrement = TO;
				if(rem >= 10){
					try{
						Thread.sleep(rem - 5);
					}catch(Exception e){
					}
				}
				if(mRunning && !mPaused){
					try{
						Commit();
						Ret = true;
					}catch(Throwable e){
					}
				}
			}
			return Ret;
		}

		@Override
		public void run(){
			// Re-posts itself while more frames wait, otherwise clears the scheduled flag under
			// the same monitor the render thread tests before posting.
			boolean Ret = TryCommit();
			if(Ret && mRunning && !mPaused && NumRender > NumCommit){
				mHandler.post(mAutoCommitter);
			}else{
				synchronized(mAutoCommitter){
					mAutoCommitterScheduled = false;
				}
			}
		}
	};

	/**
	 * mRenderTarget advances after every render pass, so callers get the buffer that the next
	 * render pass will draw into.
	 */
	Bitmap RenderBuffer(){
		return mRenderBuffers[mRenderTarget];
	}

	Canvas RenderCanvas(){
		return mRenderCanvass[mRenderTarget];
	}

	/**
	 * Sets the 1920x1080 (16:9) or 1080x1920 (9:16) design size, e.g. WinAspect = 16/9 ≈ 1.778;
	 * the constructor reads WinLandscape, so this has to run before an AWindow is built.
	 */
	static void SetWindowDirection(boolean Landscape){
		if(Landscape){
			WinRatioX = 16;
			WinRatioY = 9;
			WinSetupW = 1920;
			WinSetupH = 1080;
		}else{
			WinRatioX = 9;
			WinRatioY = 16;
			WinSetupW = 1080;
			WinSetupH = 1920;
		}
		WinAspect = (float)((double)WinRatioX / (double)WinRatioY);
		WinLandscape = WinSetupW > WinSetupH;
		WinPortrait = WinSetupH > WinSetupW;
	}

	/**
	 * Orders the visible frame's sides to match the requested orientation, e.g. a 1080x2340 frame
	 * with Landscape true gives (2340, 1080).
	 */
	static Point GetWindowSize(MainActivity _Activity, boolean Landscape){
		Rect OsWinRect = new Rect();
		_Activity.mLayout.getWindowVisibleDisplayFrame(OsWinRect);
		int w = OsWinRect.width(), h = OsWinRect.height();
		return (w > h) ? ((Landscape) ? (new Point(w, h)) : (new Point(h, w))) : ((Landscape) ? (new Point(h, w)) : (new Point(w, h)));
	}

	/**
	 * Swaps W and H to the configured orientation, then with UseOptimalSurface shrinks the buffer
	 * so one side equals the design size, e.g. 2560x1440 gives a ratio of 0.75 and a 1920x1080
	 * work size; the window bitmaps and mUiScale follow the work size.
	 */
	AWindow(MainActivity activity, int W, int H){
		super(activity);
		ClassName = getClass().getSimpleName();
		mActivity = activity;
		mHandler = mActivity.mHandler;
		mHolder = getHolder();
		mHolder.setFormat(PixelFormat.RGBA_8888);
		mHolder.addCallback(this);
		if(WinLandscape != (W >= H)){
			int T = W;
			W = H;
			H = T;
		}
		Point WinSize = new Point(W, H);
		if(UseOptimalSurface){
			mSurfRealSize.set(WinSize.x, WinSize.y);
			// Shrinking happens only when both sides exceed the design size; otherwise the work
			// size equals the real size.
			if(WinSize.x <= WinSetupW || WinSize.y <= WinSetupH){
				// CutHalf_Failed
			}else{
				float a = (float)WinSize.x / (float)WinSize.y, A = (float)WinSetupW / (float)WinSetupH;
				// A wider-than-design surface keeps design height, e.g. 3200x1440: r = 1080/1440 =
				// 0.75, giving 2400x1080; a narrower one keeps design width.
				if(a >= A){
					float r = (float)WinSetupH / (float)WinSize.y;
					WinSize.x = Math.round((float)WinSize.x * r);
					WinSize.y = WinSetupH;
				}else{
					float r = (float)WinSetupW / (float)WinSize.x;
					WinSize.y = Math.round((float)WinSize.y * r);
					WinSize.x = WinSetupW;
				}
			}
			mSurfWorkSize.set(WinSize.x, WinSize.y);
			TLog.v("win.mSurfRealSize="+mSurfRealSize.x+","+mSurfRealSize.y);
			TLog.v("win.mSurfWorkSize="+mSurfWorkSize.x+","+mSurfWorkSize.y);
			// The surface buffer becomes the work size and the system scales it to the view, which
			// is why ScreenToWindow rescales touches.
			mHolder.setFixedSize(mSurfWorkSize.x, mSurfWorkSize.y);
		}else{
			mSurfRealSize.set(WinSize.x, WinSize.y);
			mSurfWorkSize.set(WinSize.x, WinSize.y);
		}
		WinW = mSurfWorkSize.x;
		WinH = mSurfWorkSize.y;
		// UI scale relative to the design height, e.g. a work height of 720 gives 720/1080 ≈
		// 0.667.
		mUiScale = (float)mSurfWorkSize.y / (float)WinSetupH;
		// Focus is needed for key events to reach onKeyDown.
		setFocusableInTouchMode(true);
		setFocusable(true);
		requestFocus();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Ignored during movie playback; otherwise, only when the destroyed surface is the current one
	 * and it had been available, the activity's onStop is called.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		TLog.enter(ClassName + ".surfaceDestroyed");
		try{
			if(mRecreatingForMovie || mPlayingMovie){
				return;
			}
			if(holder.getSurface() == mHolder.getSurface() && mSurfaceAvail){
				mActivity.onStop();
			}
		}catch(Exception e) {
			if(Config.logging) TLog.logException(e);
		}finally{
			TLog.leave();
		}
	}

	/**
	 * A square size passes for either orientation.
	 */
	static boolean CheckSurfaceOrientation(int W, int H){
		return WinLandscape ? (W >= H) : (H >= W);
	}

	/**
	 * A wrong-orientation or zero size is skipped; the first valid size while mSurfaceAvail is
	 * false runs OnCreate once, and later ones run OnResume(true), which returns early unless the
	 * window is paused.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int W, int H)
	{
		mHolder = holder;
		TLog.enter(ClassName + ".surfaceChanged(" + format + ", " + W +" x " + H + ")");
		try{
			if(!CheckSurfaceOrientation(W, H)){
				if(Config.logging) TLog.e("Invalid surface orientation (" + W + " x " + H + ")");
				return;
			}
			if(W > 0 && H > 0){
				if(!mRecreatingForMovie && !mPlayingMovie){
					if(!mSurfaceAvail){
						mSurfaceAvail = true;
						if(!mCreated){
							OnCreate();
						}else{
							OnResume(true);
						}
					}
				}
			}
		}catch(Exception e){
			if(Config.logging) TLog.logException(e);
			ExceptionLogger.Log(mActivity, e);
		}finally{
			TLog.leave();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event){
		TLog.enter(ClassName + ".onKeyDown", false);
		try{
			synchronized(mRenderLocker){
				AView V = View_TopView();
				if(AView.IsAlive(V) && V.OnKeyDown(keyCode, event)){
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}
		}catch(Exception e){
			if(Config.logging) TLog.logException(e);
			ExceptionLogger.Log(mActivity, e);
			return false;
		}finally{
			TLog.leave();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		TLog.enter(ClassName + ".onKeyUp", false);
		try{
			synchronized(mRenderLocker){
				AView V = View_TopView();
				if(AView.IsAlive(V) && V.OnKeyUp(keyCode, event)){
					return true;
				}
				return super.onKeyUp(keyCode, event);
			}
		}catch(Exception e){
			if(Config.logging) TLog.logException(e);
			ExceptionLogger.Log(mActivity, e);
			return false;
		}finally{
			TLog.leave();
		}
	}

	private void InternalOnTouchDown(){
		mTouchDown = true;
	}

	/**
	 * Starts the touch ring fade: Render_TouchEffect decreases mTouchProg from 1 using
	 * mTouchProgTime.
	 */
	private void InternalOnTouchUp(){
		mTouchDown = false;
		mTouchProgTime = System.currentTimeMillis();
		mTouchProg = 1.0f;
	}

	/**
	 * Tracks pressed state and the last point, in window coordinates, for the touch ring; once
	 * mTouchIgnore is set, every event is dropped until the next ACTION_DOWN or
	 * ACTION_POINTER_DOWN.
	 */
	private void InternalProcessTouch(MotionEvent event){
		int ActionCode = event.getAction() & MotionEvent.ACTION_MASK;
		boolean IsDownAction = (ActionCode == MotionEvent.ACTION_DOWN || ActionCode == MotionEvent.ACTION_POINTER_DOWN);
		if(AIdex.mSaving){
			// input is swallowed while saving, until the next press
			mTouchIgnore = true;
			return;
		}
		if(mTouchIgnore){
			if(!IsDownAction){
				return;
			}
			mTouchIgnore = false;
		}
		// WasDown lets the release edge start the fade only once, on the transition from pressed
		// to released.
		boolean WasDown = mTouchDown;
		mTouchPoint.set(event.getX(), event.getY());
		// Converting in place works because ScreenToWindow reads both source values before writing
		// the result.
		ScreenToWindow(mTouchPoint, mTouchPoint);
		switch(ActionCode){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_POINTER_DOWN:
				mTouchDown = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				mTouchDown = false;
				break;
			default:
				break;
		}
		if(WasDown && !mTouchDown){
			InternalOnTouchUp();
		}
		if(IsDownAction){
			InternalOnTouchDown();
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(@NonNull MotionEvent event){
		TLog.enter(ClassName + ".onTouchEvent", false);
		try{
			synchronized(mRenderLocker){
				InternalProcessTouch(event);
				if(mTouchIgnore){
					return false;
				}
				SimpleTouch t = SimpleTouch.Analyize(event, this);
				AView V = View_TopView();
				if(AView.IsAlive(V) && V.OnTouch(t)){
					return true;
				}
				InternalOnTouchUp();
				mTouchIgnore = true;
			}
		}catch(Exception e){
			if(Config.logging) TLog.logException(e);
			ExceptionLogger.Log(mActivity, e);
			return super.onTouchEvent(event);
		}finally{
			TLog.leave();
		}
		return false;
	}

	/**
	 * Render loop tied to a thread serial: Thread_Start and Thread_Stop change mThreadSerial, so
	 * an older worker leaves its loop on its next check without being joined.
	 */
	class RenderWorker implements Runnable {
		private int mLocalSerial;
		RenderWorker(int Serial){
			mLocalSerial = Serial;
		}
		@Override
		public void run(){
			int NumBufs = NumBuffers;
			while(mRunning && mThreadSerial == mLocalSerial){
				// Polls every 200 ms until OnCreate or OnResume has created buffers and set
				// mCreated.
				if(!mCreated || !mBuffersAvail){
					try{
						Thread.sleep(200);
					}catch(Exception e){
					}
					continue;
				}
				// Both buffers hold uncommitted frames; the check is repeated under mBufferLocker
				// because Commit changes the counters there, then the loop sleeps 10 ms and
				// retries, nudging the auto committer if that mode is on.
				if(NumBufs > 1){
					if(NumRender - NumCommit >= NumBufs){
						boolean WaitingCommit = false, ShouldSleep = false;
						synchronized(mBufferLocker){
							if(NumRender - NumCommit >= NumBufs){
								WaitingCommit = true;
								ShouldSleep = true;
							}
						}
						if(ShouldSleep){
							try{
								Thread.sleep(10);
							}catch(Exception e){
							}
						}
						if(WaitingCommit){
							if(mUseAutoCommitter && !mAutoCommitterScheduled){
								synchronized(mAutoCommitter){
									if(NumRender > NumCommit && !mAutoCommitterScheduled){
										mAutoCommitterScheduled = true;
										mHandler.post(mAutoCommitter);
									}
								}
							}
							continue;
						}
					}
				}else{
					// Single buffer: step 2 waits up to 500 ms on mRenderLocker, which Commit
					// notifies after flushing; step 1 just loops.
					if(mRenderStep != 0){
						synchronized(mRenderLocker){
							if(mRenderStep == 2){
								try{
									mRenderLocker.wait(500);
								}catch(Exception e){
								}
							}
						}
						continue;
					}
				}
				long StartTm = System.currentTimeMillis();
				try{
					// A failed render still counts as a frame in the finally block, so the commit
					// side is not left waiting; only the first exception since OnCreate is
					// reported.
					mRenderStep = 1;
					Render_Window();
				}catch(Exception e){
					if(Config.logging) TLog.logException(e);
					if(!LoggedRenderException){
						LoggedRenderException = true;
						ExceptionLogger.Log(mActivity, e);
					}
				}finally{
					// Counters advance only while buffers exist, since OnPause may have freed them
					// during the render; the notify wakes anything waiting on mBufferLocker.
					if(NumBufs > 1){
						synchronized(mBufferLocker){
							if(mBuffersAvail){
								if(NumBufs > 1){
									mRenderTarget = (mRenderTarget + 1) % NumBufs;
								}
								NumRender++;
								mRenderStep = 2;
							}
							mBufferLocker.notify();
						}
					}else{
						NumRender++;
						mRenderStep = 2;
					}
					if(mUseAutoCommitter && !mAutoCommitterScheduled){
						synchronized(mAutoCommitter){
							if(NumRender > NumCommit && !mAutoCommitterScheduled){
								mAutoCommitterScheduled = true;
								mHandler.post(mAutoCommitter);
							}
						}
					}
					// Paces renders at half the commit period, at least 5 ms, e.g. TmrTimeout 20
					// and a 4 ms render give a 6 ms sleep, a 12 ms render gives 5 ms.
					long Tmr = (System.currentTimeMillis() - StartTm), ToSleep = Math.max(5, ((TmrTimeout / 2) - Tmr));
					if(ToSleep > 0){
						try{
							Thread.sleep(ToSleep);
						}catch(Exception e){
						}
					}
				}
			}
			if(Config.logging) TLog.i("RenderWorker(" + mLocalSerial + ") returning..");
		}
	}

	/**
	 * Commits until Thread_TryCommit returns false (stale serial or mPaused) and parks in
	 * Thread_WaitForResume while Thread_Pause is in effect.
	 */
	class CommitWorker implements Runnable {
		private int mLocalSerial;
		CommitWorker(int Serial){
			mLocalSerial = Serial;
		}
		@Override
		public void run(){
			while(Thread_TryCommit(mLocalSerial, true, false)){
				Thread_WaitForResume(mLocalSerial);
			}
			if(Config.logging) TLog.i("CommitWorker(" + mLocalSerial + ") returning..");
		}
	}

	/**
	 * Ignored while already running; both workers get the same new serial, pacing restarts with a
	 * 20 ms period, about 50 commits a second, and the CommitWorker is started only when the auto
	 * committer is off.
	 */
	void Thread_Start() {
		TLog.enter(ClassName + ".Thread_Start");
		try{
			if(!mRunning){
				mRunning = true;
				mThreadSerial++;
				int LocalSerial = mThreadSerial;
				Thread_Resume();
				TmrInstall = System.currentTimeMillis();
				TmrTimeout = 20;
				if(!mUseAutoCommitter){
					if(Config.logging) TLog.i("Starting CommitWorker(" + LocalSerial + ")..");
					mCommitWorker = new CommitWorker(LocalSerial);
					mCommitWorkerThread = new Thread(mCommitWorker);
					mCommitWorkerThread.start();
				}
				if(Config.logging) TLog.i("Starting RenderWorker(" + LocalSerial + ")..");
				mRenderWorker = new RenderWorker(LocalSerial);
				mRenderWorkerThread = new Thread(mRenderWorker);
				mRenderWorkerThread.start();
			}else{
				if(Config.logging) TLog.i("Already running, ignore..");
			}
		}catch(Exception e){
			if(Config.logging) TLog.logException(e);
		}finally{
			TLog.leave();
		}
	}

	/**
	 * Clearing mRunning and bumping the serial makes both workers exit at their next check; the
	 * notifies and Thread_Resume wake any worker blocked in a wait so it sees the change. The
	 * threads are not joined, so they may still be finishing when this returns.
	 */
	void Thread_Stop(){
		TLog.enter(ClassName + ".Thread_Stop");
		try{
			if(Config.logging) TLog.i("Stopping threads("+mThreadSerial+") ..");
			mRunning = false;
			mThreadSerial++;
			mCommitWorkerThread = null;
			if(mCommitInMainThread){
				synchronized(mCommitRoutine){
					if(mCommitWaiting){
						mCommitRoutine.notify();
					}
				}
			}
			mRenderWorkerThread = null;
			synchronized(mRenderLocker){
				mRenderLocker.notify();
			}
			Thread_Resume();
		}catch(Exception e){
			if(Config.logging) TLog.logException(e);
		}finally{
			TLog.leave();
		}
	}

	/**
	 * Only the CommitWorker and the main-thread commit wait read mThreadPaused; the render worker
	 * keeps going until both buffers are waiting for a commit.
	 */
	void Thread_Pause(){
		TLog.enter(ClassName + ".Thread_Pause");
		try{
			synchronized(mThreadPausedLocker){
				if(!mThreadPaused){
					mThreadPaused = true;
				}
			}
			if(mCommitInMainThread){
				synchronized(mCommitRoutine){
					if(mCommitWaiting){
						mCommitRoutine.notify();
					}
				}
			}
			if(Config.logging) TLog.i("paused.");
		}catch(Exception e){
			if(Config.logging) TLog.logException(e);
		}finally{
			TLog.leave();
		}
	}

	/**
	 * Setting TmrInstall to Now - TmrTimeout makes rem 0, so the first commit after resuming is
	 * due at once.
	 */
	void Thread_Resume(){
		TLog.enter(ClassName + ".Thread_Resume");
		try{
			long Now = System.currentTimeMillis();
			mThreadKickTime = Now;
			synchronized(mThreadPausedLocker){
				if(mThreadPaused){
					mThreadPaused = false;
					TmrInstall = Now - TmrTimeout;
					mThreadPausedLocker.notify();
				}
			}
			if(Config.logging) TLog.i("resumed.");
		}catch(Exception e){
			if(Config.logging) TLog.logException(e);
		}finally{
			TLog.leave();
		}
	}

	long Thread_GetKickTime(){
		return mThreadKickTime;
	}

	/**
	 * Resumes if paused, otherwise only refreshes the kick timestamp read by Thread_GetKickTime.
	 */
	void Thread_Kick(){
		TLog.enter(ClassName + ".Thread_Kick", false);
		try{
			if(mThreadPaused){
				Thread_Resume();
			}else{
				mThreadKickTime = System.currentTimeMillis();
			}
		}catch(Exception e){
			if(Config.logging) TLog.logException(e);
		}finally{
			TLog.leave();
		}
	}

	/**
	 * Checks the lifecycle pause and the serial, not mRunning; Thread_Stop changes the serial,
	 * which is what ends the CommitWorker.
	 */
	private boolean Thread_IsRunning(int Serial){
		return(!mPaused && Serial == mThreadSerial);
	}

	int mThreadSerial;
	private long __TmrIncrement;
	private long[] __TimeoutAndRemain = new long[2];

	/**
	 * Period is 200 ms during a movie or task, else TmrTimeout; rem is the time left to the next
	 * deadline and goes negative when overdue, e.g. TmrInstall 1000, Now 1013, TO 20 gives rem 7.
	 */
	private void Thread_GetTimeInfo(long Now, long[] TimeoutAndRemain){
		long TO, rem;
		TO = (mPlayingMovie || mAnyTaskRunning) ? 200 : TmrTimeout;
		rem = TO - (Now - TmrInstall);
		TimeoutAndRemain[0] = TO;
		TimeoutAndRemain[1] = rem;
	}

	/**
	 * Returns true to keep the CommitWorker looping and false to end it; it sleeps max(10, rem -
	 * 10) ms (5 in main-thread mode), e.g. rem 7 sleeps 10 and rem 30 sleeps 20, then waits for a
	 * rendered frame and commits it.
	 */
	private boolean Thread_TryCommit(int Serial, boolean RenderThread, boolean WaitExecute){
		boolean Ret = false;
		long Tmr, TO, rem;
		long[] TimeoutAndRemain = __TimeoutAndRemain;
		if(!Thread_IsRunning(Serial)){
			// not running, abort
		}else if(mThreadPaused){
			Ret = true;
		}else{
			int NumBufs = NumBuffers;
			Tmr = System.currentTimeMillis();
			Thread_GetTimeInfo(Tmr, TimeoutAndRemain);
			TO = TimeoutAndRemain[0];
			rem = TimeoutAndRemain[1];
			int SleepTime = 10;
			if(mCommitInMainThread){
				SleepTime = 5;
			}
			try{
				Thread.sleep(Math.max(SleepTime, rem - SleepTime));
			}catch(Exception e){
			}
			if(!Thread_IsRunning(Serial)){
				// not running, abort
			}else if(mThreadPaused){
				Ret = true;
			}else{
				if(NumBufs > 1){
					// Polls every 5 ms for a rendered frame, checking after each poll whether the
					// worker was stopped or paused.
					while(NumRender <= NumCommit){
						boolean WaitAndRetry = false;
						synchronized(mBufferLocker){
							if(NumRender <= NumCommit){
								WaitAndRetry = true;
							}
						}
						if(WaitAndRetry){
							try{
								Thread.sleep(5);
							}catch(Exception e){
							}
						}
						if(!Thread_IsRunning(Serial)){
							return Ret;
						}else if(mThreadPaused){
							Ret = true;
							return Ret;
						}
					}
				}
				__TmrIncrement = TO;
				if(mCommitInMainThread){
					synchronized(mCommitRoutine){
						mCommitWaiting = true;
						mHandler.post(mCommitRoutine);
						try{
							// Waits up to 3 s for the handler to run the commit; clearing
							// mCommitWaiting afterwards makes a late post a no-op.
							mCommitRoutine.wait(3000);
						}catch(Exception e){
						}
						mCommitWaiting = false;
					}
				}else{
					Commit();
				}
				// While a task runs the schedule is re-anchored to the time taken before this
				// cycle's sleep, overriding the increment added by the flush.
				if(mAnyTaskRunning){
					TmrInstall = Tmr;
				}
				if(++TmrRenderCount >= 30){
					TmrRenderCount = 0;
				}
				Ret = true;
			}
		}
		return Ret;
	}

	/**
	 * Waits in 1 s slices under mThreadPausedLocker, rechecking the flag and the serial so a stop
	 * or lifecycle pause also releases it.
	 */
	private void Thread_WaitForResume(int Serial){
		while(mThreadPaused){
			synchronized(mThreadPausedLocker){
				if(!Thread_IsRunning(Serial)){
					break;
				}
				if(mThreadPaused){
					try{
						mThreadPausedLocker.wait(1000);
					}catch(Exception e){
					}
				}
			}
		}
	}

	private long TmrInstall;
	private int TmrRenderCount;
	private long TmrTimeout;

	/**
	 * Called with mBufferLocker (or mRenderLocker for one buffer) held; moves the commit target
	 * and counter, frees the render step and moves the deadline one period, clamped, e.g.
	 * TmrInstall 500, increment 20, Now 1000 gives 520, raised to 900.
	 */
	private void __Commit_Flush(){
		if(NumBuffers > 1){
			mCommitTarget = (mCommitTarget + 1) % NumBuffers;
		}
		NumCommit++;
		mRenderStep = 0;
		TmrInstall += __TmrIncrement;
		long Now = System.currentTimeMillis();
		if(TmrInstall < (Now - THREAD_MAXIMUM_OVERDUE)){
			TmrInstall = Now - THREAD_MAXIMUM_OVERDUE;
		}
	}

	/**
	 * Paints the letterbox bars outside CanvasDRect with CanvasPaint, whose colour OnCreate sets
	 * to opaque black; corner areas may be painted twice.
	 */
	private void Commit_FillOutside(Canvas c){
		if(CanvasDRect.left != 0){
			c.drawRect(0, 0, CanvasDRect.left, mSurfWorkSize.y, CanvasPaint);
		}
		if(CanvasDRect.right != mSurfWorkSize.x){
			c.drawRect(CanvasDRect.right, 0, mSurfWorkSize.x, mSurfWorkSize.y, CanvasPaint);
		}
		if(CanvasDRect.top != 0){
			c.drawRect(0, 0, mSurfWorkSize.x, CanvasDRect.top, CanvasPaint);
		}
		if(CanvasDRect.bottom != mSurfWorkSize.y){
			c.drawRect(0, CanvasDRect.bottom, mSurfWorkSize.x, mSurfWorkSize.y, CanvasPaint);
		}
	}

	private int[] Unity_Scanline;
	private PointF Unity_WinLT = new PointF();
	private PointF Unity_WinRB = new PointF();
	private PointF Unity_ScrLT = new PointF();
	private PointF Unity_ScrRB = new PointF();
	/**
	 * CLEAR mode makes the drawn rectangle fully transparent on the surface.
	 */
	private PorterDuffXfermode Unity_Xfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

	/**
	 * Every exit advances the counters once: the movie path flushes directly, a drawn frame
	 * flushes inside the lock, and early returns or exceptions flush in the outer finally, so the
	 * render worker keeps producing frames.
	 */
	void Commit(){
		boolean Committed = false;
		try{
			try{
				if(mPlayingMovie){
					Object Locker = (NumBuffers > 1) ? (mBufferLocker) : (mRenderLocker);
					synchronized(Locker){
						__Commit_Flush();
						Committed = true;
						Locker.notify();
					}
					return;
				}
				if(!mSurfaceAvail){
					return;
				}
				if(!isShown()){
					return;
				}
				Surface srf = mHolder.getSurface();
				if(!srf.isValid()){
					return;
				}
				Canvas c = null;
				try{
					c = mHolder.lockCanvas();
					if(c != null){
						if(NumBuffers > 1){
							synchronized(mBufferLocker){
								if(mBuffersAvail){
									Bitmap CommitBuffer = mRenderBuffers[mCommitTarget];
									Commit_FillOutside(c);
									// setFlags replaces all flags, so filtering is switched on
									// only for this blit and reset to the defaults after it.
									if(ShouldFilterWhenOutput){
										CanvasPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
									}
									if(mActivity.IsUnityActivity && mActivity.mUnityPlayerVisible && !mActivity.mUnityPlayerScreen){
										// punch a transparent hole where the Unity player is shown
										Rect urc = mActivity.mUnityPlayerRect;
										Unity_ScrLT.set(urc.left, urc.top);
										Unity_ScrRB.set(urc.right, urc.bottom);
										ScreenToWindow(Unity_ScrLT, Unity_WinLT);
										ScreenToWindow(Unity_ScrRB, Unity_WinRB);
										// The rectangle in mActivity.mUnityPlayerRect is mapped to
										// window pixels and widened by 1 px, clamped to the
										// window, then scaled into CanvasDRect and widened again,
										// e.g. with scale 1 and DRect left 0 a left edge of 100
										// becomes 99, then 98.
										int ul = Math.round(Unity_WinLT.x) - 1; if(ul < 0) ul = 0;
										int ut = Math.round(Unity_WinLT.y) - 1; if(ut < 0) ut = 0;
										int ur = Math.round(Unity_WinRB.x) + 1; if(ur > WinW) ur = WinW;
										int ub = Math.round(Unity_WinRB.y) + 1; if(ub > WinH) ub = WinH;
										Rect sr = CanvasSRect;
										int sw = sr.width(), sh = sr.height();
										Rect dr = CanvasDRect;
										int dw = dr.width(), dh = dr.height();
										float ScaleSrcToDstX = (float)dw / (float)sw, ScaleSrcToDstY = (float)dh / (float)sh;
										int inf_l = Math.max(dr.left, dr.left + Math.round(ul * ScaleSrcToDstX) - 1), inf_t = Math.max(dr.top, dr.top + Math.round(ut * ScaleSrcToDstY) - 1), inf_r = Math.min(dr.right, dr.left + Math.round(ur * ScaleSrcToDstX) + 1), inf_b = Math.min(dr.bottom, dr.top + Math.round(ub * ScaleSrcToDstY) + 1);
										// The frame is drawn first and the hole cleared over it,
										// so the area under the player rectangle ends up
										// transparent.
										c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
										Xfermode OldXfermode = CanvasPaint.getXfermode();
										int OldColor = CanvasPaint.getColor();
										CanvasPaint.setXfermode(Unity_Xfermode);
										Utils.DrawRect(c, inf_l, inf_t, inf_r, inf_b, -1, true, CanvasPaint);
										CanvasPaint.setColor(OldColor);
										CanvasPaint.setXfermode(OldXfermode);
									}else{
										c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
									}
									if(ShouldFilterWhenOutput){
										CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
									}
								}
								__Commit_Flush();
								Committed = true;
								mBufferLocker.notify();
							}
						}else{
							synchronized(mRenderLocker){
								if(mBuffersAvail){
									Bitmap CommitBuffer = mRenderBuffers[mCommitTarget];
									Commit_FillOutside(c);
									if(ShouldFilterWhenOutput){
										CanvasPaint.setFlags(Paint.FILTER_BITMAP_FLAG);
									}
									c.drawBitmap(CommitBuffer, CanvasSRect, CanvasDRect, CanvasPaint);
									if(ShouldFilterWhenOutput){
										CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
									}
								}
								__Commit_Flush();
								Committed = true;
								mRenderLocker.notify();
							}
						}
					}
				}finally{
					// Posting happens only for a canvas that was actually locked.
					if(c != null){
						mHolder.unlockCanvasAndPost(c);
					}
				}
			}catch(IllegalStateException e){
				if(Config.logging) TLog.v("Commit: Ignored " + e);
			}catch(Exception e){
				if(Config.logging) TLog.logException(e);
				if(!LoggedRenderException){
					LoggedRenderException = true;
					ExceptionLogger.Log(mActivity, e);
				}
			}
		}finally{
			if(!Committed){
				// advance the counters anyway so the render thread is not left waiting
				try{
					Object Locker = (NumBuffers > 1) ? (mBufferLocker) : (mRenderLocker);
					synchronized(Locker){
						__Commit_Flush();
						Locker.notify();
					}
				}catch(Exception e){
				}
			}
		}
	}

	private boolean LoggedRenderException;

	/**
	 * View pixel to work-surface pixel, then letterbox offset removed and output scale undone,
	 * e.g. real 2560x1440, work 1920x1080, DRect at 0 with scale 1: (1280, 720) becomes (960,
	 * 540).
	 */
	void ScreenToWindow(PointF SP, PointF WP){
		float sx = SP.x, sy = SP.y;
		if(UseOptimalSurface){
			sx *= (float)mSurfWorkSize.x / (float)mSurfRealSize.x;
			sy *= (float)mSurfWorkSize.y / (float)mSurfRealSize.y;
		}
		WP.x = (sx - (float)CanvasDRect.left) / CanvasOutScaleX;
		WP.y = (sy - (float)CanvasDRect.top) / CanvasOutScaleY;
	}

	/**
	 * Exact inverse of ScreenToWindow.
	 */
	void WindowToScreen(PointF WP, PointF SP){
		SP.x = WP.x * CanvasOutScaleX + (float)CanvasDRect.left;
		SP.y = WP.y * CanvasOutScaleY + (float)CanvasDRect.top;
		if(UseOptimalSurface){
			SP.x *= (float)mSurfRealSize.x / (float)mSurfWorkSize.x;
			SP.y *= (float)mSurfRealSize.y / (float)mSurfWorkSize.y;
		}
	}

	/**
	 * Allowance is 1.225 times the design size (2352x1323 for landscape); binary stepping halves
	 * both sides while both exceed it, e.g. 3840x2160 to 1920x1080, then the result is fitted to
	 * the design aspect, e.g. 2400x1080 becomes 1920x1080.
	 */
	static Point GetOptimalWindowSize(int W, int H, boolean BinaryStepping){
		int AllowW, AllowH;
		float s = 1.225f;
		AllowW = Math.round((float)WinSetupW * s);
		AllowH = Math.round((float)WinSetupH * s);
		if(BinaryStepping){
			while(W > AllowW && H > AllowH){
				W /= 2;
				H /= 2;
			}
		}else{
			if(W <= WinSetupW || H <= WinSetupH){
				// CutHalf_Failed
			}else{
				float a = (float)W / (float)H;
				if(a >= WinAspect){
					W = Math.round((float)W * WinSetupH / H);
					H = WinSetupH;
				}else{
					H = Math.round((float)H * WinSetupW / W);
					W = WinSetupW;
				}
			}
		}
		float DAspect = (float)W / (float)H;
		// These locals hide the WinW and WinH fields.
		int WinW, WinH;
		if(DAspect >= WinAspect){
			WinW = Math.round((float)WinRatioX * H / WinRatioY);
			WinH = H;
		}else{
			WinW = W;
			WinH = Math.round((float)WinRatioY * W / WinRatioX);
		}
		return new Point(WinW, WinH);
	}

	float mUiScale;

	/**
	 * 1 while pressed; after release it falls toward 0 and the ring fades.
	 */
	private float mTouchProg;
	private long mTouchProgTime;

	/**
	 * setHasAlpha is called only on API level 12 and above.
	 */
	private static void __Bitmap_SetHasAlphaSafe(Bitmap b, boolean HasAlpha){
		if(Build.VERSION.SDK_INT >= 12){
			b.setHasAlpha(HasAlpha);
		}
	}

	/**
	 * Allocates only slots that are still null, so repeated calls keep existing bitmaps; callers
	 * reset targets and counters themselves.
	 */
	private void __CreateBuffers(){
		synchronized(mBufferLocker){
			for(int i = 0; i < NumBuffers; i++){
				if(mRenderBuffers[i] == null){
					mRenderBuffers[i] = Bitmap.createBitmap(WinW, WinH, Bitmap.Config.ARGB_8888);
					__Bitmap_SetHasAlphaSafe(mRenderBuffers[i], true);
					mRenderCanvass[i] = new Canvas(mRenderBuffers[i]);
				}
			}
			if(mTempBuffer == null){
				mTempBuffer = Bitmap.createBitmap(WinW, WinH, Bitmap.Config.ARGB_8888);
				__Bitmap_SetHasAlphaSafe(mTempBuffer, true);
				mTempCanvas = new Canvas(mTempBuffer);
			}
			mBuffersAvail = true;
		}
	}

	/**
	 * Once mBuffersAvail is false the render loop idles and Commit skips drawing but still
	 * flushes.
	 */
	private void __DestroyBuffers(){
		synchronized(mBufferLocker){
			for(int i = 0; i < NumBuffers; i++){
				Utils.RecycleBitmap(mRenderBuffers[i]);
				mRenderBuffers[i] = null;
				mRenderCanvass[i] = null;
			}
			Utils.RecycleBitmap(mTempBuffer);
			mTempBuffer = null;
			mTempCanvas = null;
			mBuffersAvail = false;
		}
	}

	/**
	 * View stack: the last element is the top, which receives input, and views are drawn from
	 * first to last.
	 */
	ArrayList<AView> mViews = new ArrayList<AView>();
	ArrayList<AView> mViewsLocked = new ArrayList<AView>();

	/**
	 * While set, the commit period is 200 ms instead of TmrTimeout.
	 */
	boolean mAnyTaskRunning;

	private boolean ShouldFilterWhenOutput;

	/**
	 * Letterbox fit of the window into the work surface, e.g. work 2400x1080 and window 1920x1080:
	 * scale 1, width 1920, offset 240, giving [240,0,2160,1080]; filtering is needed only without
	 * the optimal surface and when the scale is not a whole number.
	 */
	void UpdateCanvasDRect(boolean FullRatio){
		int DstW, DstH, DstX, DstY;
		float ScaleToWork;
		if(FullRatio){
			CanvasDRect.set(0, 0, mSurfWorkSize.x, mSurfWorkSize.y);
		}else{
			if((float)mSurfWorkSize.x / (float)mSurfWorkSize.y >= (float)WinW / (float)WinH){
				ScaleToWork = (float)mSurfWorkSize.y / (float)WinH;
				DstW = Math.round(WinW * ScaleToWork);
				DstX = (mSurfWorkSize.x - DstW) / 2;
				CanvasDRect.set(DstX, 0, DstX + DstW, mSurfWorkSize.y);
			}else{
				ScaleToWork = (float)mSurfWorkSize.x / (float)WinW;
				DstH = Math.round(WinH * ScaleToWork);
				DstY = (mSurfWorkSize.y - DstH) / 2;
				CanvasDRect.set(0, DstY, mSurfWorkSize.x, DstY + DstH);
			}
		}
		CanvasOutScaleX = (float)CanvasDRect.width() / (float)WinW;
		CanvasOutScaleY = (float)CanvasDRect.height() / (float)WinH;
		if(UseOptimalSurface){
			ShouldFilterWhenOutput = false;
		}else{
			ShouldFilterWhenOutput = !((CanvasDRect.width() / WinW) * WinW == CanvasDRect.width() && (CanvasDRect.height() / WinH) * WinH == CanvasDRect.height());
		}
	}

	/**
	 * An empty OvRect_Rect means Render_OvRect draws nothing.
	 */
	void OvRect_Reset(){
		OvRect_Rect.setEmpty();
		OvRect_Fill = true;
		OvRect_Oval = false;
		OvRect_Color = 0xFF000000;
	}

	/**
	 * Order matters: buffers and counters first, then timing base, rectangles and paints
	 * (WindowPaint copies CanvasPaint here), the console, the first view chosen by Config flags,
	 * the worker threads, and mCreated last, which the render loop waits for.
	 */
	void OnCreate(){
		mViews.clear();
		mViewsLocked.clear();
		synchronized(mBufferLocker){
			TLog.i("OnCreate: Creating buffers");
			__CreateBuffers();
			mRenderTarget = 0;
			mCommitTarget = 0;
			NumRender = 0;
			NumCommit = 0;
		}
		mPaused = false;
		mWastedTime = System.currentTimeMillis();
		LoggedRenderException = false;
		CanvasSRect.set(0, 0, WinW, WinH);
		UpdateCanvasDRect(false);
		ACtrlUtil.Create(WinW, WinH);
		CanvasPaint.setFlags(CanvasPaint_DefaultFlags);
		CanvasPaint.setAlpha(255);
		CanvasPaint.setStyle(Paint.Style.FILL);
		CanvasPaint.setColor(0xFF000000);
		CopyingPaint.setAlpha(255);
		CanvasPaint.setTypeface(MainActivity.mTypefaceB.get());
		WindowPaint = new Paint(CanvasPaint);

		Time_UpdateWindowTime();
		mConsole = new AConsole(mActivity);
		mConsole.Create();
		mConsole.SetEnabled(false);
		AView V;
		if(Config.IdexBuild){
			V = new AViewIdexLogo(mActivity);
		}else if(Config.PrivHeal){
			V = new AViewHomeHeal(mActivity);
		}else{
			V = new AViewIdex(mActivity);
		}
		View_ReplaceEx(View_TransNone, true, V);
		Thread_Start();
		mCreated = true;
	}

	/**
	 * Threads are stopped before buffers and views are torn down under mRenderLocker; the final
	 * notify wakes a render worker waiting in the single-buffer path.
	 */
	void OnDestroy(){
		Thread_Stop();
		synchronized(mRenderLocker){
			ACtrlUtil.Destroy();
			boolean SafeCall = false;
			View_PopAll(SafeCall);
			TLog.i("OnDestroy: Destroying buffers");
			__DestroyBuffers();
			mCreated = false;
			mPaused = false;
			if(mConsole != null){
				mConsole.Destroy();
				mConsole = null;
			}
			mRenderLocker.notify();
		}
	}

	/**
	 * Event true is a lifecycle pause (duplicate calls ignored) that records mPausedTick and
	 * pauses each view's controls; false only stops the threads, frees buffers and clears the
	 * views' auto resources.
	 */
	void OnPause(boolean Event) {
		if(Event && mPaused){
			if(Config.logging) TLog.i(ClassName+".OnPause ignoring for mPaused=true");
			return;
		}
		Thread_Stop();
		synchronized(mRenderLocker){
			TLog.i("OnPause: Destroying buffers");
			__DestroyBuffers();
			if(Event){
				mPaused = true;
				mPausedTick = System.currentTimeMillis();
			}
			try{
				for(int i = 0; i < mViews.size(); i++){
					AView V = mViews.get(i);
					if(AView.IsAlive(V)){
						V.ClearAutoRes();
						if(Event){
							V.Ctrl_Pause();
						}
						V.ClearAutoRes();
					}
				}
			}catch(Exception e){
				if(Config.logging) TLog.logException(e);
				ExceptionLogger.Log(mActivity, e);
			}
		}
	}

	/**
	 * A lifecycle resume adds the paused span to mWastedTime so view time skips it, e.g. paused at
	 * 10000 and resumed at 13000 adds 3000; buffers are rebuilt, views re-laid out from top to
	 * bottom, and threads restarted.
	 */
	void OnResume(boolean Event){
		if(Event && !mPaused){
			if(Config.logging) TLog.i(ClassName+".OnResume ignoring for mPaused=false");
			return;
		}
		synchronized(mRenderLocker){
			if(Event){
				mPaused = false;
				mWastedTime += System.currentTimeMillis() - mPausedTick;
			}
			synchronized(mBufferLocker){
				if(WinW > 0 && WinH > 0){
					TLog.i("OnResume: Creating buffers");
					__CreateBuffers();
					mRenderTarget = 0;
					mCommitTarget = 0;
					NumRender = 0;
					NumCommit = 0;
				}
			}
			try{
				for(int i = mViews.size() - 1; i >= 0; i--){
					AView V = mViews.get(i);
					if(AView.IsAlive(V)){
						V.Ctrl_CreateAndLayout(true);
						if(Event){
							V.Ctrl_Resume();
						}
					}
				}
				Thread_Start();
			}catch(Exception e){
				if(Config.logging) TLog.logException(e);
				ExceptionLogger.Log(mActivity, e);
			}
		}
	}

	/**
	 * The first call sets the view's start tick; elapsed and delta are kept in ms and in seconds,
	 * e.g. elapsed going from 1000 to 1016 gives a delta of 16 ms, 0.016 s.
	 */
	private void Time_UpdateViewTime(AView V){
		if(V.ViewStartTick == 0){
			V.ViewStartTick = mNormalTick;
		}
		long ViewElapsedMilsPrev = V.ViewElapsedMils;
		V.ViewElapsedMils = mNormalTick - V.ViewStartTick;
		V.ViewDeltaMils = V.ViewElapsedMils - ViewElapsedMilsPrev;
		V.ViewDeltaTime = (float)V.ViewDeltaMils / 1000.0f;
		V.ViewElapsedTime = (float)V.ViewElapsedMils / 1000.0f;
	}

	long mPausedTick;
	long mWastedTime;

	long mNormalTick;

	/**
	 * Frozen at the pause tick while paused, and minus all paused time, so it advances only while
	 * running.
	 */
	long Time_UpdateWindowTime(){
		mNormalTick = (mPaused ? mPausedTick : System.currentTimeMillis());
		mNormalTick -= mWastedTime;
		return mNormalTick;
	}

	void Time_RefreshViewTime(AView V){
		Time_UpdateWindowTime();
		Time_UpdateViewTime(V);
	}

	/**
	 * Hiding is the outgoing phase and draws the snapshot from View_TransStart; the incoming phase
	 * copies the current frame to the temp buffer and inverts tr so the effect runs back toward
	 * the plain frame. For pops the shrink and grow directions swap.
	 */
	private void Render_ViewTransFx(boolean Hiding, int fx, float tr){
		int ww = WinW, wh = WinH;
		Canvas c = mRenderCanvass[mRenderTarget];
		Paint p = WindowPaint;
		Canvas c1 = mTempCanvas;
		Bitmap b1 = mTempBuffer;
		float s, l, r, t, b, x, y;
		if(!Hiding){
			tr = 1.0f - tr;
			if(b1 != null){
				c1.drawBitmap(mRenderBuffers[mRenderTarget], 0, 0, p);
			}
		}
		boolean HidingAnimation = Hiding ? (View_TransType != View_TransPop) : (View_TransType == View_TransPop);
		// Scale grows or shrinks around the centre, e.g. at tr 0.5 hiding gives s 0.9375 and
		// showing 1.125; borders are filled when the image is smaller, then a fill-colour veil
		// with alpha 255*tr covers it.
		if(fx == View_TransFxScale){
			int FillColor = p.getColor();
			int FillAlphaMask = Utils.GetAlphaMask(Math.round(255.0f * tr));
			x = (float)ww * 0.5f;
			y = (float)wh * 0.5f;
			if(HidingAnimation){
				s = 1.0f - View_TransFxScale_Val * 0.5f * tr;
			}else{
				s = 1.0f + View_TransFxScale_Val * tr;
			}
			if(s <= 1){
				l = x - x * s;
				r = x + x * s;
				t = y - y * s;
				b = y + y * s;
				Utils.DrawRect(c, 0, 0, ww, t + 1, FillColor, true, p);
				Utils.DrawRect(c, 0, b - 1, ww, wh, FillColor, true, p);
				Utils.DrawRect(c, 0, t + 0, l + 1, b - 0, FillColor, true, p);
				Utils.DrawRect(c, r - 1, t + 0, ww, b - 0, FillColor, true, p);
			}
			Utils.DrawBitmapXformEx(c, b1, p, x, y, 0.5f, 0.5f, s, s, 0);
			Utils.DrawRect(c, 0, 0, ww, wh, (FillColor & FillAlphaMask), true, p);
			p.setColor(FillColor);
		}else if(fx == View_TransFxSplitDown){
			// The halves slide apart by hw on each side with the gap filled; the showing case
			// slides the whole image up by wh*tr.
			if(HidingAnimation){
				int ax = Math.round((float)ww * 0.5f);
				int hw = Math.round((float)ax * tr);
				l = ax - hw;
				r = ax + hw;
				c.drawRect(l, 0, r, wh, p);
				if(b1 != null){
					c.save(Canvas.CLIP_SAVE_FLAG);
					c.clipRect(-hw, 0, -hw + ax, wh);
					c.drawBitmap(b1, -hw, 0, p);
					c.restore();
					c.save(Canvas.CLIP_SAVE_FLAG);
					c.clipRect(hw + ax, 0, ww + hw, wh);
					c.drawBitmap(b1, hw, 0, p);
					c.restore();
				}
			}else{
				y = Math.round(-wh * tr);
				if(y < 0){
					c.drawRect(0, y + wh, ww, wh, p);
				}else{
					c.drawRect(0, 0, ww, y, p);
				}
				if(b1 != null){
					c.drawBitmap(b1, 0, y, p);
				}
			}
		}else if(fx == View_TransFxSlide){
			// Horizontal slides move left when hiding and right when showing; the uncovered strip
			// is filled first.
			int xx = 0, yy = 0;
			if(View_TransFxSlideHorizontal){
				if(HidingAnimation){
					x = Math.round(-ww * tr);
				}else{
					x = Math.round(ww * tr);
				}
				if(x < 0){
					c.drawRect(x + ww, 0, ww, wh, p);
				}else{
					c.drawRect(0, 0, x, wh, p);
				}
				xx = (int)x;
			}else{
				if(HidingAnimation){
					y = Math.round(wh * tr);
				}else{
					y = Math.round(-wh * tr);
				}
				if(y < 0){
					c.drawRect(0, y + wh, ww, wh, p);
				}else{
					c.drawRect(0, 0, ww, y, p);
				}
				yy = (int)y;
			}
			if(b1 != null){
				c.drawBitmap(b1, xx, yy, p);
			}
		}
	}

	private boolean mTouchDown;
	private boolean mTouchIgnore;

	private boolean TouchEffectUseCircle = false;

	/**
	 * Fade uses at most 75 ms per frame over 300 ms, e.g. a 20 ms frame lowers progress by about
	 * 0.067; after release the radius grows from 70*mUiScale to 1.5 times that.
	 */
	private void Render_TouchEffect(){
		if(mTouchDown){
			mTouchProg = 1.0f;
		}else{
			if(mTouchProg > 0.0f){
				long NowMs = System.currentTimeMillis();
				int Elapsed = (int)Math.min(75, NowMs - mTouchProgTime);
				float Dec = (float)Elapsed / 300.0f;
				mTouchProg -= Dec;
				mTouchProgTime = NowMs;
			}
		}
		if(mTouchProg > 0.0f){
			if(TouchPaint == null){
				if(TouchEffectUseCircle){
					TouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					TouchPaint.setStyle(Paint.Style.FILL);
				}else{
					TouchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					TouchPaint.setStyle(Paint.Style.STROKE);
					TouchPaint.setStrokeWidth(5.0f * Math.max(1.0f, mUiScale));
				}
			}
			Paint p = TouchPaint;
			float RadiusBase = 70 * mUiScale;
			float Radius = mTouchDown ? RadiusBase : (RadiusBase + (RadiusBase * 0.5f * (1.0f - mTouchProg)));
			if(TouchEffectUseCircle){
				ACtrlUtil.TouchCircle(mRenderCanvass[mRenderTarget], p, mTouchPoint.x, mTouchPoint.y, Radius * 2 + 1, mTouchProg);
			}else{
				int Alpha = Math.round(mTouchProg * 255.0f);
				p.setColor(0xFF666666 & Utils.GetAlphaMask(Alpha));
				mRenderCanvass[mRenderTarget].drawCircle(mTouchPoint.x, mTouchPoint.y, Radius, p);
			}
		}
	}

	String Fps_NowString = "", Fps_FusString = "";

	/**
	 * Draws only while the console is enabled; every 10 frames the rate is recomputed, e.g. 10
	 * frames in 0.5 s gives 20, and blended 80/20 into the smoothed value; each string gets a
	 * shadow offset by 7.5% of the text size, at least 1 px.
	 */
	void Render_Fps(){
		if(mConsole == null || !mConsole.mEnabled){
			return;
		}
		if(Fps_CheckTime == 0){
			Fps_CheckTime = System.currentTimeMillis();
		}
		if(++Fps_NumFrames >= 10){
			long NowMs = System.currentTimeMillis();
			float ElapS = (float)(NowMs - Fps_CheckTime) / 1000.0f;
			Fps_Now = (float)Fps_NumFrames / ElapS;
			Fps_Fus = Fps_Fus * 0.8f + Fps_Now * 0.2f;
			Fps_NowString = String.format(Locale.US, "%.1f", Fps_Now);
			Fps_FusString = String.format(Locale.US, "%.1f", Fps_Fus);
			Fps_CheckTime = NowMs;
			Fps_NumFrames = 0;
		}
		Canvas c = mRenderCanvass[mRenderTarget];
		Paint p = WindowPaint;
		float UiScale = mUiScale;
		int x1 = Math.round(10 * UiScale);
		int y1 = Math.round(130 * UiScale);
		float TextS = 32 * UiScale;
		float TextD = TextS * 0.075f;
		int x2 = x1 + Math.max(1, Math.round(TextD));
		int y2 = y1 + Math.max(1, Math.round(TextD));
		int FusGap = Math.round(1.25f * TextS);
		int OldColor = p.getColor();
		p.setTextSize(TextS);
		// shadow, then text
		p.setColor(0xAA666666);
		Utils.DrawTextSingle(c, x2, y2, 0, Fps_NowString, p);
		p.setColor(0xFFFFFFFF);
		Utils.DrawTextSingle(c, x1, y1, 0, Fps_NowString, p);
		p.setColor(0xAA666666);
		Utils.DrawTextSingle(c, x2, y2 + FusGap, 0, Fps_FusString, p);
		p.setColor(0xFFFFFFFF);
		Utils.DrawTextSingle(c, x1, y1 + FusGap, 0, Fps_FusString, p);
		p.setColor(OldColor);
	}

	/**
	 * One-shot shape set by other code: Render_OvRect draws it on the next frame and then empties
	 * it.
	 */
	final Rect OvRect_Rect = new Rect();
	boolean OvRect_Fill = true, OvRect_Oval = false;
	int OvRect_Color = 0xFF000000;
	private final RectF OvRect_OvalTmp = new RectF();

	void Render_OvRect(){
		if(!OvRect_Rect.isEmpty()){
			Canvas c = mRenderCanvass[mRenderTarget];
			Paint p = WindowPaint;
			if(OvRect_Oval){
				OvRect_OvalTmp.set(OvRect_Rect);
				Paint.Style RStyle = OvRect_Fill ? Paint.Style.FILL : Paint.Style.STROKE;
				Paint.Style OStyle = p.getStyle();
				if(OStyle != RStyle){
					p.setStyle(RStyle);
				}
				p.setColor(OvRect_Color);
				c.drawOval(OvRect_OvalTmp, p);
				if(OStyle != RStyle){
					p.setStyle(OStyle);
				}
			}else{
				Utils.DrawRect(c, OvRect_Rect, OvRect_Color, OvRect_Fill, p);
			}
			OvRect_Rect.setEmpty();
		}
	}

	/**
	 * Drawn after the views, console and toasts: the saving tint, the one-shot shape, the touch
	 * ring, then the frame rate.
	 */
	void Render_Overlay(){
		if(AIdex.mSaving){
			int ww = WinW, wh = WinH;
			Utils.DrawRect(mRenderCanvass[mRenderTarget], 0, 0, ww, wh, 0x80FF8080, true, WindowPaint);
		}
		Render_OvRect();
		Render_TouchEffect();
		Render_Fps();
	}

	File mScreenCaptureFile;

	/**
	 * Holds mRenderLocker for the whole pass. During transition step 0 the views are skipped and
	 * only the outgoing effect is drawn; adding View_TransAniamteTime, not resetting, makes step 1
	 * start its timing where step 0 ended.
	 */
	void Render_Window() throws Exception{
		synchronized(mRenderLocker){
			if(mRenderBuffers[mRenderTarget] == null){
				return;
			}
			Time_UpdateWindowTime();
			if(mPlayingMovie){
				return;
			}
			long NowMs = System.currentTimeMillis();
			if(View_TransType != View_TransNone && View_TransStep == 0){
				// 视图切换效果
				if(View_TransTime == 0){
					View_TransTime = NowMs;
				}
				long Ms = NowMs - View_TransTime;
				if(Ms >= View_TransAniamteTime){
					View_TransStep = 1;
					View_TransTime += View_TransAniamteTime;
				}else{
					float p = (float)Ms / (float)View_TransAniamteTime;
					float tr = Utils.AddTransition(Utils.Transition.DECELERATE, p);
					Render_ViewTransFx(true, View_TransFx, tr);
				}
			}
			if(View_TransType == View_TransNone || View_TransStep != 0){
				// 控件渲染
				for(int i = 0; i < mViews.size(); i++){
					AView V = mViews.get(i);
					if(AView.IsAlive(V)){
						Time_UpdateViewTime(V);
						int OFlags = V.PaintX.getFlags();
						V.Ctrl_Draw(mRenderCanvass[mRenderTarget], V.PaintX, V.UiRoot, V.UiDownGetUi());
						if(V.PaintX.getFlags() != OFlags){
							V.PaintX.setFlags(OFlags);
						}
						if(V.UiInvalidated){
							V.UiInvalidated = false;
							// Clearing the UI tree is posted to the handler rather than done
							// inside the render pass, and takes the render lock there.
							mHandler.post(new Runnable(){
								@Override
								public void run(){
									synchronized(mRenderLocker){
										V.UiRoot.Clear();
										V.UiDown = null;
									}
								}
							});
						}
					}
				}
				if(View_TransType != View_TransNone && View_TransStep == 1){
					// 视图切换效果
					NowMs = System.currentTimeMillis();
					if(View_TransTime == 0){
						View_TransTime = NowMs;
					}
					long Ms = NowMs - View_TransTime;
					if(Ms >= View_TransAniamteTime){
						View_TransType = View_TransNone;
						View_TransStep = 0;
						View_TransTime = 0;
					}else{
						float p = (float)Ms / (float)View_TransAniamteTime;
						float tr = Utils.AddTransition(Utils.Transition.DECELERATE, p);
						Render_ViewTransFx(false, View_TransFx, tr);
					}
				}
			}
			// The request is taken and cleared before writing, so a failed save is not retried
			// each frame; a partly written file is deleted.
			if(mScreenCaptureFile != null){
				File TheFile = mScreenCaptureFile;
				mScreenCaptureFile = null;
				FileOutputStream os = null;
				try{
					TheFile.getParentFile().mkdirs();
					os = new FileOutputStream(TheFile);
					mRenderBuffers[mRenderTarget].compress(Bitmap.CompressFormat.PNG, 100, os);
					AToast.Show(TheFile.getName() + " saved");
				}catch(Exception e){
					if(TheFile.exists()) TheFile.delete();
					AToast.ShowEx(TheFile.getName() + " failed to save", Color.RED);
				}finally{
					Utils.ForceClose(os);
				}
			}
			// Console
			mConsole.Render(mRenderCanvass[mRenderTarget]);
			// AToast
			AToast.Draw(mRenderCanvass[mRenderTarget], WinW, WinH);
			// Overlay
			Render_Overlay();
		}
	}

	int WinW, WinH;

	/**
	 * Reads mViews without locking; callers need mRenderLocker if other threads may change the
	 * stack.
	 */
	int View_NumViews(){
		return mViews.size();
	}

	AView View_GetView(int Index) {
		return mViews.get(Index);
	}

	/**
	 * Returns the first view with a matching id, searching from the bottom of the stack.
	 */
	AView View_FindView(int ViewId){
		synchronized(mRenderLocker){
			int NumViews = mViews.size();
			for(int i = 0; i < NumViews; i++){
				AView V = mViews.get(i);
				if(V.mViewId == ViewId){
					return V;
				}
			}
			return null;
		}
	}

	AView View_TopView(){
		synchronized(mRenderLocker){
			int NumViews = mViews.size();
			return (NumViews > 0) ? mViews.get(NumViews - 1) : null;
		}
	}

	/**
	 * Copies the current render target into the temp buffer as the outgoing image and restarts the
	 * phase timer; does nothing when effects are off.
	 */
	void View_TransStart(int TransType){
		if(View_TransFx == View_TransFxNone){
			return;
		}
		View_TransType = TransType;
		View_TransStep = 0;
		if(View_TransType != View_TransNone){
			mTempCanvas.drawBitmap(mRenderBuffers[mRenderTarget], 0, 0, WindowPaint);
		}
		View_TransTime = 0;
	}

	/**
	 * Returns false for every id, so each add, pop and replace starts its transition.
	 */
	private static boolean View_ShouldSuppressTransFx(int ViewId){
		return false;
	}

	void View_Replace(boolean SafeCall, final AView NewView){
		View_ReplaceEx(View_TransReplace, SafeCall, NewView);
	}

	/**
	 * Existing views are marked finalized at once, but removal happens in Routine: posted to the
	 * handler when SafeCall is true, otherwise passed to Utils.RunOnMainThread.
	 */
	void View_ReplaceEx(int TransType, boolean SafeCall, final AView NewView){
		if(Config.logging) TLog.i("View_Replace: " + ((NewView != null) ? NewView.mViewId : -1));
		if(!View_ShouldSuppressTransFx((NewView != null) ? NewView.mViewId : -1)){
			View_TransStart(TransType);
		}
		synchronized(mRenderLocker){ for(AView V : mViews) V.mFinalized = true; }
		final Runnable Routine = new Runnable(){
			@Override
			public void run(){
				synchronized(mRenderLocker){
					try{
						int NumViews;
						// Views are destroyed from the top down; an exception ends the loop and
						// leaves the remaining views in the stack.
						while((NumViews = mViews.size()) > 0){
							int iView = NumViews - 1;
							AView V = mViews.get(iView);
							V.Ctrl_Destroy();
							mViews.remove(iView);
						}
						// A null NewView leaves the stack empty.
						if(NewView != null){
							mViews.add(NewView);
							NewView.Ctrl_CreateAndLayout(false);
						}
					}catch(Exception e){
						TLog.logException(e);
					}
				}
			}
		};
		if(SafeCall){
			mHandler.post(Routine);
		}else{
			Utils.RunOnMainThread(mHandler, Routine);
		}
	}
	
	boolean View_IsView(int ViewId){
		return View_FindView(ViewId) != null;
	}
	
	boolean View_IsView(AView V){
		synchronized(mRenderLocker){
			return mViews.contains(V);
		}
	}

	boolean View_IsTop(AView V){
		return View_TopView() == V;
	}
	
	boolean View_IsTop(int ViewId){
		AView V = View_TopView();
		return V != null && V.mViewId == ViewId;
	}
	
	void View_Add(boolean SafeCall, final AView NewView){
		View_AddEx(View_TransAdd, SafeCall, NewView);
	}
	
	/**
	 * Pushes NewView as the new top and lays it out inside the routine, under mRenderLocker.
	 */
	void View_AddEx(int TransType, boolean SafeCall, final AView NewView){
		if(Config.logging) TLog.i("View_Add: " + NewView.mViewId);
		if(!View_ShouldSuppressTransFx(NewView.mViewId)){
			View_TransStart(TransType);
		}
		final Runnable Routine = new Runnable(){
			@Override
			public void run(){
				synchronized(mRenderLocker){
					try{
						mViews.add(NewView);
						NewView.Ctrl_CreateAndLayout(false);
					}catch(Exception e){
						TLog.logException(e);
					}
				}
			}
		};
		if(SafeCall){
			mHandler.post(Routine);
		}else{
			Utils.RunOnMainThread(mHandler, Routine);
		}
	}
	
	void View_Pop(boolean SafeCall, AView PopView){
		View_PopEx(View_TransPop, SafeCall, PopView);
	}
	
	/**
	 * Removes that exact view wherever it sits in the stack, not only the top.
	 */
	void View_PopEx(int TransType, boolean SafeCall, final AView PopView){
		if(Config.logging) TLog.i("View_Pop: " + PopView.mViewId);
		if(!View_ShouldSuppressTransFx(PopView.mViewId)){
			View_TransStart(TransType);
		}
		synchronized(mRenderLocker){ PopView.mFinalized = true; }
		final Runnable Routine = new Runnable(){
			@Override
			public void run(){
				synchronized(mRenderLocker){
					try{
						PopView.Ctrl_Destroy();
						mViews.remove(PopView);
					}catch(Exception e){
						TLog.logException(e);
					}
				}
			}
		};
		if(SafeCall){
			mHandler.post(Routine);
		}else{
			Utils.RunOnMainThread(mHandler, Routine);
		}
	}

	/**
	 * Same teardown as View_ReplaceEx but without adding a view or starting a transition.
	 */
	void View_PopAll(boolean SafeCall){
		synchronized(mRenderLocker){
			for(AView V : mViews){
				V.mFinalized = true;
			}
		}
		final Runnable Routine = new Runnable(){
			@Override
			public void run(){
				synchronized(mRenderLocker){
					try{
						int NumViews;
						while((NumViews = mViews.size()) > 0){
							int iView = NumViews - 1;
							AView V = mViews.get(iView);
							V.Ctrl_Destroy();
							mViews.remove(iView);
						}
					}catch(Exception e){
						TLog.logException(e);
					}
				}
			}
		};
		if(SafeCall){
			mHandler.post(Routine);
		}else{
			Utils.RunOnMainThread(mHandler, Routine);
		}
	}
}
