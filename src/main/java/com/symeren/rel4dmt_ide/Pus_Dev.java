/*
 * Builds device D with id IddBasePus + D and label "S[D+1]".
 */
package com.symeren.rel4dmt_ide;

class Pus_Dev extends Pux_Dev {
	Pus_Dev(MainActivity _Activity, int D) {
		super(_Activity, BlueInfo.IddBasePus + D, "S[" + (D + 1) + "]");
	}
}
