/*
 * Analysis variant of the EMG diagnostic fragment that keeps its view and uses GrpMode 1.
 */
package com.symeren.rel4dmt_ide;

class ADiagEmgAnal extends AFragDiagEmgTest
{
	AViewIdex mView;
	ADiagEmgAnal(MainActivity _Activity, AViewIdex _View, ARecx _Rec, ADocx _Doc)
	{
		super(_Activity, _Rec, _Doc);
		mView = _View;
		GrpMode = 1;
	}
}
