/*
 * Builds the monitor exercise page from a header, diagram and info part sharing one record and
 * document.
 */
package com.symeren.rel4dmt_ide;

class AFragMonExer extends AFrag
{
	AFragMonExer(MainActivity Activity,int CtrlId,ARecx _Rec,ADocx _Doc)
	{
		super(Activity,CtrlId,new AFragHeadMon(Activity,"Exercise"),new AFragDiagMonExer(Activity,_Rec,_Doc),new AFragInfoMonExer(Activity,_Rec,_Doc));
		mRec=_Rec;mDoc=_Doc;
	}
}
