/*
 * Tracks whether the screen is on by listening for the system screen-on, screen-off and
 * user-present broadcasts, and passes each one to an optional ScreenListener. Register() must be
 * called before Unregister(), and IsScreenOn() reflects the last on or off broadcast received.
 */
package com.symeren.rel4dmt_ide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ScreenReceiver extends BroadcastReceiver
{
  interface ScreenListener
  {
    void OnScreenOn();

    void OnScreenOff();

    void OnUserPresent();
  }

  private Activity       mActivity;
  private boolean        mScreenOn;
  private ScreenListener mListener;

  ScreenReceiver(Activity _Activity,ScreenListener _Listener)
  { mActivity=_Activity;
    // Treated as on until the first screen-off broadcast arrives.
    mScreenOn=true;
    mListener=_Listener;
  }

  void Register()
  { IntentFilter filter=new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    mActivity.registerReceiver(this,filter);
  }

  void Unregister()
  { mActivity.unregisterReceiver(this);
  }

  boolean IsScreenOn()
  { return mScreenOn;
  }

  @Override
  public void onReceive(Context context,Intent intent)
  { String Action=intent.getAction();
    TLog.enter(Action);
    // Exceptions thrown by the listener are caught here and logged only when Config.logging is
    // set. User-present calls the listener without changing mScreenOn.
    try
    { if(Action.equals(Intent.ACTION_SCREEN_OFF))
      { mScreenOn=false;
        if(mListener!=null)
           mListener.OnScreenOff();
      }
      else
      if(Action.equals(Intent.ACTION_SCREEN_ON))
      { mScreenOn=true;
        if(mListener!=null)
          mListener.OnScreenOn();
      }
      else
      if(Action.equals(Intent.ACTION_USER_PRESENT))
      { if(mListener!=null)
           mListener.OnUserPresent();
      }
    }
    catch(Exception e)
    { if(Config.logging)
        TLog.logException(e);
    }
    finally
    { TLog.leave();
    }
  }
}
