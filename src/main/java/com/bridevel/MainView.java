/*
 * SurfaceView that paints frames delivered as encoded image bytes and passes soft-keyboard text to
 * the hosting activity. BuloOnAND's handler calls updateWindow with the service's bytes, and each
 * call decodes and paints straight onto the surface. surfaceChanged repaints the last bytes given
 * through setBitmap, if any. The keyboard connection is an inner MyInputConnection of the
 * activity, so the view needs a BuloOnAND context.
 */
package com.bridevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "MainView";
	private final Context mContext;
	private final Paint mPaint = new Paint();
	private byte[] bitmap;
	private final SurfaceHolder mSurfaceHolder;
	private boolean isDraw = true;
	private final Rect mRect;

	public MainView(Context context) {
		super(context);
		mContext = context;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		mPaint.setAntiAlias(true);
		// Covers the clamped screen size read from BuloOnAND.dm at construction; later changes to
		// dm don't affect it.
		mRect = new Rect(0, 0, BuloOnAND.dm.widthPixels,
				BuloOnAND.dm.heightPixels);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if(bitmap != null)
			draw(bitmap);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		isDraw = false;
	}
	
	public void setBitmap(byte[] b) {
		this.bitmap = b;
	}

	/**
	 * A null canvas, as when the surface isn't ready, skips the frame. Otherwise mRect is cleared
	 * to black, the image is drawn at the origin and recycled at once, since every frame is
	 * decoded fresh; bytes that are null or fail to decode leave the canvas unpainted, but it is
	 * still posted.
	 */
	private void draw(byte[] imgBuff) {
			Canvas canvas = mSurfaceHolder.lockCanvas();
			if (canvas != null) {
				Bitmap bitmap = imgBuff == null ? null : BitmapFactory.decodeByteArray(imgBuff, 0,
						imgBuff.length);
				if (imgBuff != null && bitmap != null) {
					mPaint.setColor(Color.BLACK);
					canvas.drawRect(mRect, mPaint);
					canvas.drawBitmap(bitmap, 0f, 0f, mPaint);
					bitmap.recycle();
				}
				mSurfaceHolder.unlockCanvasAndPost(canvas);
			}
	}
	
	public void updateWindow(byte[] bitmap) {
		draw(bitmap);
	}

	@SuppressWarnings("unused")
	@Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The cast throws ClassCastException for any other context; committed text then flows
        // through MyInputConnection.commitText to the service.
        InputConnection ic = ((BuloOnAND) mContext).new MyInputConnection(this,
				false);
        // NO_EXTRACT_UI keeps the keyboard from opening its full-screen editor over the map.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        outAttrs.initialCapsMode = ic.getCursorCapsMode(0);
        return ic;
    }

}
