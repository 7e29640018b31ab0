/*
 * Builds a one-port test page titled by the caller, with diagram and info parts sharing one record
 * and document.
 */
package com.symeren.rel4dmt_ide;

class AFragPu1Test extends AFrag
{
	AFragPu1Test(MainActivity Activity,int CtrlId,ARecx _Rec,ADocx _Doc,String Title)
	{
		super(Activity,CtrlId,new AFragHeadPu1(Activity,Title),new AFragDiagPu1Test(Activity,_Rec,_Doc),new AFragInfoPu1Test(Activity,_Rec,_Doc));
		mRec=_Rec;mDoc=_Doc;
	}
}
