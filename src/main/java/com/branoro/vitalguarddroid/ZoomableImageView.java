/*
 * Shows an image with pinch zoom, double-tap zoom and one-finger panning, all driven through one
 * image Matrix. fitImageToView sets a base scale that fits the image width and counts it as zoom
 * 1.0. mSaveScale tracks zoom relative to that base and stays within 1 to 5, while the matrix
 * holds the absolute scale. Each gesture post-multiplies the matrix, then clampTranslation pulls
 * the image back to the view edges or centres it, and setImageMatrix applies the result.
 */
package com.branoro.vitalguarddroid;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {

    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch buffer for Matrix.getValues, reused so touch handling allocates no arrays.
     */
    private final float[] mMatrixValues = new float[9];

    /**
     * Zoom relative to the fitted size, not the matrix's absolute scale: 2.0 means twice the
     * fitted width.
     */
    private float mSaveScale = MIN_SCALE;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    // Touch state for pan
    private final PointF mLastTouch = new PointF();
    private boolean mIsDragging = false;

    // Original image dimensions
    private float mOrigWidth;
    private float mOrigHeight;
    private float mViewWidth;
    private float mViewHeight;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ImageView.ScaleType.MATRIX);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                float newScale = mSaveScale * scaleFactor;

                // Shrinks the factor so the product lands exactly on a limit. Example: at zoom 4 a
                // pinch factor of 1.5 would give 6, so the factor becomes 5/4 = 1.25 and the zoom
                // ends at 5.
                if (newScale < MIN_SCALE) {
                    scaleFactor = MIN_SCALE / mSaveScale;
                } else if (newScale > MAX_SCALE) {
                    scaleFactor = MAX_SCALE / mSaveScale;
                }

                mSaveScale *= scaleFactor;
                // Scaling about the gesture focus keeps the content under the fingers in place.
                mMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

                clampTranslation();
                setImageMatrix(mMatrix);
                return true;
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 0.1 margin treats zooms just above 1 as unzoomed. At 1.05 a double tap goes
                // to 2.5 with a factor of about 2.38; at 2.5 it returns to 1 with a factor of 0.4.
                if (mSaveScale > MIN_SCALE + 0.1f) {
                    // Reset to fit screen
                    float targetScale = MIN_SCALE;
                    float scaleFactor = targetScale / mSaveScale;
                    mSaveScale = targetScale;
                    mMatrix.postScale(scaleFactor, scaleFactor, e.getX(), e.getY());
                } else {
                    // Zoom to double tap scale
                    float targetScale = DOUBLE_TAP_SCALE;
                    float scaleFactor = targetScale / mSaveScale;
                    mSaveScale = targetScale;
                    mMatrix.postScale(scaleFactor, scaleFactor, e.getX(), e.getY());
                }

                clampTranslation();
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    // Public API: reset zoom to fit the view
    public void resetZoom() {
        mSaveScale = MIN_SCALE;
        fitImageToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the pan logic runs, and the method always returns
        // true so the view keeps receiving the rest of the gesture.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouch.set(event.getX(), event.getY());
                mIsDragging = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // Panning needs zoom above 1 and exactly one pointer, so finger movement during a
                // pinch is not also applied as a drag. mLastTouch is updated on every move, so
                // when a pinch ends the next drag delta starts small instead of jumping.
                if (mIsDragging && mSaveScale > MIN_SCALE && event.getPointerCount() == 1) {
                    float dx = event.getX() - mLastTouch.x;
                    float dy = event.getY() - mLastTouch.y;

                    mMatrix.postTranslate(dx, dy);
                    clampTranslation();
                    setImageMatrix(mMatrix);
                }
                mLastTouch.set(event.getX(), event.getY());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsDragging = false;
                break;
        }

        // If zoomed in, prevent the parent from intercepting touch events
        if (mSaveScale > MIN_SCALE) {
            // While zoomed in, a scrolling parent cannot take over the drag; at zoom 1 it gets the
            // gesture back.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        // Any size change refits the image and discards the current zoom.
        fitImageToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            fitImageToView();
        }
    }

    private void fitImageToView() {
        Drawable drawable = getDrawable();
        // The view size is zero until the first onSizeChanged, so a drawable set earlier is fitted
        // only when that call arrives.
        if (drawable == null || mViewWidth == 0 || mViewHeight == 0) return;

        mOrigWidth = drawable.getIntrinsicWidth();
        mOrigHeight = drawable.getIntrinsicHeight();

        // Calculate scale to fit width
        float scale = mViewWidth / mOrigWidth;

        mMatrix.reset();
        mMatrix.postScale(scale, scale);

        // Center vertically if image is shorter than view
        float scaledHeight = mOrigHeight * scale;
        if (scaledHeight < mViewHeight) {
            float dy = (mViewHeight - scaledHeight) / 2f;
            mMatrix.postTranslate(0, dy);
        }

        mSaveScale = MIN_SCALE;
        setImageMatrix(mMatrix);
    }

    private void clampTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) return;

        // MSCALE_X serves as the scale for both axes because the matrix only ever gets uniform
        // scales and translations.
        float imgW = mOrigWidth * getCurrentScale();
        float imgH = mOrigHeight * getCurrentScale();

        mMatrix.getValues(mMatrixValues);
        float transX = mMatrixValues[Matrix.MTRANS_X];
        float transY = mMatrixValues[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, mViewWidth, imgW);
        float fixTransY = getFixTrans(transY, mViewHeight, imgH);

        if (fixTransX != 0 || fixTransY != 0) {
            mMatrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Returns the shift to add to trans. Content no larger than the view is centred; larger
     * content is held between viewSize - contentSize and 0. Example: view 500, content 1250, trans
     * -800 gives a minimum of -750, so it returns 50.
     */
    private float getFixTrans(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            // Center the image
            float expected = (viewSize - contentSize) / 2f;
            return expected - trans;
        }

        float minTrans = viewSize - contentSize;
        if (trans > 0) return -trans;
        if (trans < minTrans) return minTrans - trans;
        return 0;
    }

    private float getCurrentScale() {
        mMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }
}
