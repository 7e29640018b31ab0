/*
 * Keeps a static list of short on-screen messages that any caller can add and Draw renders each
 * frame, all under one shared lock. Each message fades in over its first 500 ms, stays fully
 * visible, fades out over its last 500 ms and is dropped at 2500 ms. The stack sits at the bottom
 * of the screen and slides up smoothly as new messages arrive, driven by a scroll value that eases
 * toward the next message ID.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

class AToast {
	// ===============================================================
	// constants
	// ===============================================================
	private static final int
		MsgInnTime = 500,
		MsgKeep = 2500,
		MsgOutTime = 500,
		MsgDefaultBColor = 0x88000000,
		MsgDefaultTColor = 0xffffffff;
	/**
	 * With false, messages stack upward from the bottom edge.
	 */
	private static final boolean
		MsgsAppearsFromTop = false;
	
	// ===============================================================
	// runtime state
	// ===============================================================
	static class Message {
		// basic members
		int MsgId, MsgTime;
		int MsgBColor, MsgTColor;
		String MsgText;
		// line break members
		int MsgNumLines;
		/**
		 * Filled on the first Draw; until then MsgNumLines stays 0, which Draw treats as "not yet
		 * broken into lines".
		 */
		int[] MsgLineEnds;
	}
	/**
	 * Always one past the newest message ID, and it is the target the scroll value eases toward.
	 */
	private static int
		MsgIdGen = 0;
	private static float MsgIdScroll = 0;
	/**
	 * Indexes line up with MsgHeights during a single Draw.
	 */
	private static ArrayList<Message> MsgArray = new ArrayList<>();	// not a queue
	private static Paint MsgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static int[] MsgLineEndsTmp = new int[64];
	/**
	 * Starts at 0, so the first Draw sees a huge elapsed time that the 100 ms clamp reduces.
	 */
	private static long MsgPrevTick;
	private static final Object Sync = new Object();
	private static int[] MsgHeights = new int[128];
	
	// ===============================================================
	// usage
	// ===============================================================
	static void Reset() {
		// IDs and scroll are reset together so the scroll target and the eased value stay in step.
		synchronized (Sync) {
			MsgIdGen = 0;
			MsgIdScroll = 0;
			// actual delete
			Clear();
		}
	}
	
	static void Show(String Text) {
		ShowEx(Text, MsgDefaultBColor, MsgDefaultTColor);
	}
	
	static void ShowEx(String Text, int TColor) {
		ShowEx(Text, MsgDefaultBColor, TColor);
	}
	
	static void ShowEx(String Text, int BColor, int TColor) {
		ShowComplex(false, Text, BColor, TColor);
	}
	
	static void Solo(String Text) {
		SoloEx(Text, MsgDefaultBColor, MsgDefaultTColor);
	}
	
	static void SoloEx(String Text, int TColor) {
		SoloEx(Text, MsgDefaultBColor, TColor);
	}
	
	static void SoloEx(String Text, int BColor, int TColor) {
		ShowComplex(true, Text, BColor, TColor);
	}
	
	static void ShowComplex(boolean Solo, String Text, int BColor, int TColor) {
		if (Solo) {
			// Clear takes the lock itself, so the solo clear and the later add are two separate
			// locked steps; a null text still clears.
			Clear();
		}
		if (Text == null) {
			return;
		}
		// sync
		synchronized (Sync) {
			// create complex message
			Message m = new Message();
			// basic
			m.MsgId = MsgIdGen++;
			m.MsgText = Text;
			m.MsgBColor = BColor;
			m.MsgTColor = TColor;
			// timing
			m.MsgTime = 0;
			// text breaking
			m.MsgNumLines = 0;
			MsgArray.add(m);
		}
	}
	
	static void Clear() {
		synchronized (Sync) {
			MsgArray.clear();
		}
	}
	
	static void Draw(Canvas c, int ww, int wh) {
		synchronized (Sync) {
			// get time passed since last call
			long NowMs = System.currentTimeMillis();
			long ElapsedLong = NowMs - MsgPrevTick;
			MsgPrevTick = NowMs;
			// clamp elapsed time
			int E = (ElapsedLong >= 100) ? 100 : (int) ElapsedLong;
			
			int NumMsgs = MsgArray.size();
			if (NumMsgs == 0) {
				return;
			}
			// commit paint state
			Paint p = MsgPaint;
			Typeface Oface = p.getTypeface();
			Typeface mTypefaceB = MainActivity.mTypefaceB.get();
			if (Oface != mTypefaceB) {
				p.setTypeface(mTypefaceB);
			}
			// metrics
			float TextS = 0.04f * (AWindow.WinLandscape ? wh : ww);
			p.setTextSize(TextS);
			int MaxTextW = Math.round(ww * (AWindow.WinLandscape ? 0.6f : 0.85f));
			float TextSpacing = TextS * 1.1f;
			// vertical metrics (inside line spacing)
			float TextGap = TextS * 0.1f;
			int RectInnW = Math.round(TextS);
			int RectW = RectInnW + MaxTextW + RectInnW;
			int RectInnH = Math.round(TextS * 0.75f);
			int RectGapH = Math.round(TextS * 0.25f);
			// step time for every message and calculate it's height
			int TotalH = 0;
			for (int i = 0; i < NumMsgs; i++) {
				Message m = MsgArray.get(i);
				m.MsgTime += E;
				// Expired messages are removed in place; i and NumMsgs step back so the next
				// message is not skipped and MsgHeights stays aligned with the list.
				if (m.MsgTime >= MsgKeep) {
					//TODO may be avoided by using a queue
					MsgArray.remove(i);
					i--;
					NumMsgs--;
					continue;
				}
				// break text into lines once
				if (m.MsgNumLines == 0) {
					// Lines are broken only once, at the width in use at that first draw, and stay
					// as first computed.
					m.MsgNumLines = Utils.BreakText(m.MsgText, 0, m.MsgText.length(), MaxTextW, MsgLineEndsTmp, p);
					m.MsgLineEnds = new int[m.MsgNumLines];
					System.arraycopy(MsgLineEndsTmp, 0, m.MsgLineEnds, 0, m.MsgNumLines);
				}
				int TextH = Math.round((m.MsgNumLines * TextSpacing) - TextGap);
				// Each height includes the gap above the box plus inner padding top and bottom.
				MsgHeights[i] = RectGapH + RectInnH + TextH + RectInnH;
				TotalH += MsgHeights[i];
			}
			// quick escape
			if (NumMsgs == 0) {
				if (Oface != mTypefaceB) {
					p.setTypeface(Oface);
				}
				return;
			}
			// calculate id scroll
			{
				// The scroll value moves a third of the way to MsgIdGen each frame and snaps onto
				// it within 0.005.
				float ScrTarget = MsgIdGen;
				float ScrDelta = ScrTarget - MsgIdScroll;
				if (Math.abs(ScrDelta) <= 0.005f) {
					MsgIdScroll = ScrTarget;
				} else {
					MsgIdScroll += ScrDelta * 0.333f;
				}
			}
			int ScrIdI = (int) Math.floor(MsgIdScroll);
			float ScrIdF = MsgIdScroll - ScrIdI;
			// find max scroll in pixels (if more than one)
			int VisibleH = 0;
			// Sums the full heights of messages whose ID is below the whole part of the scroll,
			// plus the fractional share of the message whose ID equals it.
			for (int i = 0; i < NumMsgs; i++) {
				Message m = MsgArray.get(i);
				if (m.MsgId < ScrIdI) {
					VisibleH += MsgHeights[i];
				} else if (m.MsgId == ScrIdI) {
					VisibleH += (MsgHeights[i] * ScrIdF);
					break;
				} else {
					// might scroll until here only
					break;
				}
			}
			// apply scroll
			final boolean Upward = !MsgsAppearsFromTop;
			// For upward stacking the first message's top ends at wh minus VisibleH; once the
			// scroll settles every ID is below it and the stack bottom meets the screen bottom,
			// while a new message raises TotalH before VisibleH, so it starts below the edge and
			// slides up.
			int MsgT = Upward ? (wh - TotalH) : 0;
			MsgT += Upward ? (TotalH - VisibleH) : -(TotalH - VisibleH);
			
			for (int i = 0; i < NumMsgs; i++) {
				Message m = MsgArray.get(i);
				int MsgB = MsgT + MsgHeights[i];
				// quick escape
				if (MsgT >= wh || MsgB <= 0) {
					MsgT = MsgB;
					continue;
				}
				// transition
				float alpha;
				// Fade in: at 250 ms alpha is 0.5; fade out: at 2250 ms OutElap is 250, so alpha
				// is again 0.5.
				if (m.MsgTime < MsgInnTime) {
					alpha = (float) m.MsgTime / MsgInnTime;
				} else {
					int OutElap = m.MsgTime - MsgKeep + MsgOutTime;
					if (OutElap > 0) {
						alpha = 1 - ((float) OutElap / MsgOutTime);
					} else {
						alpha = 1;
					}
				}
				if (alpha != 1) {
					alpha = Utils.AddTransition(Utils.Transition.DECELERATE, alpha);
				}
				int TAlpha = Math.round((m.MsgTColor >>> 24) * alpha);
				// Backgrounds are drawn at three quarters of their alpha, so the default 0x88
				// (136) becomes 102 at full fade.
				int BAlpha = Math.round((m.MsgBColor >>> 24) * alpha * 0.75f);
				// draw background
				int TextH = Math.round((m.MsgNumLines * TextSpacing) - TextGap);
				int RectH = RectInnH + TextH + RectInnH;
				int RectL = (ww - RectW) / 2;
				int RectT = MsgT + 0;
				Utils.DrawRound(c, RectL, RectT, RectL + RectW, RectT + RectH, RectInnH, (BAlpha << 24) | (m.MsgBColor & 0x00ffffff), true, p);
				// draw text
				p.setColor((TAlpha << 24) | (m.MsgTColor & 0x00ffffff));
				Utils.DrawTextMulti2(c, 0.5f * ww, RectT + RectInnH, 1, m.MsgText, m.MsgLineEnds, m.MsgNumLines, 1.1f, p);
				// next!
				MsgT = MsgB;
			}
			// end paint state
			if (Oface != mTypefaceB) {
				// The original typeface is restored on every exit after the swap.
				p.setTypeface(Oface);
			}
		}
	}
}
