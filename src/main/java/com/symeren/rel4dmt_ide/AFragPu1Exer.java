/*
 * Builds the one-port exercise page from a header, diagram and info part sharing one record and
 * document.
 */
package com.symeren.rel4dmt_ide;

class AFragPu1Exer extends AFrag
{
	AFragPu1Exer(MainActivity Activity,int CtrlId,ARecx _Rec,ADocx _Doc)
	{
		super(Activity,CtrlId,new AFragHeadPu1(Activity,"Exercise"),new AFragDiagPu1Exer(Activity,_Rec,_Doc),new AFragInfoPu1Exer(Activity,_Rec,_Doc));
		mRec=_Rec;mDoc=_Doc;
	}
}
