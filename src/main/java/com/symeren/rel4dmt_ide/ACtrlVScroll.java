/*
 * A vertical scroll control that splits its rectangle into a client area and a button strip on the
 * right, and registers each as a UiSet under ids 0 and 1. A press on the button starts a gesture
 * in the owning view. Moves, ups and cancels are passed to the view, which reports back through
 * OnScroll with the absolute offset. On finish, OnScroll picks a whole-number target, adding fling
 * speed when the drag was fast enough, and clamps it. OnDraw then eases the offset toward that
 * target on each frame and copies it into both UiSets.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

class ACtrlVScroll extends ACtrl
{
	/**
	 * Scroll units per target step; at 1 the target and the UiSet offset are in the same units.
	 */
	private static final float CardStep = 1.0f;
	static final int Cmd_VScrollClient = 0, Cmd_VScrollButton = 1;
	AView mView;
	/**
	 * CardTarget holds zero or a negative value, so scrolling down stores offsets in the range
	 * from minus (mScrollSize minus visible height) up to 0.
	 */
	int mScrollSize, mButtonWidth, CardTarget, CardTargetBefore;
	private float	CardScroll;
	boolean	mScrollable;
	final Rect mRcClient = new Rect(), mRcButton = new Rect();
	static final int ScrollNumRecents = 3;
	final float[] ScrollRecentDatas = new float[ScrollNumRecents];
	final float[] ScrollRecentTimes = new float[ScrollNumRecents];
	private float mScrollAlpha = 1.0f;
	ACtrlVScroll(MainActivity _Acty, AView _View, int _CtrlId, int ButtonWidth)
	{
		super(_Acty, _CtrlId);
		mView = _View;
		mButtonWidth = ButtonWidth;
	}
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}
	/**
	 * Returns true only for a relayout that the base class accepted, after re-clamping the target
	 * to the new height.
	 */
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		if(!super.OnLayoutBegin(FirstLayout))
		{
			return false;
		}
		if(!FirstLayout)
		{
			OnChangeLayout();
			return true;
		}
		return false;
	}
	boolean OnTouch(SimpleTouch t)
	{
		// Returning false leaves the touch unconsumed, while a non-scrollable control still
		// consumes it and does nothing.
		if(!mView.Scroll_IsAvail(this))
		{
			return false;
		}
		if(!mScrollable)
		{
			return true;
		}
		UiSet UiRoot = mView.UiRoot, UiDown = mView.UiDown;
		if(t.IsDown())
		{
			if(!mView.Scroll_IsReady())
			{
				UiSet Group = UiRoot.FindFast(this, 1);
				// Only start scrolling when the press landed on this control's scroll button
				if(Group != null && UiDown != null && UiDown.Ctrl == this && UiDown.CtrlId == 1)
				{
					// Record the starting target and seed the sample buffers with the current
					// offset and time, so that the first velocity samples cover zero distance.
					CardTargetBefore = CardTarget;
					CardScroll = CardTarget;
					Group.ScrollY = CardTarget*CardStep;
					java.util.Arrays.fill(ScrollRecentDatas, Group.ScrollY);
					java.util.Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis()/1000f);
					mView.Scroll_Setup(this, t.X, t.Y, 0, 15*mWindow.mUiScale, 0, Group.ScrollY, 0, 2, AView.ScrollDirection.Vertical);
					TLog.e("Scroll_Setup()");
				}
			}
		}else if(t.IsUp() || t.IsCancel())
		{
			if(t.IsCancel())
			{
				TLog.e("Scroll_Cancel()");
				mView.Scroll_Cancel();
			}else
			{
				TLog.e("Scroll_Finish()");
				mView.Scroll_Finish();
			}
		}else if(t.IsMove())
		{
			mView.Scroll_Perform(t.X, t.Y);
		}
		return true;
	}
	/**
	 * Progress events push the newest offset into a three-slot sliding window. Finish sums only
	 * the sample pairs whose later sample is at most 0.1 s old. For example, CardScroll -3.2,
	 * DistSum -20 and TimeSum 0.05 give a speed of -400/s and round(-3.2 - 100 - 0.1) = -103,
	 * which is then clamped.
	 */
	void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir)
	{
		if(Ctrl != this)
		{
			super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
		}else
		{
			UiSet UiRoot = mView.UiRoot;
			UiSet Group = UiRoot.FindFast(this, 1);
			if(Group == null)
			{
				return;
			}
			float UiScale = mWindow.mUiScale, NowSecs;
			CardScroll = AbsY/CardStep;
			NowSecs = SystemClock.uptimeMillis()/1000f;
			if(State == AView.ScrollState.Progress)
			{
				for(int i = 1; i < ScrollNumRecents; i++)
				{
					ScrollRecentDatas[i-1] = ScrollRecentDatas[i];
					ScrollRecentTimes[i-1] = ScrollRecentTimes[i];
				}
				ScrollRecentDatas[ScrollNumRecents-1] = AbsY;
				ScrollRecentTimes[ScrollNumRecents-1] = NowSecs;
			}
			if(State == AView.ScrollState.Finish)
			{
				float DistSum = 0, TimeSum = 0;
				for(int i = 1; i < ScrollNumRecents; i++)
				{
					if(NowSecs-ScrollRecentTimes[i] > 0.1f)
					{
						continue;
					}
					float	Dist = ScrollRecentDatas[i]-ScrollRecentDatas[i-1];
					float	Time = ScrollRecentTimes[i]-ScrollRecentTimes[i-1];
					DistSum += Dist;
					TimeSum += Time;
				}
				float ManualScroll = CardScroll-CardTargetBefore;
				// A fling needs at least 0.75 units of travel from the start, at least 5 scaled
				// pixels of recent distance and a non-zero recent time. Otherwise a 0.5 nudge in
				// the direction of the drag settles the scroll: -3.4 with upward motion rounds to
				// -3 and with downward motion to -4.
				boolean UseSpeed = Math.abs(ManualScroll) >= 0.75f && Math.abs(DistSum) >= 5*UiScale && TimeSum >= 0.0001f;
				float OverScrollAmount = UseSpeed ? 0.1f : 0.5f;
				float OverScroll = DistSum >= 0 ? OverScrollAmount : -OverScrollAmount;
				if(UseSpeed)
				{
					float SpeedPerS = DistSum/TimeSum;
					final float CardSpeed = 0.25f;
					SpeedPerS /= CardStep;
					CardTarget = Math.round(CardScroll+CardSpeed*SpeedPerS+OverScroll);
					TLog.v(("Scroll [Ovr]: SS=" + CardTarget+", CS=" + CardScroll+", SPD=" + SpeedPerS+", OS=" + OverScroll));
				}else
				{
					CardTarget = Math.round(CardScroll+OverScroll);
					TLog.v(("Scroll [Man]: SS=" + CardTarget+", CS=" + CardScroll+", SPD=NONE"+", OS=" + OverScroll));
				}
				int _NumCards = mScrollSize, NumCardsVisible = NumCardsVisible();
				// Negate, clamp to 0..(size minus visible), then negate back. If the content is
				// shorter than the view, the upper bound is negative, so the second check leaves
				// 0.
				CardTarget = -CardTarget;
				if(CardTarget > _NumCards-NumCardsVisible)
				{
					CardTarget = _NumCards-NumCardsVisible;
				}
				if(CardTarget < 0)
				{
					CardTarget = 0;
				}
				CardTarget = -CardTarget;
				TLog.e("CardTarget="+CardTarget);
			}
		}
	}
	private int NumCardsVisible()
	{
		// The visible amount is the control's pixel height, so mScrollSize must be in the same
		// units.
		return mCtrlRect.height();
	}
	private void OnChangeLayout()
	{
		int _NumCards = mScrollSize, NumCardsVisible = NumCardsVisible();
		CardTarget = -CardTarget;
		if(CardTarget > _NumCards-NumCardsVisible)
		{
			CardTarget = _NumCards-NumCardsVisible;
		}
		if(CardTarget < 0)
		{
			CardTarget = 0;
		}
		CardTarget = -CardTarget;
		mScrollAlpha = 1;
	}
	UiSet GetClient()
	{
		// Returns null before the first draw registers the client UiSet.
		return mView == null ? null : mView.UiRoot.FindFast(this, Cmd_VScrollClient);
	}
	float GetScroll()
	{
		UiSet Client = GetClient();
		return Client == null ? 0 : Client.ScrollY;
	}
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		final Rect rc = mCtrlRectOut;
		UiSet Client, Button;
		if(mScrollable)
		{
			// The client and button UiSets are created only when they are not found, so their
			// rectangles come from the draw that created them.
			Client = UiRoot.FindFast(this, Cmd_VScrollClient);
			if(Client == null)
			{
				mRcClient.set(rc.left, rc.top, rc.right-mButtonWidth, rc.bottom);
				Client = UiRoot.Add(new RectF(mRcClient), this, Cmd_VScrollClient);
			}
			Button = UiRoot.FindFast(this, Cmd_VScrollButton);
			if(Button == null)
			{
				mRcButton.set(rc.right-mButtonWidth, rc.top, rc.right, rc.bottom);
				Button = UiRoot.Add(new RectF(mRcButton), this, Cmd_VScrollButton);
			}
			if(!mView.Scroll_IsDoing())
			{
				// While no gesture is active, the offset moves 15% of the remaining distance per
				// frame and snaps when it is within 0.01. From 0 toward -10 it goes to -1.5, then
				// to -2.775.
				final float DestScroll = CardTarget, StepRatio = 0.15f;
				float Delta = DestScroll-CardScroll;
				if(Math.abs(Delta) < 0.01f)
				{
					CardScroll = DestScroll;
				}else
				{
					CardScroll += Delta*StepRatio;
				}
			}
			Client.ScrollY = Button.ScrollY = CardScroll*CardStep;
			// Without a canvas or paint, only the scroll offsets are updated.
			if(c == null || p == null)
			{
				return;
			}
			mScrollAlpha = 1;
			int sl = mRcButton.left, st = mRcButton.top, sr = mRcButton.right, sb = mRcButton.bottom;
			Utils.DrawRect(c, sl, st, sr, sb, 0x22000000, true, p);
			// The inset is 10% of the button width with a minimum of 1 px, so a 30 px strip is
			// inset by 3 px.
			int Pad = Math.max(1, (sr-sl)*1/10);
			sl += Pad;
			sr -= Pad;
			st += Pad;
			sb -= Pad;
			// The negated offset gives the bar a non-negative position.
			ACtrlUtil.VScrollBar_DrawEx(c, p, sl, st, sr, sb, mScrollSize, NumCardsVisible(), -CardScroll, 1, ~0, false);
		}else
		{
			Client = UiRoot.FindFast(this, Cmd_VScrollClient);
			if(Client == null)
			{
				mRcClient.set(rc);
				Client = UiRoot.Add(new RectF(rc), this, Cmd_VScrollClient);
			}
		}
	}
}
