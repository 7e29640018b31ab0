package com.symeren.rel4dmt_ide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The simple header line of a recording (MgmtDataTest loads one that ExportParams wrote). */
@RunWith(RobolectricTestRunner.class)
public class ARecxParamsTest
{
	@Test
	public void SimpleHeaderTakesPartAndItsOwnChannel()
	{
		Pu2Recx In = new Pu2Recx(null, 2, null);
		In.ImportParams("5, 10100");
		assertEquals(10100, In.mPartSpec);
		assertEquals(2, In.GetXpInt("Channel", -1));
		assertEquals(0, In.mSeconds, 0);
	}
}
