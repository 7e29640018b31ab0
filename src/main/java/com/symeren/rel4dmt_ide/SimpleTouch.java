/*
 * Decodes an Android MotionEvent into a pooled record holding the action code, pointer ids and
 * coordinates, optionally mapped into window coordinates. The record also keeps the first two
 * pointers and the distance between them.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.PointF;
import android.view.MotionEvent;

class SimpleTouch
{
  static final int TouchArraySize=16;
  static SimpleTouch[] TouchArray=new SimpleTouch[TouchArraySize];
  static int TouchArrayIndex;
  static PointF SP; // scratch, reusable
  static PointF WP; // scratch, reusable

  static
  { for(int i=0;i<TouchArraySize;i++)
      TouchArray[i]=new SimpleTouch();
    SP=new PointF();
    WP=new PointF();
  }

  // Not thread-safe:

  int ActionFull,ActionCode,ActionIndex,PointerCount;
  /**
   * Sized 8+8+16+32 = 64 entries, the most pointers that one record can hold.
   */
  int[] PointerIds=new int[8+8+16+32];
  float[] PointerXs=new float[PointerIds.length];
  float[] PointerYs=new float[PointerIds.length];
  float X,Y,PointerDelta;
  float X0,Y0;
  float X1,Y1;

  static SimpleTouch Analyize(android.view.MotionEvent event, AWindow win)
  { TouchArrayIndex=(TouchArrayIndex+1)&(TouchArraySize-1);
    SimpleTouch s=TouchArray[TouchArrayIndex];

    s.ActionFull=event.getAction();
    // Low byte of the action: ACTION_POINTER_DOWN for pointer index 1 arrives as 0x0105 and yields
    // 5.
    s.ActionCode=s.ActionFull&0xFF;
    s.PointerCount=event.getPointerCount();
    s.ActionIndex=event.getActionIndex();
    for(int i=0;i<s.PointerCount;i++)
    { s.PointerIds[i]=event.getPointerId(i);
      s.PointerXs[i]=event.getX(i);
      s.PointerYs[i]=event.getY(i);
      if(win!=null)
      { SP.set(s.PointerXs[i],s.PointerYs[i]);
        win.ScreenToWindow(SP,WP);
        s.PointerXs[i]=WP.x;
        s.PointerYs[i]=WP.y;
      }
    }

    if(s.PointerCount>=1)
    { s.X=s.X0=s.PointerXs[0];
      s.Y=s.Y0=s.PointerYs[0];
      // X1, Y1 and PointerDelta change only when there are two or more pointers; with one pointer
      // they keep whatever the reused record held before.
      if(s.PointerCount>=2)
      { s.X1=s.PointerXs[1];
        s.Y1=s.PointerYs[1];
        float dx=s.X1-s.X0;
        float dy=s.Y1-s.Y0;
        s.PointerDelta=(float)Math.sqrt(dx*dx+dy*dy);
      }
    }
    return s;
  }

  boolean IsDown()
  { return ActionCode==MotionEvent.ACTION_DOWN||ActionCode==MotionEvent.ACTION_POINTER_DOWN;
  }

  boolean IsUp()
  { return ActionCode==MotionEvent.ACTION_UP||ActionCode==MotionEvent.ACTION_POINTER_UP;
  }

  boolean IsCancel()
  { return ActionCode==MotionEvent.ACTION_CANCEL;
  }

  boolean IsMove()
  { return ActionCode==MotionEvent.ACTION_MOVE;
  }

}
