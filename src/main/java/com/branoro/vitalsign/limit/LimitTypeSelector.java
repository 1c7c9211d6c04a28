/*
 * Draws a list of type labels, defaulting to Adult, Pediatric and Neonatal, as equal horizontal
 * bands with the selected band shaded, and lets a touch pick one. A touch chooses its band from
 * its y position, stores the index and reports it to the registered listener, while
 * setSelectedType changes the index without telling the listener. Replacing the labels changes the
 * band count that both drawing and touch handling use.
 */
package com.branoro.vitalsign.limit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * LimitTypeSelector - 경보 유형 선택기
 */
public class LimitTypeSelector extends View {
    private int selectedType = 0;
    private int vitalType;
    private int alarmOption = 0;
    private boolean isEnabled = true;
    /**
     * The label count sets the band count for drawing and hit testing alike.
     */
    private String[] typeLabels = {"Adult", "Pediatric", "Neonatal"};
    
    private Paint textPaint;
    private Paint bgPaint;
    private Paint borderPaint;
    private Paint selectedPaint;
    
    private LimitTypeSelEventListener typeSelEventListener = null;
    
    public LimitTypeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.vitalType = 0;
        init();
    }
    
    public LimitTypeSelector(Context context, int vitalType) {
        super(context);
        this.vitalType = vitalType;
        init();
    }
    
    private void init() {
        textPaint = new Paint();
        textPaint.setTextSize(35f);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        
        bgPaint = new Paint();
        bgPaint.setColor(Color.rgb(30, 30, 30));
        
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.YELLOW);
        
        selectedPaint = new Paint();
        selectedPaint.setColor(Color.rgb(100, 100, 100));
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // 배경
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        
        // 테두리
        int borderThickness = 1;
        canvas.drawRect(borderThickness, borderThickness, getWidth() - borderThickness, getHeight() - borderThickness, borderPaint);
        
        // 각 유형 표시
        int itemHeight = getHeight() / typeLabels.length;
        
        for (int i = 0; i < typeLabels.length; i++) {
            int top = i * itemHeight;
            int bottom = (i + 1) * itemHeight;
            
            // 선택 표시
            if (i == selectedType) {
                canvas.drawRect(5, top + 5, getWidth() - 5, bottom - 5, selectedPaint);
            }
            
            // 텍스트
            float y = itemHeight / 2 + top + textPaint.getTextSize() / 3;
            canvas.drawText(typeLabels[i], 20, y, textPaint);
            
            // 구분선
            if (i < typeLabels.length - 1) {
                canvas.drawLine(10, bottom, getWidth() - 10, bottom, borderPaint);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled selector does not consume touches, so they pass to the views behind it.
        if (!isEnabled) {
            return false;
        }
        
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int itemHeight = getHeight() / typeLabels.length;
            // The band index is the touch y divided by the band height, so y = 150 with 100-pixel
            // bands selects index 1; a touch in the leftover strip below the last band gives an
            // index past the end and is rejected.
            int clickedIndex = (int)(event.getY() / itemHeight);
            
            if (clickedIndex >= 0 && clickedIndex < typeLabels.length) {
                selectedType = clickedIndex;
                if (typeSelEventListener != null) {
                    typeSelEventListener.onLimitTypeSelected(selectedType);
                }
                invalidate();
                return true;
            }
        }
        
        return super.onTouchEvent(event);
    }
    
    /**
     * 선택된 유형 변경
     */
    public void setSelectedType(int type) {
        // Out-of-range indexes are ignored and no listener is called, so a value set from code is
        // not reported back.
        if (type >= 0 && type < typeLabels.length) {
            selectedType = type;
            invalidate();
        }
    }
    
    /**
     * 선택된 유형 반환
     */
    public int getSelectedType() {
        return selectedType;
    }
    
    /**
     * 경보 옵션 설정
     */
    public void setAlarmOption(int option) {
        this.alarmOption = option;
    }
    
    /**
     * 활성화/비활성화
     */
    public void setIsEnable(boolean enable) {
        this.isEnabled = enable;
        invalidate();
    }
    
    /**
     * 이벤트 리스너 설정
     */
    public void setLimitTypeSelEvent(LimitTypeSelEventListener listener) {
        this.typeSelEventListener = listener;
    }
    
    /**
     * 타입 라벨 설정
     */
    public void setTypeLabels(String[] labels) {
        // Null or empty arrays are ignored; selectedType is kept as it was, even when the new
        // array is shorter.
        if (labels != null && labels.length > 0) {
            this.typeLabels = labels;
            invalidate();
        }
    }
    
    /**
     * 경보 유형 선택 이벤트 리스너
     */
    public interface LimitTypeSelEventListener {
        void onLimitTypeSelected(int selectedType);
    }
}
