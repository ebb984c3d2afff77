/*
 * A bound Android service that hosts the native navigation engine and exposes it to clients as
 * INavigetionService through LocalBinder. onCreate launches a thread that sets the screen size and
 * calls the native SystemStart. It also registers this service as the GPS NMEA data handler,
 * starts a HandlerThread that plays speech in order, and posts a notification. For display,
 * lockBipmap has native code fill imgBuff and getBitmap returns that same array. The cb* methods
 * queue speech on the sound thread or post UI message codes to the Handler given by setHandler.
 * onDestroy ends the process.
 */
package com.bridevel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.bridevel.common.Toolkit;
import com.bridevel.gps.GPSDataHandler;
import com.bridevel.gps.GPSNMEA;
import com.bridevel.media.AudioManagerToolkit;

import java.lang.reflect.Method;

public class NavigationService extends Service implements INavigetionService, GPSDataHandler {
	private static final boolean D = true;

	private static final String TAG = "NavigationService";

	static {
		System.loadLibrary("JBridgeC_lxz");
	}

	private static final int MOUSE_MSG = 0x01;

	private final TTSPlayerImpl ttsplayer = new TTSPlayerImpl();

	private NotificationManager mNM;

	// Unique Identification Number for the Notification.
	// We use it on Notification start, and to cancel it.
	private static final int NOTIFICATION = R.string.local_service_started;

	private GPSNMEA nmea;

	/**
	 * Sized once from the display metrics, when the service is constructed. For 800x480 that is
	 * 800*480*2+66 = 768066 bytes.
	 */
	private final byte[] imgBuff = new byte[BuloOnAND.dm.widthPixels * BuloOnAND.dm.heightPixels * 2 + 66];
	private final byte[] imgZoomBuff = new byte[130560];
	private final Bitmap mRoadZoomImage = null;
	private final byte[] TTStringBuff = new byte[64];

	/*****
	 * Tread stuff
	 *****/

	public Thread systemStartThread = new Thread(new Runnable() {
		@Override
		public void run() {
			// Runs on its own thread, so onCreate returns without waiting for SystemStart; the
			// screen size is set before the engine starts.
			setDisplayWidthAndHeight(BuloOnAND.dm.widthPixels, BuloOnAND.dm.heightPixels);
			Toolkit.log(TAG, "Start Navi System!");
			SystemStart(0, 0, 0, new byte[] {0});
		}
	});

	/**
	 * A single looper serializes speech: the init message first, then each queued text in order.
	 */
	private final HandlerThread mPlaySoundThread = new HandlerThread("PlaySoundThread");
	private Handler mPlaySoundHandler;
	private static final int PLAY_SOUND_INIT = 1;
	private static final int PLAY_SOUND_MESSAGE = 2;
	/**
	 * Set only while a text is being played, so that cbStopSound can tell whether to stop the
	 * player.
	 */
	private String mCurrentSoundString;
	/**
	 * The last text passed to cbStopSound. Queued texts equal to it are skipped until another stop
	 * call replaces it.
	 */
	private String mIgnoredString;

	private boolean mHandWriting = false;
	private final LxzNavigationUtil.NavigationBinder mBinder = new LocalBinder();

	private AudioManagerToolkit mAudioManager;

	@Override
	public void setDisplayWidthAndHeight(int width, int height) {
		// Reads the display metrics, not the parameters. 480x320 and 800x480 pass through
		// unchanged, and any other size, such as 1280x720, is sent to the native side as 800x480.
		if ((BuloOnAND.dm.widthPixels == 480 && BuloOnAND.dm.heightPixels == 320)
				|| (BuloOnAND.dm.widthPixels == 800 && BuloOnAND.dm.heightPixels == 480)) {
			Toolkit.log(TAG, "BuloOnAND.dm.widthPixels == " + BuloOnAND.dm.widthPixels + "BuloOnAND.dm.heightPixels = "
					+ BuloOnAND.dm.heightPixels);
			setScreenWidthAndHeight(BuloOnAND.dm.widthPixels, BuloOnAND.dm.heightPixels);
		} else {
			Toolkit.log(TAG, "BuloOnAND.dm.widthPixels == 800" + "BuloOnAND.dm.heightPixels = 480");
			setScreenWidthAndHeight(800, 480);
		}
	}

	@Override
	public void sendMessageToSystem(int category, int type, int wPara, int lPara) {
		NaviMsgInput(category, type, wPara, lPara);
	}

	@Override
	public byte[] getBitmap() {
		return imgBuff;
	}

	@Override
	public void lockBipmap() {
		GetBmpBits(imgBuff);
	}

	@Override
	public void releaseBipmap() {
	}

	public class LocalBinder extends LxzNavigationUtil.NavigationBinder {
		@Override
		public INavigetionService getService() {
			return NavigationService.this;
		}
	}

	private InputMethodManager inputManager;

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("NavigationService", "NavigationService onBind");
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.d("NavigationService", "NavigationService onCreate");
		super.onCreate();
		// Order: engine start thread, then sound thread, then notification.
		initNavigationSystem();
		initTTSPlayerThread();
		showNotification();
	}

	private void initNavigationSystem() {
		// The thread object cannot be restarted, so it is started only if it is not alive.
		if (systemStartThread != null && !systemStartThread.isAlive()) {
			systemStartThread.start();
		}

		nmea = new GPSNMEA((LocationManager) getSystemService(LOCATION_SERVICE), this, this);
		nmea.setmGPSDataHandler(this);
	}

	private void initTTSPlayerThread() {
		mAudioManager = AudioManagerToolkit.getInstance();
		mAudioManager.setAudioManager((AudioManager) getSystemService(AUDIO_SERVICE));
		mAudioManager.initMusicVolume();
		// The HandlerThread must be started before getLooper, which returns null for a thread that
		// has not started.
		mPlaySoundThread.start();
		mPlaySoundHandler = new PlaySoundHandler(mPlaySoundThread.getLooper());
		final Message initMessage = mPlaySoundHandler.obtainMessage(PLAY_SOUND_INIT);
		// Queued ahead of any speech, so initialization runs first on the sound thread.
		mPlaySoundHandler.sendMessage(initMessage);
	}

	private void showNotification() {
		// Get a reference to the NotificationManager:
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// In this sample, we'll use the same text for the ticker and the
		// expanded notification
		final CharSequence text = getText(R.string.local_service_started);

		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.lxz, text, System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, BuloOnAND.class), 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, "", text, contentIntent);

		// Send the notification.
		mNM.notify(NOTIFICATION, notification);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// interrupt only sets the flag on the start thread.
		if (systemStartThread != null && !systemStartThread.isInterrupted()) {
			systemStartThread.interrupt();
		}
		systemStartThread = null;
		// nmea is set in onCreate, so this relies on onCreate having run.
		nmea.disconnection();
		nmea = null;
		mNM.cancel(NOTIFICATION);
		Log.d("NavigationService", "NavigationService onDestroy");
		// Ends the whole process, native engine included, so nothing after this runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("NavigationService", "NavigationService onStart");
		super.onStart(intent, startId);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("NavigationService", "NavigationService onRebind");
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("NavigationService", "NavigationService onUnbind");
		return super.onUnbind(intent);
	}

	private Handler mHandler;

	@Override
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public String cbSetRootPath() {
		return Toolkit.getSDCardPath();
	}

	/**
	 * Drops bracketed segments. "Turn [x]left" splits into "Turn " and "x]left" and gives "Turn
	 * left". For each part after a "[", only the text between its first and second "]" is kept:
	 * "a[b" and "a[b]" both give "a", and "a[b]c]d" gives "ac". Text without "[" is returned
	 * unchanged.
	 */
	private static String parseSoundString(final String text) {
		String[] parts = text.split("\\[");
		if (parts.length <= 1) {
			return text;
		}
		final StringBuilder builder = new StringBuilder();
		builder.append(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			String[] temp = parts[i].split("\\]");
			if (temp.length > 1) {
				builder.append(temp[1]);
			}
		}
		return builder.toString();
	}

	/**
	 * Only queues the text; playback happens on the sound thread. A failure, such as calling
	 * before the handler exists, is logged and not rethrown.
	 */
	public void cbPlaySound(String text) {
		try {
			final Message msg = mPlaySoundHandler.obtainMessage(PLAY_SOUND_MESSAGE, text);
			Log.d("PLAY_SOUND", "PUT MESSAGE : " + text);
			mPlaySoundHandler.sendMessage(msg);
		} catch (Exception e) {
			Log.e(TAG, "failed to play sound : " + e.toString());
		}
	}

	public void cbStopSound(String text) {
		try {
			Log.d("PLAY_SOUND", "STOP MESSAGE : " + text);
			mIgnoredString = text;
			// removeMessages matches the object by reference, so only that very String instance is
			// removed from the queue. Equal copies are caught later by the mIgnoredString check.
			mPlaySoundHandler.removeMessages(PLAY_SOUND_MESSAGE, text);
			if ((mCurrentSoundString != null) && mCurrentSoundString.equals(text)) {
				// Runs on the caller's thread and stops the player only when the same text is
				// currently being played.
				ttsplayer.stop();
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to stop playing sound : " + e.toString());
		}
	}

	@Override
	public void initAudio(Context context) {
		if (isMute()) {
			setAudioMuteOrNormal(1);
		}
		cbPlaySound("");
	}

	private void setVolume(int volume) {
		mAudioManager.setStreamVolume(volume);
		ttsplayer.setTTSVolume(volume);
	}

	@Override
	public void setAudioRaiseOrLower(int i) {
		// 0 raises the volume and any other value lowers it; the TTS volume is then resynced from
		// getVolume.
		if (i == 0) {
			mAudioManager.adjustStreamVolumeRaise();
		} else {
			mAudioManager.adjustStreamVolumeLower();
		}

		ttsplayer.setTTSVolume(getVolume());
	}

	public void setAudioMuteOrNormal(int i) {
		// 0 restores normal sound and any other value mutes.
		if (i == 0) {
			mAudioManager.setMusicNormal();
		} else {
			mAudioManager.setMute();
		}

		ttsplayer.setTTSVolume(getVolume());
	}

	public int getVolume() {
		return mAudioManager.getVolume();
	}

	private class PlaySoundHandler extends Handler {

		public PlaySoundHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_SOUND_INIT:
				// Plays a fixed text with the volume set to 0, then sets the volume from
				// getVolume.
				setVolume(0);
				ttsplayer.play("\ufffd\ufffd\ufffd");
				setVolume(getVolume());
				break;
			case PLAY_SOUND_MESSAGE:
				// While muted, dequeued speech is dropped, not held for later.
				if (!isMute()) {
					mCurrentSoundString = (String) msg.obj;
					Log.d("PLAY_SOUND", "tts play sound : " + mCurrentSoundString);
					if ((mIgnoredString != null) && mIgnoredString.equals(mCurrentSoundString)) {
						// pass
					} else {
						ttsplayer.play(parseSoundString(mCurrentSoundString));
					}
					// Cleared once play returns, so a later stop for this text does not call
					// ttsplayer.stop.
					mCurrentSoundString = null;
				}
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void putDeleteKey() {
		setInputBackSpace();
	}

	@Override
	public void sendNmeaData(byte[] nmeaData, int size) {
		sendGPSNmeaData(nmeaData, size);
	}

	@Override
	public void systemQuit() {
		// cancelAll removes every notification of this app, not only NOTIFICATION, before the
		// native exit.
		mNM.cancelAll();
		systemExit();
	}

	/**
	 * 获取设备编码
	 */
	public String GetDeviceID() {
		// Takes the telephony device id and, when that is null or empty, falls back by reflection
		// to the system property ro.serialno (default "unknown") with spaces removed. A reflection
		// failure returns null.
		final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String serialNumber = tm.getDeviceId();
		if (serialNumber == null || serialNumber.equals("")) {
			// 如果没有取到IMEI，则取设备编号Serial number
			try {
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				serialNumber = (String) (get.invoke(c, "ro.serialno", "unknown"));
				serialNumber = serialNumber.replaceAll(" ", "");
			} catch (Exception e) {
				Log.e(TAG, "failed to get deviceID");
				return null;
			}
		}
		// 截取16位长
		if (serialNumber.length() > 16) {
			serialNumber = serialNumber.substring(serialNumber.length() - 16);
		} else if (serialNumber.length() < 16) {
			StringBuilder tonBuilder = new StringBuilder();
			tonBuilder.append(serialNumber);
			for (int i = 0; i < 16 - serialNumber.length(); i++) {
				tonBuilder.append("0");
			}
			serialNumber = tonBuilder.toString();
		}
		return serialNumber;
	}

	public void CloseNavi() {
		Log.d(TAG, "service close -----");
		mHandler.sendEmptyMessage(BuloOnAND.CLOSE_NAVI);
	}

	@Override
	public void setupInputText(byte[] text) {
		setInputText(text);
	}

	private void showInputMethod() {
		mHandler.sendEmptyMessage(BuloOnAND.SHOW_INPUT_METHOD);
	}

	private void hideInputMethod() {
		mHandler.sendEmptyMessage(BuloOnAND.HIDE_INPUT_METHOD);
	}

	public void SetHandWriteFlag(boolean flag) {
		if (!flag) {
			mHandWriting = false;
		}
	}

	public void setTTSVolume(int volume) {
		// The value is doubled before it reaches both the stream and TTS, so 5 becomes 10.
		setVolume(volume*2);
	}

	public void cbMinimize() {
		mHandler.sendEmptyMessage(BuloOnAND.MINI_NAVI);
	}

	public void cbInfomUpdateWindow(boolean flag) {
		// The only UI message sender here that tolerates a missing handler.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(BuloOnAND.UPDATE_WINDOW);
		}

	}

	public void cbShowExitWarning() {
		mHandler.sendEmptyMessage(BuloOnAND.EXIT_WARNING);
	}

	@Override
	public void onGPSConnect(String serverIp, int serverPort) {
		Toolkit.log(TAG, "onGPSConnect");
	}

	@Override
	public void onGPSDisconnect(int category) {
		Toolkit.log(TAG, "onGPSDisconnect");
	}

	@Override
	public void onGPSReceiveMsg(String msg, int byteCount, int flag) {
		Toolkit.log(TAG, "onGPSReceiveMsg");
	}

	///////// Native Methods //////////

	public native void SystemStart(int a, int b, int c, byte[] d);

	public native boolean isMute();

	public native void SystemReStart(int a, int b, int c, byte[] d);

	public native void setScreenWidthAndHeight(int width, int height);

	/**
	 * Synchronized natives lock this service instance, so search, selection and message input from
	 * different threads run one at a time. Unsynchronized ones such as GetBmpBits do not take that
	 * lock.
	 */
	public synchronized native void setSearchType(int type);

	public synchronized native String[] getSearchResults();

	public synchronized native void setSelectedIndex(int type);

	public synchronized native void NaviMsgInput(int category, int type, int wPara, int lPara);

	/**
	 * Writes into the caller's array in place; lockBipmap passes imgBuff.
	 */
	public native void GetBmpBits(byte[] buffer);

	/**
	 * 发送nmea数据
	 * 
	 * @param nmeaData
	 * @param size
	 */
	public native void sendGPSNmeaData(byte[] nmeaData, int size);

	/**
	 * 发送输入的数据
	 */
	public native void sendSearchKeywords(String keywords);

	/**
	 * 获取搜索结果
	 */
	public synchronized native String[] getCrossSearchResults();

	public synchronized native void setCrossSelectedIndex(int index);

	public native void setInputText(byte[] text);

	public native void setInputBackSpace();

	public native void systemExit();
}
