/*
 * Builds the analysis panel by passing its arguments to AFragInfoPuxAnal with true.
 */
package com.symeren.rel4dmt_ide;

class AFragInfoPu1Anal extends AFragInfoPuxAnal
{
	AFragInfoPu1Anal
	(
		MainActivity Activity,
		ARecx _Rec,
		ADocx _Doc
	)
	{
		super(Activity, _Rec, _Doc, true);
	}
}
