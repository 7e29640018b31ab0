/*
 * Text control preset to a light grey background and marked as carrying a command.
 */
package com.symeren.rel4dmt_ide;

class AButton extends AText
{
    AButton(MainActivity Activity, int CtrlId, String Text, int l, int t, int r, int b)
    {
        super(Activity, CtrlId, Text, l,t,r,b);
        mCtrlBgColor = 0xFFCCCCCC;
        mCtrlHasCmd = true;
    }
}
