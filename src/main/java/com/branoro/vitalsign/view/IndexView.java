/*
 * Draws a grid of rounded cells on a SurfaceView, and fills each cell whose panel is in use with a
 * blue block labelled with ward name plus bed label. Both surface callbacks rebuild the cells from
 * the current view size. updateRegPanels then hands panels to cells in list order, and doDraw
 * repaints from the cell list. Until the surface exists the list is empty, so earlier draws do
 * nothing. Touches only log which cells contain the down point.
 */
package com.branoro.vitalsign.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.branoro.vitalsign.register.RegPanel;

import java.util.ArrayList;
import java.util.List;

public class IndexView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "IndexView";

    /**
     * Grid size: a non-positive value yields no cells, while the divisor in SizeControl falls back
     * to 8.
     */
    int _cols = 6;
    int _rows = 7;

    /**
     * Column-major: index = x * _rows + y, so with 7 rows the second column starts at index 7.
     */
    List<RegBox> mRegBoxes = new ArrayList<>();

    private Rect mRectClient = new Rect();
    private Paint mPaintBkg = new Paint();
    private Paint mPaintBorder = null;
    private Paint mPaintReg = null;
    private Paint mPaintText = null;
    int cornerRadius = 10;

    private float[] lastTouchDownXY = new float[2];

    private SurfaceHolder mHolder;

    public IndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolder = getHolder();
        mHolder.addCallback(this);

        mPaintBkg.setColor(Color.BLACK);

        mPaintBorder = new Paint();
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setColor(Color.argb(255, 255, 255, 255));
        mPaintBorder.setAntiAlias(true);

        mPaintReg = new Paint();
        mPaintReg.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintReg.setColor(Color.argb(255, 0, 0, 255));
        mPaintReg.setAntiAlias(true);

        mPaintText = new Paint();
        mPaintText.setColor(Color.WHITE);
        mPaintText.setTextSize(30);
        mPaintText.setAntiAlias(true);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);

    }

    /**
     * Every cell is first reset to a fresh panel so no stale one survives, then panels fill cells
     * in order; with 42 cells and 50 panels the last 8 are not shown.
     */
    public void updateRegPanels(List<RegPanel> regs)
    {
        for (RegBox x: mRegBoxes)
        {
            x.regpanel = new RegPanel();
        }

        int id = 0;
        for (RegPanel y:regs){

            if (id>= mRegBoxes.size())
            {
                break;
            }

            RegBox rb = mRegBoxes.get(id);
            rb.regpanel = y;
            id ++;
        }

        doDraw(mRectClient);
    }

    /**
     * Nothing is drawn while the cell list is empty. Any exception is printed, and the finally
     * block still posts the canvas if one was locked, so the surface is not left locked.
     */
    protected void doDraw(Rect rc) {
        if (mRegBoxes.size() <= 0) return;

        Canvas canvas = null;
        try {

            canvas = mHolder.lockCanvas(rc);

            synchronized (mHolder) {
                // 背景底色
                canvas.drawColor(Color.DKGRAY);
                canvas.drawColor(Color.argb(1.0F, 0.19607843F, 0.19607843F, 0.19607843F));

                for(RegBox rbx : mRegBoxes)
                {
                   canvas.drawRoundRect(rbx.BoxF, cornerRadius, cornerRadius,mPaintBorder);

                   // Every cell gets an outline; cells without an in-use panel stop here and stay
                   // empty.
                   if (rbx.regpanel.inUse==false) {continue;}

                    canvas.drawRoundRect(rbx.BoxF, cornerRadius, cornerRadius,mPaintReg);

                    // CENTER alignment centres the text horizontally, but centerY is the baseline,
                    // so the label sits just above the middle.
                    int centerX = (int) (rbx.BoxF.left + rbx.BoxF.width() / 2);
                    int centerY = (int) (rbx.BoxF.top + rbx.BoxF.height() / 2);
                    String wb = rbx.regpanel.wardBed.WardName + rbx.regpanel.wardBed.BedLabel;
                    canvas.drawText(wb, centerX, centerY, mPaintText);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null) mHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mRectClient.left = 0;
        mRectClient.top = 0;
        mRectClient.right = getWidth();
        mRectClient.bottom = getHeight();
        SizeControl(mRectClient);

        doDraw(mRectClient);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // A resize replaces every cell, dropping assigned panels until updateRegPanels runs again.
        mRectClient.left = 0;
        mRectClient.top = 0;
        mRectClient.right = getWidth();
        mRectClient.bottom = getHeight();
        SizeControl(mRectClient);

        doDraw(mRectClient);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Uses getWidth and getHeight, not rcClient, with a 50 px margin per side. Example: a 700 ×
     * 800 view, 6 columns and 7 rows give w = 600 / 6 = 100 and h = 700 / 7 = 100, so cell (x=1,
     * y=0) spans 152–248 across and 52–148 down.
     */
    private void SizeControl(Rect rcClient)
    {
        // N x M
       mRegBoxes.clear();

        Log.v(TAG, String.format("cols=%s,rols=%d",_rows,_cols));

        int id = 0;
        int left = 0;
        int xc = 8;
        int yc = 8;
        int wSpace = 50;
        int hSpace = 50;

        if (_cols > 0) xc = _cols;
        if (_rows > 0) yc = _rows;

        int width = getWidth();
        int height = getHeight();
        int w = (width - wSpace * 2) / xc;
        int h = (height - hSpace * 2) / yc;

        int gap = 2;
        for (int x = 0;x < _cols; x++)
        {
            for (int y =0;y < _rows; y++)
            {
                RegBox rbox = new RegBox();
                rbox.Id = id++;
                rbox.BoxF = new RectF(left + wSpace + w*x+gap,hSpace+h*y+gap,
                        left + wSpace + w*(x+1)-gap,hSpace+h*(y+1)-gap);
                mRegBoxes.add(rbox);
            }
        }

        Log.v(TAG, "Init Attr");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only the down event is examined, and the event still goes to the default handling.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchDownXY[0] = event.getX();
            lastTouchDownXY[1] = event.getY();

            for(int i = 0; i < mRegBoxes.size(); i++)
            {
                RegBox g = mRegBoxes.get(i);
                RectF r = g.BoxF;
                if(r.contains((int) event.getX(), (int) event.getY()))
                {
                    Log.v("Index",String.format("hit i=%d",i));
                }
            }
        }

        return super.onTouchEvent(event); // 使用视图默认处理
    }
}
