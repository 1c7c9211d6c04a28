/*
 * Draws a horizontal toolbar onto its own surface and turns taps on its icons into numeric
 * commands for an ISysCommand receiver. The constructor loads the icon bitmaps from assets. Each
 * surface callback sizes the bar, SizeControl lays out nine slot rectangles, and doDraw paints
 * them and records which slot carries which command. onTouchEvent reads that slot-to-command map
 * on each press, so a slot is only tappable once it has been drawn. The setters and refresh
 * methods update connection, login or RF-channel state and repaint at once if the surface has
 * already been sized.
 */
package com.branoro.vitalsign.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.branoro.vitalguarddroid.LoginDialogFrag;
import com.branoro.vitalsign.ui.ISysCommand;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SysMenuBar extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "SysMenuBar";
	private ISysCommand mSysCmd;
	private Bitmap mBmpLogo, mBmpHome, mBmpHelp, mBmpAdmin, mBmpAdminGray;
	private Bitmap mBmpLock, mBmpLockGray, mBmpRetrieve, mBmpPrint, mBmpExit, mBmpDisconn,
		mBmpMenuBkg, mBmpFileUpload;
	private Rect _rcClient = new Rect();
	private Context mContext;
	private Paint mPaintBkg = new Paint();
	/**
	 * Maps a slot index (0 to 8) to its command id; doDraw rebuilds it on every paint, so a slot
	 * that was skipped has no entry.
	 */
	private Map<Integer, Integer> mMapCmd = new HashMap<Integer, Integer>();
	private SurfaceHolder mHolder;
	private Canvas mCanvas;
	private boolean mIsWsConnected = true;
	/**
	 * A value of -1 means no channel has been reported, and drawRfChannel draws nothing while it
	 * stays negative.
	 */
	private int mRfChannel = -1;
	private int mRfConfigured = -1;
	private final Paint mPaintRf = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Holds every bitmap loaded in the constructor so that onDetachedFromWindow can recycle them
	 * together.
	 */
	private List<Bitmap> mBitmapList = new ArrayList<>();
	private float[] lastTouchDownXY = new float[2];


	public SysMenuBar(Context context, AttributeSet attr)
	{
		super(context, attr);
		mBmpLogo = mBmpHome = mBmpHelp = mBmpAdmin = mBmpAdminGray= null;
		mBmpLock = mBmpLockGray = mBmpRetrieve = mBmpPrint = mBmpExit = mBmpDisconn = null;
		mBmpMenuBkg = mBmpFileUpload = null;

		mHolder = this.getHolder();
		mHolder.addCallback(this);
		mContext = context;
		mBmpLogo = createBitmap(context, "img/toolbar/logo_en.png");
		mBitmapList.add(mBmpLogo);

		mBmpHome = createBitmap(context, "img/toolbar/home2.png");
		mBitmapList.add(mBmpHome);

		mBmpHelp = createBitmap(context, "img/toolbar/help.png");
		mBitmapList.add(mBmpHelp);

		mBmpAdmin = createBitmap(context, "img/toolbar/SysParameter.png");
		mBitmapList.add(mBmpAdmin);

		mBmpAdminGray = createBitmap(context, "img/toolbar/SysParameter_gray.png");
		mBitmapList.add(mBmpAdminGray);

		mBmpLock = createBitmap(context, "img/toolbar/lock.png");
		mBitmapList.add(mBmpLock);

		mBmpLockGray = createBitmap(context, "img/toolbar/Lock_gray.png");
		mBitmapList.add(mBmpLockGray);

		mBmpRetrieve = createBitmap(context, "img/toolbar/ecgPDF.png");
		mBitmapList.add(mBmpRetrieve);

		mBmpPrint = createBitmap(context, "img/toolbar/PrintAll.png");
		mBitmapList.add(mBmpPrint);

		mBmpExit = createBitmap(context, "img/toolbar/WndClose.png");
		mBitmapList.add(mBmpExit);

		mBmpDisconn = createBitmap(context, "img/toolbar/unlink.png");
		mBitmapList.add(mBmpDisconn);

		mBmpMenuBkg = createBitmap(context, "img/toolbar/MenuBkg.png");
		mBitmapList.add(mBmpMenuBkg);

		mBmpFileUpload = createBitmap(context, "img/toolbar/files.png");
		mBitmapList.add(mBmpFileUpload);

		mPaintBkg.setColor(Color.BLACK);

		mPaintRf.setFakeBoldText(true);
		mPaintRf.setColor(Color.BLACK);
	}

	/**
	 * Returns null if the asset cannot be opened, so any of the icon fields may be null after
	 * construction.
	 */
	private Bitmap createBitmap(Context context, String path)
	{
		Bitmap bmp = null;
		AssetManager assetManager = context.getAssets();

		try (InputStream is = assetManager.open(path)) {
			bmp = BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmp;
	}

	/**
	 * Decodes an asset into a BitmapDrawable and caches it under its file name; it returns null on
	 * an I/O failure and closes the stream in the finally block either way.
	 */
	private Drawable loadDrawable(String fileName)
	{
		InputStream is = null;
		BitmapDrawable drawable;
		try {
			is = getContext().getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			drawable = new BitmapDrawable(getContext().getResources(), bitmap);
			_loadedDrawables.put(fileName, drawable);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}
			}
		}
		return drawable;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Recycle bitmaps to prevent memory leaks
		if (mBitmapList != null) {
			// Recycling frees the pixel memory, so these bitmaps must not be drawn again after the
			// view is detached.
			for (Bitmap bitmap : mBitmapList) {
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			mBitmapList.clear();
		}

		// Clean loaded drawables cache
		for (Map.Entry<String, Drawable> entry : _loadedDrawables.entrySet()) {
			Drawable drawable = entry.getValue();
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		_loadedDrawables.clear();
	}

	/**
	 * Holds drawables cached by loadDrawable, keyed by asset path, so they can be recycled on
	 * detach.
	 */
	private Map<String, Drawable> _loadedDrawables = new HashMap<>();
	public void setSysCommander(ISysCommand c){
		mSysCmd = c;
	}

	private WebSocketStatusProvider mWsStatusProvider;
	public void setWebSocketStatusProvider(WebSocketStatusProvider p){
		mWsStatusProvider = p;
	}

	public void setIsWsConnected(boolean connected) {
		if (mIsWsConnected != connected) {
			mIsWsConnected = connected;
			// _rcClient stays empty until a surface callback sets it, so changes made before the
			// surface exists are stored and drawn later.
			if (_rcClient.width() > 0 && _rcClient.height() > 0) {
				doDraw(_rcClient);
			}
		}
	}
	/**
	 * Repaints even when the values are unchanged, unlike setIsWsConnected.
	 */
	public void setRfChannel(int reportedChannel, int configuredChannel) {
		mRfChannel = reportedChannel;
		mRfConfigured = configuredChannel;
		if (_rcClient.width() > 0 && _rcClient.height() > 0) {
			doDraw(_rcClient);
		}
	}

	/**
	 * 重新繪製功能列，以反映登入狀態。
	 */
	public void refreshAuthState() {
		if (_rcClient.width() > 0 && _rcClient.height() > 0) {
			doDraw(_rcClient);
		}
	}

    /**
     * 重新繪製功能列，以反映 WebSocket 連線狀態。
     */
    public void refreshWebSocketStatus() {
        // Without a provider, the flag keeps whatever value setIsWsConnected last set.
        if (mWsStatusProvider != null) {
            mIsWsConnected = mWsStatusProvider.isWebSocketConnected();
        }
        if (_rcClient.width() > 0 && _rcClient.height() > 0) {
            doDraw(_rcClient);
        }
    }

	/**
	 这个方法接收一个Drawable对象作为输入，并通过判断该对象是否为BitmapDrawable类型来决定如何转换。如果是，则直接调用getBitmap()方法返回其Bitmap形式；如果不是，则创建一个新的Bitmap，设置好从Drawable中获取的宽度和高度，并绘制到这个新建的Bitmap上。
	 */
	public static Bitmap drawableToBitmap(Drawable drawable){
		if (drawable instanceof BitmapDrawable){// 如果Drawable实际上是BitmapDrawable对象
			return ((BitmapDrawable)drawable).getBitmap(); // 直接获取并返回Bitmap
		} else {// 对于其他类型的Drawable，需要创建Bitmap并绘制到其上
			int width = drawable.getIntrinsicWidth(); // 获取Drawable的固有宽度
			int height = drawable.getIntrinsicHeight();// 获取Drawable的固有高度
			// If the size is unknown and the bounds are empty, a 1x1 bitmap is used so that
			// createBitmap gets positive dimensions.
			if (width <= 0 || height <= 0){
				if (drawable.getBounds().isEmpty()){
					width = 1;
					height = 1;

				} else { // 使用Bounds的尺寸
					width = drawable.getBounds().width();
					height = drawable.getBounds().height();
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// This overwrites the drawable's own bounds as a side effect.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		}
	}

	protected void doDraw(Rect rc) {
		// The list is empty until SizeControl has run on a surface wider than it is tall, and the
		// loop below indexes all nine slots.
		if (mListRects.size() <= 0)
			return;

		mMapCmd.clear();
		Canvas canvas = null;
		try {
			// Only the given dirty rectangle is locked, and the finally block posts the canvas
			// only if the lock succeeded.
			canvas = mHolder.lockCanvas(rc);
			synchronized (mHolder) {

				Bitmap bmp = null;

				if (mBmpMenuBkg != null) {
					canvas.drawBitmap(mBmpMenuBkg, null, rc, null);
				} else {
					canvas.drawColor(Color.DKGRAY);
				}

				int cmdId = 0, iEle = 9;
				for (int i = 0; i < iEle; ++i) {

					Rect rcDest = new Rect(mListRects.get(i));

					// Every slot except the logo (0) and the disconnect slot (7) gets a black
					// circle behind its icon.
					if (i !=0 && i != 7) {
						canvas.drawCircle(rcDest.centerX(), rcDest.centerY(),
							rcDest.height() / 2, mPaintBkg);
					}

					if (i != 0 && i!=3 && i != 7 && i != 8) {
						// Buttons 1, 2, 4, 5 and 6 shrink by 10% of the height on each side; for a
						// 60-pixel bar, s = 6 and a 60x60 slot becomes 48x48.
						int s = (int) (rcDest.height() * 0.1f);
						rcDest.inset(s, s);
					}

					switch (i) {

						case 0: // logo
							// Command 0 is never dispatched by onTouchEvent, so the logo and the
							// Home slot do not respond to taps.
							cmdId = 0;
							bmp = mBmpLogo;
							break;

						case 1: // Retrieve
							cmdId = 7;
							bmp = mBmpRetrieve;
							break;

						case 2: // file upload
							cmdId = 5;
							bmp = mBmpFileUpload;
							break;

						case 3: // Home
							cmdId = 0;
							bmp = mBmpHome;
							break;

						case 4: // Lock
							cmdId = 3;
							// The gray icon only changes the look when logged out; command 3 is
							// still mapped for this slot.
							bmp = LoginDialogFrag.isLoggedIn(mContext)? mBmpLock : mBmpLockGray;
							break;

						case 5: // Help
							cmdId = 2;
							bmp = mBmpHelp;
							break;

						case 6: // Admin
							cmdId = 4;
							bmp = LoginDialogFrag.isLoggedIn(mContext)? mBmpAdmin: mBmpAdminGray;
							break;

						case 7: // Disconnect
							if (!mIsWsConnected) {
								cmdId = 90;
								bmp = mBmpDisconn;
								break;
							}
							// connected: nothing drawn, no command
							continue;

						case 8: // Exit
							cmdId = 99;
							bmp = mBmpExit;
							break;
					}

					Rect rcSrc = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
					canvas.drawBitmap(bmp, rcSrc, rcDest, null);
					mMapCmd.put(i, cmdId);
				}
				drawRfChannel(canvas, rc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
	private void drawRfChannel(Canvas canvas, Rect rc) {
		if (mRfChannel < 0) return;

		// For a 60-pixel bar, textSize = 10.8 and the text sits 3.24 pixels in from the left and
		// bottom edges.
		float textSize = rc.height() * 0.18f; // 字體大小約列高 18%
		mPaintRf.setTextSize(textSize);

		// Black means the reported channel matches the configured one, and yellow means they
		// differ.
		mPaintRf.setColor(mRfChannel == mRfConfigured? Color.BLACK: Color.YELLOW);
		// Only the low byte is shown as two uppercase hex digits, so 26 gives "1A" and 300 gives
		// "2C"; the leading spaces push the digits to the right of the start point.
		String txt = String.format(Locale.US, "             %02X", mRfChannel & 0xFF);

		// 畫在左下角，稍微內縮
		float x = rc.left + (textSize * 0.3f);
		float y = rc.bottom - (textSize * 0.3f);
		canvas.drawText(txt, x, y, mPaintRf);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_rcClient.left = 0;
		_rcClient.top = 0;
		_rcClient.right = getWidth();
		_rcClient.bottom = getHeight();
		// The layout must be rebuilt before doDraw, because doDraw reads the slot rectangles.
		SizeControl(_rcClient);
		doDraw(_rcClient);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		 
		_rcClient.left = 0;
		_rcClient.top = 0;
		// The size comes from the view's getWidth and getHeight, not from the width and height
		// parameters.
		_rcClient.right = getWidth();
		_rcClient.bottom = getHeight();
		SizeControl(_rcClient);
		doDraw(_rcClient);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Slot rectangles in the order logo, six main buttons, disconnect and exit, which matches the
	 * indices used by doDraw and onTouchEvent.
	 */
	private List<Rect> mListRects = new ArrayList<>();

	private void SizeControl(Rect rcClient) {

		int h = rcClient.height();
		int w = rcClient.width();
		mListRects.clear();

		int mainBtns = 6;
		// This centers six square buttons of side h; for w = 800 and h = 60, lBtns = (800 - 360) /
		// 2 = 220, so the buttons span 220 to 580.
		int lBtns = (w - h * mainBtns) / 2; // 置中

		// When the bar is not wider than it is tall, no rectangles are added, so nothing is drawn
		// and taps do nothing.
		if (w > h) {

			int wEle = h;

			Rect rcLogo = new Rect();
			if (mBmpLogo != null) {
				float logoAspectRatio = (float)mBmpLogo.getWidth()/mBmpLogo.getHeight();
				int logoHeight = h;
				// The logo keeps its aspect ratio at full bar height; a 200x100 bitmap becomes 120
				// pixels wide on a 60-pixel bar.
				int logoWidth = (int)(logoHeight*logoAspectRatio);
				rcLogo.left = 0;
				rcLogo.right = logoWidth;
				rcLogo.top = 0;
				rcLogo.bottom = logoHeight;
			} else {
				rcLogo.left = 0;
				rcLogo.right = h;
				rcLogo.top = 0;
				rcLogo.bottom = h;
			}
			mListRects.add(rcLogo);

			for (int i = 0; i < mainBtns; ++i) {
				Rect rc = new Rect();
				rc.left = (i * wEle + lBtns);
				rc.top = 0;
				rc.bottom = h;
				rc.right = rc.left + wEle;

				mListRects.add(rc);
			}

			Rect rcDisconn = new Rect();

			// The last two slots are squares at the right edge; with w = 800 and h = 60,
			// disconnect spans 680 to 740 and exit spans 740 to 800.
			rcDisconn.left = w - h * 2;
			rcDisconn.right = w - h;
			rcDisconn.top = 0;
			rcDisconn.bottom = h;
			mListRects.add(rcDisconn);

			Rect rcExit = new Rect();

			rcExit.right = w;
			rcExit.left = w - h;
			rcExit.top = 0;
			rcExit.bottom = h;
			mListRects.add(rcExit);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		Log.v(TAG, "onTouchEvent SysMenuBar");
		// Only the initial press is handled, and every rectangle containing the point is checked,
		// so overlapping slots could each dispatch their command.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastTouchDownXY[0] = event.getX();
			lastTouchDownXY[1] = event.getY();
			int iEle = mListRects.size();
			for (int i = 0; i < iEle; ++i) {
				Rect r = mListRects.get(i);
				if (r.contains((int)event.getX(), (int)event.getY())) {
					Log.v(TAG, String.format("onTouchEvent SysMenuBar, onTouch i=%d", i));
					Integer cmdIdObj = mMapCmd.get(i);
					if (cmdIdObj != null) {
						int cmdId = cmdIdObj;
						if (cmdId != 0 && mSysCmd != null) {
							// The second argument is always 0 here.
							mSysCmd.onSysMenuCommand(cmdId, 0);
						}
					}
				}
			}
		}

		return super.onTouchEvent(event);
	}


	/**
	 * Lets refreshWebSocketStatus read the current connection state when it is called.
	 */
	public interface WebSocketStatusProvider {
		boolean isWebSocketConnected();
	}
}
