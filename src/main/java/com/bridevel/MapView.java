/*
 * A full-screen singleton SurfaceView that shows frames produced by a bound navigation service and
 * queues touch input for it. When the surface is created it binds to the service with itself as
 * the ServiceConnection and starts a draw thread. That thread repeats syncDraw under the holder's
 * lock: lock a canvas, have the service refill its byte buffer, then decode the buffer and paint
 * it. Touches become KeyInfo entries with both coordinates packed into one int and go onto
 * keySequence, which systemMsgThread drains from the head while not paused. surfaceDestroyed
 * interrupts both threads.
 */
package com.bridevel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.bridevel.common.Toolkit;

import java.util.Vector;

public class MapView extends SurfaceView implements SurfaceHolder.Callback,
		Handler.Callback, ServiceConnection {

	static {
		System.loadLibrary("JBridgeC_lxz");
	}

	private static final String TAG = "MapView";

	private static final int KEYCODE_BACK = 0x04;

	/**
	 * The one shared instance, created lazily by getInstance and kept for the life of the class.
	 */
	private static MapView mMapView = null;

	/**
	 * True only until the first surfaceCreated, so drawLogo runs once per process and not on later
	 * surface re-creations.
	 */
	private static boolean sStartUp = true;

	/**
	 * Static flag read through isPause; hasKeyEvent and sendKeyEvent return early while it is set,
	 * and the message thread empties the queue.
	 */
	private static boolean isPause = false;

	private final int MOUSE_MSG = 0x01;

	public static final int UPDATE_WINDOW = 0x03;

	public static final int BEGIN_DRAW = 0x02;

	private final int gcCount = 0x00;

	private final int mGcCount = 0x00;

	/**
	 * Running total kept by procEventCount, never below zero.
	 */
	private int eventCount = 0x00;

	// Keeps drawing the native frame buffer until interrupted or a draw fails
	private final Runnable mDrawLoop = new Runnable() {
		public void run() {
			// Each pass holds the holder's lock for exactly one frame. Any exception from the
			// service, canvas or decoder ends the loop and with it the thread.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					synchronized (MapView.this.mSurfaceHolder) {
						syncDraw();
					}
				} catch (Exception e) {
					break;
				}
			}
		}
	};

	/**
	 * A Thread object can be started only once, so surfaceCreated checks isAlive before starting
	 * it.
	 */
	private Thread mDrawThread = new Thread(mDrawLoop);

	// Forwards queued touch events one by one
	public Thread systemMsgThread = new Thread(new Runnable() {
		public void run() {
			try {
				// One second passes before draining begins; an interrupt during this wait ends the
				// thread at once.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// With events pending it loops straight back without sleeping, so a burst of
					// touches is drained back to back.
					if (hasKeyEvent() && !isPause()) {
						sendKeyEvent();
						Toolkit.log(TAG, "sendKeyEvent time = " + System.currentTimeMillis());
						continue;
					}
					// While paused, anything queued since the last pass is dropped after each 10
					// ms nap, so old touches are not replayed on resume.
					Thread.sleep(10);
					if (isPause()) {
						keySequence.clear();
					}
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	});

	/**
	 * Type codes that onTouchEvent stores in KeyInfo for move, press and release.
	 */
	private final int WM_MOUSEMOVE = 0x0200;

	private final int WM_LBUTTONDOWN = 0x0201;

	private final int WM_LBUTTONUP = 0x0202;

	private final Paint mPaint = new Paint();

	private final SurfaceHolder mSurfaceHolder;

	private final Context mContext;

	/**
	 * Covers the display size in pixels read at construction; draw clears this area before each
	 * frame.
	 */
	private final Rect mRect;

	private final HandlerThread mHandlerThread = new HandlerThread("Thread");

	public Handler mDrawHandler;

	private final boolean mHandWriting = false;

	private final InputMethodManager mInputManager;

	private LxzNavigationUtil.ServiceToken mST;

	private Handler mainHandler;

	/**
	 * Null until onServiceConnected; syncDraw does nothing while it is null.
	 */
	private INavigetionService mService;

	/**
	 * Vector methods are synchronized per call: the UI thread appends in onTouchEvent and
	 * systemMsgThread removes index 0, which gives first-in first-out order.
	 */
	final private Vector<KeyInfo> keySequence = new Vector<KeyInfo>();
	private final Vector<Integer> drawSequence = new Vector<Integer>();

	MapView(Context context) {
		super(context);
		mContext = context;

		setFocusableInTouchMode(true);
		mInputManager = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		this.setLayoutParams(params);
		// 取得主控件的持有对象
		mSurfaceHolder = this.getHolder();
		// 加入回调对象
		mSurfaceHolder.addCallback(this);
		this.setFocusable(true);

		mPaint.setAntiAlias(true); // 设置画笔的锯齿效果
		mRect = new Rect(0, 0, BuloOnAND.dm.widthPixels,
				BuloOnAND.dm.heightPixels);
	}

	/**
	 * Synchronized so that two callers cannot create two views. Only the first caller's context is
	 * kept; later contexts are ignored.
	 */
	public static synchronized MapView getInstance(Context context) {
		if (mMapView == null) {
			mMapView = new MapView(context);
		}
		return mMapView;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Canvas canvas = null;
		if (sStartUp) {
			drawLogo(canvas);
			sStartUp = false;
		}
		// Binds again each time the surface is created, and the returned token replaces the
		// previous one.
		mST = LxzNavigationUtil.bindToService(mContext, this);

		if (mDrawThread == null) {
			mDrawThread = new Thread(mDrawLoop);
		}
		if (mDrawThread != null && !mDrawThread.isAlive()) {
			mDrawThread.start();
		}

	}

	private void drawLogo(Canvas canvas) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The draw loop tests the interrupt flag only between frames, so a frame in progress
		// completes first.
		if (mDrawThread != null && !mDrawThread.isInterrupted()) {
			mDrawThread.interrupt();
		}
		if (systemMsgThread != null && !systemMsgThread.isInterrupted()) {
			systemMsgThread.interrupt();
		}
		// With the fields nulled, a later surfaceCreated makes a new draw thread, and BEGIN_DRAW
		// starts no systemMsgThread.
		mDrawThread = null;
		systemMsgThread = null;
	}

	private void CloseNavi() {
		Message msg = new Message();
		msg.what = BuloOnAND.CLOSE_NAVI;
	}

	/**
	 * True only when the queue is non-empty and the view is not paused.
	 */
	public boolean hasKeyEvent() {
		if (keySequence == null || keySequence.size() == 0) {
			return false;
		}
		if (isPause()) {
			return false;
		}
		return true;
	}

	/**
	 * Takes the oldest entry off the queue; an empty queue or a paused view leaves it untouched.
	 */
	public void sendKeyEvent() {
		if (keySequence == null || keySequence.size() == 0) {
			return;
		}
		if (isPause()) {
			return;
		}
		KeyInfo event = keySequence.get(0);
		keySequence.remove(0);
	}

	/**
	 * Adds ec, which may be negative, and clamps the total at zero. For example, a total of 2 with
	 * ec = -5 gives 0.
	 */
	public synchronized int procEventCount(int ec) {
		eventCount = eventCount + ec;
		if (eventCount < 0) {
			eventCount = 0;
		}
		return eventCount;
	}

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

	/**
	 * Uses raw screen coordinates rather than view-relative ones. y goes in the high 16 bits and x
	 * in the low 16, so x=300, y=200 gives (200<<16)|300 = 13107500. Values outside 0..65535 are
	 * cut by the masks.
	 */
	private int getYX(MotionEvent event) {
		int x = (int) (event.getRawX());
		int y = (int) (event.getRawY());
		int yx = ((y & 0x00ffff) << 0x10) | (x & 0x00ffff);
		return yx;
	}

	public static boolean isPause() {
		return isPause;
	}

	public static void setPause(boolean isPause) {
	}

	/**
	 * Consumes every key-down and returns true; only the back key acts.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (event.getKeyCode()) {
		case KEYCODE_BACK:
			CloseNavi();
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Returns false for every key, so the default key-up handling still runs.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KEYCODE_BACK:
		}

		return false;
	}

	/**
	 * Actions other than down, up and move are ignored. Returning true for every event keeps the
	 * rest of the gesture coming to this view.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			keySequence.add(new KeyInfo(WM_LBUTTONDOWN, getYX(event)));

			break;

		case MotionEvent.ACTION_UP:
			keySequence.add(new KeyInfo(WM_LBUTTONUP, getYX(event)));
			break;
		case MotionEvent.ACTION_MOVE:
			keySequence.add(new KeyInfo(WM_MOUSEMOVE, getYX(event)));

			break;
		}
		return true;
	}

	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case BuloOnAND.CLOSE_NAVI:

			// The cast requires the context given at construction to be an Activity; any other
			// context throws ClassCastException here.
			Activity act = (Activity) mContext;
			act.finish();

			break;
		}
		return true;
	}

	public void syncDraw() {
		// Until the service connects there is no frame, and nothing is locked.
		if (mService == null) {
			return;
		}
		// lockCanvas can return null, for example before the surface is ready. Then nothing is
		// posted and the draw loop simply tries again.
		Canvas canvas = mSurfaceHolder.lockCanvas();
		if (canvas != null) {
			// The buffer is refilled before getBitmap reads it. The canvas is posted only after
			// releaseBipmap, even when drawing throws.
			try {
				mService.lockBipmap();
				draw(canvas, mService.getBitmap());
			} finally {
				mService.releaseBipmap();
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	private void draw(Canvas canvas, byte[] imgBuff) {
		// A null buffer draws nothing. Otherwise the whole rect is cleared to black before the
		// frame is drawn at 0,0; bytes that do not decode leave it black.
		if (imgBuff != null) {
			mPaint.setColor(Color.BLACK);
			canvas.drawRect(mRect, mPaint);
			// A new Bitmap is decoded from the whole array on every frame.
			Bitmap frame = BitmapFactory.decodeByteArray(imgBuff, 0,
					imgBuff.length);
			if (frame != null) {
				canvas.drawBitmap(frame, 0, 0, mPaint);
			}
		}
	}

	private class MessageHandler extends Handler {
		public MessageHandler(Looper l) {
			super(l);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BEGIN_DRAW:
				// Starts only threads that exist and are not yet running.
				if (mDrawThread != null && !mDrawThread.isAlive()) {
					mDrawThread.start();
				}
				if (systemMsgThread != null && !systemMsgThread.isAlive()) {
					systemMsgThread.start();
				}
				break;
			}
		}
	};

	public String cbSetRootPath() {
		return Toolkit.getSDCardPath();
	}

	/**
	 * The binder must be a NavigationBinder, or the cast throws. Once this field is set, syncDraw
	 * begins producing frames.
	 */
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = ((LxzNavigationUtil.NavigationBinder) service).getService();
	}

	public void onServiceDisconnected(ComponentName name) {

	}
}
