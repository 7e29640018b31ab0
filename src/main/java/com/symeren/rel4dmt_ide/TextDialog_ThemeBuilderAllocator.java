/*
 * Keeps the themed AlertDialog.Builder constructor behind NewApi lint suppression; TextDialog
 * calls it only after its SDK check.
 */
package com.symeren.rel4dmt_ide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;

class TextDialog_ThemeBuilderAllocator
{
    @SuppressLint("NewApi")
    static AlertDialog.Builder allocate (Activity _Activity, int theme)
    {
        return new AlertDialog.Builder(_Activity, theme);
    }
}
