/*
 * Robolectric tests that drive BuloOnAND and NavigationService through Navi and check what the
 * native engine is told. The checks read the log lines tagged Navi.ENGINE and cover start-up
 * order, frame reads, the map drawing thread, touches and two-finger zoom, text input, the exit
 * paths and the device id. Helpers turn engine touch messages into short records, build one- and
 * two-finger MotionEvents, call private service methods by reflection, and read pixels and header
 * fields from the BMP frame. Tests wait with Navi.await, Navi.idle or polling loops so that
 * asynchronous engine work has been logged before they assert.
 */
package com.bridevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

/** Service start, map frame, touch, pinch zoom, text input, exit and device id. */
public class EngineTest extends NaviTest {

	/** The touches that reached the engine, as "type yx". */
	private static List<String> touches() {
		List<String> touches = new ArrayList<String>();
		for (String message : Navi.log(Navi.ENGINE)) {
			// "NaviMsgInput 1 " is 15 characters long. "NaviMsgInput 1 513 0 65537" becomes "513 0
			// 65537", and replacing the middle " 0 " then leaves "513 65537".
			if (message.startsWith("NaviMsgInput 1 ")) {
				touches.add(message.substring(15).replace(" 0 ", " "));
			}
		}
		return touches;
	}

	private static void touch(Navi navi, int action, float x, float y) {
		navi.activity.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Two fingers at the given spacing, centred on (400,240). */
	private static void fingers(Navi navi, int action, float spacing) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// The two pointers sit spacing/2 to each side of x=400. A spacing of 150 puts them at
			// 325 and 475.
			coords[i].x = 400 + (i == 0 ? -spacing : spacing) / 2;
			coords[i].y = 240;
		}
		// This obtain overload passes both pointers at once, so the activity sees a single
		// two-pointer event.
		navi.activity.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void invoke(Object target, String name) throws Exception {
		// getDeclaredMethod with setAccessible reaches private no-argument methods such as
		// showInputMethod.
		Method method = target.getClass().getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(target);
	}

	private static int pixel(byte[] bmp, int x, int y) {
		// Skips the 66-byte header. BMP rows are stored bottom-up, so y is flipped, and each pixel
		// takes two bytes. For (110,200) on 800x480, the row is 279 and the offset is 66 +
		// (279*800 + 110)*2 = 446686.
		int offset = 66 + ((BuloOnAND.dm.heightPixels - 1 - y) * BuloOnAND.dm.widthPixels + x) * 2;
		// The pixel is read as a little-endian 16-bit value.
		return (bmp[offset] & 0xFF) | (bmp[offset + 1] & 0xFF) << 8;
	}

	private static ShadowTelephonyManager telephony(Navi navi) {
		// Uses the TelephonyManager from the service's own base context, since that is what
		// GetDeviceID reads.
		return shadowOf((TelephonyManager) navi.service().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
	}

	private static int le32(byte[] bytes, int offset) {
		// Little-endian read. The BMP header holds the width at byte 18 and the height at byte 22.
		return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16
				| (bytes[offset + 3] & 0xFF) << 24;
	}

	@Test
	public void serviceStartSizesTheEngineStartsGpsPlaysAtVolume0AndNotifies() throws Exception {
		Navi navi = Navi.launch();
		List<String> engine = Navi.await(Navi.ENGINE, "root path");
		// The screen size must reach the engine before SystemStart does.
		assertTrue(engine.indexOf("setScreenWidthAndHeight 800 480") < engine.indexOf("SystemStart 0 0 0"));
		LocationManager location = (LocationManager) Navi.app().getSystemService(Context.LOCATION_SERVICE);
		// Exactly one GPS listener means the service registered its feed once.
		assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		Navi.await("TTSPlayer", "speak \"\ufffd\ufffd\ufffd\" params {0=0}");
		Notification notification = shadowOf((NotificationManager) Navi.app().getSystemService(
				Context.NOTIFICATION_SERVICE)).getNotification(R.string.local_service_started);
		assertEquals(Navi.app().getString(R.string.local_service_started), notification.tickerText.toString());
		// Tapping the notification must reopen the main screen.
		Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BuloOnAND.class.getName(), reopen.getComponent().getClassName());
	}

	@Test
	public void redrawResumeAndConnectReadTheEnginesBmpFrame() throws Exception {
		Navi navi = Navi.launch();
		byte[] frame = navi.service().getBitmap();
		// 800*480*2 + 66 = 768066 bytes: a 16-bit pixel for each point plus the header.
		assertEquals(800 * 480 * 2 + 66, frame.length);
		assertEquals('B', frame[0]);
		assertEquals('M', frame[1]);
		assertEquals(800, le32(frame, 18));
		assertEquals(480, le32(frame, 22));
		// Takes the log length before the updates, so only the reads these steps cause are
		// compared.
		int frames = Navi.log(Navi.ENGINE).size();
		navi.service().cbInfomUpdateWindow(true);
		navi.screen.pause().resume();
		Navi.idle();
		List<String> engine = Navi.log(Navi.ENGINE);
		// A window-update callback and a pause/resume each read the frame once, giving exactly two
		// reads.
		assertEquals(Arrays.asList("GetBmpBits 800x480 into 768066 bytes", "GetBmpBits 800x480 into 768066 bytes"),
				engine.subList(frames, engine.size()));
	}

	/** A surface with a real canvas that counts the frames posted to it. */
	private static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Atomic because the map's draw thread increments the count while the test thread reads
		 * it.
		 */
		final AtomicInteger posts = new AtomicInteger();

		@Override
		public Canvas lockCanvas() {
			// A real RGB_565 canvas lets the drawing code actually run against this holder.
			return new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.RGB_565));
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			posts.incrementAndGet();
		}

		void awaitFrame() throws InterruptedException {
			int before = posts.get();
			// Allows up to about 5 s (500 × 10 ms), running the main looper each time so that the
			// service connection and posted work can arrive.
			for (int i = 0; i < 500 && posts.get() == before; i++) {
				Navi.idle();
				Thread.sleep(10);
			}
			assertTrue(posts.get() > before);
		}
	}

	@Test
	public void mapViewDrawsOnceConnectedAndAgainOnANewSurfaceAndTakesTouches() throws Exception {
		Navi navi = Navi.launch();
		MapView map = new MapView(navi.activity);
		Surface surface = new Surface();
		// Replaces the view's holder so that frames land on the counting surface.
		ReflectionHelpers.setField(map, "mSurfaceHolder", surface);
		map.surfaceCreated(surface);
		// The draw thread runs before the connection arrives.
		Thread.sleep(100);
		surface.awaitFrame();
		Thread drawing = ReflectionHelpers.getField(map, "mDrawThread");
		map.surfaceDestroyed(surface);
		// Waiting for the first draw thread to end ensures the second frame comes from the thread
		// started by the new surface.
		drawing.join();
		map.surfaceCreated(surface);
		surface.awaitFrame();
		map.surfaceDestroyed(surface);
		assertTrue(map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}

	@Test
	public void touchesReachTheEngineInOrderAndATapMarksTheFrame() throws Exception {
		Navi navi = Navi.started();
		touch(navi, MotionEvent.ACTION_DOWN, 800, 10);
		// These two downs sit at x=800 and y=480, one past the 800x480 frame. The expected list
		// below shows that neither reaches the engine.
		touch(navi, MotionEvent.ACTION_DOWN, 10, 480);
		touch(navi, MotionEvent.ACTION_DOWN, 100, 200);
		touch(navi, MotionEvent.ACTION_MOVE, 110, 200);
		touch(navi, MotionEvent.ACTION_UP, 110, 200);
		Navi.await(Navi.ENGINE, "NaviMsgInput 1 514");
		// y << 16 | x: (100,200) is 13107300.
		assertEquals(Arrays.asList("513 13107300", "512 13107310", "514 13107310"), touches());
		List<String> engine = Navi.log(Navi.ENGINE);
		// Polls until the last engine call is a frame read, so the tap's effect is in the frame
		// before pixels are checked.
		for (int i = 0; i < 500 && !engine.get(engine.size() - 1).startsWith("GetBmpBits"); i++) {
			Thread.sleep(10);
			Navi.idle();
			engine = Navi.log(Navi.ENGINE);
		}
		// 0xF800 is pure red in RGB565, and it marks the tapped point.
		assertEquals(0xF800, pixel(navi.service().getBitmap(), 110, 200));
		// A pixel away from the tap keeps a different value.
		assertEquals(0x3186, pixel(navi.service().getBitmap(), 300, 200));
	}

	@Test
	public void spreadingPastTheThresholdTapsZoomInOncePerGesture() throws Exception {
		Navi navi = Navi.started();
		touch(navi, MotionEvent.ACTION_DOWN, 325, 240);
		// The second pointer goes down at index 1, with fingers 150 apart at 325 and 475.
		fingers(navi, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150);
		fingers(navi, MotionEvent.ACTION_MOVE, 300);
		fingers(navi, MotionEvent.ACTION_MOVE, 301);
		// The spacing passes 300 and then 600, but the expected list holds only one zoom-in tap
		// for the whole gesture.
		fingers(navi, MotionEvent.ACTION_MOVE, 600);
		touch(navi, MotionEvent.ACTION_UP, 325, 240);
		// This last down at (1,1), which is 65537, is awaited so that everything sent before it
		// has been logged.
		touch(navi, MotionEvent.ACTION_DOWN, 1, 1);
		Navi.await(Navi.ENGINE, "NaviMsgInput 1 513 0 65537");
		// (325,240) down, then a tap at (750,250), and no button-up for the lifted fingers.
		assertEquals(Arrays.asList("513 15728965", "513 16384750", "514 16384750", "513 65537"), touches());
	}

	@Test
	public void pinchingTapsZoomOut() throws Exception {
		Navi navi = Navi.started();
		touch(navi, MotionEvent.ACTION_DOWN, 200, 240);
		fingers(navi, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 400);
		// Shrinking from 400 to 249 apart produces a tap at (750,380): 380 << 16 | 750 = 24904430.
		fingers(navi, MotionEvent.ACTION_MOVE, 249);
		Navi.await(Navi.ENGINE, "NaviMsgInput 1 514");
		assertEquals(Arrays.asList("513 15728840", "513 24904430", "514 24904430"), touches());
	}

	@Test
	public void inputMethodTriesTheWizardOnceAndTextAndDeleteReachTheEngine() throws Exception {
		Navi navi = Navi.launch();
		invoke(navi.service(), "showInputMethod");
		Navi.idle();
		// The first show, with no choice recorded yet, launches the input method's wizard.
		Intent wizard = shadowOf(navi.activity).getNextStartedActivity();
		assertEquals("com.iflytek.inputmethod.WizardActivity", wizard.getComponent().getClassName());
		assertTrue(navi.activity.getSharedPreferences("InputMeThodConfig", 0).getBoolean("SelectMethodSoft", false));
		InputMethodManager input = (InputMethodManager) Navi.app().getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(input).isSoftInputVisible());
		invoke(navi.service(), "hideInputMethod");
		// Once SelectMethodSoft is stored, a later show starts no activity.
		invoke(navi.service(), "showInputMethod");
		Navi.idle();
		assertNull(shadowOf(navi.activity).getNextStartedActivity());

		MainView view = (MainView) ((ViewGroup) navi.activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(view.onCreateInputConnection(new EditorInfo()).commitText("a\u4e2d", 1));
		navi.activity.onKeyUp(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		List<String> engine = Navi.log(Navi.ENGINE);
		// The last three engine messages come from the committed text and the delete key, in that
		// order.
		assertEquals(Arrays.asList("setInputText 61", "setInputText 61D6D0", "setInputBackSpace 61"),
				engine.subList(engine.size() - 3, engine.size()));
	}

	@Test
	public void aWizardThatIsAbsentIsNotRemembered() throws Exception {
		Navi navi = Navi.launch();
		// checkActivities makes starting an activity that nothing resolves fail, so the wizard
		// launch fails.
		shadowOf(Navi.app()).checkActivities(true);
		invoke(navi.service(), "showInputMethod");
		Navi.idle();
		// The default here is true, so the test passes only if false was actually written after
		// the failed launch.
		assertFalse(navi.activity.getSharedPreferences("InputMeThodConfig", 0).getBoolean("SelectMethodSoft", true));
	}

	@Test
	public void minimiseFinishesTheScreenAndLeavesTheServiceRunning() {
		Navi navi = Navi.launch();
		navi.activity.onBackPressed();
		assertEquals(Navi.app().getString(R.string.mini_navi),
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Navi.idle();
		assertTrue(navi.activity.isFinishing());
		navi.screen.pause().stop().destroy();
		// Finishing the screen only unbinds its connection. No stopService is recorded, so the
		// started service keeps running.
		assertTrue(shadowOf(Navi.app()).getUnboundServiceConnections().contains(navi.activity));
		assertNull(shadowOf(Navi.app()).getNextStoppedService());

		Navi other = Navi.launch();
		// The engine's own minimise callback finishes the screen the same way.
		other.service().cbMinimize();
		Navi.idle();
		assertTrue(other.activity.isFinishing());
	}

	@Test
	public void closeQuitsTheEngineFinishesAndStopsTheServiceWhichEndsTheProcess() {
		Navi navi = Navi.launch();
		navi.activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Navi.idle();
		assertTrue(Navi.log(Navi.ENGINE).contains("systemExit"));
		assertEquals(0, shadowOf((NotificationManager) Navi.app().getSystemService(
				Context.NOTIFICATION_SERVICE)).size());
		assertTrue(navi.activity.isFinishing());
		navi.screen.pause().stop().destroy();
		Intent stopped = shadowOf(Navi.app()).getNextStoppedService();
		// Destroying the screen after close stops NavigationService.
		assertEquals(NavigationService.class.getName(), stopped.getComponent().getClassName());
		navi.service.destroy();
		// The service's onDestroy then kills its own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void yesOnTheEnginesExitWarningQuits() {
		Navi navi = Navi.launch();
		navi.service().cbShowExitWarning();
		Navi.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Navi.idle();
		assertTrue(navi.activity.isFinishing());
		assertTrue(Navi.log(Navi.ENGINE).contains("systemExit"));
	}

	@Test
	public void deviceIdIsTheImeiPaddedTo16() {
		Navi navi = Navi.launch();
		telephony(navi).setDeviceId("35145120840121");
		// A 14-digit IMEI is padded on the right with zeros up to 16 characters.
		assertEquals("3514512084012100", navi.service().GetDeviceID());
	}

	@Test
	public void withoutImeiTheSerialLosesItsSpacesAndKeepsItsLast16() {
		Navi navi = Navi.launch();
		telephony(navi).setDeviceId(null);
		ShadowSystemProperties.override("ro.serialno", "SN 0123 4567 89AB CDEF");
		// Removing spaces gives "SN0123456789ABCDEF", which is 18 characters. Only the last 16 are
		// kept.
		assertEquals("0123456789ABCDEF", navi.service().GetDeviceID());
	}
}
