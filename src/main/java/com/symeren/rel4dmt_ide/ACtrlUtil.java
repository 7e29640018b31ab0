/*
 * Static drawing helpers for an Android canvas UI that render buttons, labels, touch markers and
 * scroll bar thumbs, with sizes scaled to the window. Create must run first, because the depth,
 * corner and blur metrics come from the window's shorter side. Button calls lead to CmdButton,
 * which works out colors from Push and then draws in one of two styles: a flat style of offset
 * rectangles, or a rounded style with a blurred shadow. For text, BreakText measures lines into an
 * AdvBrokenText, and DrawBrokenText then sizes and centres them. Style fields are shared statics
 * that Save and Load push and pop, and the line buffer is one shared object guarded by a lock.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;

class ACtrlUtil {

	/**
	 * Set by Create from the window's shorter side, so it stays zero until Create has run.
	 */
	static float ButtonMaxDepth;					// 按下时的最大高度 (0.5%)
	static float ButtonMaxRound;					// 最大圆角 (0.5%)
	/**
	 * GetBlurForCtrl picks the smaller blur when a button's shorter side is at most this value;
	 * for a 1080-pixel short side the threshold is 32.4.
	 */
	static float ButtonBlurShortDetect;				// 模糊边界检测

	/**
	 * Set by Create to 3% of the window height, so a height of 1920 gives 57.6.
	 */
	static float UiButtonMaxTextSize;				// UI按钮最大字体大小

	/**
	 * A seventeenth nested Save without a Load throws.
	 */
	static final int SaveStackMax = 16;
	/**
	 * Next free slot, which equals the number of Save calls not yet matched by a Load.
	 */
	static int SaveStackPos = 0;
	/**
	 * Each saved style field has its own array, and all of them are indexed by the same stack
	 * slot.
	 */
	static float[] ss_mButtonMaxTextSize = new float[SaveStackMax];
	static int[] ss_ButtonFlatColor = new int[SaveStackMax];
	static int[] ss_ButtonPushColor = new int[SaveStackMax];
	static int[] ss_ButtonShadowColor = new int[SaveStackMax];
	static int[] ss_ButtonTextColor = new int[SaveStackMax];
	static int[] ss_LabelFlatColor = new int[SaveStackMax];
	static int[] ss_LabelTextColor = new int[SaveStackMax];

	static int ButtonFlatColor = 0xFFE8E8E8;	// 未按下颜色
	/**
	 * Read only when a button's FlatColor equals ButtonFlatColor; any other flat color gets a
	 * darkened push color computed inside CmdButton.
	 */
	static int ButtonPushColor = 0xFFDDDDDD;	// 按下颜色 (根据ButtonFlatColor自动适配)
	static int ButtonShadowColor = 0x66000000;		// 阴影颜色
	static int ButtonTextColor = 0xFF000000;	// 按钮字体颜色
	static int LabelFlatColor = 0x00000000;			// 标签背景颜色
	/**
	 * Copied once when the class initializes, so later changes to ButtonTextColor are not carried
	 * over.
	 */
	static int LabelTextColor = ButtonTextColor;	// 标签字体颜色

	/**
	 * Both AutoReset values are cleared after every CmdButton draw, so each one affects only the
	 * next button drawn.
	 */
	static float AutoResetMaxTextSize = 0;			// 非0的话 ButtonMaxTextSize := AutoResetMaxTextSize
	static float AutoResetUserTextSize = 0;			// 用户文字大小设置

	/**
	 * CmdButton restores this value after applying an AutoResetMaxTextSize override. With the
	 * large default, half of the button height is what limits text size.
	 */
	static float mButtonMaxTextSize = 32767.0f;		// 按钮文字最大大小

	/**
	 * One buffer is shared by every button text draw; CmdButton locks on it while it breaks and
	 * draws the text.
	 */
	private static final AdvBrokenText mButtonBrokenText = new AdvBrokenText();
	private static final int[] mButtonTextLineEnds = new int[32];

	/**
	 * When true, CmdButton uses the flat offset-rectangle path; when false, it uses rounded faces
	 * with a blurred shadow and shrinks the face when pressed.
	 */
	static boolean SlickUi = true;					// UI简约化
	
	
	/**
	 * Example: a 1080x1920 window gives WinSSide 1080, ButtonMaxDepth 5.4, ButtonMaxRound 5.4 and
	 * ButtonBlurShortDetect 32.4.
	 */
	static void Create(int ww, int wh) {
		ACtrlUtil.ww = ww;
		ACtrlUtil.wh = wh;

		WinSSide = Math.min(ww, wh);
		WinLSide = Math.max(ww, wh);

		ButtonMaxDepth = WinSSide * 0.005f;
		ButtonMaxRound = WinSSide * 0.005f;
		ButtonBlurShortDetect = WinSSide * 0.030f;

		UiButtonMaxTextSize = wh * 0.1f * 0.3f;
	
	}

	/**
	 * The next GetBlurForCtrl call rebuilds both filters, using the short side passed at that
	 * time.
	 */
	static void Destroy() {
		mBlurForCtrl = null;
		mBlurForMini = null;
	}
	
	/**
	 * Draws a white disc of diameter Size at opacity Alpha. Above alpha 192, a dark shadow is
	 * drawn first, offset by 2.5% of Size and 5% larger.
	 */
	static void TouchCircle(Canvas c, Paint p, float x, float y, float Size, float Alpha) {
		int iAlpha;

		float Off;
		int iAlphaShadow;
		
		float r = 0.5f * Size;
		
		// An Alpha of zero or less returns without drawing; values above 1 clamp to 255.
		iAlpha = Math.min(255, Math.round(Alpha * 255.0f));
		if (iAlpha <= 0) {
			return;
		}
		
		if (iAlpha >= 192) {
			Off = 0.025f * Size;
			// The shadow alpha ramps from 0 to 51 as iAlpha goes from 192 to 255; for example, 224
			// gives 32*51/63 = 25.
			iAlphaShadow = (iAlpha - 192) * 51 / (255 - 192);
			p.setColor((iAlphaShadow << 24) | 0x000000);
			c.drawCircle(x + Off, y + Off, r * 1.05f, p);
		}
		
		p.setColor((iAlpha << 24) | 0xFFFFFF);
		c.drawCircle(x, y, r, p);
	}
	
	/**
	 * Pushes the colors and the button text size limit. SlickUi and the AutoReset values are not
	 * saved, and each Save needs a matching Load.
	 */
	static void Save() {
		if (SaveStackPos >= SaveStackMax) {
			throw new RuntimeException("SaveStack overflow");
		}
		
		// Post-increment: slot i is filled and SaveStackPos then points past it.
		int i = SaveStackPos++;
		
		ss_mButtonMaxTextSize[i] = mButtonMaxTextSize;
		
		ss_ButtonFlatColor[i] = ButtonFlatColor;
		ss_ButtonPushColor[i] = ButtonPushColor;
		ss_ButtonShadowColor[i] = ButtonShadowColor;
		ss_ButtonTextColor[i] = ButtonTextColor;
		
		ss_LabelFlatColor[i] = LabelFlatColor;
		ss_LabelTextColor[i] = LabelTextColor;
	}

	/**
	 * Restores the fields from the most recent Save, so nested Save/Load pairs unwind in reverse
	 * order.
	 */
	static void Load() {
		if (SaveStackPos <= 0) {
			throw new RuntimeException("SaveStack underflow");
		}
		
		int i = --SaveStackPos;
		
		mButtonMaxTextSize = ss_mButtonMaxTextSize[i];
		
		ButtonFlatColor = ss_ButtonFlatColor[i];
		ButtonPushColor = ss_ButtonPushColor[i];
		ButtonShadowColor = ss_ButtonShadowColor[i];
		ButtonTextColor = ss_ButtonTextColor[i];
		
		LabelFlatColor = ss_LabelFlatColor[i];
		LabelTextColor = ss_LabelTextColor[i];
	}

	/**
	 * Holds BreakText's result: the text, the end offset of each line, the line count, and the
	 * widest line measured in logical character units.
	 */
	static class AdvBrokenText {
		CharSequence Text;	

		boolean FixedWidthFont;

		int[] LineEnds;	
		int NumLines;	

		float LogicalHorizChars;
	}

	/**
	 * Splits Text with Utils.SplitStringLines2 and measures each line: characters below 128 count
	 * as AsciiWidth and all others count as 1.0. For example, "OK" in fixed width measures 1.0,
	 * while two non-ASCII characters measure 2.0.
	 */
	static void BreakText(CharSequence Text, AdvBrokenText Out, boolean FixedWidthFont, int[] LineEnds) {
		int Line;
		int NumLines;

		int Len;
		float NumLogicalChars, LogicalHorizChars;

		int Pos;
		int End;
		int i;

		char ch;

		float AsciiWidth;

		// A null buffer is replaced by a new 32-entry array, and Out keeps that array.
		if (LineEnds == null) {
			LineEnds = new int[32];
		}

		Out.Text = Text;
		Out.FixedWidthFont = FixedWidthFont;
		Out.LineEnds = LineEnds;

		if (FixedWidthFont) {
			AsciiWidth = 0.5f;
		} else {
			AsciiWidth = 0.6f;
		}

		
		Pos = 0;
		End = 0;
		Len = Text.length();
		NumLines = Utils.SplitStringLines2(Text, Pos, Len, LineEnds);
		LogicalHorizChars = 0.0f;

		for (Line = 0; Line < NumLines; Line ++) {
			End = LineEnds[Line];

			// CR and LF characters at the start of a line are skipped so they are not counted in
			// its width.
			while (Pos < End) {
				ch = Text.charAt(Pos);
				if (ch == '\r' || ch == '\n') {
					Pos += 1;
				} else {
					break;	
				}
			}

			// 跳过行首的 `颜色` 标记
			if (Pos < End && Text.charAt(Pos) == '`') {
				// If the closing backtick is missing, the tag consumes the rest of the line and
				// the line measures zero.
				Pos += 1;
				while (Pos < End) {
					if (Text.charAt(Pos) == '`') {
						Pos += 1;
						break;
					} else {
						Pos += 1;
					}
				}
			}

			// A line that is empty after skipping adds no width but still counts toward NumLines.
			NumLogicalChars = 0.0f;
			if (Pos < End) {
				for (i = Pos; i < End; i ++) {
					NumLogicalChars += (Text.charAt(i) < 128) ? AsciiWidth : 1.0f;
				}
				if (LogicalHorizChars < NumLogicalChars) {
					LogicalHorizChars = NumLogicalChars;
				}
			}
			Pos = End;
		}

		Out.NumLines = NumLines;
		Out.LogicalHorizChars = LogicalHorizChars;
	}
	
	/**
	 * Fits the text inside the box minus its insets. Each row gets 1.1 text heights, and the
	 * widest line gets 1.025 times its width; the smaller size, capped at MaxTextSizeUser, wins.
	 * Example: a 200x60 box with 2 lines and widest 4.0 gives vertical 27.27 and horizontal 48.78,
	 * so the size is 27.27.
	 */
	static void DrawBrokenText(Canvas c, Paint p, AdvBrokenText In, float l, float t, float r, float b, float InsetX, float InsetY, float MaxTextSizeUser) {

		float MaxTextSizeVert;
		float MaxTextSizeHorz;
		float ReqBodySpaceH;
		float Body0Y;
		float BodyX;
		float bx, by;

		float TextSize;

		float TextOutDraftY;

		int Line;
		int Pos;
		int End;

		char ch;

		int colorStart;
		int color, orgColor;
		
		l += InsetX; r -= InsetX;
		t += InsetY; b -= InsetY;

		MaxTextSizeVert = (b - t) / In.NumLines / 1.1f;
		// If every line is empty, LogicalHorizChars is 0, this limit becomes infinite, and the
		// vertical limit decides the size.
		MaxTextSizeHorz = (r - l) / In.LogicalHorizChars / 1.025f;
		TextSize = Math.min(MaxTextSizeVert, MaxTextSizeHorz);
		if (TextSize > MaxTextSizeUser) {
			TextSize = MaxTextSizeUser;
		}
		p.setTextSize(TextSize);

		Pos = 0;
		End = In.Text.length();

		// The row pitch uses MaxTextSizeVert rather than TextSize, so rows keep even spacing when
		// width limits the size. This block height is (b - t) minus 0.1 times the vertical size,
		// which puts Body0Y at t + 0.05*MaxTextSizeVert.
		ReqBodySpaceH = MaxTextSizeVert * 1.1f * In.NumLines - 0.1f * MaxTextSizeVert;
		Body0Y = t + (b - t - ReqBodySpaceH) * 0.5f;
		
		// Centres the smaller TextSize inside each row, then adds the baseline anchor.
		TextOutDraftY = (MaxTextSizeVert - TextSize) * 0.5f + Utils.GetTextDrawYAnchorEx(0.0f, 0, p);
		BodyX = (r + l - 1.0f) * 0.5f;

		Paint.Align OAlign = p.getTextAlign();
		p.setTextAlign(Paint.Align.CENTER);
		// An empty `` tag restores this original color; any other tag stays in effect for later
		// lines until it is changed.
		orgColor = p.getColor();
		for (Line = 0; Line < In.NumLines; Line ++) {
			End = In.LineEnds[Line];

			while (Pos < End) {
				ch = In.Text.charAt(Pos);
				if (ch == '\r' || ch == '\n') {
					Pos += 1;
				} else {
					break;	
				}
			}

			// 行首的 `RRGGBB` 或 `AARRGGBB` 设置颜色，`` 恢复原色
			if (Pos < End && In.Text.charAt(Pos) == '`') {
				Pos += 1;
				colorStart = Pos;
				while (Pos < End) {
					if (In.Text.charAt(Pos) == '`') {
						break;
					} else {
						Pos += 1;
					}
				}
				// Steps past the closing backtick only if one was found before End.
				if (Pos < End) {
					Pos += 1;	
				}

				// When no closing backtick is found, colorLen becomes negative and the color is
				// left unchanged; lengths other than 0, 6 or 8 also leave it unchanged.
				int colorEnd = In.Text.charAt(Pos - 1) == '`' ? Pos - 1 : -1;
				int colorLen = colorEnd - colorStart;

				if (colorLen == 0) {
					p.setColor(orgColor);
				} else if (colorLen == 6 || colorLen == 8) {
					color = 0;
					// Hex digits are read from high to low, and letters are case-folded with |
					// 0x20; for example, `ff0000` gives 0x00FF0000.
					for (int i = 0; i < colorLen; i++) {
						ch = In.Text.charAt(colorStart + i);
						if (ch >= '0' && ch <= '9') {
							color = (color << 4) | (ch - '0');
						} else {
							color = (color << 4) | ((ch | 0x20) - 'a' + 10);
						}
					}
					if (colorLen == 6) {
						// Six digits take their alpha from the original paint color, while eight
						// digits set alpha directly.
						color |= orgColor & 0xFF000000;
					}
					p.setColor(color);
				}
			}
			// A line holding only a tag draws nothing but still takes up its row, so later lines
			// keep their positions.
			if (Pos < End) {
				bx = BodyX;
				by =  Body0Y + MaxTextSizeVert * 1.1f * Line + TextOutDraftY;
				c.drawText(In.Text, Pos, End, bx, by, p);
			}
			Pos = End;
		}
		p.setTextAlign(OAlign);
	}

	/**
	 * Built on the first GetBlurForCtrl call and set back to null by Destroy.
	 */
	static BlurMaskFilter mBlurForCtrl, mBlurForMini;

	/**
	 * The blur radii come from the ShortSide of the first call after creation or Destroy; later
	 * calls only choose between the two. For example, a first ShortSide of 100 fixes the radii at
	 * 0.5 and 0.3.
	 */
	static BlurMaskFilter GetBlurForCtrl(float ShortSide) {
		if (mBlurForCtrl == null) {
			mBlurForCtrl = new BlurMaskFilter(ShortSide * 0.005f, BlurMaskFilter.Blur.NORMAL);
		}
		if (mBlurForMini == null) {
			mBlurForMini = new BlurMaskFilter(ShortSide * 0.003f, BlurMaskFilter.Blur.NORMAL);
		}
		return (ShortSide <= ButtonBlurShortDetect) ? mBlurForMini : mBlurForCtrl;
	}

	/**
	 * A Cmd of -1 means no hit region is registered.
	 */
	static void Button(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text, float Push) {
		CmdButton(c, p, null, null, -1, l, t, r, b, Text, Push);
	}

	static void Label(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text) {
		Label(c, p, l, t, r, b, Text, LabelFlatColor, LabelTextColor);
	}

	static void CmdButton(Canvas c, Paint p, UiSet UiRoot, ACtrl Ctrl, int Cmd, float l, float t, float r, float b, CharSequence Text, float Push) {
		CmdButton(c, p, UiRoot, Ctrl, Cmd, l, t, r, b, Text, Push, ButtonFlatColor, ButtonShadowColor, ButtonTextColor);
	}

	static void Button(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text, float Push, int FlatColor, int ShadowColor, int TextColor) {
		CmdButton(c, p, null, null, -1, l, t, r, b, Text, Push, FlatColor, ShadowColor, TextColor);
	}

	/**
	 * Set only while a Label is drawing, so CmdButton greys default text and adds a grey outline.
	 */
	private static boolean mButtonHintLabel = false;
	static void Label(Canvas c, Paint p, float l, float t, float r, float b, CharSequence Text, int FlatColor, int TextColor) {
		mButtonHintLabel = true;
		CmdButton(c, p, null, null, -1, l, t, r, b, Text, 0.0f, FlatColor, 0, TextColor);
		mButtonHintLabel = false;
	}

	/**
	 * Flat-style offsets in pixels: the shadow sits at +1, the released face at -2 and the pushed
	 * face at 0, so pressing closes the gap from 3 px to 1 px.
	 */
	static int __SlickUi_PushOffset(boolean Shadow, boolean Pushed) {
		if (Shadow) {
			return 1;	
		} else {
			if (Pushed) {
				return 0;	
			} else {
				return -2;	
			}
		}
	}

	/**
	 * When set, drawing is clipped to columns L..R over the full window height: everything in the
	 * flat style, only the face fill in the rounded style.
	 */
	static boolean mButtonHintFlatClip = false;
	static int mButtonHintFlatClipL = 0;
	static int mButtonHintFlatClipR = 0;
	static int WinSSide, WinLSide, ww, wh;

	/**
	 * Registers a hit rectangle when Cmd >= 0 and UiRoot is given, works out the fill and shadow
	 * colors from Push (0 for released, 1 for pushed), then draws the chosen style; both paths
	 * clear the AutoReset sizes.
	 */
	static void CmdButton(Canvas c, Paint p, UiSet UiRoot, ACtrl Ctrl, int Cmd, float l, float t, float r, float b, CharSequence Text, float Push, int FlatColor, int ShadowColor, int TextColor) {
		int Step;
		float x, y, xr, yr; 
		float cx, cy;
		float fl, ft, fr, fb;
		float Scale;

		float bw, bh;
		float BtnShort;
		float Round;
		float Depth, Depth1, Depth2;

		int PushColor;
		int FillColor;

		float ShadowAlpha;

		MaskFilter OFilter;

		if (Cmd >= 0) {
			if (UiRoot != null) {
				// The lookup keeps redraws of the same Ctrl and Cmd from adding further regions.
				if (UiRoot.FindFast(Ctrl, Cmd) == null) {
					UiRoot.Add(new RectF(l, t, r, b), Ctrl, Cmd);
				}
			}
		}

		bw = r - l;
		bh = b - t;

		if (Push <= 0.0f) {
			FillColor = FlatColor;
		} else {
			if (FlatColor != ButtonFlatColor) {
				// Custom colors are blended toward black with Utils.LerpColor while keeping their
				// own alpha.
				PushColor = (FlatColor & 0xFF000000) | Utils.LerpColor(FlatColor, 0x00000000, 13);
			} else {
				PushColor = ButtonPushColor;
			}
			if (Push >= 1.0f) {
				FillColor = PushColor;
			} else {
				FillColor = Utils.LerpColorAlpha(FlatColor, PushColor, Push);
			}
		}

		// Any fill that is fully transparent becomes 0, so the checks below treat it as no fill.
		if ((FillColor & 0xFF000000) == 0) {
			FillColor = 0x00000000;
		}

		if (ShadowColor != 0x00000000) {
			// Shadow alpha scales from 75% when released to 100% when pushed; for example, alpha
			// 0x66 (102) at Push 0 becomes 77. The clamps handle Push values outside 0 to 1.
			ShadowAlpha = 0.75f + 0.25f * Push;
			if (ShadowAlpha < 0) {
				ShadowAlpha = 0;
			}
			if (ShadowAlpha > 1) {
				ShadowAlpha = 1;
			}
			ShadowColor = (Math.round((ShadowColor >>> 24) * ShadowAlpha) << 24) | (ShadowColor & 0x00FFFFFF);
		}

		if (mButtonHintLabel) {
			// Only the default button text color is turned grey; colors passed in explicitly are
			// kept.
			if (TextColor == ButtonTextColor) {
				TextColor = 0xFF888888;	
			}
		}

		if (SlickUi) {
			int ShadOff, FlatOff;
			float flatBottom;
			boolean fixedWidth = true;
			AdvBrokenText brokenText;

			if (mButtonHintFlatClip) {
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(mButtonHintFlatClipL, 0, mButtonHintFlatClipR, wh);
			}

			ShadOff = 0;
			FlatOff = 0;
			flatBottom = b;

			// With no shadow, both offsets stay 0 and the face sits exactly on the given
			// rectangle.
			if (ShadowColor != 0x00000000) {
				boolean Pushed = Push > 0.0f;
				ShadOff = __SlickUi_PushOffset(true, Pushed);
				FlatOff = __SlickUi_PushOffset(false, Pushed);
				Utils.DrawRect(c, l + ShadOff, t + ShadOff, r + ShadOff, b + ShadOff, ShadowColor, true, p);
			}

			if (FillColor != 0x00000000) {
				Utils.DrawRect(c, l + FlatOff, t + FlatOff, r + FlatOff, flatBottom + FlatOff, FillColor, true, p);
			}

			if (mButtonHintLabel) {
				Utils.DrawRect(c, l + FlatOff, t + FlatOff, r + FlatOff, flatBottom + FlatOff, 0xFF888888, false, p);
			}

			if (Text != null) {
				if (TextColor != 0x00000000) {
					float ox, oy, otr, otb, oSize;

					ox = l + FlatOff; oy = t + FlatOff;
					otr = r + FlatOff; otb = flatBottom + FlatOff;
					oSize = 0.0f;	

					p.setColor(TextColor);

					float usedMaxTextSize;

					// Cannot recurrence
					synchronized (mButtonBrokenText) {
						usedMaxTextSize = mButtonMaxTextSize;

						if (AutoResetMaxTextSize != 0) {
							mButtonMaxTextSize = AutoResetMaxTextSize;
						}
						if (AutoResetUserTextSize == 0) {
							// By default text is at most half the button height, while a user size
							// may reach 95%; DrawBrokenText may shrink it further.
							oSize = Math.min(mButtonMaxTextSize, bh * 0.5f);
						} else {
							oSize = Math.min(AutoResetUserTextSize, bh * 0.95f);
						}

						BreakText(Text, mButtonBrokenText, fixedWidth, mButtonTextLineEnds);
						brokenText = mButtonBrokenText;
						// The insets are 5% of the width on each side and 10% of the height at top
						// and bottom.
						DrawBrokenText(c, p, brokenText, ox, oy, otr, otb, bw * 0.05f, bh * 0.1f, oSize);
						mButtonMaxTextSize = usedMaxTextSize;
					}
				}
			}

			// Cleared even when no text was drawn, so a pending size never carries over to another
			// button.
			AutoResetMaxTextSize = 0.0f;
			AutoResetUserTextSize = 0.0f;

			if (mButtonHintFlatClip) {
				c.restore();
			}

			return;
		}
		
		BtnShort = Math.min(bw, bh);
		// For a 200x50 button and a 1080 short side, Round = min(5.4, 2.5) = 2.5 and Depth1 =
		// min(5.4, 1.5) = 1.5.
		Round = Math.min(ButtonMaxRound, BtnShort * 0.05f);

		Depth1 = Math.min(ButtonMaxDepth, bh * 0.03f);
		Depth2 = Depth1 * 0.1f;

		// Depth falls to a tenth of its value as Push goes to 1, and Scale shrinks the button to
		// about 98%.
		Depth = Depth1 + (Depth2 - Depth1) * Push;
		
		Scale = 1.0f + (-0.01999998f) * Push;
		
		cx = 0.5f * (r + l - 1.0f); cy = 0.5f * (t + b - 1.0f);
		// Step 0 draws the shadow, so step 1 paints the face over it.
		for (Step = 0; Step < 2; Step ++) {
			x = cx; y = cy;
			switch (Step) {
			case 0:
				xr = 0.5f * bw * Scale;
				yr = 0.5f * bh * Scale;

				if (ShadowColor != 0x00000000) {
					y += Depth;

					// The paint's own mask filter is put back after the shadow so later draws are
					// not blurred.
					OFilter = p.getMaskFilter();
					p.setMaskFilter(GetBlurForCtrl(BtnShort));
					Utils.DrawRound(c, x - xr, y - yr, x + xr + 1, y + yr + 1, Round * Scale, ShadowColor, true, p);
					p.setMaskFilter(OFilter);
				}
				break;
			case 1:
				xr = 0.5f * bw * Scale;
				yr = 0.5f * bh * Scale;

				if (FillColor != 0x00000000 || mButtonHintLabel) {
					fl = x - xr; ft = y - yr;
					fr = x + xr + 1; fb = y + yr + 1;
					float RS = Round * Scale;

					if (FillColor != 0x00000000) {
						// In this style only the face fill is clipped; the shadow and the text are
						// not.
						if (mButtonHintFlatClip) {
							c.save(Canvas.CLIP_SAVE_FLAG);
							c.clipRect(mButtonHintFlatClipL, 0, mButtonHintFlatClipR, wh);
							Utils.DrawRound(c, fl, ft, fr, fb, RS, FillColor, true, p);
							c.restore();
						} else {
							Utils.DrawRound(c, fl, ft, fr, fb, RS, FillColor, true, p);
						}
					}

					if (mButtonHintLabel) {
						Utils.DrawRound(c, fl, ft, fr, fb, RS, 0xFF888888, false, p);
					}
				}

				if (Text != null) {
					float ox, oy, otr, otb, oSize;
					
					if (TextColor != 0x00000000) {
						ox = x - xr;
						oy = y - yr;
						otr = x + xr + 1;
						otb = y + yr + 1;

						oSize = 0.0f;	

						p.setColor(TextColor);

						float usedMaxTextSize;

						// Cannot recurrence
						synchronized (mButtonBrokenText) {
							usedMaxTextSize = mButtonMaxTextSize;

							if (AutoResetMaxTextSize != 0) {
								mButtonMaxTextSize = AutoResetMaxTextSize;
							}
							if (AutoResetUserTextSize == 0) {
								oSize = Math.min(mButtonMaxTextSize, bh * 0.5f);
							} else {
								oSize = Math.min(AutoResetUserTextSize, bh * 0.95f);
							}

							BreakText(Text, mButtonBrokenText, true, mButtonTextLineEnds);
							// The insets use the scaled size so the text shrinks along with the
							// pressed face.
							DrawBrokenText(c, p, mButtonBrokenText, ox, oy, otr, otb, bw * Scale * 0.05f, bh * Scale * 0.1f, oSize);
							mButtonMaxTextSize = usedMaxTextSize;
						}
					}
				}

				AutoResetMaxTextSize = 0.0f;
				AutoResetUserTextSize = 0.0f;

				break;
			}
		}
		
	}

	static void VScrollBar_Draw(Canvas c, Paint p, int l, int t, int r, int b, float Total, float PageS, float Value, float Alpha) {
		// A color of ~0 draws an opaque white thumb with its shadow enabled.
		VScrollBar_DrawEx(c, p, l, t, r, b, Total, PageS, Value, Alpha, ~0, true);
	}

	/**
	 * Draws only the thumb: its height is PageS/Total of the track, at least 15%, and Value moves
	 * it across the remaining pixels. For example, h 400, Total 1000, PageS 100 and Value 450 give
	 * BarH 60 (raised from 40), Max 340 and a top offset of 170.
	 */
	static void VScrollBar_DrawEx(Canvas c, Paint p, int l, int t, int r, int b, float Total, float PageS, float Value, float Alpha, int Color, boolean Shadow) {
		int iAlpha;
		int iAlphaShadow;
		int AlphaMask; 
		
		int w, h;
		
		int BarH, MinBarH;
		
		int Max;
		float ValueMax;
		
		float Radius;

		int Off;
		
		if (Alpha <= 0) {
			return;
		}

		iAlpha = Math.min(255, Math.round(255 * Alpha));
		AlphaMask = Utils.GetAlphaMask(iAlpha);

		if (PageS > Total) {
			PageS = Total;
		}
		
		
		w = r - l;
		h = b - t;

		MinBarH = Math.round(h * 0.15f);
		
		BarH = Math.round(h * PageS / Total);
		if (BarH < MinBarH) {
			BarH = MinBarH;
		}
		Max = h - BarH;
		ValueMax = Total - PageS;

		if (Value < 0) {
			Value = 0;
		}
		if (Value > ValueMax) {
			Value = ValueMax;
		}
		// When the content fits, the quotient is 0/0 = NaN and Math.round returns 0, which puts
		// the thumb at the top.
		t = t + Math.round(Max * Value / (Total - PageS));
		b = t + BarH;
		
		Radius = w * 0.5f;

		// The shadow offset is 20% of the thinner dimension, at least 1 px.
		Off = Math.max(1, Math.round(Math.min(w, h) * 0.2f));

		if (Shadow) {
			// The shadow appears only above alpha 176 and reaches 51 at full alpha; its RGB comes
			// from ButtonShadowColor.
			if (iAlpha >= 176) {
				iAlphaShadow = (iAlpha - 176) * 51 / (255 - 176);
				Utils.DrawRound(c, l + Off, t + Off, r + Off, b + Off, Radius, ((iAlphaShadow << 24) & 0xFF000000) | (ButtonShadowColor & 0x00FFFFFF), true, p);
			}
		}
		Utils.DrawRound(c, l, t, r, b, Radius, Color & AlphaMask, true, p);
	}
	
	/**
	 * Mirrors VScrollBar_DrawEx along the width, but with no color parameter, and it always tries
	 * to draw the shadow.
	 */
	static void HScrollBar_Draw(Canvas c, Paint p, int l, int t, int r, int b, float Total, float PageS, float Value, float Alpha) {
		int iAlpha;
		int iAlphaShadow;
		int AlphaMask;
		
		int w, h;
		
		int BarW, MinBarW;
		
		int Max;
		float ValueMax;
		
		float Radius;
		
		int Off;
		
		if (Alpha <= 0) {
			return;
		}
		
		iAlpha = Math.min(255, Math.round(255 * Alpha));
		AlphaMask = Utils.GetAlphaMask(iAlpha);
		
		if (PageS > Total) {
			PageS = Total;
		}
		
		h = b - t;
		w = r - l;
		
		MinBarW = Math.round(w * 0.15f);
		
		BarW = Math.round(w * PageS / Total);
		if (BarW < MinBarW) {
			BarW = MinBarW;
		}
		Max = w - BarW;
		ValueMax = Total - PageS;
		
		if (Value < 0) {
			Value = 0;
		}
		if (Value > ValueMax) {
			Value = ValueMax;
		}
		l = l + Math.round(Max * Value / (Total - PageS));
		r = l + BarW;
		
		Radius = h * 0.5f;
		
		Off = Math.max(1, Math.round(Math.min(w, h) * 0.2f));
		
		if (iAlpha >= 176) {
			iAlphaShadow = (iAlpha - 176) * 51 / (255 - 176);
			Utils.DrawRound(c, l + Off, t + Off, r + Off, b + Off, Radius, ((iAlphaShadow << 24) & 0xFF000000) | (ButtonShadowColor & 0x00FFFFFF), true, p);
		}
		Utils.DrawRound(c, l, t, r, b, Radius, AlphaMask & 0xFFFFFFFF, true, p);
	}
}
