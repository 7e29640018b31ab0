/*
 * Holds fully opaque ARGB colour constants, two shades each for foreground, background and accent.
 */
package com.symeren.rel4dmt_ide;

class ATheme {
	// ===============================================================
	// constants
	// ===============================================================
	static final int
		FgColor0 = 0xff000000,
		FgColor1 = 0xff444444,
		BgColor0 = 0xffffffff,
		BgColor1 = 0xffcccccc,
		
		AcColor0 = 0xff88ccff,
		AcColor1 = 0xff0088ff;
}
