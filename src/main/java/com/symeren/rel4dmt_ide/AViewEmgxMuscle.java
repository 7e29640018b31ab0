/*
 * Shows a full-screen picker where the user chooses a muscle and a side (Left or Right) for the
 * APageEmgx page that opened it. Every choice is reported back at once through OnSelectMuscle.
 * OnDraw paints the background, title and body images, the two direction buttons, two columns of
 * ten muscle buttons and the Delete and Close buttons. Each button's rectangle is registered with
 * UiRoot under this view and its command id, and taps on those rectangles arrive in OnCommand.
 * _muscle and _muscleDir are shared by OnCommand, which changes them, and OnDraw, which highlights
 * the matching buttons from them.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
class AViewEmgxMuscle extends AView {
	/**
	 * Fixed command ids sit below Cmd_Muscle0, so they never fall in the muscle range 1100..1199
	 * that OnCommand tests.
	 */
	static final int Cmd_Delete	= 0;
	static final int Cmd_Close	= 1;
	static final int Cmd_DirL	= 2;
	static final int Cmd_DirR	= 3;
	
	static final int Cmd_MuscleNatural		= 1099;
	/**
	 * A muscle button's id is Cmd_Muscle0 plus the muscle index, e.g. 1105 stands for muscle 5.
	 */
	static final int Cmd_Muscle0			= 1100;
	
	private int[]		_cmdsLt	;
	private String[]	_namesLt;

	private int[]		_cmdsRt	;
	private String[]	_namesRt;
	
	private int _muscle;
	private int _muscleDir;
	
	private final APageEmgx _aPageEmgx;
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	AViewEmgxMuscle(APageEmgx aPageEmgx, int muscle, int muscleDir) {
		super(aPageEmgx.mActivity, 10);
		// Left column, top to bottom; each id minus 1100 equals the muscleNames index at the same
		// position in _namesLt, e.g. 1111 pairs with muscleNames[11]. Both arrays must stay
		// parallel and hold ten entries, because OnDraw loops i<10 over them.
		_cmdsLt  = new int[]{1105, 1106, 1104, 1102, Cmd_Muscle0, 1111, 1114, 1115, 1116, 1118};
		_namesLt = new String[]{APageEmgx.muscleNames[5], APageEmgx.muscleNames[6], APageEmgx.muscleNames[4], APageEmgx.muscleNames[2], APageEmgx.muscleNames[0], APageEmgx.muscleNames[11], APageEmgx.muscleNames[14], APageEmgx.muscleNames[15], APageEmgx.muscleNames[16], APageEmgx.muscleNames[18]};
		// Right column, built the same way, e.g. 1107 pairs with muscleNames[7] and 1101 with
		// muscleNames[1].
		_cmdsRt	 = new int[]{1107, 1108, 1109, 1110, 1103, 1101, 1112, 1113, 1117, 1119};
		_namesRt = new String[]{APageEmgx.muscleNames[7], APageEmgx.muscleNames[8], APageEmgx.muscleNames[9], APageEmgx.muscleNames[10], APageEmgx.muscleNames[3], APageEmgx.muscleNames[1], APageEmgx.muscleNames[12], APageEmgx.muscleNames[13], APageEmgx.muscleNames[17], APageEmgx.muscleNames[19]};

		_aPageEmgx = aPageEmgx;
		_muscle    = muscle;
		_muscleDir = muscleDir;
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	boolean OnLayoutBegin(boolean FirstLayout) {
		if(!super.OnLayoutBegin(FirstLayout)) return false;
		
		// Returns false on the first layout even when the base class succeeded; later layouts
		// return true.
		if(FirstLayout) return false;
		
		return true;
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	boolean OnKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction()!=KeyEvent.ACTION_DOWN) return super.OnKeyDown(keyCode, event);
		
		// Back closes the picker without reporting anything further to the page.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			mWindow.View_Pop(true, this);
			return true;
		}
		
		return super.OnKeyDown(keyCode, event);
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		if(Ctrl!=this) return super.OnCommand(Ctrl, CtrlId);
		
		if(CtrlId==Cmd_Delete) {
			// Reports muscle -1 with direction 0 before closing, unlike Close, which reports
			// nothing.
			_aPageEmgx.OnSelectMuscle(-1, 0);
			mWindow.View_Pop(true, this);
			return true;
		}
		if(CtrlId==Cmd_Close) {
			mWindow.View_Pop(true, this);
			return true;
		}
		if(CtrlId==Cmd_DirL) {
			// A direction change is reported right away with the current muscle, and the view
			// stays open.
			_muscleDir = 0;
			_aPageEmgx.OnSelectMuscle(_muscle, _muscleDir);
			return true;
		}
		if(CtrlId==Cmd_DirR) {
			_muscleDir = 1;
			_aPageEmgx.OnSelectMuscle(_muscle, _muscleDir);
			return true;
		}
		// Any id from 1100 to 1199 becomes a muscle index, e.g. 1114 gives 14. The view stays open
		// so the side can still be changed.
		if(CtrlId>=Cmd_Muscle0 && CtrlId<Cmd_Muscle0+100) {
			_muscle = CtrlId-Cmd_Muscle0;
			_aPageEmgx.OnSelectMuscle(_muscle, _muscleDir);
			return true;
		}
		
		// Ids of this view that match no case are still consumed rather than passed to the base
		// class.
		return true;
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	static int HtmlColor(int rrggbb) {
		// Adds a fully opaque alpha byte; expects rrggbb in 0..0xFFFFFF, e.g. 0x136DA1 becomes
		// 0xFF136DA1.
		return 0xFF000000+rrggbb;
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	static void DrawTextInRect(Canvas cs, Paint p, float Lt, float Tp, float Rt, float Bm, String Text, int col, float MaxTextJ) {
		APageEmgx.DrawTextInRect(cs, p, Lt, Tp, Rt, Bm, Text, col, MaxTextJ);
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	void OnDraw(Canvas cs, Paint p, UiSet UiRoot, UiSet UiDown) {
		// Id of the button of this view currently pressed, or -1, used to light that button.
		int DownId = UiDown!=null && UiDown.Ctrl==this ? UiDown.CtrlId : -1;
		
		{
			int col = HtmlColor(0x136DA1);
			Utils.DrawRect(cs, 0, 0, ww, wh, col, true, p);
		}
		
		int Space1			= APageEmgx.xPels(16);
		int Space2			= APageEmgx.xPels(82);
		int BtnSizeX1		= APageEmgx.xPels(475);
		int BtnSizeY1		= APageEmgx.xPels(73);
		int BtnTextSize1	= APageEmgx.xPels(36);
		// Height of a whole column: ten buttons plus the nine gaps the loops add between them,
		// which are six small and three large.
		int BtnAllSizeY1	= BtnSizeY1*10+Space1*6+Space2*3;
		
		// The body image and both button columns are centred on 832/1600 of the view height, e.g.
		// y=832 when wh=1600.
		int BodyAreaCenterY = wh*832/1600;
		int BtnAreaStartY	= BodyAreaCenterY-BtnAllSizeY1/2;
		
		int BodySizeX;
		int BodySizeY;
		// On screens at least 1.6 times wider than tall the body is sized by height, otherwise by
		// width. Both keep the 1293:1150 ratio, e.g. a width of 1293 gives a height of 1150.
		if((float)ww/wh>=1.6f) {
			BodySizeY = APageEmgx.yPels(1150);
			BodySizeX = BodySizeY*1293/1150;
		}else {
			BodySizeX = APageEmgx.xPels(1293);
			BodySizeY = BodySizeX*1150/1293;
		}
		
		Bitmap bmpTitle		= APageEmgx.GetImage(this, null, "emgx/muscle/title.png");
		Bitmap bmpBody		= APageEmgx.GetImage(this, null, "emgx/muscle/body.png", BodySizeX, BodySizeY);
		Bitmap bmpBox1		= APageEmgx.GetImage(this, null, "emgx/muscle/box1.png");
		Bitmap bmpBox1_A	= APageEmgx.GetImage(this, null, "emgx/muscle/box1_a.png");
		Bitmap bmpBox2		= APageEmgx.GetImage(this, null, "emgx/muscle/box2.png");
		
		p.setAlpha(255);
		Utils.DrawBitmap(cs, bmpTitle, p, ww*0.5f, APageEmgx.yPels(135), 17);
		Utils.DrawBitmap(cs, bmpBody, p, ww*0.5f, BodyAreaCenterY, 17);
		
		{
			final int BtnSizeX = bmpBox1.getWidth()/2;
			
			// The direction buttons sit just inside the muscle columns: margin 95, then a box1
			// width, then 95 more. The right button mirrors it from the right edge.
			int LeftBtnLeftX  = APageEmgx.xPels(95)+bmpBox1.getWidth()+APageEmgx.xPels(95);
			int LeftBtnTopY   = BtnAreaStartY;
			int LeftBtnBottomY= LeftBtnTopY+BtnSizeY1;
			int RightBtnLeftX = ww-LeftBtnLeftX-BtnSizeX;
			int RightBtnRightX= RightBtnLeftX+BtnSizeX;
			
			ACtrlUtil.AutoResetMaxTextSize	= BtnTextSize1;
			// The selected side's label is drawn in lightened red and the other in black; both
			// settings are assigned again before each CmdButton call.
			ACtrlUtil.ButtonTextColor		= _muscleDir==0 ? Utils.Lighten(0xFFFF0000) : 0xFF000000;
			ACtrlUtil.CmdButton(cs, p, UiRoot, this, Cmd_DirL ,LeftBtnLeftX ,LeftBtnTopY, LeftBtnLeftX+BtnSizeX, LeftBtnTopY+BtnSizeY1, "Left", Ctrl_IsUi(UiDown, this, Cmd_DirL, true)?1f:0f);
			
			ACtrlUtil.AutoResetMaxTextSize	= BtnTextSize1;
			ACtrlUtil.ButtonTextColor		= _muscleDir==1 ? Utils.Lighten(0xFFFF0000) : 0xFF000000;
			ACtrlUtil.CmdButton(cs, p, UiRoot, this, Cmd_DirR, RightBtnLeftX,LeftBtnTopY, RightBtnRightX, LeftBtnBottomY, "Right", Ctrl_IsUi(UiDown, this, Cmd_DirR, true)?1f:0f);
		}
		
		{
			int CtrlLeft = APageEmgx.xPels(95);
			
			int BtnTopY = BtnAreaStartY;
			for(int i=0; i<10; i++) {
				int Cmd  = _cmdsLt[i];
				int Btn_L = CtrlLeft;
				int Btn_T = BtnTopY;
				int Btn_R = Btn_L+BtnSizeX1;
				int Btn_B = Btn_T+BtnSizeY1;
				
				final int Muscle = Cmd-Cmd_Muscle0;
				
				// The highlighted box1_a image marks a button that is pressed or whose muscle is
				// the current selection.
				Bitmap bmp = DownId!=Cmd && Muscle!=_muscle ? bmpBox1 : bmpBox1_A;
				Utils.DrawBitmap(cs, bmp, p, Btn_L, Btn_T, 0);
				
				DrawTextInRect(cs, p, Btn_L, Btn_T, Btn_R, Btn_B, _namesLt[i], HtmlColor(0x3e3e3e), BtnTextSize1);

				// A rectangle is added only when none is registered yet for this id, so repeated
				// draws don't add duplicates.
				if(UiRoot.FindFast(this, Cmd)==null) {
					UiRoot.Add(new RectF(Btn_L, Btn_T, Btn_R, Btn_B), this, Cmd);
				}
				
				// A large gap follows the 3rd, 5th and 6th left buttons; the right column uses the
				// 3rd, 4th and 6th.
				switch(i+1) {
				case 3: case 5: case 6:
					BtnTopY += BtnSizeY1+Space2;
					break;
				default:
					BtnTopY += BtnSizeY1+Space1;
					break;
				}
			}
		}

		{
			// Left edge of the right column, mirroring the left column's 95 margin from the right
			// side.
			int CtrlRight = ww-APageEmgx.xPels(95)-BtnSizeX1;
			
			int BtnTopY = BtnAreaStartY;
			for(int i=0; i<10; i++) {
				int Cmd  = _cmdsRt[i];
				int Btn_L = CtrlRight;
				int Btn_T = BtnTopY;
				int Btn_R = Btn_L+BtnSizeX1;
				int Btn_B = Btn_T+BtnSizeY1;
				
				final int Muscle = Cmd-Cmd_Muscle0;
				
				Bitmap bmp = DownId!=Cmd && Muscle!=_muscle ? bmpBox1 : bmpBox1_A;
				Utils.DrawBitmap(cs, bmp, p, Btn_L, Btn_T, 0);

				DrawTextInRect(cs, p, Btn_L, Btn_T, Btn_R, Btn_B, _namesRt[i], HtmlColor(0x3e3e3e), BtnTextSize1);
				
				if(UiRoot.FindFast(this, Cmd)==null) {
					UiRoot.Add(new RectF(Btn_L, Btn_T, Btn_R, Btn_B), this, Cmd);
				}
				
				switch(i+1) {
				case 3: case 4: case 6:
					BtnTopY += BtnSizeY1+Space2;
					break;
				default:
					BtnTopY += BtnSizeY1+Space1;
					break;
				}
			}
		}
		
		{
			int BtnSizeX = APageEmgx.xPels(363);
			int BtnSizeY = APageEmgx.xPels(99);
			int BtnTextSize = APageEmgx.xPels(42);
			int BtnSpaceX = APageEmgx.xPels(310);
			// Despite its name this is the top edge of the bottom buttons: 96 above the bottom,
			// raised by half a button height.
			int BtnBottomY = wh-APageEmgx.yPels(96)-BtnSizeY/2;
			for(int i=0; i<2; i++) {
				// Delete ends half a button width left of centre and Close starts half a button
				// width right of it, leaving one button width between them.
				int Btn_L = i==0 ? ww/2-BtnSizeX/2-BtnSizeX : ww/2+BtnSizeX/2 ;
				int Btn_T = BtnBottomY;
				int Btn_R = Btn_L+BtnSizeX ;
				int Btn_B = Btn_T+BtnSizeY ;
				
				int Cmd = i==0 ? Cmd_Delete : Cmd_Close;
				String Text = i==0 ? "Delete" : "Close";
				
				Bitmap bmp = bmpBox2;
				Utils.DrawBitmap(cs, bmp, p, Btn_L, Btn_T, 0);

				DrawTextInRect(cs, p, Btn_L, Btn_T, Btn_R, Btn_B, Text, HtmlColor(0x3e3e3e), BtnTextSize);

				if(UiRoot.FindFast(this, Cmd)==null) {
					UiRoot.Add(new RectF(Btn_L, Btn_T, Btn_R, Btn_B), this, Cmd);
				}
			}
		}
	}
}
//------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
