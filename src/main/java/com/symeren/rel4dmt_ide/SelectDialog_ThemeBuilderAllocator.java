/*
 * Creates a themed AlertDialog builder on API level 11 or above, and returns null below that
 * level.
 */
package com.symeren.rel4dmt_ide;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

class SelectDialog_ThemeBuilderAllocator
{
  static AlertDialog.Builder allocate(Activity _Activity,int theme)
  { if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
      return new AlertDialog.Builder(_Activity,theme);
    return null;
  }
}
