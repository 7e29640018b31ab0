/*
 * Builds the two-port "Analysis" page, handing the same record and document to its diagram and
 * info parts.
 */
package com.symeren.rel4dmt_ide;

class AFragPu2Anal extends AFrag
{
	AViewIdex mView;
	AFragPu2Anal(MainActivity Activity,AViewIdex _View,ARecx _Rec,ADocx _Doc)
	{
		super(Activity,-1,new AFragHead(Activity,-1,"Analysis",false),new AFragDiagPu2Anal(Activity,_Rec,_Doc),new AFragInfoPu2Anal(Activity,_Rec,_Doc));
		mView=_View;
		mRec=_Rec;mDoc=_Doc;
	}
}
