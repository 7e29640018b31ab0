/*
 * Draws a button whose only content is one of five state icons, selected by StaIndex and centred.
 * The icons are loaded from series-2 asset images, scaled to half the control's shorter side and
 * cached as auto resources.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class ADevState extends AButton
{
	private static final int IconSeries = 2;
	private static final String[] IconNames =
	{
		"dev_state_0",
		"dev_state_1",
		"dev_state_2",
		"dev_state_3",
		"dev_state_4",
	};
	int StaIndex;
	ADevState(MainActivity Atvt, int l, int t, int r, int b)
	{
		super(Atvt, -1, null, l, t, r, b);
	}
	private void RebuildIcons()
	{
		// For an 80x60 control the icons are 30x30.
		int w = mCtrlRect.width(), h = mCtrlRect.height(), IconSize = Math.round(Math.min(w, h)*0.5f);
		for(int i = 0; i < IconNames.length; i++)
		{
			String Key = IconNames[i];
			// Drop the previously cached bitmap before adding the rescaled one under the same key.
			PopAutoRes(Key);
			Bitmap bmp = Utils.GetBitmapA(mActivity, "devsta"+IconSeries+"/"+i+".png");
			bmp = Utils.ScaleBitmap(bmp, IconSize, IconSize);
			AddAutoRes(Key, bmp);
		}
	}
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		if(!super.OnLayoutBegin(FirstLayout))
		{
			return false;
		}
		if(!FirstLayout)
		{
			RebuildIcons();
			return true;
		}
		return false;
	}
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Clear the text so that the base class draws only the button body.
		mCtrlText = null;
		super.OnDraw(c, p, UiRoot, UiDown);
		float x = mCtrlRectOut.exactCenterX(), y = mCtrlRectOut.exactCenterY();
		// StaIndex must be 0 to 4 or this lookup throws.
		String IconKey = IconNames[StaIndex];
		Bitmap bmp = GetAutoBmp(IconKey);
		// When no icon is cached, build the set and skip the icon for this frame.
		if(bmp == null)
		{
			RebuildIcons();
			return;
		}
		p.setAlpha(255);
		x -= bmp.getWidth()*0.5f;
		y -= bmp.getHeight()*0.5f;
		c.drawBitmap(bmp, x, y, p);
	}
}
