package com.bridevel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One Robolectric configuration for every test: the engine library loads in one sandbox only. */
@RunWith(RobolectricTestRunner.class)
public abstract class NaviTest {
	@Before
	public void device() {
		Navi.device(800, 480);
	}

	@After
	public void close() {
		Navi.closeAll();
	}
}
