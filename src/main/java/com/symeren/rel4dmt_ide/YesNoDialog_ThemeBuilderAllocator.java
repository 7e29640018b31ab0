/*
 * Creates an AlertDialog.Builder with an explicit theme, which needs API 11, and returns null on
 * older versions.
 */
package com.symeren.rel4dmt_ide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)

class YesNoDialog_ThemeBuilderAllocator {
	static AlertDialog.Builder allocate(Activity _Activity, int theme) {
		if (Build.VERSION.SDK_INT >= 11) {
			return new AlertDialog.Builder(_Activity, theme);
		}
		return (null);
	}
}
