/*
 * A custom view that shows one numeric value, centred in coloured text on a dark box with a yellow
 * border, and lets callers step that value between a lower and an upper bound. A touch-down marks
 * the editor as selected and reports the use to the registered IControlUsage receiver. After that,
 * increase and decrease step by 1, or by 0.1 in decimal mode, and clamp to the bounds. Decimal
 * mode is set by whichever value or boundary setter ran last, and it decides both the step size
 * and whether one decimal place is drawn.
 */
package com.branoro.vitalsign.limit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ValueEditor extends View {

    private float value = 10;
    private float boundaryMax = 100;
    private float boundaryMin = 0;
    /**
     * Toggled by every value and boundary setter: the int setters clear it and the float setters
     * set it.
     */
    private boolean isDecimal = false;
    private int alarmOption = 0;

    private Paint borderPaint;
    private Paint bgPaint;
    private Paint textPaint;

    private boolean isEnabled = true;
    private String color = "green";
    /**
     * Selection flag: set by a touch-down or a successful step, and cleared only by clearSelect.
     */
    private boolean isEditTrigger = false;
    private IControlUsage ctrlUsageReceiver = null;
    private LimitEditor peerObserver = null;

    public ValueEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = "green";
        init();
    }

    /**
     * The colour name must be assigned before init runs, because init resolves it into the text
     * paint.
     */
    public ValueEditor(Context context, String color) {
        super(context);
        this.color = color;
        init();
    }

    private void init() {
        textPaint = new Paint();
        textPaint.setTextSize(60);
        textPaint.setAntiAlias(true);
        textPaint.setColor(getColorFromName(color));

        bgPaint = new Paint();
        bgPaint.setColor(Color.rgb(30, 30, 30)); // Dark background

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.YELLOW); // Border color
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the background
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);

        // Draw the border
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, borderPaint);

        // Draw the text
        String text = isDecimal ? String.format("%.1f", value) : String.format("%.0f", value);
        float textWidth = textPaint.measureText(text);
        float x = (getWidth() - textWidth) / 2;
        // Places the baseline half the text size below the vertical middle, which roughly centres
        // the digits; for example, height 100 and size 60 gives a baseline at 80.
        float y = (getHeight() + textPaint.getTextSize()) / 2;
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isEditTrigger = true;
            
            if (ctrlUsageReceiver != null) {
                ctrlUsageReceiver.onControlUsed(1);
            }
            invalidate();
            // Consuming ACTION_DOWN claims the gesture for this view; all other actions go to the
            // default View handling.
            return true;
        }
        return super.onTouchEvent(event);
    }

    public boolean increase() {
        if (!isEnabled) return false;

        if (value < boundaryMax) {
            // Steps only while below the maximum, then clamps the result; in decimal mode with max
            // 100, a value of 99.95 becomes 100, and the next call returns false.
            value = Math.min(boundaryMax, isDecimal ? value + 0.1f : value + 1);
            isEditTrigger = true;
            invalidate();
            return true;
        }
        return false;
    }

    public boolean decrease() {
        if (!isEnabled) return false;

        if (value > boundaryMin) {
            value = Math.max(boundaryMin, isDecimal ? value - 0.1f : value - 1);
            isEditTrigger = true;
            invalidate();
            return true;
        }
        return false;
    }

    public float getValue() {
        return value;
    }

    /**
     * Switches to whole-number display and 1-unit steps; the new value is not checked against the
     * bounds.
     */
    public void setValue(int val) {
        this.value = val;
        this.isDecimal = false;
        invalidate();
    }

    public void setValueF(float val) {
        this.value = val;
        this.isDecimal = true;
        invalidate();
    }

    /**
     * Does not redraw and leaves the current value as it is; the bounds take effect on the next
     * increase or decrease.
     */
    public void setBoundaryValue(int max, int min) {
        this.boundaryMax = max;
        this.boundaryMin = min;
        this.isDecimal = false;
    }

    public void setBoundaryValueF(float max, float min) {
        this.boundaryMax = max;
        this.boundaryMin = min;
        this.isDecimal = true;
    }

    public void setAlarmOption(int option) {
        this.alarmOption = option;
    }

    public void setIsEnable(boolean enable) {
        this.isEnabled = enable;
        invalidate();
    }

    public boolean isEditTrigger() {
        return isEditTrigger;
    }

    public void setCtrlUsageReceiver(IControlUsage receiver) {
        this.ctrlUsageReceiver = receiver;
    }

    public void setPeerObserver(LimitEditor observer) {
        this.peerObserver = observer;
    }
    
    /**
     * Clears the selection set by a touch or a step.
     */
    public void clearSelect(){
        isEditTrigger = false;
        invalidate();
    }

    /**
     * Matching ignores case, and unknown names fall back to white; colorName must not be null,
     * since toLowerCase is called on it.
     */
    private int getColorFromName(String colorName) {
        switch (colorName.toLowerCase()) {
            case "red":
                return Color.RED;
            case "green":
                return Color.GREEN;
            case "yellow":
                return Color.YELLOW;
            case "cyan":
                return Color.CYAN;
            case "orange":
                return Color.rgb(255, 165, 0);
            case "white":
                return Color.WHITE;
            default:
                return Color.WHITE;
        }
    }
}
