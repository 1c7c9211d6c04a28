/*
 * Draws a grid of rounded boxes on a SurfaceView, one per registration slot, and reports taps and
 * surface events to an IRegisterable acceptor. On each surface creation or change, SizeControl
 * rebuilds the box list from the view size, doDraw repaints it, and then the acceptor is notified.
 * updateRegPanels assigns panels to the existing boxes by index and repaints, so it only has boxes
 * to fill once SizeControl has run. The box list, client rectangle and acceptor are the state
 * these callbacks share.
 */
package com.branoro.vitalsign.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.branoro.vitalsign.register.IRegisterable;
import com.branoro.vitalsign.register.RegPanel;

import java.util.ArrayList;
import java.util.List;

public class ADTOptView  extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "ADTOptView";

	/**
	 * Grid columns and rows; SizeControl uses 8 for either one that is zero or negative.
	 */
	int _cols = 6;
	int _rows = 1;

	/**
	 * Rebuilt on every layout, and each box's index in the list equals its Id.
	 */
	List<RegBox> mRegBoxes = new ArrayList<RegBox>();
	private IRegisterable mRegisterAcceptor = null;
	private Rect mRectClient = new Rect();

	private Paint mPaintBkg = new Paint();	
	private Paint mPaintBorder = null;
	private Paint mPaintReg = null;
	private Paint mPaintText = null;
    int cornerRadius = 10; // Adjust the radius as needed

	private float[] lastTouchDownXY = new float[2];
	private SurfaceHolder mHolder = getHolder();

	public ADTOptView(Context context) {
		super(context);
		mHolder.addCallback(this);

		mPaintBkg.setColor(Color.BLACK);

		mPaintBorder = new Paint();
		mPaintBorder.setStyle(Paint.Style.STROKE);
		mPaintBorder.setColor(Color.argb(255,255,255,255));
		mPaintBorder.setAntiAlias(true);

		mPaintReg = new Paint();
		mPaintReg.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaintReg.setColor(Color.argb(255,0,0,255));
		mPaintReg.setAntiAlias(true);
		
		mPaintText = new Paint();
		mPaintText.setColor(Color.WHITE);
		mPaintText.setTextSize(30);
		mPaintText.setAntiAlias(true);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void setRegisterAcceptor(IRegisterable r) {
		mRegisterAcceptor = r;
	}

	public void updateRegPanels(List<RegPanel> regs) {
		Log.v(TAG, String.format("updateRegPanels, size=%d", regs.size()));	

		// Every box is reset first so that boxes past the end of regs do not keep a panel from an
		// earlier call; entries beyond the box count are dropped by the break below.
		for (RegBox x : mRegBoxes) {
			x.regpanel = new RegPanel();
		}

		int id = 0;		
		for (RegPanel y: regs) {
			if (id >= mRegBoxes.size()) break;
			mRegBoxes.get(id).regpanel = y;
			++id;
		}

        doDraw(mRectClient);
	}
	
	/**
	 * Draws into the locked region rc and does nothing while no boxes exist. Any exception is
	 * printed, and a canvas that was obtained is still posted in finally so the surface is not
	 * left locked.
	 */
	protected void doDraw(Rect rc) {
		Log.v(TAG, String.format("doDraw, rc.width=%d,height=%d", rc.width(), rc.height()));
		if (mRegBoxes.size() <= 0) return;

		Canvas canvas = null;
		try {
			canvas = mHolder.lockCanvas(rc);
			synchronized (mHolder) {
				canvas.drawColor(Color.DKGRAY);//清除背景 
				// The second fill paints over the first with an opaque grey, so that grey is the
				// final background.
				canvas.drawColor(Color.argb(1.f, 0.19607843f, 0.19607843f, 0.19607843f));//清除背景
	
				for (RegBox rbx: mRegBoxes) {
	    			// Every box gets its border; only panels marked inUse also get the blue fill
	    			// and the ward-bed label, and that fill is drawn over the border stroke.
	    			canvas.drawRoundRect(rbx.BoxF, cornerRadius, cornerRadius, mPaintBorder);
					if (rbx.regpanel.inUse) {
		    			canvas.drawRoundRect(rbx.BoxF, cornerRadius, cornerRadius, mPaintReg);

		    			// CENTER alignment centres the text horizontally, while centerY is used as
		    			// the text baseline.
		    			int centerX = (int)(rbx.BoxF.left+rbx.BoxF.width()/2);
		    			int centerY = (int)(rbx.BoxF.top+rbx.BoxF.height()/2);
		    			String wb = rbx.regpanel.wardBed.WardName + rbx.regpanel.wardBed.BedLabel;
		    			canvas.drawText(wb, centerX, centerY, mPaintText);
					}
	    		}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
	}
		
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	    mRectClient.left = 0;
	    mRectClient.top = 0;
	    mRectClient.right = this.getWidth();
	    mRectClient.bottom = this.getHeight();
	    
	    // Layout must come before drawing because doDraw reads the BoxF rectangles that
	    // SizeControl creates.
	    SizeControl(mRectClient);
	    
	    doDraw(mRectClient);
	    
	    if (mRegisterAcceptor != null) {
	    	mRegisterAcceptor.onRegAdmitEvent(10L, 0);	
	    }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	    mRectClient.left = 0;
	    mRectClient.top = 0;
	    mRectClient.right = this.getWidth();
	    mRectClient.bottom = this.getHeight();
	    
	    SizeControl(mRectClient);
	    
	    doDraw(mRectClient);
	    
	    if (mRegisterAcceptor != null) {
	    	mRegisterAcceptor.onRegAdmitEvent(10L, 0);	
	    }
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
	
	/**
	 * Lays boxes out inside a 50-pixel side margin and a top and bottom margin of 10% of the
	 * height, and shrinks each cell by gap on every side. Example for 6x1 on a 1000x200 view:
	 * w=(1000-100)/6=150, hSpace=20 and h=160, so box 0 is (52,22)-(198,178) and box 1 starts at
	 * x=202.
	 */
	private void SizeControl(Rect rcClient) {
		mRegBoxes.clear();
		
		int rows = 8;
		int cols = 8;
		if (_cols > 0)
			cols = _cols;
		
		if (_rows > 0)
			rows = _rows;
		
		Log.v(TAG, String.format("rows=%s,rols=%d", rows,cols));

		
		int wSpace = 50;
		int hSpace = (int)(rcClient.height()*0.1f);
		
	    int id = 0;

	    int width = this.getWidth();
	    int height = this.getHeight();
		int gap = 2;
		int w = (width - wSpace*2)/cols;
		int h = (height - hSpace*2)/rows;
		// Columns form the outer loop, so Id = c*rows + r.
		for (int c=0;c<cols;++c) { 
			for (int r=0;r<rows;++r) {
				RegBox rbox = new RegBox();
				rbox.Id = id++;
				
    			rbox.BoxF = new RectF(
    							rcClient.left+wSpace+w*c+gap, 
    							hSpace+h*r+gap,
    							rcClient.left+wSpace+w*(c+1)-gap,
    							hSpace+h*(r+1)-gap);
	    		    
	      		mRegBoxes.add(rbox);
			}
		}
		
		Log.v(TAG, "SizeControl");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		Log.v(TAG, "onTouchEvent ADTOptView");
		
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastTouchDownXY[0]=event.getX();
			lastTouchDownXY[1]=event.getY();
			
			for(int i=0;i<mRegBoxes.size();++i) {
				RegBox g = mRegBoxes.get(i);
	    		RectF r = g.BoxF;
	    		
				// Coordinates are truncated to int before the test. Every box containing the point
				// triggers the acceptor, and the event is still passed on to the superclass.
				if (r.contains((int)event.getX(),(int)event.getY()))
		    	{
		    		if (mRegisterAcceptor != null) {
		    			mRegisterAcceptor.onRegAdmitEvent(2L, g.regpanel);	
		    		}
		    	}
			}
		}
		 
		return super.onTouchEvent(event);
	}
}
