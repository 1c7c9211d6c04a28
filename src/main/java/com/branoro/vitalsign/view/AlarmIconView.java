/*
 * Paints a panel of coloured alarm areas with rows of icons: a warning area in the top-left
 * quarter, an operation area in the top-right quarter, and a severe area across the bottom half.
 * sizeControl recomputes these rectangles whenever the size changes, and AddIcon files bitmaps
 * into per-level lists. onDraw fills each area with its Palette colour and lays out as many icons
 * as fit in a single row. The view takes ownership of the added bitmaps and recycles them when it
 * is detached.
 */
package com.branoro.vitalsign.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AlarmIconView extends View
{
	private final Rect _rcAlarmSevere = new Rect();
	private final Rect _rcAlarmWarning = new Rect();
	private final Rect _rcAlarmOperation = new Rect();
	private final Rect _rcLabel = new Rect(); 

	/**
	 * Icon lists run parallel to the tip lists below: the tip at index i belongs to the image at
	 * index i.
	 */
	private final List<Bitmap> _imgWarning = new ArrayList<Bitmap>();
	private final List<Bitmap> _imgOperation = new ArrayList<Bitmap>();
	private final List<Bitmap> _imgSevere = new ArrayList<Bitmap>();
	private final List<Bitmap> _imgPaces = new ArrayList<Bitmap>();
	private final List<String> _strWarning = new ArrayList<String>();
	private final List<String> _strOperation = new ArrayList<String>();
	private final List<String> _strSevere = new ArrayList<String>();
	private final List<String> _strLead = new ArrayList<String>();
	private final List<String> _strLabel = new ArrayList<String>(); 
	private Palette _palette = null;

	public AlarmIconView(Context context) {
		super(context);
		init(context);
	}

	public AlarmIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AlarmIconView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {
		// A default Palette is created so that onDraw has colours before SetPalette is called.
		if (_palette == null) _palette = new Palette();
	}
	
	public void SetPalette(Palette plt) {
		_palette = plt;
		invalidate();
	}
	
	/**
	 * Level 1 goes to warning, 3 to severe and 4 to operation. Any other level stores nothing but
	 * still triggers a redraw. A null image is dropped without storing its tip.
	 */
	public void AddIcon(int level, Bitmap img, String tip) {
		Log.v("AlarmIconView", String.format("AddIcon 1,_imgWarn.siz=%d",_imgWarning.size()));	

		if (img == null) return;
		
		if (level == 1)
		{
			_imgWarning.add(img);
			_strWarning.add(tip);
		}
		else if (level == 3)
		{
			_imgSevere.add(img);
			_strSevere.add(tip);
		}
		else if (level == 4)
		{
			_imgOperation.add(img);
			_strOperation.add(tip);
		}
		
		Log.v("AlarmIconView", String.format("AddIcon,_imgWarn.siz=%d",_imgWarning.size()));	
		invalidate();
	}
	
	public void AddLabel(String tip) {
		_strLabel.add(tip);
		invalidate();
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
 
        sizeControl();
    }

	private int width(Rect rc) {return rc.right - rc.left;}
	private int height(Rect rc) {return rc.bottom - rc.top;}
	
	/**
	 * Areas use integer halves, so with an odd size the last column or row of pixels is left out.
	 * For example, a 301x121 view gives warning (0,0)-(150,60), operation (150,0)-(300,60) and
	 * severe (0,60)-(301,120).
	 */
	private void sizeControl () {
		_rcAlarmWarning.left = 0;
		_rcAlarmWarning.top = 0;
		_rcAlarmWarning.right = _rcAlarmWarning.left + (getWidth()/2);
		_rcAlarmWarning.bottom = _rcAlarmWarning.top + (getHeight()/2);
		_rcAlarmWarning.right = _rcAlarmWarning.left + width(_rcAlarmWarning);
		_rcAlarmWarning.bottom = _rcAlarmWarning.top + height(_rcAlarmWarning);

		_rcAlarmOperation.left = (getWidth()/2);
		_rcAlarmOperation.top = 0;
		_rcAlarmOperation.right = _rcAlarmOperation.left + (getWidth()/2);
		_rcAlarmOperation.bottom = _rcAlarmOperation.top + (getHeight()/2);
		
		_rcAlarmSevere.left = 0;
		_rcAlarmSevere.top = (getHeight()/2);
		_rcAlarmSevere.right = _rcAlarmSevere.left + getWidth();
		_rcAlarmSevere.bottom = _rcAlarmSevere.top + (getHeight()/2);
		
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		TextPaint mTextPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
	    
		paint.setColor(_palette.Warning);
		canvas.drawRect(_rcAlarmWarning, paint);

		paint.setColor(_palette.NoSignal);
		canvas.drawRect(_rcAlarmOperation, paint);

		paint.setColor(_palette.Severe);
		canvas.drawRect(_rcAlarmSevere, paint);

		paint.setColor(_palette.Normal);
		canvas.drawRect(_rcLabel, paint);

        //draw bitmap
		int hImg = (int) ((height(_rcAlarmWarning)*2)/3.f);
		int wSpace = (int)(hImg/5.f);

		if (!_imgWarning.isEmpty()) {
			// Leaves 2*wSpace free at each end and counts whole icon-plus-gap steps: (300-32)/48 =
			// 5.58 gives 5 warning icons, and any extra icons are not drawn.
			int maxIcons = (int)((width(_rcAlarmWarning) - (4*wSpace))/(float)(hImg + wSpace));
			
			for (int i = 0; i < _imgWarning.size(); ++i) {
				if (i+1 > maxIcons) break; 

				// Icons start 2*wSpace in and step by hImg+wSpace; boxTop centres the square
				// vertically in the area, e.g. 30-20=10.
				int boxLeft = _rcAlarmWarning.left + (hImg + wSpace)*i + (2*wSpace);
				int boxTop = _rcAlarmWarning.top + ((height(_rcAlarmWarning)/2) - (hImg/2));
				drawBitmapAspectFit(canvas,_imgWarning.get(i),boxLeft,boxTop, hImg,paint);
			}
		}

		if (!_imgOperation.isEmpty()) {
			int maxIcons = (int)((width(_rcAlarmOperation) - (4*wSpace))/(float)(hImg + wSpace));
			
			for (int i = 0; i < _imgOperation.size(); ++i) {
				if (i+1 > maxIcons) break; 

				int boxLeft = _rcAlarmOperation.left + (hImg + wSpace)*i + (2*wSpace);
				int boxTop = _rcAlarmOperation.top + ((height(_rcAlarmOperation)/2) - (hImg/2));
				drawBitmapAspectFit(canvas,_imgOperation.get(i),boxLeft,boxTop, hImg,paint);
			}
		}

		if (!_imgSevere.isEmpty()) {
			// The severe area spans the full width, so more icons fit: (600-32)/48 gives 11.
			int maxIcons = (int)((width(_rcAlarmSevere) - (4*wSpace))/(float)(hImg + wSpace));
			
			for (int i = 0; i < _imgSevere.size(); ++i) {
				if (i+1 > maxIcons) break; 

				int boxLeft = _rcAlarmSevere.left + (hImg + wSpace)*i + (2*wSpace);
				int boxTop = _rcAlarmSevere.top + ((height(_rcAlarmSevere)/2) - (hImg/2));
				drawBitmapAspectFit(canvas,_imgSevere.get(i),boxLeft,boxTop, hImg,paint);
			}
		}
	}
	

	/**
	 * Scales the bitmap to fit a boxSize square while keeping its aspect, then centres it. For
	 * example, 80x40 in a 40 box gives scale 0.5, a 40x20 image and an offset of 10 down. An empty
	 * bitmap or a non-positive box draws nothing.
	 */
	private void drawBitmapAspectFit(Canvas canvas, Bitmap bmp, int boxLeft, int boxTop, int boxSize, Paint paint) {				
		if (bmp == null) return;
		
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		
		if (bw <= 0 || bh <= 0 || boxSize <= 0) return;

		float scale = Math.min((float) boxSize/bw, (float) boxSize/bh);
		
		int dw = Math.round(bw * scale);
		int dh = Math.round(bh * scale);

		int dl = boxLeft + ((boxSize - dw)/2);
		int dt = boxTop + ((boxSize - dh)/2);

		Rect dst = new Rect(dl, dt, dl + dw, dt + dh);
		canvas.drawBitmap(bmp, null, dst, paint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){

		event.getAction();
		return super.onTouchEvent(event);
	}
	
	/**
	 * Converts scale-independent pixels using the display's scaledDensity; for example, 12 sp at
	 * 2.0 gives 24 px.
	 */
	private float spToPx(Context context, float sp) {
		float mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return sp * mScaledDensity;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Bitmaps passed to AddIcon are recycled here, so callers must not draw them after the
		// view is detached. The tip and label lists are not cleared.
		for (Bitmap img : _imgWarning) if (img != null) img.recycle();		
		_imgWarning.clear();

		for (Bitmap img : _imgOperation) if (img != null) img.recycle();		
		_imgOperation.clear();
	
		
		for (Bitmap img : _imgSevere) if (img != null) img.recycle();		
		_imgSevere.clear();

		for (Bitmap img : _imgPaces) if (img != null) img.recycle();		
		_imgPaces.clear();
	}
}
