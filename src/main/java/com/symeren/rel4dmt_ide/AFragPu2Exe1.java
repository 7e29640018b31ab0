/*
 * Builds the two-port "Exercise-balance" page from a header, diagram and info part sharing one
 * record and document.
 */
package com.symeren.rel4dmt_ide;

class AFragPu2Exe1 extends AFrag
{
	AFragPu2Exe1(MainActivity Activity,int CtrlId,ARecx _Rec,ADocx _Doc)
	{
		super(Activity,CtrlId,new AFragHeadPu2(Activity,"Exercise-balance"),new AFragDiagPu2Exe1(Activity,_Rec,_Doc),new AFragInfoPu2Exe1(Activity,_Rec,_Doc));
		mRec=_Rec;mDoc=_Doc;
	}
}
