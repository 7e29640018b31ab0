/*
 * Builds device D with id IddBasePul + D and label "P[D+1]".
 */
package com.symeren.rel4dmt_ide;

class Pul_Dev extends Pux_Dev {
	Pul_Dev(MainActivity _Activity, int D) {
		super(_Activity, BlueInfo.IddBasePul + D, "P[" + (D + 1) + "]");
	}
}
