/*
 * Provides a custom Android view that shows a ward name and a bed label side by side and reports
 * taps on them to a listener. sizeControl splits the width between the ward and bed areas in
 * proportion to their digit counts and derives the menu, hit and device-replace rectangles from
 * that split. It runs on every size change and digit change. onDraw picks one text size that fits
 * both areas, draws the optional icons, and moves the ward-group hit rectangle onto the drawn menu
 * icon. onTouchEvent then tests a press against these rectangles in a fixed order, and tells the
 * ward area's forward triangle apart from the rest of it.
 */
package com.branoro.vitalsign.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class WardBedSelector extends View {
    private static final String TAG = "WardBedSelector";

    /**
     * These values go in the listener's selectType argument. For SEL_TYPE_WARD, par carries
     * WARD_NEXT or WARD_PREV, and for the other two types par is always 0.
     */
    public static final int SEL_TYPE_WARD = 1;
    public static final int SEL_TYPE_BED = 2;
    public static final int SEL_TYPE_WARD_GRP = 3;

    private final Rect _rcWard = new Rect();
    private final Rect _rcWardGrpHit = new Rect();
    private final Rect _rcWardGroups = new Rect();
    private final Rect _rcBed = new Rect();
    private final Rect _rcReplaceDev = new Rect();

    private String _wardName = "";
    private String _bedLabel = "";

    private Bitmap _imgMenu = null;
    private Bitmap _imgRepDev = null;

    private final Paint.Align _fmtCenterAlignment = Paint.Align.CENTER;
    private final Paint.Align _fmtRightAlignment = Paint.Align.RIGHT;

    private int _digitWard = 3;
    private int _digitBed = 1;

    /**
     * These zero strings set how many characters each area must fit, so the chosen font size
     * depends on the digit counts and not on the current ward name or bed label.
     */
    private String _strMsrWard = "000";
    private String _strMsrBed = "0";

    public interface WardBedSelectListener {
        void onWardBedSelect(int selectType, int par);
    }

    private WardBedSelectListener mWardBedSelectListener = null;

    private boolean _isReadOnly = false;
    private boolean _enableDevReplace = false;
    private boolean _enableShift = true;
    private boolean _useWardMenu = true;

    /**
     * These are the corners of the lower-right half of the ward area, the same triangle that
     * triangleContains tests. The array stays null until the first sizeControl call, and onDraw
     * skips the shading until then.
     */
    private Point[] _ptFordwardRegion = null;

    public WardBedSelector(Context context) {
        super(context);
        init(context);
    }

    public WardBedSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WardBedSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public int getDigitWard() {
        return _digitWard;
    }

    public void setDigitWard(int v) {
        _digitWard = v;
        // A char array starts out as '\0' characters, so this builds a string of _digitWard zeros,
        // for example "000" for 3.
        _strMsrWard = new String(new char[_digitWard]).replace('\0', '0');
        sizeControl();
        invalidate();
    }

    public int getDigitBed() {
        return _digitBed;
    }

    public void setDigitBed(int v) {
        _digitBed = v;
        // A count of 0 is kept and gives an empty measure string, which makes getOptimizedFontSize
        // return its 12 minimum for the bed. Because onDraw takes the smaller of the two sizes,
        // both texts are then drawn at 12.
        if (_digitBed < 0) {
            _digitBed = 1;
        }
        _strMsrBed = new String(new char[_digitBed]).replace('\0', '0');
        sizeControl();
        invalidate();
    }

    public void setWardBedSelectListener(WardBedSelectListener w) {
        mWardBedSelectListener = w;
    }

    public String getWardName() {
        return _wardName;
    }

    public void setWardName(String v) {
        _wardName = v;
        invalidate();
    }

    public String getBedLabel() {
        return _bedLabel;
    }

    public void setBedLabel(String v) {
        _bedLabel = v;
        invalidate();
    }

    public boolean isReadOnly() {
        return _isReadOnly;
    }

    public void setReadOnly(boolean v) {
        _isReadOnly = v;
        invalidate();
    }

    public boolean getEnableDeviceReplace() {
        return _enableDevReplace;
    }

    public void setEnableDeviceReplace(boolean v) {
        _enableDevReplace = v;
        invalidate();
    }

    public boolean getEnableShift() {
        return _enableShift;
    }

    public void setEnableShift(boolean v) {
        // No invalidate here, because this flag only changes how touches are handled, not what is
        // drawn.
        _enableShift = v;
    }

    public boolean getUseWardMenu() {
        return _useWardMenu;
    }

    public void setUseWardMenu(boolean v) {
        _useWardMenu = v;
        invalidate();
    }

    /**
     * Returns null when the asset cannot be opened or read, after showing the error in a Toast.
     * Every draw step that uses an image checks for null first.
     */
    private Bitmap loadImage(String path) {
        AssetManager assetManager = getContext().getAssets();
        InputStream inputStream = null;
        Bitmap bmp = null;
        try {
            inputStream = assetManager.open(path);
            bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "WardBedSelect Exception: - " + e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    private void init(Context context) {
        // This colour is drawn over at once by the full-size rectangle painted at the start of
        // onDraw.
        setBackgroundColor(Color.rgb(47, 79, 79));
        try {
            _imgMenu = loadImage("img/button/menu.png");
            _imgRepDev = loadImage("img/button/ReplaceDevIndicate.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        sizeControl();
    }

    private int width(Rect rc) {
        return rc.right - rc.left;
    }

    private int height(Rect rc) {
        return rc.bottom - rc.top;
    }

    private void sizeControl() {
        _rcWard.left = 0;
        _rcWard.top = 0;
        // The width is split per digit. For example, a 400x100 view with 3 ward digits and 1 bed
        // digit gives 400/(3+1)=100 per digit, so the ward area is 0..300 and the bed area is
        // 300..400.
        _rcWard.right = _rcWard.left + (getWidth() / (_digitWard + _digitBed)) * _digitWard;
        _rcWard.bottom = _rcWard.top + getHeight();

        _rcWard.right = _rcWard.left + width(_rcWard);
        _rcWard.bottom = _rcWard.top + height(_rcWard);

        _rcBed.left = _rcWard.right;
        _rcBed.top = 0;
        _rcBed.right = _rcBed.left + (getWidth() - width(_rcWard));
        _rcBed.bottom = _rcBed.top + (_rcWard.bottom - _rcWard.top);

        _rcBed.right = _rcBed.left + width(_rcBed);
        _rcBed.bottom = _rcBed.top + height(_rcBed);

        _rcWardGroups.left = 0;
        _rcWardGroups.top = 0;
        // The group rectangle is a square whose side is the bed width: 100x100 in the example
        // above.
        _rcWardGroups.right = _rcWardGroups.left + width(_rcBed);
        _rcWardGroups.bottom = _rcWardGroups.top + width(_rcBed);

        _rcWardGroups.right = _rcWardGroups.left + width(_rcWardGroups);
        _rcWardGroups.bottom = _rcWardGroups.top + height(_rcWardGroups);

        _rcWardGrpHit.left = _rcWardGroups.left;
        _rcWardGrpHit.top = _rcWardGroups.top;
        // Before the first menu draw, the hit area is 1.5 times as wide as the group square,
        // 150x100 in the example. onDraw then replaces it with the exact square of the drawn icon.
        _rcWardGrpHit.right = _rcWardGrpHit.left + (int) (width(_rcWardGroups) * 1.5f);
        _rcWardGrpHit.bottom = _rcWardGrpHit.top + height(_rcWardGroups);

        _rcWardGrpHit.right = _rcWardGrpHit.left + width(_rcWardGrpHit);
        _rcWardGrpHit.bottom = _rcWardGrpHit.top + height(_rcWardGrpHit);

        _rcReplaceDev.left = _rcBed.left;
        // This square has the bed's width and sits against the bed's bottom edge. onDraw computes
        // its own icon rectangle and does not read this one.
        _rcReplaceDev.top = _rcBed.bottom - width(_rcBed);
        _rcReplaceDev.right = _rcReplaceDev.left + width(_rcBed);
        _rcReplaceDev.bottom = _rcReplaceDev.top + width(_rcBed);

        _rcReplaceDev.right = _rcReplaceDev.left + width(_rcReplaceDev);
        _rcReplaceDev.bottom = _rcReplaceDev.top + height(_rcReplaceDev);

        _ptFordwardRegion = new Point[]{
                new Point(_rcWard.left, _rcWard.bottom),
                new Point(_rcWard.right, _rcWard.top),
                new Point(_rcWard.right, _rcWard.bottom)};
    }

    public void updateData(String wardName, String bedLabel) {
        _wardName = wardName;
        _bedLabel = bedLabel;
        invalidate();
    }

    // True if the point lies below the ward area's diagonal (the forward triangle)
    private boolean triangleContains(Point pt) {
        if (!_rcWard.contains(pt.x, pt.y)) {
            return false;
        }

        float slope = (float) height(_rcWard) / width(_rcWard);
        // lineY runs from the bottom at the left edge to the top at the right edge. With the ward
        // at 0,0 sized 300x100 the slope is 1/3, and for the point (240, 90) lineY = 0 -
        // (240-300)/3 = 20. Since 90 > 20 the point is inside the triangle, which onTouchEvent
        // maps to WARD_NEXT.
        float lineY = _rcWard.top - (pt.x - _rcWard.right) * slope;

        return ((pt.y - lineY) > 0) ? true : false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(0x0, 0x4d, 0x0));
        // This paints the whole view, covering the background colour set in init.
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), p);

        Paint lightBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightBrush.setColor(Color.rgb(0x0, 0x66, 0x0));

        Path path = new Path();
        if (_ptFordwardRegion != null && _ptFordwardRegion.length >= 3) {
            path.moveTo(_ptFordwardRegion[0].x, _ptFordwardRegion[0].y);
            path.lineTo(_ptFordwardRegion[1].x, _ptFordwardRegion[1].y);
            path.lineTo(_ptFordwardRegion[2].x, _ptFordwardRegion[2].y);
            path.close();

            canvas.drawPath(path, lightBrush);
        }

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(_isReadOnly ? Color.DKGRAY : Color.WHITE);
        tp.setTextSize(36.0f);

        // Both texts are fitted into the middle 70% of their area's height, with 15% kept clear at
        // the top and at the bottom.
        int wardVerticalMargin = (int) (height(_rcWard) * 0.15f);
        int bedVerticalMargin = (int) (height(_rcBed) * 0.15f);

        Rect rcWardFit = new Rect(_rcWard.left, _rcWard.top + wardVerticalMargin, _rcWard.right, _rcWard.bottom - wardVerticalMargin);
        Rect rcBedFit = new Rect(_rcBed.left, _rcBed.top + bedVerticalMargin, _rcBed.right, _rcBed.bottom - bedVerticalMargin);

        // Calculate optimum text sizes and compute minimum
        float wardTextSize = getOptimizedFontSize(_strMsrWard, rcWardFit, rcWardFit.height(), 12.0f);
        float bedTextSize = getOptimizedFontSize(_strMsrBed, rcBedFit, rcBedFit.height(), 12.0f);
        float actualFontSize = Math.min(wardTextSize, bedTextSize);

        tp.setTextSize(actualFontSize);

        // Draw text for Ward and Bed using the common text size
        drawTextCentered(canvas, _wardName, tp, _rcWard);
        drawTextCentered(canvas, _bedLabel, tp, _rcBed);

        if (_enableDevReplace && _imgRepDev != null) {
            Paint.FontMetrics fm = tp.getFontMetrics();
            float bedTextHeight = fm.bottom - fm.top;
            // This region is the lower part of the bed whose height is the bed height minus one
            // line of text. The icon is the largest square that fits there, shifted down so it
            // ends on the bed's bottom edge.
            Rect rcRepDevDraw = new Rect(_rcBed.left, _rcBed.bottom - (int) (height(_rcBed) - bedTextHeight), _rcBed.right, _rcBed.bottom);
            Rect rcRepDevDraw1 = inscribeSquare(rcRepDevDraw);
            rcRepDevDraw1.offset(0, _rcBed.bottom - rcRepDevDraw1.bottom);
            rcRepDevDraw1.bottom = rcRepDevDraw1.top + rcRepDevDraw1.height();

            canvas.drawBitmap(_imgRepDev, null, rcRepDevDraw1, p);
        }

        if (_useWardMenu && _imgMenu != null) {
            Paint.FontMetrics fm = tp.getFontMetrics();
            float wardTextHeight = fm.bottom - fm.top;
            Rect rcWardMenuDraw = new Rect(
                    _rcWard.left,
                    _rcWard.top,
                    _rcWard.right,
                    _rcWard.top + (int) ((height(_rcWard) - wardTextHeight) / ((_digitWard <= 1) ? 1 : 2))
            );

            Rect rcWardMenuDraw1 = inscribeSquare(rcWardMenuDraw);
            // The square is moved to the ward's top-left corner instead of being left centered in
            // the region.
            rcWardMenuDraw1.offsetTo(_rcWard.left, _rcWard.top);
            rcWardMenuDraw1.right = rcWardMenuDraw1.left + rcWardMenuDraw1.width();
            rcWardMenuDraw1.top = _rcWard.top;
            rcWardMenuDraw1.bottom = rcWardMenuDraw1.top + rcWardMenuDraw1.height();

            // From here on, touches on the group target hit exactly the drawn icon. The rectangle
            // is reset to its sizeControl size on the next size or digit change and replaced again
            // on the next draw.
            _rcWardGroups.set(rcWardMenuDraw1);
            _rcWardGrpHit.set(_rcWardGroups);

            canvas.drawBitmap(_imgMenu, null, rcWardMenuDraw1, p);
        }
    }

    // 텍스트를 지정한 영역에 중앙 정렬하여 그리는 함수
    private void drawTextCentered(Canvas canvas, String text, TextPaint textPaint, Rect bounds) {
        if (text == null) return;
        float textWidth = textPaint.measureText(text);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float textHeight = fm.bottom - fm.top;
        float x = bounds.left + (bounds.width() - textWidth) / 2;
        // Subtracting fm.top, which is negative, moves the baseline down so that the line box from
        // top to bottom is centered in the bounds.
        float y = bounds.top + (bounds.height() - textHeight) / 2 - fm.top;
        canvas.drawText(text, x, y, textPaint);
    }

    // 내용이 주어진 영역에 맞도록 폰트 크기를 최적화하는 함수
    private float getOptimizedFontSize(String text, Rect bounds, float maxFontSize, float minFontSize) {
        // Empty text or an area with no width or height returns the minimum size without measuring
        // anything.
        if (text == null || text.isEmpty() || bounds.width() <= 0 || bounds.height() <= 0) {
            return minFontSize;
        }
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(maxFontSize);
        float textWidth = paint.measureText(text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textHeight = fm.bottom - fm.top;

        float fontSize = maxFontSize;
        if (textWidth > bounds.width()) {
            // Text width grows in proportion to text size, so scaling by bounds width over
            // measured width makes the text just fit. For example, text 400 wide at size 70 in a
            // 300-wide area gives 70*300/400 = 52.5.
            fontSize = Math.min(fontSize, maxFontSize * bounds.width() / textWidth);
        }
        if (textHeight > bounds.height()) {
            fontSize = Math.min(fontSize, maxFontSize * bounds.height() / textHeight);
        }
        // The 12 floor can still leave text larger than very small bounds.
        return Math.max(fontSize, minFontSize);
    }

    // 주어진 사각형 Rect에 내접하는 정사각형을 반환하는 함수
    private Rect inscribeSquare(Rect rect) {
        int size = Math.min(rect.width(), rect.height());
        // The square is centered along the longer side. For a 100x40 rectangle, the size is 40 and
        // the left edge moves right by 30.
        int left = rect.left + (rect.width() - size) / 2;
        int top = rect.top + (rect.height() - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here means the view takes no part of the gesture, so the later events of
        // that gesture also go elsewhere.
        if (_isReadOnly) {
            return false;
        }

        if (!_enableShift) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int x = (int) event.getX();
                int y = (int) event.getY();
                Point touchPoint = new Point(x, y);

                Log.v(TAG, "onTouchEvent");

                // The menu sits inside the ward area, so it is tested first. A tap on the icon
                // therefore opens the ward group and does not also step the ward.
                if (_useWardMenu && _rcWardGrpHit.contains(x, y)) {
                    if (mWardBedSelectListener != null) {
                        mWardBedSelectListener.onWardBedSelect(SEL_TYPE_WARD_GRP, 0);
                    }
                    // The press is consumed even when no listener is set.
                    return true;
                }

                if (_rcWard.contains(x, y)) {
                    if (mWardBedSelectListener != null) {
                        Log.v(TAG, "Click Ward");
                        mWardBedSelectListener.onWardBedSelect(SEL_TYPE_WARD, triangleContains(touchPoint) ? WARD_NEXT : WARD_PREV);
                    }
                    return true;
                }

                if (_rcBed.contains(x, y)) {
                    if (mWardBedSelectListener != null) {
                        mWardBedSelectListener.onWardBedSelect(SEL_TYPE_BED, 0);
                    }
                    return true;
                }
            }
            // A press outside all three areas, and every other action, falls through to the base
            // class.
            break;

            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both images are loaded only in init. After the view is detached they stay null, and the
        // icon draw steps are skipped from then on.
        if (_imgMenu != null) {
            _imgMenu.recycle();
            _imgMenu = null;
        }
        if (_imgRepDev != null) {
            _imgRepDev.recycle();
            _imgRepDev = null;
        }
    }

    /**
     * These are the par values sent with SEL_TYPE_WARD. A press in the lower-right triangle of the
     * ward area sends WARD_NEXT, and a press anywhere else in that area sends WARD_PREV.
     */
    public final static int WARD_NEXT = 1;
    public final static int WARD_PREV = 2;
}
