/*
 * Shows a list of strings as a selection dialog and reports either the chosen position and string,
 * or a cancellation, to the caller's listeners. show() posts the dialog construction to the
 * supplied Handler, so the builder runs on that handler's thread. An item click calls the select
 * listener and then posts a dismiss through the same handler. The Cancel button and the dialog's
 * own cancel both lead into the synchronized Cancel(), which fires the cancel listener at most
 * once per instance.
 */
package com.symeren.rel4dmt_ide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

class SelectDialog
{

  private final static int AlertDialog__THEME_TRADITIONAL = 1;
  private final static int AlertDialog__THEME_HOLO_DARK = AlertDialog__THEME_TRADITIONAL + 1;
  /**
   * Counted up from the traditional value: 1, then 2, then 3, which is the theme number handed to
   * the themed builder.
   */
  private final static int AlertDialog__THEME_HOLO_LIGHT = AlertDialog__THEME_HOLO_DARK + 1;

  /**
   * Bit flag tested in show(); when it is set, a touch outside the dialog cancels it.
   */
  static final int FLAG_CANCEL_ON_TOUCH_OUTSIDE = 1;
  static final boolean UseBuilderChoiceInterface = true;

  /**
   * Set by the first cancellation so that the cancel listener is not called again.
   */
  private boolean Canceled;
  String mTitle;
  ArrayList<String> mStrings;
  Activity mActivity;
  AlertDialog mDialog;

  int mFlags;
  OnCancelListener mUserCancelCb;
  OnSelectListener mUserSelectCb;
  Handler mHandler;

  interface OnSelectListener
  {
    void onSelect(int Position,String Item);
  }

  interface OnCancelListener
  {
    void onCancel();
  }

  SelectDialog(Activity _Activity,Handler _Handler,String Title,ArrayList<String> Strings,int Flags,OnSelectListener _SelectCallback,OnCancelListener _CancelCallback)
  { mActivity=_Activity;
    mHandler=_Handler;
    mTitle=Title;
    mStrings=Strings;
    mFlags=Flags;
    mUserSelectCb=_SelectCallback;
    mUserCancelCb=_CancelCallback;
  }

  void show()
  { mHandler.post(new Runnable()
    {
      @Override
      public void run()
      { boolean CancelOnTouchOutside;
        if((mFlags&FLAG_CANCEL_ON_TOUCH_OUTSIDE)!=0)
          CancelOnTouchOutside=true;
        else
          CancelOnTouchOutside=false;
        AlertDialog.Builder bldr;

        // On API level 11 and above the builder is given an explicit theme; older levels use the
        // default constructor.
        if(Build.VERSION.SDK_INT>=11)
          bldr=SelectDialog_ThemeBuilderAllocator.allocate(mActivity,AlertDialog__THEME_HOLO_LIGHT);
        else
          bldr=new AlertDialog.Builder(mActivity);

        if(mTitle!=null)
          bldr.setTitle(mTitle);

        // The items are copied into an array for the builder, but a click looks up the chosen
        // string in mStrings itself by its position.
        CharSequence[] Items=new CharSequence[mStrings.size()];
        for(int i=0;i<Items.length;i++)
          Items[i]=mStrings.get(i);
        bldr.setItems(Items,mDialogBuiltInItemClickCb);

        // With no outside-touch cancelling and no cancel listener there is nothing to report a
        // cancel to, so the dialog gets no Cancel button and is made non-cancelable.
        if(CancelOnTouchOutside||mUserCancelCb!=null)
        { bldr.setNegativeButton(android.R.string.cancel,mDialogCancelButtonCb);
          bldr.setCancelable(true);
          bldr.setOnCancelListener(mDialogCancelCb);
        }
        else
          bldr.setCancelable(false);

        mDialog=bldr.create();
        // Applied to the created dialog; a touch outside then cancels it through mDialogCancelCb,
        // the same path the Cancel button takes.
        if(CancelOnTouchOutside)
          mDialog.setCanceledOnTouchOutside(true);
        mDialog.show();
      }
    });
  }

  static void show(Activity _Activity,Handler _Handler,String Title,ArrayList<String> Strings,int Flags,OnSelectListener _SelectCallback,OnCancelListener _CancelCallback)
  { SelectDialog Dlg=new SelectDialog(_Activity,_Handler,Title,Strings,Flags,_SelectCallback,_CancelCallback);
    Dlg.show();
  }

  static void show(Activity _Activity,Handler _Handler,String Title,ArrayList<String> Strings,OnSelectListener _SelectCallback,OnCancelListener _CancelCallback)
  { show(_Activity,_Handler,Title,Strings,0,_SelectCallback,_CancelCallback);
  }

  private synchronized void Cancel()
  { // Both the 'Cancel'-button and the dialog's onCancel() end up here;
    // the user callback is invoked only once:
    if(Canceled)
      return;
    Canceled=true;
    TLog.enter("SelDlg.onCancel");
    try
    { if(mUserCancelCb!=null)
        mUserCancelCb.onCancel();
    }
    catch(Exception e)
    { if(Config.logging)
        TLog.logException(e);
    }

    finally
    { TLog.leave();
    }
  }

  /**
   * Runs the select listener for the clicked position, then posts the dismiss to the handler from
   * the finally block, so the dialog closes even if the listener throws.
   */
  private DialogInterface.OnClickListener mDialogBuiltInItemClickCb=new DialogInterface.OnClickListener()
  { @Override
    public void onClick(DialogInterface dialog,int whitch)
    { TLog.enter("SelDlg.onItemClick");
      try
      { if(mUserSelectCb!=null)
        { String Item=mStrings.get(whitch);
          mUserSelectCb.onSelect(whitch,Item);
        }
      }
      catch(Exception e)
      { if(Config.logging)
          TLog.logException(e);
      }

      finally
      { TLog.leave();

        mHandler.post(new Runnable()
        {
          @Override
          public void run()
          { mDialog.dismiss();
          }
        });
      }
    }
  };

  private DialogInterface.OnClickListener mDialogCancelButtonCb=new DialogInterface.OnClickListener()
  { @Override
    public void onClick(DialogInterface arg0,int arg1)
    { SelectDialog.this.Cancel();
    }
  };

  private DialogInterface.OnCancelListener mDialogCancelCb=new DialogInterface.OnCancelListener()
  { @Override
    public void onCancel(DialogInterface dialog)
    { SelectDialog.this.Cancel();
    }
  };

  private AdapterView.OnItemClickListener mListViewItemClickCb=new AdapterView.OnItemClickListener()
  { @Override
    public void onItemClick(AdapterView<?> parent,View view,int position,long id)
    { TLog.enter("SelDlg.onItemClick");
      try
      { if(mUserSelectCb!=null)
        { String Item=mStrings.get(position);
          mUserSelectCb.onSelect(position,Item);
        }
      }
      catch(Exception e)
      { if(Config.logging)
          TLog.logException(e);
      }

      finally
      { TLog.leave();
        mHandler.post(new Runnable()
        {
          @Override
          public void run()
          { mDialog.dismiss();
          }
        });
      }
    }
  };
}
