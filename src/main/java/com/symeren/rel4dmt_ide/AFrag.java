/*
 * Lays out one frame as a header strip over a diagram child and an info child, and shows either
 * both stacked or only the one for the current page. mPage picks the major child (mDiag on page 0,
 * mInfo on page 1), and mFullPage decides whether the other, minor child is also attached.
 * OnCreate does the first attach; after creation, SetFullPage and SwitchPage attach and detach the
 * minor or major child, and OnLayoutBegin sizes them. SaveStates and LoadStates keep the device
 * id, page, full-page flag and the record's extra params under a scope prefix. OnDraw copies IDD
 * down to every child.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

class AFrag extends ACtrl {
  int IDD;
  int mPage;
  boolean mFullPage;

  AFragHead mHead;
  AFragDiag mDiag;
  AFragInfo mInfo;
  ARecx mRec;//may be null
  ADocx mDoc;


  AFrag(MainActivity Activity, int CtrlId, AFragHead Head, AFragDiag Diag, AFragInfo Info) {
    super(Activity, CtrlId);
    mHead = Head;
    mDiag = Diag;
    mInfo = Info;
    mFullPage = true;
  }

  void SaveStates(JSONObject J, String Scope) throws Exception {
    Utils.JsonPut(J, Scope + "Class", getClass().getSimpleName());
    Utils.JsonPut(J, Scope + "IDD", IDD);
    Utils.JsonPut(J, Scope + "mPage", mPage);
    Utils.JsonPut(J, Scope + "mFullPage", mFullPage);
    // Writes 0 when there is no record, so the key is present in every save.
    Utils.JsonPut(J, Scope + "mRec.mPartSpec", ((mRec == null) ? (0) : (mRec.mPartSpec)));
    if (mRec != null) {
      Iterator<String> it = mRec.mXParams.keys();
      while (it.hasNext()) {
        String Key = it.next();
        // PartSpec is already stored on its own key above, and Channel is never persisted.
        if (Key.equals("Channel") || Key.equals("PartSpec")) {
          continue;
        }
        Utils.JsonPut(J, Scope + "mRec." + Key, mRec.mXParams.get(Key));
      }
    }
  }

  void LoadStates(JSONObject J, String Scope) throws Exception {
    IDD = Utils.JsonGetI32(J, Scope + "IDD", 0);
    // When the flag is set, walks up the parent chain to the nearest AIdexGask and remaps the
    // saved id through its view config. With no such ancestor, IDD keeps the loaded value.
    if (AIdexGask.LoadStates_ConvertToVirtualDevice) {
      ACtrl _Gask = mCtrlParent;
      while ((_Gask != null) && !(_Gask instanceof AIdexGask)) {
        _Gask = _Gask.mCtrlParent;
      }
      if (_Gask != null) {
        AIdexGask Gask = ((AIdexGask)_Gask);
        IDD = AIdexGask.ConvertToVirtualDevice(Gask.mView.mConf, IDD);
      }
    }
    mPage = Utils.JsonGetI32(J, Scope + "mPage", 0);
    // The default here is false, while the constructor starts at true, so a state without this key
    // loads with only the major child shown.
    mFullPage = Utils.JsonGetBool(J, Scope + "mFullPage", false);
    // Takes the saved part spec only while the record has none (0), so a nonzero value set before
    // loading wins.
    if (mRec != null) if (mRec.mPartSpec == 0) {
      mRec.mPartSpec = Utils.JsonGetI32(J, Scope + "mRec.mPartSpec", 0);
    }
    if (mRec != null) {
      // Only keys the record already has are read back; keys that are missing or null in J leave
      // the current param untouched.
      HashMap<String, Object> LayoutValues = new HashMap<>();
      Iterator<String> it = mRec.mXParams.keys();
      while (it.hasNext()) {
        String Key = it.next();
        if (Key.equals("Channel") || Key.equals("PartSpec")) {
          continue;
        }
        String StaKey = Scope + "mRec." + Key;
        if (J.isNull(StaKey)) {
          continue;
        }
        LayoutValues.put(Key, J.get(StaKey));
      }
      for (String Key : LayoutValues.keySet()) {
        mRec.mXParams.put(Key, LayoutValues.get(Key));
      }
    }
  }


  void SetFullPage(boolean FullPage) {
    if (mFullPage != FullPage) {
      mFullPage = FullPage;
    } else {
      return;
    }
    // Before creation only the flag is stored; OnCreate reads it when it attaches the children.
    if (mCtrlShouldCreate) {
      return;
    }

    // The minor child is the one not on the current page.
    ACtrl Minor = ((mPage == 0) ? (mInfo) : (mDiag));
    if (Minor != null) {
      if (FullPage) {
        Ctrl_AttachChild(Minor);
      } else {
        Ctrl_DetachChild(Minor, false);
      }
    }
  }

  void SwitchPage() {
    // Toggles between 0 and 1, for example (1 + 1) & 1 = 0.
    mPage = (mPage + 1) & 1;
    mCtrlShouldLayout = true;
    Ctrl_InvalidateCommands();

    // In full page both children stay attached and only the layout changes; otherwise the newly
    // minor child is swapped out for the new major one.
    if (!mFullPage) {
      ACtrl Major = ((mPage == 0) ? (mDiag) : (mInfo));
      ACtrl Minor = ((mPage == 0) ? (mInfo) : (mDiag));
      if (Minor != null) {
        if (mCtrlChilds.contains(Minor)) {
          Ctrl_DetachChild(Minor, false);
        }
      }
      if (Major != null) {
        if (!mCtrlChilds.contains(Major)) {
          Ctrl_AttachChild(Major);
        }
      }
    }
  }


  @Override
  void OnCreate(boolean FirstCreate) {
    if (FirstCreate) {
      Ctrl_AttachChild(mHead);
      ACtrl Major = ((mPage == 0) ? (mDiag) : (mInfo));
      ACtrl Minor = ((mPage == 0) ? (mInfo) : (mDiag));
      if (Major != null) {
        Ctrl_AttachChild(Major);
      }
      if (Minor != null) {
        if (mFullPage) {
          Ctrl_AttachChild(Minor);
        }
      }
    }
  }

  @Override
  void OnDestroy() {
    if (!ADocx.IdexMode) {
      if (mDoc.IsRunning()) {
        mDoc.Stop(mRec);
      }
    }
    super.OnDestroy();
  }

  @Override
  boolean OnLayoutBegin(boolean FirstLayout) {
    if (!super.OnLayoutBegin(FirstLayout)) {
      return false;
    }
    // The first layout pass returns false and leaves the children unsized.
    if (FirstLayout) {
      return false;
    }

    int fw = mCtrlRect.width();
    int fh = mCtrlRect.height();
    // The header takes 12.5% of the height in full page and 15% otherwise, for example fh = 800
    // gives 100 or 120.
    int HeadH = ((mFullPage) ? (Math.round(fh * 0.125F)) : (Math.round(fh * 0.15F)));
    mHead.mCtrlRect.set(0, 0, fw, HeadH);
    ACtrl Major = ((mPage == 0) ? (mDiag) : (mInfo));
    ACtrl Minor = ((mPage == 0) ? (mInfo) : (mDiag));
    if (Major != null) {
      Major.mCtrlRect.set(0, HeadH, fw, fh);
    } else if (Minor != null) {
      Minor.mCtrlRect.set(0, HeadH, fw, fh);
    }
    // With both children shown, the body is split at its center: with HeadH = 100 and fh = 800,
    // centerY = 450, so the major child spans 100..450 and the minor 450..800.
    if (mFullPage && (Major != null) && (Minor != null)) {
      Minor.mCtrlRect.set(Major.mCtrlRect);
      Major.mCtrlRect.bottom = Major.mCtrlRect.centerY();
      Minor.mCtrlRect.top = Major.mCtrlRect.bottom;
    }

    return true;
  }

  @Override
  void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
    // Runs on every draw, so the children follow IDD after it is loaded or remapped.
    if (mHead.IDD != IDD) {
      mHead.IDD = IDD;
    }
    if (mDiag != null) if (mDiag.IDD != IDD) {
      mDiag.IDD = IDD;
    }
    if (mInfo != null) if (mInfo.IDD != IDD) {
      mInfo.IDD = IDD;
    }
  }

  /**
   * 2% of the shorter side, for example 1000x600 gives 12.
   */
  int GetGeneralMargin() {
    int Size = Math.min(mCtrlRect.width(), mCtrlRect.height());
    int Margin = Math.round(Size * 0.02F);
    return Margin;
  }
}
