/*
 * Variant of AFragDiagPuxAnal that passes false as its fourth constructor argument.
 */
package com.symeren.rel4dmt_ide;

class AFragDiagPu2Anal extends  AFragDiagPuxAnal{
    AFragDiagPu2Anal(MainActivity Activity, ARecx _Rec, ADocx _Doc){
        super(Activity,_Rec,_Doc,false);
    }
}
