package com.symeren.rel4dmt_ide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The header line of a recording: what ExportParams writes, ImportParams reads back. */
@RunWith(RobolectricTestRunner.class)
public class ARecxParamsTest
{
	@Test
	public void ExportedHeaderReadsBackWhole()
	{
		Pu2Recx Out = new Pu2Recx(null, 1, null);
		Out.mPartSpec = 20302;
		Out.mSeconds = 12.75f;
		Out.PutXpVal("PuxUnitStr", "mmHg");
		String Header = Out.ExportParams();

		Pu2Recx In = new Pu2Recx(null, 4, null);
		In.ImportParams(Header);
		assertEquals(1, In.mChannelOnFile);
		assertEquals(4, In.mChannel);
		assertEquals(20302, In.mPartSpec);
		assertEquals(12.75f, In.mSeconds, 0);
		assertEquals("mmHg", In.GetXpString("PuxUnitStr"));
		assertEquals(Header, In.ExportParams().replace("Channel=4", "Channel=1"));
	}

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
