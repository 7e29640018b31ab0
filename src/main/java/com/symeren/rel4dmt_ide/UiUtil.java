/*
 * Drawing and web helpers: DrawTextButton stretches a bitmap over a rect, draws text on it and
 * registers the rect as a touch target; DrawTextInRect draws bare text by reusing
 * ACtrlUtil.CmdButton with its face and shadow colours zeroed; OpenUrl hands a URL to an app that
 * can view it; WebViewWithDialog shows a page in a dialog at a fixed screen position and size.
 */
package com.symeren.rel4dmt_ide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class UiUtil {
	static void DrawTextButton(Canvas c, Paint p, ACtrl ctrl, UiSet UiRoot, int cmd, float l, float t, float r, float b, String text, int textColor, float textSize, Bitmap fill) {
		float scaleX = (r - l) / fill.getWidth();
		// The vertical scale is enlarged by a fixed factor, so the bitmap is drawn slightly taller
		// than the rect from t to b.
		float scaleY = (b - t) / fill.getHeight() * 1.0882353f;
		p.setAlpha(0xff);

		Utils.DrawBitmapXformEx(c, fill, p, l, t, 0, 0, scaleX, scaleY, 0);

		if (!Utils.IsNullOrEmpty(text))
			DrawTextInRect(c, p, l, t, r, b, text, textColor, textSize);

		// register in UiSet
		if (cmd >= 0 && ctrl != null && UiRoot != null) {
			// The FindFast check stops repeated redraws from adding the same control and command
			// twice; a negative cmd or a null ctrl or UiRoot draws without registering anything.
			if (UiRoot.FindFast(ctrl, cmd) == null) UiRoot.Add(new RectF(l, t, r, b), ctrl, cmd);
		}
	}

	/**
	 * ACtrlUtil's shared static colours are swapped for one CmdButton call and then put back, so
	 * other buttons keep their look; null or empty text draws nothing.
	 */
	static void DrawTextInRect(Canvas c, Paint p, float l, float t, float r, float b, String text, int color, float size) {
		if (Utils.IsNullOrEmpty(text)) return;

		// save button colors
		int oldButtonFlatColor = ACtrlUtil.ButtonFlatColor;
		int oldButtonShadowColor = ACtrlUtil.ButtonShadowColor;
		int oldButtonTextColor = ACtrlUtil.ButtonTextColor;
		// A size of 0 keeps the current AutoResetUserTextSize.
		if (size != 0) ACtrlUtil.AutoResetUserTextSize = size;

		// draw text only, without button face or shadow
		ACtrlUtil.ButtonFlatColor = 0;
		ACtrlUtil.ButtonShadowColor = 0;
		ACtrlUtil.ButtonTextColor = color;
		ACtrlUtil.CmdButton(c, p, null, null, -1, l, t, r, b, text, 0);

		// restore button colors
		ACtrlUtil.ButtonFlatColor = oldButtonFlatColor;
		ACtrlUtil.ButtonShadowColor = oldButtonShadowColor;
		ACtrlUtil.ButtonTextColor = oldButtonTextColor;
	}

	/**
	 * Returns false without starting anything when no installed activity can handle ACTION_VIEW
	 * for the parsed URI.
	 */
	static boolean OpenUrl(Context context, String url) {
		Uri webPage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webPage);

		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The dialog is given absolute x and y and a fixed w by h size; touching outside it or
	 * pressing Back dismisses it.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "RtlHardcoded"})
	static void WebViewWithDialog(Activity mActivity, int x, int y, int w, int h, int scaleP, boolean overview, String Url) {
		// dialog
		Dialog dialog = new Dialog(mActivity, R.style.FlatNoDim);

		// webview
		WebView webView = new WebView(dialog.getContext());
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(overview);
		webView.getSettings().setUseWideViewPort(overview);
		webView.setWebChromeClient(new WebChromeClient());

		// layout
		LinearLayout layout = new LinearLayout(dialog.getContext());
		ViewGroup.LayoutParams lpLayout = new ViewGroup.LayoutParams(w, h);
		dialog.setContentView(layout, lpLayout);
		LinearLayout.LayoutParams lpWebView = new LinearLayout.LayoutParams(w, h);
		layout.addView(webView, lpWebView);

		// dismiss
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnKeyListener(
			new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK)
						dialog.dismiss();
					// Returning false leaves the key event to default handling after the dismiss.
					return false;
				}
			}
		);

		// location
		WindowManager.LayoutParams lpWindow = dialog.getWindow().getAttributes();
		// LEFT and TOP gravity make x and y offsets from the screen's top-left corner instead of
		// from its centre.
		lpWindow.gravity = Gravity.LEFT | Gravity.TOP;
		lpWindow.x = x;   // left
		lpWindow.y = y;   // top
		lpWindow.width = w;
		lpWindow.height = h;
		dialog.getWindow().setAttributes(lpWindow);

		// show
		dialog.show();

		// fill
		webView.setBackgroundColor(0x00000000);
		webView.loadUrl(Url);

		// initial scale
		if (scaleP >= 0) {
			webView.setInitialScale(scaleP);
		}

		// overview mode
		if (overview) {
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}
	}
}
