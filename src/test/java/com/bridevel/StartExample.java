package com.bridevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program as a device would, with an 800x480 screen, GPS on and a card holding lxz,
 * lets it run about two seconds and prints its log. README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws InterruptedException {
		ShadowLog.stream = System.out;
		Navi.device(800, 480);
		Navi.launch();
		for (int i = 0; i < 200; i++) {
			Navi.idle();
			Thread.sleep(10);
		}
	}
}
