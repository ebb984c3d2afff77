/*
 * Full-screen activity that shows image frames taken from a bound navigation service and feeds
 * touches, typed text and keys back to it. Startup checks GPS and then external storage, and only
 * then binds the service and installs MainView; any failure is shown as a dialog posted through
 * mHandler. Touches become KeyInfo entries in keySequence on the UI thread, and systemMsgThread,
 * started when the service connects, takes them off the queue one at a time and passes each to
 * sendMessageToSystem. mHandler carries all UI work, including messages from the service, which
 * receives the handler in onServiceConnected: redraws, closing or minimising, dialogs and the soft
 * keyboard. onDestroy unbinds, interrupts the worker, nulls the shared queue and handler, and
 * calls stopService only after CLOSE_NAVI.
 */
package com.bridevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;

import com.bridevel.common.Toolkit;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class BuloOnAND extends Activity implements ServiceConnection {
	private static final String TAG = "BuloOnAND";
	private static final boolean D = true;
	/**
	 * Screen size shared with MainView. onCreate overwrites it, so later readers see 480x320 or
	 * 800x480 for screens wider than 480 rather than the real display.
	 */
	public static final DisplayMetrics dm = new DisplayMetrics();
	private LocationManager locationManager;
	/**
	 * Request code for the settings screen opened from the GPS dialog; onActivityResult matches it
	 * to continue startup.
	 */
	private static final int intentGPs = 0;
	private final MapView mMapView = null;
	private MainView mView;
	private InputMethodManager inputManager;
	private SharedPreferences mSharedPreferences;
	private boolean isMethodSoftConfig;
	private LxzNavigationUtil.ServiceToken serviceToken;
	/**
	 * Set in onServiceConnected and cleared on disconnect, so anything that can run before binding
	 * must check it or catch the failure, as the quit buttons do.
	 */
	private INavigetionService mService;
	/**
	 * Event types stored in KeyInfo and passed as the second argument of sendMessageToSystem.
	 */
	private final int WM_MOUSEMOVE = 512;
	private final int WM_LBUTTONDOWN = 513;
	private final int WM_LBUTTONUP = 514;
	private boolean mZoomMode = false; // 放大缩小使能标志
	private boolean mZoomed = false; // 已经进行了放大或缩小操作
	private boolean isStopService = false;
	private static final int KEYCODE_BACK = 4; // 返回键

	private float mPrePace; // 缩放的开始距离

	/**
	 * What codes handled by mHandler's switch; the public ones can be posted from outside the
	 * activity.
	 */
	public static final int CLOSE_NAVI = 0;
	public static final int UPDATE_WINDOW = 1;
	/**
	 * Shares the value 1 with UPDATE_WINDOW but is never posted to the handler; it is the flag
	 * argument of sendMessageToSystem for queued touches.
	 */
	private static final int MOUSE_MSG = 1;
	public static final int EXIT_WARNING = 5;
	public static final int MINI_NAVI = 2;
	public static final int NO_SDCARD = 3;
	public static final int SHOW_INPUT_METHOD = 6;
	public static final int HIDE_INPUT_METHOD = 7;
	private static final int NO_DATA = 8;

	public Handler mHandler;
	/**
	 * Handler() binds to the looper of the creating thread, which is the main thread for an
	 * activity's constructor, so every case below runs on the UI thread. onServiceConnected calls
	 * this again if onDestroy has nulled mHandler.
	 */
	public Handler HandlerCreate() {
		return new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case UPDATE_WINDOW:
					// A redraw posted before the service is bound or the view exists, for example
					// from onResume, is dropped.
					if (mService != null && mView != null) {
						mService.lockBipmap();
						mView.updateWindow(mService.getBitmap());
					}
					break;
				case CLOSE_NAVI:
					Log.d(TAG, "close sys");
					// Makes onDestroy call stopService too; MINI_NAVI finishes without doing that.
					isStopService = true;
					finish();
					break;
				case MINI_NAVI:
					finish();
					break;
				case EXIT_WARNING:
					new AlertDialog.Builder(BuloOnAND.this)
							.setTitle(
									getResources().getString(
											R.string.alert_title))
							.setMessage(
									getResources().getString(
											R.string.alert_exit))
							.setNegativeButton(
									getResources()
											.getString(R.string.alert_no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									})
							.setPositiveButton(
									getResources().getString(
											R.string.alert_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// If mService is still null, the NullPointerException,
											// like any other failure of systemQuit, falls back to
											// simply finishing.
											try {
												mService.systemQuit();
											} catch (Exception e) {
												finish();
											}
										}
									}).show();
					break;
				// Storage isn't mounted; the only button finishes the activity.
				case NO_SDCARD:
					AlertDialog.Builder mBuilder = new AlertDialog.Builder(
							BuloOnAND.this);
					mBuilder.setTitle(getResources().getString(
							R.string.alert_title));
					mBuilder.setMessage(getResources().getString(
							R.string.alert_no_sdcard));
					mBuilder.setPositiveButton(getResources().getString(
							R.string.alert_confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					mBuilder.show();
					break;
				// Storage is mounted but Toolkit reports no card path; confirming finishes as
				// well.
				case NO_DATA:
					AlertDialog.Builder mDialog = new AlertDialog.Builder(
							BuloOnAND.this);
					mDialog.setTitle(getResources().getString(
							R.string.alert_title));
					mDialog.setMessage(getResources().getString(
							R.string.alert_no_data));
					mDialog.setPositiveButton(getResources().getString(
							R.string.alert_confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					mDialog.show();
					break;
				case SHOW_INPUT_METHOD:
					// Launches the keyboard setup wizard at most once per successful start: the
					// flag is saved true before launching and saved back false if that activity
					// isn't installed, so a later request tries again.
					if (!isMethodSoftConfig) {
						SharedPreferences.Editor mEditor = mSharedPreferences.edit();
						mEditor.putBoolean("SelectMethodSoft", true);
						mEditor.commit();
						try {
							Intent mIntent = new Intent();
							mIntent.setClassName("com.iflytek.inputmethod", "com.iflytek.inputmethod.WizardActivity");
							startActivity(mIntent);
							isMethodSoftConfig = true;
						} catch (ActivityNotFoundException e) {
							mEditor.putBoolean("SelectMethodSoft", false);
							mEditor.commit();
						}
					}
					// Runs whether or not the wizard was started, and needs mView to be set.
					inputManager.showSoftInput(mView, 0);
					break;
				case HIDE_INPUT_METHOD:
					inputManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
					break;
					
				default:
					break;
				}
			}
		};
	}
	
	
	/**
	 * Connection MainView gives the soft keyboard; committed text goes to the service rather than
	 * into any edit buffer.
	 */
	public class MyInputConnection extends BaseInputConnection {

		public MyInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			// Each character is encoded to GBK alone and sent in its own setupInputText call: for
			// "a中" the service gets a 1-byte array and then a 2-byte array. Returns false only if
			// GBK isn't supported.
			boolean re = false;
			try {
				for (int i = 0; i < text.toString().length(); i++) {
					byte[] buffer = text.toString().substring(i, i + 1).getBytes("GBK");
					mService.setupInputText(buffer);
				}
				re =  true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return re;
		}
	}

	/**
	 * Pending touch events. Vector's synchronized methods let the UI thread append while
	 * systemMsgThread reads and removes the head; onDestroy sets it to null.
	 */
	private Vector<KeyInfo> keySequence;
	/**
	 * Waits one second, initialises audio with this activity and sends the service an initial
	 * system message, then polls the queue and forwards one event per pass, sleeping 10 ms when
	 * there is nothing to send. onDestroy's interrupt ends it.
	 */
	public Thread systemMsgThread = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				Thread.sleep(1000);
				mService.initAudio(BuloOnAND.this);
				mService.sendMessageToSystem(0, 15, 0, 0);
			} catch (InterruptedException e) {
				return;
			}
			// This check catches an interrupt that arrives outside a sleep, for example during
			// sendKeyEvent; one that arrives during a sleep clears the flag and is caught below
			// instead.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					if (hasKeyEvent() && !isPause()) {
						if (D) Toolkit.log("BuloOnAND", "begin sendKeyEvent time = " + System.currentTimeMillis());
						sendKeyEvent();
						if (D) Toolkit.log("BuloOnAND", "end sendKeyEvent time = " + System.currentTimeMillis());
					} else {
						Thread.sleep(10);
						if (isPause()) {
							keySequence.clear();
						}
					}
				} catch (InterruptedException e) {
					break;
				}
			}
			
		}
		
	});

	boolean isPause() {
		return false;
	}
	
	/**
	 * Polled by systemMsgThread; the null check matters because onDestroy clears keySequence while
	 * the thread may still be looping.
	 */
	public boolean hasKeyEvent() {
		return (keySequence != null && (keySequence.size() != 0) && (!isPause()));
	}

	public void sendKeyEvent() {
		// onDestroy may null the field meanwhile, so the queue is read once.
		Vector<KeyInfo> queue = keySequence;
		if (queue != null && queue.size() != 0 && (!isPause())) {
			KeyInfo keyInfo = queue.get(0);
			// The head is sent before it is removed, so events reach the service in the order they
			// were queued.
			mService.sendMessageToSystem(MOUSE_MSG, keyInfo.getType(), 0, keyInfo.getYX());
			queue.remove(0);
		}
	}

	/**
	 * Uses raw screen coordinates, while the 800x480 bound in onTouchEvent tests view-relative
	 * ones.
	 */
	private static int getYX(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		return BuloOnAND.getYX(x, y);
	}

	/**
	 * Packs y into the high 16 bits and x into the low 16, each masked to 16 bits first. Example:
	 * x=100, y=50 gives (50<<16)|100 = 3276900.
	 */
	private static int getYX(int x, int y) {
		int yx = (y & 0xFFFF);
		yx = (yx << 16);
		yx = (yx | (x & 0xFFFF));
		return yx;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches at view x of 800 or more, or y of 480 or more, are logged and consumed without
		// reaching the service.
		if (event.getX() >= 800 || event.getY() >= 480) {
			Log.d(TAG, event.getRawX() + "*" + event.getRawY());
			return true;
		}

		// ACTION_MASK removes the pointer index, so a second finger's down arrives as
		// ACTION_POINTER_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (D) Log.d(TAG, "MotionEvent.ACTION_DOWN");
			keySequence.add(new KeyInfo(WM_LBUTTONDOWN, getYX(event)));
			if (D) Log.d(TAG, "MotionEvent.ACTION_DOWN end");
			break;
		case MotionEvent.ACTION_MOVE:
			if (D) Log.d(TAG, "MotionEvent.ACTION_MOVE , x : " + event.getX() + ", y : " + event.getY());
			// Outside zoom mode every move is queued; in zoom mode moves only decide whether to
			// zoom.
			if (mZoomMode == false) {
				keySequence.add(new KeyInfo(WM_MOUSEMOVE, getYX(event)));				
			} else {
				// The threshold scales with the clamped width: 150 px at 800, 90 px at 480.
				// mZoomed allows one step per gesture, e.g. at width 800 fingers spreading from
				// 100 to 260 px zoom in once, and spreading further does nothing until ACTION_UP.
				if (spacing(event) - mPrePace > 150f * dm.widthPixels / 800f && mZoomed == false) {
					zoomIn();
					mPrePace = spacing(event);
					mZoomed = true;
				} else if (spacing(event) - mPrePace < -150f * dm.widthPixels / 800f && mZoomed == false) {
					zoomOut();
					mPrePace = spacing(event);
					mZoomed = true;
				}
			}
			if (D) Log.d(TAG, "MotionEvent.ACTION_MOVE end");
			break;
		case MotionEvent.ACTION_UP:
			if (D)
				Log.d(TAG, "MotionEvent.ACTION_UP , x : " + event.getX()
						+ ", y : " + event.getY());
			// Ending a zoom gesture resets the pinch state so the next gesture starts as a normal
			// touch.
			if (mZoomMode == true) {
				mPrePace = 0;
				mZoomMode = false;
				mZoomed = false;
				} else {//无缩放操作时，才执行触屏动作
					keySequence.add(new KeyInfo(WM_LBUTTONUP, getYX(event)));
				}
			if (D) Log.d(TAG, "MotionEvent.ACTION_UP end");
			break;
		case MotionEvent.ACTION_POINTER_DOWN://多点触屏
			if (D) Log.d(TAG, "MotionEvent.ACTION_POINTER_DOWN");
			// Fingers closer than 10 px don't enter zoom mode, so the gesture keeps acting as a
			// drag.
			mPrePace = spacing(event);
			if (mPrePace > 10f) {
				mZoomMode = true;
			}
			if (D) Log.d(TAG, "MotionEvent.ACTION_POINTER_DOWN end");
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * A pinch is sent as a queued tap at a fixed point scaled from an 800x480 layout: (750,250) at
	 * 800x480, or (450,166) at 480x320 after integer division.
	 */
	private void zoomIn() {
		keySequence.add(new KeyInfo(WM_LBUTTONDOWN, getYX(dm.widthPixels * 750/800, dm.heightPixels * 250/480)));
		keySequence.add(new KeyInfo(WM_LBUTTONUP, getYX(dm.widthPixels * 750/800, dm.heightPixels * 250/480)));
	}

	/**
	 * Same as zoomIn but lower: (750,380) at 800x480, (450,253) at 480x320.
	 */
	private void zoomOut() {
		keySequence.add(new KeyInfo(WM_LBUTTONDOWN, getYX(dm.widthPixels * 750/800, dm.heightPixels * 380/480)));
		keySequence.add(new KeyInfo(WM_LBUTTONUP, getYX(dm.widthPixels * 750/800, dm.heightPixels * 380/480)));
	}

	/**
	 * 计算两点之间的间距
	 */
	private static float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so the event must carry at least two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Handler and queue exist before any lifecycle callback, so early touches and posts have a
	 * target.
	 */
	public BuloOnAND() {
		mHandler = HandlerCreate();
		keySequence = new Vector<KeyInfo>();
	}
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toolkit.setDebuggable(D);
		setTheme(R.style.TransparentAlpha);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// A screen 720 wide becomes 480x320, one 1280 wide becomes 800x480, and widths of 480 or
		// less are kept as measured. The content view and MainView are sized from these values.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if ((dm.widthPixels > 480) && (dm.widthPixels < 800)) {
			dm.widthPixels = 480;
			dm.heightPixels = 320;
		} else if (dm.widthPixels >= 800) {
			dm.widthPixels = 800;
			dm.heightPixels = 480;
		}
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS on, startup goes straight to the storage check; otherwise the dialog lets the
		// user skip GPS or open settings, and either way hasExternalStorage runs next, from the
		// button or from onActivityResult.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			hasExternalStorage();
		} else {
			new AlertDialog.Builder(BuloOnAND.this)
					.setTitle(
							BuloOnAND.this.getResources().getString(
									R.string.alert_title))
					.setMessage(
							BuloOnAND.this.getResources().getString(
									R.string.isopengps))
					.setNegativeButton(
							BuloOnAND.this.getResources().getString(
									R.string.notgps),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									hasExternalStorage();
								}
							})
					.setPositiveButton(
							BuloOnAND.this.getResources().getString(
									R.string.opengps),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Settings.ACTION_SECURITY_SETTINGS);
									BuloOnAND.this.startActivityForResult(
											intent, intentGPs);
								}
							}).show();
		}
		
		Log.d(TAG, "BuloOnAND onCreate");
	}

	/**
	 * The only place the service is bound and mView created; on failure it posts NO_DATA or
	 * NO_SDCARD, whose dialogs finish the activity.
	 */
	private void hasExternalStorage() {
		boolean hasSDCard = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (hasSDCard) {
			if (Toolkit.getSDCardPath() == null) {
				sendMsg(NO_DATA);
			} else {
				serviceToken = LxzNavigationUtil.bindToService(this, this);
				mView = new MainView(BuloOnAND.this);
				setContentView(mView, new ViewGroup.LayoutParams(dm.widthPixels, dm.heightPixels - 1));
				inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mSharedPreferences = BuloOnAND.this.getSharedPreferences("InputMeThodConfig", 0);
				// Whether the keyboard wizard was already launched, as saved by SHOW_INPUT_METHOD.
				isMethodSoftConfig = mSharedPreferences.getBoolean("SelectMethodSoft", false);
			}
		} else {
			sendMsg(NO_SDCARD);
		}
	}
	
	/**
	 * Any result from the settings screen continues startup; GPS isn't checked again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case intentGPs:
			hasExternalStorage();
			break;
		default:
			break;
		}
	}

	private void sendMsg(int what) {
		Message message = mHandler.obtainMessage(what);
		mHandler.sendMessage(message);
	}

	protected void onDestroy() {
		super.onDestroy();
		mView = null;
		LxzNavigationUtil.unbindFromService(serviceToken);
		// The worker is interrupted before keySequence is nulled; hasKeyEvent and sendKeyEvent
		// accept the null if the thread is still mid-pass.
		if (systemMsgThread != null && (!systemMsgThread.isInterrupted())) {
			systemMsgThread.interrupt();
		}
		systemMsgThread = null;
		keySequence = null;
		mHandler = null;
		if (isStopService) {
			stopService(new Intent(BuloOnAND.this, NavigationService.class));
		}
		Log.d(TAG, "BuloOnAND onDesteroy");
	}

	/**
	 * Back opens a choice instead of leaving: one button minimises through MINI_NAVI and the other
	 * asks the service to quit, falling back to finish if that throws.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(BuloOnAND.this)
		.setTitle(
				BuloOnAND.this.getResources().getString(
						R.string.alert_title))
		.setMessage(
				BuloOnAND.this.getResources()
						.getString(R.string.alert_exit))
		.setNegativeButton(
				BuloOnAND.this.getResources().getString(
						R.string.mini_navi),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						Message msg = mHandler.obtainMessage();
						msg.what = BuloOnAND.MINI_NAVI;
						msg.sendToTarget();
					}
				})
		.setPositiveButton(
				BuloOnAND.this.getResources().getString(
						R.string.close_navi),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						try {
							mService.systemQuit();
						} catch (Exception e) {
							BuloOnAND.this.finish();
						}
					}
				}).show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the delete key is acted on; every key still goes on to the default handling.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DEL:
			// Before the service is bound, for example under the GPS or storage dialog, there is
			// nothing to delete.
			if (mService != null)
				mService.putDeleteKey();
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	private boolean isPause = true;
	protected void onPause() {
		Log.d(TAG, "BuloOnAND onPause");
		isPause = true;
		super.onPause();
	}

	protected void onResume() {
		Log.d(TAG, "BuloOnAND onResume");
		// Asks for a redraw each time the activity returns; the handler drops it until the service
		// and view exist.
		mHandler.sendEmptyMessage(UPDATE_WINDOW);
		super.onResume();
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a LxzNavigationUtil.NavigationBinder or this cast throws.
		mService = ((LxzNavigationUtil.NavigationBinder) service).getService();
		mService.setHandler(mHandler);		
		// isAlive keeps a reconnect from starting the running thread again; after onDestroy the
		// field is null and nothing starts.
		if (systemMsgThread != null && !systemMsgThread.isAlive()) {
			systemMsgThread.start();
		}
		if (mHandler == null) {
			mHandler = HandlerCreate();
		}
		// Draws the first frame as soon as the service is available.
		mHandler.sendEmptyMessage(UPDATE_WINDOW);
		Log.d(TAG, "onServiceConnected ");
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
		Log.d(TAG, "onServiceDisconnected ");
	}

	/**
	 * One queued touch: the event type code and the position packed by getYX.
	 */
	class KeyInfo {
		int type;
		int yx;

		public int getType() {
			return type;
		}

		public int getYX() {
			return yx;
		}

		public KeyInfo(int type, int yx) {
			this.type = type;
			this.yx = yx;
		}
	}
}
