/*
 * Two-row touch toggle: the top half selects manual mode (0) and the bottom half selects auto mode
 * (1). When the size changes, the two row rectangles are computed, inset by 2 pixels. Drawing
 * paints a background, highlights the row that matches the current mode, and draws a bar in each
 * row; the auto row gets arrow strokes at both ends. A down touch picks the row by its Y position,
 * stores the mode, notifies the listener and redraws. While disabled, touches are refused and
 * everything is drawn in grey.
 */
package com.branoro.vitalsign.limit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AutoLimitSelector extends View {
	public interface AutoLimitModeSelectListener
	{
		public void onAutoLimitModeSelect(int mode);
	}
	
	private Paint bgPaint;
	private Paint selectedBgPaint;
	private Paint manualPaint;
	private Paint autoPaint;
	private Paint freezePaint; 
	/**
	 * The int constructor maps any positive value to 1, but setMode stores the value unchanged;
	 * drawing treats every value above 0 as auto.
	 */
	private int mode = 0; // 0 => manual; > 0 => auto
	private int alarmOption = 0;
	private boolean isEnabled = true;
	
	/**
	 * Index 0 is the top (manual) row and index 1 the bottom (auto) row; both stay empty until
	 * calculateLayout runs with a non-zero size.
	 */
	private RectF[] modeRects			= new RectF[2];
	
	private  AutoLimitModeSelectListener modeSelectListener = null; 

	public AutoLimitSelector(Context context, int mode) {
		super(context);
		// For example, 3 becomes 1, while 0 and -2 become 0.
		this.mode = (mode > 0) ? 1 : 0;
		init();
	}
	
	public AutoLimitSelector(Context context, AttributeSet attrs){
		super(context, attrs);
		this.mode = 0;
		init();
	}
	
	private void init(){
		bgPaint = new Paint();
		bgPaint.setColor(Color.rgb(30, 30, 30));
		
		selectedBgPaint = new Paint();
		selectedBgPaint.setColor(Color.rgb(75, 75, 75));
		
		manualPaint = new Paint();
		manualPaint.setColor(Color.WHITE);
		manualPaint.setStyle(Paint.Style.FILL);
		
		autoPaint = new Paint();
		autoPaint.setColor(Color.rgb(0, 255, 0));
		autoPaint.setStyle(Paint.Style.FILL);
		
		freezePaint = new Paint();		//124, 125, 127
		freezePaint.setColor(Color.rgb(124, 125, 127));
		
		modeRects[0] 					= new RectF();
		modeRects[1] 					= new RectF();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calculateLayout();
	}
	
	private void calculateLayout(){
		// Without a size there is nothing to lay out, so the rectangles keep their zero bounds.
		if( 0 == getWidth() || 0 == getHeight()) return;
		
		int border = 2;
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Example: with a 200x100 view, row 0 spans x 2..198, y 2..48 and row 1 spans y 52..98.
		int selectorHeight = viewHeight / 2;
		
		modeRects[0].set(border, 
				border, 
				viewWidth - border, 
				selectorHeight - border);
		
		modeRects[1].set(border, 
				selectorHeight + border, 
				viewWidth - border, 
				viewHeight - border);		

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The same paint serves both states, so its colour is set again on every draw.
		if( isEnabled ){
			bgPaint.setColor(Color.rgb(30, 30, 30));
		}
		else{
			bgPaint.setColor(Color.rgb(81, 81, 81));
		}
		canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
		
		for(int i = 0; i < 2; ++i ){
			drawModeIndicator(canvas, i, modeRects[i]);
		}
	}
	
	private void drawModeIndicator(Canvas canvas, int mode, RectF indicatorRect)
	{
		// The parameter mode is the row index and shadows the field; this.mode is the current
		// selection.
		if( (0 == mode && 0 == this.mode) ||
				(1 == mode && this.mode > 0) )
		{
			canvas.drawRect(indicatorRect, selectedBgPaint);
		}
		
		// Example: a row 46 high gives a border of 4 (4.6 truncated), so the bar is inset 8 px on
		// each side; the bar is max(2, 6.9) = 6.9 thick and centred.
		int borderHeight = (int)(indicatorRect.height() * 0.1f);
		float rect1_left = indicatorRect.left + borderHeight * 2;
		float rect1_right = indicatorRect.right - borderHeight * 2;
		float rectLineHeight = Math.max(2.0f, indicatorRect.height()* 0.15f);
		float rect1_top = indicatorRect.centerY() - rectLineHeight / 2.0f;
		float rect1_bottom = indicatorRect.centerY() + rectLineHeight / 2.0f;
		
		// The disabled state overrides both mode colours with grey.
		Paint p = !isEnabled ? freezePaint : (0 == mode ? manualPaint : autoPaint);
		canvas.drawRect(rect1_left, rect1_top, rect1_right, rect1_bottom, p);
		
		if( 1 == mode )
		{
			// arrows at both ends of the bar mark the auto mode
			Paint thickArrowPainter = new Paint(p); 
			// This stroke copy takes the bar's colour but draws lines instead of fills.
			thickArrowPainter.setStyle(Paint.Style.STROKE);
			thickArrowPainter.setStrokeWidth(2.f);
			float h = 0.5f * (rect1_top + rect1_bottom);
			// Each arrow runs w inward and w/2 outward from a bar corner, 1 px clear of the bar; a
			// 6.9 px bar gives w of about 10.35.
			float w = 1.5f*(rect1_bottom - rect1_top);
			canvas.drawLine(rect1_left, rect1_top-1.f, rect1_left+w, rect1_top-w/2.f-1.f, thickArrowPainter);
			canvas.drawLine(rect1_left, rect1_bottom+1.f, rect1_left+w, rect1_bottom+w/2.f+1.f,  thickArrowPainter);
			canvas.drawLine(rect1_right, rect1_top-1.f, rect1_right-w, rect1_top-w/2.f-1.f, thickArrowPainter);
			canvas.drawLine(rect1_right, rect1_bottom+1.f, rect1_right-w, rect1_bottom+w/2.f+1.f,  thickArrowPainter);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me){
		// Returning false lets the touch fall through to other views.
		if(!isEnabled)
			return false;
		
		// Only the down action is handled; returning true claims the gesture, and other actions go
		// to View.
		if(me.getAction() == MotionEvent.ACTION_DOWN)
		{
			// This uses the same half-height split as calculateLayout; a touch exactly at the
			// midpoint selects auto.
			int height = getHeight() / 2;
			if(me.getY() < height) {
					mode = 0;
			}
			else {
				mode = 1;
			}
			
			// Only touches notify the listener; setMode does not.
			if( null != modeSelectListener ){
				modeSelectListener.onAutoLimitModeSelect(mode);
			}
			
			invalidate();
			return true;
		}
		else {
			return super.onTouchEvent(me);
		}
	}
	
	public void setMode(int mode)
	{
		// The value is not normalized here, so getMode can return values other than 0 or 1.
		this.mode = mode;
		invalidate();
	}

	public int getMode() {
		return this.mode;
	}
	
	public void setAlarmOption(int state) {
		alarmOption = state;
	}
	
	public void setIsEnable(boolean isEnabled){
		// The redraw applies or clears the grey disabled colours.
		this.isEnabled = isEnabled;
		invalidate();
	}
	
	public void setOnAutoLmtModeSelect(AutoLimitModeSelectListener listener){
		// Only one listener is kept; a new one replaces the old, and null stops notifications.
		modeSelectListener = listener;
	}
}
