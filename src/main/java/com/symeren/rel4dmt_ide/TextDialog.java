/*
 * Shows an AlertDialog that either asks for text or, with INPUTTYPE_NO_EDIT, only shows a message.
 * show posts the build to mHandler; OK hides the keyboard and hands the EditText's text, or null
 * without one, to OnSelectListener. The Cancel button and the dialog's own cancel both lead to
 * Cancel, which calls OnCancelListener at most once. mTypeFlags doubles as the EditText input type
 * and may carry FLAG_CANCEL_ON_TOUCH_OUTSIDE.
 */
package com.symeren.rel4dmt_ide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class TextDialog {
	/**
	 * OR-ed into an input type, this bit makes the dialog cancellable with a Cancel button; show
	 * strips it before the rest reaches setInputType.
	 */
	final static int FLAG_CANCEL_ON_TOUCH_OUTSIDE = 0x01000000;
	final static int INPUTTYPE_NO_EDIT = -1;

	private final static int AlertDialog__THEME_TRADITIONAL = 1;
	private final static int AlertDialog__THEME_HOLO_DARK = 2;
	private final static int AlertDialog__THEME_HOLO_LIGHT = 3;

	interface OnSelectListener
	{
		void onSelect (String Text);
	}

	interface OnCancelListener
	{
		void onCancel ();
	}

	EditText mET;
	AlertDialog mDialog;
	Activity mActivity;
	Handler mHandler;
	int mIcon;
	String mTitle;
	String mMessage;
	String mText;
	int mTypeFlags;
	OnSelectListener mUserSelectCb;
	OnCancelListener mUserCancelCb;
	TextDialog (Activity _Activity, Handler _Handler, int Icon, String Title, String Message, String Text, int TypeFlags, OnSelectListener SelectCb, OnCancelListener	CancelCb)
	{
		mActivity = _Activity;
		mHandler = _Handler;
		mIcon = Icon;
		mTitle = Title;
		mMessage = Message;
		mText = Text;
		mTypeFlags = TypeFlags;
		mUserSelectCb = SelectCb;
		mUserCancelCb = CancelCb;
	}
	private DialogInterface.OnClickListener mDialogSelectCb = new DialogInterface.OnClickListener()
	{
		// enter and leave stay paired through finally, and an exception from the user callback is
		// logged instead of escaping into the dialog.
		public void onClick (DialogInterface dalog, int id)
		{
			TLog.enter("TextDlg.onClick");
			try
			{
				hideSoftInput();
				if (mUserSelectCb != null)
				{
					String Text = null;
					if (mTypeFlags != INPUTTYPE_NO_EDIT)
					{
						Text = mET.getText().toString();
					}
					mUserSelectCb.onSelect(Text);
				}
			}
			catch (Exception e)
			{
				if (Config.logging)
				{
					TLog.logException(e);
				}
			}
			finally
			{
				TLog.leave();
			}
		}
	};
	private DialogInterface.OnClickListener mDialogCancelButtonCb = new DialogInterface.OnClickListener()
	{
		public void onClick (DialogInterface dialog, int which)
		{
			Cancel();
		}
	};
	private DialogInterface.OnCancelListener mDialogCancelCb = new DialogInterface.OnCancelListener()
	{
		public void onCancel (DialogInterface dialog)
		{
			Cancel();
		}
	};
	void show ()
	{
		mHandler.post(new Runnable()
		{
            public void run()
			{
				boolean CancelOnTouchOutside;
				// The flag counts only in edit mode. Example: TypeFlags equal to the flag alone
				// becomes 0 once it is cleared, so the field falls back to setSingleLine.
				if ((mTypeFlags != INPUTTYPE_NO_EDIT) && ((mTypeFlags & FLAG_CANCEL_ON_TOUCH_OUTSIDE) != 0))
					CancelOnTouchOutside = true;
				else
					CancelOnTouchOutside = false;
				if (CancelOnTouchOutside)
					mTypeFlags &= ~ FLAG_CANCEL_ON_TOUCH_OUTSIDE;
        		EditText et = null;
        		if (mTypeFlags != INPUTTYPE_NO_EDIT)
        		{
                	et = new EditText(mActivity);
                	mET = et;
                	if (mText != null)
                	{
                		et.setText(mText);
                	}
            		if (mTypeFlags != 0)
            			et.setInputType(mTypeFlags);
            		else
            			et.setSingleLine();
                	et.setHint("TYPE HERE");
        		}
    			AlertDialog.Builder bldr;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    			{
    				// Honeycomb and later build through the themed Builder constructor in
    				// TextDialog_ThemeBuilderAllocator.
    				bldr = TextDialog_ThemeBuilderAllocator.allocate(mActivity, AlertDialog__THEME_HOLO_LIGHT);
    			}
    			else
    			{
    				bldr = new AlertDialog.Builder(mActivity);
    			}
    			if (mIcon != 0)
    			{
        			bldr.setIcon(mIcon);
    			}
    			bldr.setTitle(mTitle);
    			if (mMessage != null)
    			{
        			bldr.setMessage(mMessage);
    			}
    			if (mTypeFlags != INPUTTYPE_NO_EDIT)
    			{
        			bldr.setView(et);
    			}
    			bldr.setPositiveButton(android.R.string.ok, mDialogSelectCb);
    			// Without the flag and without a cancel callback there is only an OK button and
    			// the back key cannot dismiss the dialog; showMessage always lands here.
    			if ((! CancelOnTouchOutside) && (mUserCancelCb == null))
    			{
    				bldr.setCancelable(false);
    			}
    			else
    			{
    				bldr.setNegativeButton(android.R.string.cancel, mDialogCancelButtonCb);
        			bldr.setCancelable(true);
        			bldr.setOnCancelListener(mDialogCancelCb);
    			}
    			mDialog = bldr.create();
    			mDialog.show();
            }}
        );
        // Posted after the build Runnable, so on the same Handler it runs once mET exists and puts
        // the cursor after the preset text.
        if ((mTypeFlags != INPUTTYPE_NO_EDIT) && (mText != null))
        {
            mHandler.post(new Runnable()
            {
                public void run ()
                {
                    mET.setSelection(mText.length());
                }}
            );
        }
	}
	static void show (Activity _Activity, Handler _Handler, int Icon, String Title, String Message, String Text, int TypeFlags, OnSelectListener SelectCb, OnCancelListener CancelCb)
	{
		new TextDialog(_Activity, _Handler, Icon, Title, Message, Text, TypeFlags, SelectCb, CancelCb).show();
	}
	static void show (Activity _Activity, Handler _Handler, int Icon, int Title, String Message, String Text, int TypeFlags, OnSelectListener SelectCb, OnCancelListener CancelCb)
	{
		// Title is a string resource id, resolved through the Activity.
		String StrTitle = _Activity.getString(Title);
		show(_Activity, _Handler, Icon, StrTitle, Message, Text, TypeFlags, SelectCb, CancelCb);
	}
	static void showMessage (Activity _Activity, Handler _Handler, int Icon, String Title, String Message, OnSelectListener SelectCb)
	{
		show(_Activity, _Handler, Icon, Title, Message, null, INPUTTYPE_NO_EDIT, SelectCb, null);
	}
	static void showMessage (Activity _Activity, Handler _Handler, int Icon, int Title, String Message, OnSelectListener SelectCb)
	{
		show(_Activity, _Handler, Icon, Title, Message, null, INPUTTYPE_NO_EDIT, SelectCb, null);
	}
	/**
	 * Does nothing in message mode; any exception is swallowed so hiding the keyboard cannot keep
	 * the user callbacks from running.
	 */
	private void hideSoftInput ()
	{
		try
		{
			if (mET != null)
			{
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
				{
					imm.hideSoftInputFromWindow(mET.getWindowToken(), 0);
				}
			}
		}
		catch (Exception e)
		{
			;
		}
	}
	/**
	 * Set under the instance lock by the first Cancel call, so the user cancel callback runs at
	 * most once per TextDialog, whichever of the two cancel paths arrives first.
	 */
	private boolean Canceled;
	private synchronized void Cancel ()
	{
		if (Canceled)
			return;
		Canceled = true;
		TLog.enter("TextDlg.onCancel");
		try
		{
			hideSoftInput();
			if (mUserCancelCb != null)
			{
				mUserCancelCb.onCancel();
			}
		}
		catch (Exception e)
		{
			if (Config.logging)
			{
				TLog.logException(e);
			}
		}
		finally
		{
			TLog.leave();
		}
	}
}
