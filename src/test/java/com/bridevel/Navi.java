package com.bridevel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Android's part for the start example and the tests: the device, the launcher, and the
 * service that Android creates and connects after BuloOnAND's bindService.
 */
public class Navi {
	public ActivityController<BuloOnAND> screen;
	public BuloOnAND activity;
	public ServiceController<NavigationService> service;
	private static final List<Navi> open = new ArrayList<Navi>();
	/** LocationManager's BLOCK_GPS_STATUS_USAGE, which Android turns off for targets up to 30. */
	private static final long BLOCK_GPS_STATUS_USAGE = 144027538L;

	/**
	 * Robolectric connects a bound service with the binder given beforehand. This one lets Android
	 * create NavigationService when it connects, after BuloOnAND's onCreate has clamped the screen,
	 * and hands on the service's own binder.
	 */
	private final LxzNavigationUtil.NavigationBinder binding = new LxzNavigationUtil.NavigationBinder() {
		@Override
		public INavigetionService getService() {
			if (service == null) {
				service = Robolectric.buildService(NavigationService.class).create();
			}
			return ((LxzNavigationUtil.NavigationBinder) service.get().onBind(new Intent()))
					.getService();
		}
	};

	public static final String ENGINE = "JBridgeC_lxz";

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A device with a screen of the given size (dp at mdpi), GPS on and a card holding lxz. */
	public static void device(int width, int height) {
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-mdpi");
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "lxz").mkdirs();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		if (Compatibility.isChangeEnabled(BLOCK_GPS_STATUS_USAGE)) {
			Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
					Collections.singleton(BLOCK_GPS_STATUS_USAGE)));
		}
	}

	/** Launches BuloOnAND as the launcher does and runs the main looper. */
	public static Navi launch() {
		Navi navi = new Navi();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), NavigationService.class), navi.binding);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), BuloOnAND.class);
		navi.screen = Robolectric.buildActivity(BuloOnAND.class, launcher).setup();
		navi.activity = navi.screen.get();
		open.add(navi);
		idle();
		return navi;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages logged under the tag. */
	public static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper until a message under the tag holds the text, for at most 5 s. */
	public static List<String> await(String tag, String text) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			for (String message : log(tag)) {
				if (message.contains(text)) {
					return log(tag);
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + tag + " log with " + text + " in " + log(tag));
	}

	/** Launches and waits for the screen's start message to reach the engine. */
	public static Navi started() throws InterruptedException {
		Navi navi = launch();
		await(ENGINE, "NaviMsgInput 0 15 0 0");
		return navi;
	}

	public NavigationService service() {
		return service.get();
	}

	/** Ends the screens' threads, so that nothing of them reaches the next test. */
	public static void closeAll() {
		for (Navi navi : open) {
			if (!navi.activity.isDestroyed()) {
				navi.screen.pause().stop().destroy();
			}
		}
		open.clear();
	}
}
