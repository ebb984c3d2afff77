/*
 * Robolectric tests of BuloOnAND's launch path. They cover the window setup, how the screen size
 * is clamped, the prompt when GPS is off, and the storage card and lxz data checks that decide
 * whether the service is started and bound. Each test launches through Navi on the 800x480 device
 * set up by NaviTest, unless it changes the qualifiers first. The tests answer dialogs with click,
 * and bound checks whether the activity is one of the app's bound service connections.
 */
package com.bridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Launch, GPS off at launch, and the storage and data check. */
public class ScreenTest extends NaviTest {

	private static String latestDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void click(int button) {
		// Idles after the click so that work posted by the button handler has run before the next
		// assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Navi.idle();
	}

	private static boolean bound(Navi navi) {
		// The activity is the ServiceConnection it passes to bindService, so it appears in the
		// bound list.
		return shadowOf(Navi.app()).getBoundServiceConnections().contains(navi.activity);
	}

	@Test
	public void launchIsFullScreenWithoutTitleAndClampsTheScreen() throws InterruptedException {
		Navi.device(1024, 600);
		Navi navi = Navi.launch();
		assertTrue(navi.activity.getApplication() instanceof LxzNaviApplication);
		Window window = navi.activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// A 1024x600 screen is reduced to 800x480 in the shared DisplayMetrics.
		assertEquals(800, BuloOnAND.dm.widthPixels);
		assertEquals(480, BuloOnAND.dm.heightPixels);
		Navi.await(Navi.ENGINE, "setScreenWidthAndHeight 800 480");
	}

	@Test
	public void widthsBetween480And800Become480x320AndSmallerStayWithTheEngineAt800x480()
			throws InterruptedException {
		Navi.device(600, 400);
		Navi.launch();
		assertEquals(480, BuloOnAND.dm.widthPixels);
		assertEquals(320, BuloOnAND.dm.heightPixels);
		Navi.await(Navi.ENGINE, "setScreenWidthAndHeight 480 320");
		// Closes the first screen so that its threads do not reach the second launch.
		Navi.closeAll();

		RuntimeEnvironment.setQualifiers("w400dp-h300dp-mdpi");
		Navi.launch();
		assertEquals(400, BuloOnAND.dm.widthPixels);
		assertEquals(300, BuloOnAND.dm.heightPixels);
		// A screen narrower than 480 keeps its own metrics, but the engine is still told 800x480.
		Navi.await(Navi.ENGINE, "setScreenWidthAndHeight 800 480");
	}

	@Test
	public void gpsOffAsksAndNotGpsGoesOn() {
		shadowOf((LocationManager) Navi.app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Navi navi = Navi.launch();
		assertEquals(Navi.app().getString(R.string.isopengps), latestDialogMessage());
		// Binding waits until the GPS prompt is answered.
		assertFalse(bound(navi));
		click(AlertDialog.BUTTON_NEGATIVE);
		// Declining to open GPS still goes on to bind.
		assertTrue(bound(navi));
	}

	@Test
	public void openGpsOpensSecuritySettingsAndGoesOnOnReturn() {
		shadowOf((LocationManager) Navi.app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Navi navi = Navi.launch();
		click(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(navi.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, settings.getAction());
		assertFalse(bound(navi));
		// Returning from settings continues the launch and binds, whatever result is returned.
		shadowOf(navi.activity).receiveResult(settings, 0, null);
		Navi.idle();
		assertTrue(bound(navi));
	}

	@Test
	public void noCardShowsNoSdcardAndOkFinishes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Navi navi = Navi.launch();
		assertEquals(Navi.app().getString(R.string.alert_no_sdcard), latestDialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(navi.activity.isFinishing());
		// Without a card, the service is never bound.
		assertFalse(bound(navi));
	}

	@Test
	public void cardWithoutLxzShowsNoDataAndOkFinishes() {
		// Removes the lxz directory that Navi.device creates, leaving the card with no data.
		new File(Environment.getExternalStorageDirectory(), "lxz").delete();
		Navi navi = Navi.launch();
		assertEquals(Navi.app().getString(R.string.alert_no_data), latestDialogMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(navi.activity.isFinishing());
	}

	@Test
	public void cardWithLxzStartsAndBindsTheServiceAndShowsMainView() {
		Navi navi = Navi.launch();
		// Robolectric records startService and bindService alike: started as well as bound is two.
		for (Intent started : shadowOf(Navi.app()).getAllStartedServices()) {
			assertEquals(NavigationService.class.getName(), started.getComponent().getClassName());
		}
		assertEquals(2, shadowOf(Navi.app()).getAllStartedServices().size());
		assertTrue(bound(navi));
		View view = ((ViewGroup) navi.activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view instanceof MainView);
		assertEquals(800, view.getLayoutParams().width);
		// The main view is laid out one pixel shorter than the 480 screen height.
		assertEquals(479, view.getLayoutParams().height);
	}
}
