/*
 * Shows a dialog of four gain choices, each a layout view whose background is a drawn preview, and
 * reports the tapped choice to an IGainAdjustable before closing. Callers set the wave id,
 * adjustor and top-most flag before showing; onCreate wires the click targets and onStart installs
 * the GainOptionDrawable previews. Every choice goes through onGainOptionSelected, which builds a
 * GainAdjustInfo. dismiss then clears the adjustor and wave id, so both must be set again before
 * the dialog is shown again.
 */
package com.branoro.vitalsign.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.branoro.vitalguarddroid.R;
import com.branoro.vitalsign.gain.GainAdjustInfo;
import com.branoro.vitalsign.gain.IGainAdjustable;

public class GainSettingDialog extends Dialog {
	private Context mContext;
	private Rect[] mRectModeSel;
	private Rect[] mRectModeDraw;
	private IGainAdjustable mGainAdjustor;
	private int mWaveID;
	/**
	 * Read only in onCreate, so it must be set before the dialog is first shown.
	 */
	private boolean mIsTopMost;

	private static final int GAIN_OPTION_TOTAL=4;
	private View[] mGainOptionViews;

	public GainSettingDialog(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public GainSettingDialog(Context context, int themeResId){
		super(context, themeResId);
		mContext = context;
		init();
	}

	private void init(){
		mRectModeSel = null;
		mRectModeDraw = null;
		mGainAdjustor = null;
		mWaveID = -1;
		mIsTopMost = false;
	}

	public void setWaveID(int id){
		mWaveID = id;
	}

	public void setGainAdjustor(IGainAdjustable adjustor){
		mGainAdjustor = adjustor;
	}

	public void setTopMost(boolean topmost){
		mIsTopMost = topmost;
	}

	@Override
	protected void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_gain_setting);

		// The index in this array is the option number later passed to the drawable in onStart.
		mGainOptionViews = new View[GAIN_OPTION_TOTAL];
		mGainOptionViews[0] = findViewById(R.id.gain_option_0_canvas);
		mGainOptionViews[1] = findViewById(R.id.gain_option_1_canvas);
		mGainOptionViews[2] = findViewById(R.id.gain_option_2_canvas);
		mGainOptionViews[3] = findViewById(R.id.gain_option_3_canvas);

		findViewById(R.id.gain_option_0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGainOptionSelected(0);
			}
		});

		findViewById(R.id.gain_option_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGainOptionSelected(1);
			}
		});

		findViewById(R.id.gain_option_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGainOptionSelected(2);
			}
		});

		findViewById(R.id.gain_option_3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGainOptionSelected(3);
			}
		});

		for(int i=0;i<GAIN_OPTION_TOTAL;++i){
			final int idx = i;
			final View view = mGainOptionViews[idx];

			// setWillNotDraw(false) lets the view draw itself; the dark green colour is only shown
			// until onStart replaces it with the preview drawable.
			view.setWillNotDraw(false);
			view.setBackgroundColor(Color.rgb(20,50,20));
			view.post(new Runnable() {
				@Override
				public void run() {
					view.invalidate();
				}
			});
		}

		if(mIsTopMost) {
			Window w = getWindow();
			if(w != null){
				// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind
				// it.
				w.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			}
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
	
		for(int i=0;i<GAIN_OPTION_TOTAL;++i){
			final int option = i;
			final View view = mGainOptionViews[i];
			// Posted so the drawable is set after the view is laid out; a new drawable is
			// installed on every start.
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setBackground(new GainOptionDrawable(option));
				}
			});
		}
	}

	/**
	 * Without an adjustor the choice is dropped, but the dialog still closes.
	 */
	private void onGainOptionSelected(int option){
		if(mGainAdjustor != null){
			GainAdjustInfo info = new GainAdjustInfo();
			info.gainOption = option;
			info.waveID = mWaveID;
			mGainAdjustor.onGainAdjusted(info);
		}

		dismiss();
	}

	private void dispose(){
		if(mRectModeDraw != null)
			mRectModeDraw = null;

		if(mRectModeSel != null)
			mRectModeSel = null;

		mGainAdjustor = null;
		mWaveID = -1;
	}

	@Override
	public void dismiss(){
		// dispose runs first, so every dismissal leaves the dialog with no adjustor and a wave id
		// of -1.
		dispose();
		super.dismiss();
	}

	/**
	 * Draws one gain preview: option 0 is a green double-headed arrow, and options 1 to 3 are a
	 * white frame split into four bands with a different part filled.
	 */
	private class GainOptionDrawable extends Drawable {
		private int option;
		private Paint paint;

		public GainOptionDrawable(int o){
			option = o;
			paint = new Paint();
			paint.setAntiAlias(true);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			// The grid is half the width and 200/256 of the height, centred in the bounds. For
			// 200x256 bounds: wGrid=100, lGrid=50, hGrid=200, tGrid=28 and hDiv=50.
			float ratioY = bounds.height()/256.0f;
			int wGrid = bounds.width()/2;
			int lGrid = bounds.left + ((bounds.width()-wGrid)/2);
			int hGrid = (int) (200*ratioY);
			int tGrid = bounds.top + ((bounds.height()-hGrid)/2);
			int hDiv = hGrid/4;
				
			Rect rcFull = new Rect(lGrid, tGrid, lGrid+wGrid, tGrid+hGrid);

			if (option > 0) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(1.0f);
				canvas.drawRect(rcFull, paint);
				for (int i = 1; i <= 3; ++i) {
					canvas.drawLine(rcFull.left, rcFull.top + (hDiv*i), rcFull.right, rcFull.top + (hDiv*i), paint);
				}

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				// Option 1 fills the middle two bands, option 2 the whole frame, and option 3 only
				// the second band from the top.
				if (option == 1) {
					canvas.drawRect(rcFull.left, rcFull.top + (hDiv*1), rcFull.right, rcFull.top + (hDiv*3), paint);
				} else if (option == 2) {
					canvas.drawRect(rcFull, paint);
				} else if (option == 3) {
					canvas.drawRect(rcFull.left, rcFull.top + (hDiv*1), rcFull.right, rcFull.top + (hDiv*2), paint);
				}
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.GREEN);
				paint.setStrokeWidth(2.0f);

				// Arrowhead legs run from each tip to both side edges, one grid width along the
				// shaft; with a 100-wide grid the legs meet the edges 100 pixels from each end.
				int szArH = rcFull.width();
				Point ptArH1 = new Point(rcFull.left+(rcFull.width()/2), rcFull.top);
				Point ptArH2 = new Point(rcFull.left+(rcFull.width()/2), rcFull.bottom);

				canvas.drawLine(ptArH1.x, ptArH1.y, ptArH2.x, ptArH2.y, paint);

				canvas.drawLine(ptArH1.x, ptArH1.y, rcFull.left, rcFull.top+szArH, paint);
				canvas.drawLine(ptArH1.x, ptArH1.y, rcFull.right, rcFull.top+szArH, paint);

				canvas.drawLine(ptArH2.x, ptArH2.y, rcFull.left, rcFull.bottom-szArH, paint);
				canvas.drawLine(ptArH2.x, ptArH2.y, rcFull.right, rcFull.bottom-szArH, paint);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			// Reported as translucent because the drawing covers only part of its bounds.
			return PixelFormat.TRANSLUCENT;
		}
	}

}
