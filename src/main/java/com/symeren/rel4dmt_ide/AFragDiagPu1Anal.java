/*
 * Specializes AFragDiagPuxAnal by passing true as its fourth constructor argument.
 */
package com.symeren.rel4dmt_ide;

class AFragDiagPu1Anal extends AFragDiagPuxAnal {

	AFragDiagPu1Anal(MainActivity Activity, ARecx rec, ADocx doc) {
		super(Activity, rec, doc, true);
	}

}
