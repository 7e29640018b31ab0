/*
 * Builds the one-port "Analysis" page; its info part is the Pu1 test panel, and the record and
 * document are shared.
 */
package com.symeren.rel4dmt_ide;

class AFragPu1Anal extends AFrag
{
	AViewIdex mView;
	AFragPu1Anal(MainActivity Activity,AViewIdex _View,ARecx _Rec,ADocx _Doc)
	{
		super(Activity,-1,new AFragHead(Activity,-1,"Analysis",false),new AFragDiagPu1Anal(Activity,_Rec,_Doc),new AFragInfoPu1Test(Activity,_Rec,_Doc));
		mView=_View;
		mRec=_Rec;mDoc=_Doc;
	}
}
