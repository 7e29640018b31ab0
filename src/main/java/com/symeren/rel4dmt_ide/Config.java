/*
 * Global switches read across the app, such as the logging gate and WifiMod's choice of connection
 * check. The __-prefixed finals hold build defaults, several derived from the package name. Most
 * non-final fields start from them and can be changed at run time.
 */
package com.symeren.rel4dmt_ide;

public class Config
{
	/**
	 * Flags come from the package name. In com.symeren.rel4dmt_ide, IdexBuild is true and PriModFix
	 * is -1.
	 */
	static final boolean __IdexBuild = Config.class.getPackage().getName().contains("_ide");
	static final boolean __NoDevice = false;

	static
		boolean
		NoDevice = __NoDevice
		;

	/**
	 * Other packages map the suffixes _emg, _rom, _2pm and _pul to 0 through 3, or to -1 when none
	 * matches.
	 */
	static final int __PriModFix = __IdexBuild?-1:(
		Config.class.getPackage().getName().contains("_emg")?0:(
			Config.class.getPackage().getName().contains("_rom")?1:(
				Config.class.getPackage().getName().contains("_2pm")?2:(
					Config.class.getPackage().getName().contains("_pul")?3:-1
					)
				)
			)
		);

	static
		boolean
		IdexBuild = __IdexBuild
		;

	static final boolean __IdexSecure = false;
	static
		boolean
		IdexSecure = false
		;

	static
		int
		PriModFix = __PriModFix
		;

	static final boolean __PrivHeal = Config.class.getPackage().getName().contains("heal");

	static
		boolean
		PrivHeal = __PrivHeal
		;

	static boolean
		PrivHealRomOnly = false
		;

	static final boolean __BlueToast = false;
	static boolean
		BlueToast = false
		;

	static final boolean __BlueLe = false;
	static
		boolean
		BlueLe = __BlueLe
		;

	static
		boolean
		logging = true
		,staging = true
		;

	static
		boolean
		WifiMod = false
		;

	static
		boolean
		noLogo = false
		;


}
