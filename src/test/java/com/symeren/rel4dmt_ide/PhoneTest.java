package com.symeren.rel4dmt_ide;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.fail;

/**
 * Tests of jobs as a person does them: each starts the whole program with the host (Phone), as
 * the README's start command does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest
{
	Phone phone;

	@Before
	public void Start()
	{
		phone = new Phone();
	}

	@After
	public void Close()
	{
		phone.Close();
		HostBluetooth.Reset();
	}

	/** Pumps the program until Cond holds, failing after Ms. */
	void WaitFor(String What, long Ms, BooleanSupplier Cond)
	{
		for (long End = System.currentTimeMillis() + Ms; !Cond.getAsBoolean(); phone.Pump(50))
			if (System.currentTimeMillis() > End) fail("timed out: " + What);
	}

	AView Top()
	{
		return phone.mActivity.mWindow.View_TopView();
	}
}
