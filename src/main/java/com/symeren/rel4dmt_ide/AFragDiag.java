/*
 * Base control for diagram pages: holds a device id (-1 until assigned), a height-based margin,
 * and an OnUnityUpdate that does nothing here.
 */
package com.symeren.rel4dmt_ide;

/**
 * basis of each diag page
 */
class AFragDiag extends ACtrl {
  int IDD = -1;

  AFragDiag(MainActivity Activity, int CtrlId) {
    super(Activity, CtrlId);
  }

  int GetGeneralMargin() {
    return Math.round(mCtrlRect.height() * 0.02F);
  }

  void OnUnityUpdate() {
    ;
  }

}
