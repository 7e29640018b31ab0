/*
 * Builds and shows a non-cancelable two-button dialog from the thread behind the given Handler,
 * then reports the user's choice to a listener. The static show/showEx helpers build an instance,
 * turning a title resource id into text first, and call show(). That call posts a Runnable that
 * assembles the AlertDialog. Each button's click listener calls onSelect(true) or onSelect(false)
 * and logs, rather than rethrows, any exception the listener throws.
 */
package com.symeren.rel4dmt_ide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

class YesNoDialog {
	private static final int THEME_TRADITIONAL = 1;
	private static final int THEME_HOLO_DARK = 2;
	private static final int THEME_HOLO_LIGHT = 3;

	interface OnSelectListener {
		void onSelect(boolean bSelect);
	}

	/**
	 * Assigned only inside the posted Runnable, so it stays null until the Handler has run it.
	 */
	AlertDialog mDialog;
	Activity mActivity;
	Handler mHandler;
	int mIcon;
	String mTextYes;
	String mTextNo;
	String mTitle;
	String mMessage;
	OnSelectListener mUserSelectCb;
	YesNoDialog(Activity _Activity, Handler _Handler,
		int Icon, String Title, String Message,
		String TextYes, String TextNo,
		OnSelectListener SelectCb) {
		mActivity = _Activity;
		mHandler = _Handler;
		mIcon = Icon;
		mTitle = Title;
		mMessage = Message;
		mTextYes = TextYes;
		mTextNo = TextNo;		
		mUserSelectCb = SelectCb;
	}

	/**
	 * Returns before the dialog exists; the fields are read when the posted Runnable runs, not
	 * when show() is called.
	 */
	void show() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder bldr = null;
				// The themed builder is used only from API 11, because the allocator returns null
				// below that; older devices get the default builder.
				if (Build.VERSION.SDK_INT >= 11) {
					bldr = YesNoDialog_ThemeBuilderAllocator.allocate(mActivity, THEME_HOLO_LIGHT);
				} else {
					bldr = new AlertDialog.Builder(mActivity);
				}
				// The icon is applied only together with a title, and an Icon of 0 means no icon.
				if (mTitle != null) {
					if (mIcon != 0)
						bldr.setIcon(mIcon);
					bldr.setTitle(mTitle);
				}
				if (mMessage != null)
					bldr.setMessage(mMessage);
				// With cancel disabled, the back key does not dismiss the dialog, so it closes
				// through one of the two buttons.
				bldr.setCancelable(false);
				// A null button text falls back to the platform's yes/no strings.
				if (mTextYes == null) {
					bldr.setPositiveButton(android.R.string.yes, mDialogOkCb);				
				} else {
					bldr.setPositiveButton(mTextYes, mDialogOkCb);				
				}
				if (mTextNo == null) {
					bldr.setNegativeButton(android.R.string.no, mDialogNoCb);				
				} else {
					bldr.setNegativeButton(mTextNo, mDialogNoCb);				
				}
				mDialog = bldr.create();
				mDialog.show();
			}
		});
	}

	static void show(Activity _Activity, Handler _Handler,
		int Icon, String Title, String Message,		
		OnSelectListener SelectCb) {
		YesNoDialog dlg = new YesNoDialog(_Activity, _Handler,
			Icon, Title, Message, null, null, SelectCb);
		dlg.show();
	}

	static void show(Activity _Activity, Handler _Handler,
		int Icon, int Title, String Message,		
		OnSelectListener SelectCb) {
		String StrTitle = _Activity.getString(Title);
		show(_Activity, _Handler, Icon, StrTitle, Message, SelectCb);
	}

	static void showEx(Activity _Activity, Handler _Handler,
		int Icon, String Title, String Message,
		String TextYes, String TextNo,
		OnSelectListener SelectCb) {
		YesNoDialog dlg = new YesNoDialog(_Activity, _Handler,
			Icon, Title, Message, TextYes, TextNo, SelectCb);
		dlg.show();
	}	

	static void showEx(Activity _Activity, Handler _Handler,
		int Icon, int Title, String Message,
		String TextYes, String TextNo,
		OnSelectListener SelectCb) {
		String StrTitle = _Activity.getString(Title);
		showEx(_Activity, _Handler, Icon, StrTitle, Message, TextYes, TextNo,
			SelectCb);
	}

	/**
	 * Exceptions thrown by the user listener are caught here and logged only when Config.logging
	 * is set.
	 */
	private DialogInterface.OnClickListener mDialogOkCb =
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			TLog.enter("TextDlg.onClick");
			try {
				if (mUserSelectCb != null)
					mUserSelectCb.onSelect(true);
			} catch (Exception e) {
				if (Config.logging) {
					TLog.logException(e);
				}
			} finally {
				// Calling leave in finally keeps it paired with enter even when the listener
				// throws.
				TLog.leave();
			}
		}
	};

	private DialogInterface.OnClickListener mDialogNoCb =
		new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			TLog.enter("TextDlg.onCancel");
			try {
				if (mUserSelectCb != null)
					mUserSelectCb.onSelect(false);
			} catch (Exception e) {
				if (Config.logging) {
					TLog.logException(e);
				}
			} finally {
				TLog.leave();
			}
		}
	};
}
