/*
 * Builds integer identifiers by adding three decimal tiers: a group base ten million apart, a
 * section offset (none, IdexHead, IdexBody or both), and an item offset in steps of 10000. The
 * largest section-plus-item offset is 350000, so no value reaches the next base. Sections stay
 * apart: plain items are base+10000..50000, Head base+110000..150000, Diag base+210000..250000 and
 * Info base+310000..350000.
 */
package com.symeren.rel4dmt_ide;

class Ui
{
	
	/**
	 * Negative, so it can never equal any of the positive identifiers below; UiSet uses it as its
	 * undefined control id.
	 */
	static final int	Null				= -1;
	
	final static int	BaseMon				= 10000000;
	final static int	BaseEmg				= 20000000;
	final static int	BasePu1				= 30000000;
	final static int	BasePu2				= 40000000;
	
	/**
	 * One ten-million step above BasePu2, so above every Frag value, the largest of which is
	 * 40350000.
	 */
	final static int	DevIcon				= 50000000;
	
	/**
	 * Used alone or summed (300000) to select a section, and all sums stay below the next group
	 * base.
	 */
	final static int	IdexBody			= 200000;	
	final static int	IdexHead			= 100000;	
	/**
	 * Lies above every group base and DevIcon, so it matches none of the Frag values.
	 */
	final static int	IdexGask			= 90000000;
	
	/**
	 * Each bare Frag value equals its base; item offsets start at 10000, so a bare value never
	 * equals one of its items.
	 */
	final static int	FragMon				= BaseMon;
	final static int	FragEmg				= BaseEmg;
	final static int	FragPu1				= BasePu1;
	final static int	FragPu2				= BasePu2;
	
	final static int	FragHeadMon			= FragMon + IdexHead;
	final static int	FragHeadEmg			= FragEmg + IdexHead;
	final static int	FragHeadPu1			= FragPu1 + IdexHead;
	final static int	FragHeadPu2			= FragPu2 + IdexHead;
	
	final static int	FragMonConf			= FragMon + 10000;
	final static int	FragMonTest			= FragMon + 20000;
	final static int	FragMonExer			= FragMon + 30000;
	final static int	FragMonAnal			= FragMon + 40000;
	
	final static int	FragEmgConf			= FragEmg + 10000;
	final static int	FragEmgTest			= FragEmg + 20000;
	final static int	FragEmgExer			= FragEmg + 30000;
	final static int	FragEmgAnal			= FragEmg + 40000;
	
	final static int	FragPu1Conf			= FragPu1 + 10000;
	final static int	FragPu1Test			= FragPu1 + 20000;
	final static int	FragPu1Exer			= FragPu1 + 30000;
	final static int	FragPu1Anal			= FragPu1 + 40000;
	
	/**
	 * Pu2 groups have five items: Exe1 and Exe2 take the 30000 and 40000 slots, which pushes Anal
	 * to 50000.
	 */
	final static int	FragPu2Conf			= FragPu2 + 10000;
	final static int	FragPu2Test			= FragPu2 + 20000;
	final static int	FragPu2Exe1			= FragPu2 + 30000;
	final static int	FragPu2Exe2			= FragPu2 + 40000;
	final static int	FragPu2Anal			= FragPu2 + 50000;
	
	final static int	FragHeadMonConf		= FragHeadMon + 10000;
	final static int	FragHeadMonTest		= FragHeadMon + 20000;
	final static int	FragHeadMonExer		= FragHeadMon + 30000;
	final static int	FragHeadMonAnal		= FragHeadMon + 40000;
	
	final static int	FragHeadEmgConf		= FragHeadEmg + 10000;
	final static int	FragHeadEmgTest		= FragHeadEmg + 20000;
	final static int	FragHeadEmgExer		= FragHeadEmg + 30000;
	final static int	FragHeadEmgAnal		= FragHeadEmg + 40000;
	
	final static int	FragHeadPu1Conf		= FragHeadPu1 + 10000;
	final static int	FragHeadPu1Test		= FragHeadPu1 + 20000;
	final static int	FragHeadPu1Exer		= FragHeadPu1 + 30000;
	final static int	FragHeadPu1Anal		= FragHeadPu1 + 40000;
	
	final static int	FragHeadPu2Conf		= FragHeadPu2 + 10000;
	final static int	FragHeadPu2Test		= FragHeadPu2 + 20000;
	final static int	FragHeadPu2Exe1		= FragHeadPu2 + 30000;
	final static int	FragHeadPu2Exe2		= FragHeadPu2 + 40000;
	final static int	FragHeadPu2Anal		= FragHeadPu2 + 50000;
	
	/**
	 * Info adds both section offsets, e.g. FragInfoPu2Anal = 40000000 + 200000 + 100000 + 50000 =
	 * 40350000.
	 */
	final static int	FragInfoMon			= BaseMon + IdexBody + IdexHead;
	final static int	FragInfoEmg			= BaseEmg + IdexBody + IdexHead;
	final static int	FragInfoPu1			= BasePu1 + IdexBody + IdexHead;
	final static int	FragInfoPu2			= BasePu2 + IdexBody + IdexHead;
		
	final static int	FragInfoMonConf		= FragInfoMon + 10000;
	final static int	FragInfoMonTest		= FragInfoMon + 20000;
	final static int	FragInfoMonExer		= FragInfoMon + 30000;
	final static int	FragInfoMonAnal		= FragInfoMon + 40000;
	
	final static int	FragInfoEmgConf		= FragInfoEmg + 10000;
	final static int	FragInfoEmgTest		= FragInfoEmg + 20000;
	final static int	FragInfoEmgExer		= FragInfoEmg + 30000;
	final static int	FragInfoEmgAnal		= FragInfoEmg + 40000;
	
	final static int	FragInfoPu1Conf		= FragInfoPu1 + 10000;
	final static int	FragInfoPu1Test		= FragInfoPu1 + 20000;
	final static int	FragInfoPu1Exer		= FragInfoPu1 + 30000;
	final static int	FragInfoPu1Anal		= FragInfoPu1 + 40000;
	
	final static int	FragInfoPu2Conf		= FragInfoPu2 + 10000;
	final static int	FragInfoPu2Test		= FragInfoPu2 + 20000;
	final static int	FragInfoPu2Exe1		= FragInfoPu2 + 30000;
	final static int	FragInfoPu2Exe2		= FragInfoPu2 + 40000;
	final static int	FragInfoPu2Anal		= FragInfoPu2 + 50000;
	
	/**
	 * Diag uses IdexBody alone: FragDiagMonTest = 10000000 + 200000 + 20000 = 10220000, between
	 * the Head and Info ranges.
	 */
	final static int	FragDiagMon			= BaseMon + IdexBody;
	final static int	FragDiagEmg			= BaseEmg + IdexBody;
	final static int	FragDiagPu1			= BasePu1 + IdexBody;
	final static int	FragDiagPu2			= BasePu2 + IdexBody;
	
	final static int	FragDiagMonConf		= FragDiagMon + 10000;
	final static int	FragDiagMonTest		= FragDiagMon + 20000;
	final static int	FragDiagMonExer		= FragDiagMon + 30000;
	final static int	FragDiagMonAnal		= FragDiagMon + 40000;
	
	final static int	FragDiagEmgConf		= FragDiagEmg + 10000;
	final static int	FragDiagEmgTest		= FragDiagEmg + 20000;
	final static int	FragDiagEmgExer		= FragDiagEmg + 30000;
	final static int	FragDiagEmgAnal		= FragDiagEmg + 40000;
	
	final static int	FragDiagPu1Conf		= FragDiagPu1 + 10000;
	final static int	FragDiagPu1Test		= FragDiagPu1 + 20000;
	final static int	FragDiagPu1Exer		= FragDiagPu1 + 30000;
	final static int	FragDiagPu1Anal		= FragDiagPu1 + 40000;
	
	final static int	FragDiagPu2Conf		= FragDiagPu2 + 10000;
	final static int	FragDiagPu2Test		= FragDiagPu2 + 20000;
	final static int	FragDiagPu2Exe1		= FragDiagPu2 + 30000;
	final static int	FragDiagPu2Exe2		= FragDiagPu2 + 40000;
	final static int	FragDiagPu2Anal		= FragDiagPu2 + 50000;
	
}
