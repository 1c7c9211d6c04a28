/*
 * Draws an alarm-limit editor as six digit cells: the lower limit's three digits on the left, the
 * upper limit's three on the right, and a bar between them filled from the lower to the upper
 * limit. Digit images come from assets chosen by the colour name, with plain text drawn in place
 * of any image that is missing. A touch selects one digit cell, and increase or decrease then step
 * the matching limit by 1, 10 or 100, clamped to the boundary fields and kept so the lower stays
 * below the upper. In decimal mode every value and boundary is stored times ten and divided back
 * when read or shown. An auto-limit mode, where autoLimitMode % 1000 equals 1, blocks editing,
 * paints the bar green with arrows and hides the boundary labels.
 */
package com.branoro.vitalsign.limit;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * LimitEditor - 알람 상한/하한 설정
 * 6개 자리수 (상한 3자리 + 하한 3자리) + 범위 바 + 한계값 라벨
 */
public class LimitEditor extends View {
    private static final String TAG = "LimitEditor";
    
    // 한계값
    private float limitUp = 120;     // 상한
    /**
     * Default limits and boundaries are replaced by the setters; in decimal mode all six hold ten
     * times the real value, so 36.5 is stored as 365.
     */
    private float limitLow = 60;     // 하한
    private float boundaryUpMax = 200;
    private float boundaryUpMin = 80;
    private float boundaryLoMax = 100;
    private float boundaryLoMin = 40;
    private int alarmOption = 0;     // 경보 옵션
    private int autoLimitMode = 0;   // 자동 경보 모드
    private boolean isEnabled = true;
    private boolean useDecimal = false;
    /**
     * Slots 0 to 2 are the lower limit's ones, tens and hundreds, and slots 3 to 5 the upper
     * limit's, so selectedDigit % 3 gives the place value and selectedDigit < 3 picks the lower
     * limit; -1 means nothing is selected.
     */
    private int selectedDigit = 0;   // 선택된 자리수 (0~5)
    
    // 이미지 리소스
    private Bitmap[] digitImages = new Bitmap[10];      // 일반
    /**
     * Indexed by digit value 0 to 9; a slot stays null if its asset fails to load, and drawing
     * then falls back to text.
     */
    private Bitmap[] digitImagesHi = new Bitmap[10];    // 하이라이트
    private Bitmap[] digitImagesFz = new Bitmap[10];    // 비활성
    
    // 렌더링 영역
    private Rect[] digitRects = new Rect[6];  // 6개 자리수 영역
    /**
     * Filled by calculateLayout from the view size; until the first size change they stay empty,
     * so touches hit nothing.
     */
    private RectF rangeBarRect = new RectF();
    private RectF currentRangeRect = new RectF();
    /**
     * The four label boxes sit above and below each digit group: Max boxes at the top and Min
     * boxes at the bottom.
     */
    private RectF rcLoMax = new RectF();
    private RectF rcLoMin = new RectF();
    private RectF rcUpMax = new RectF();
    private RectF rcUpMin = new RectF();
    
    private Paint textPaint;
    private Paint bgPaint;
    private Paint borderPaint;
    private Paint rangeBorderPaint;
    private Paint rangeFilledPaint;
    private Paint autoLimitPaint;
    private Paint limitTextPaint;
    
    private float limitLabelTextSize = 10;
    private IControlUsage ctrlUsageReceiver = null;
    private ValueEditor peerObserver = null;
    private AutoLimitModeChangedListener autoLmtModeChangedListener = null;
    
    private int digitWidth = 30;
    private int digitHeight = 40;
    private String color;
    
    public LimitEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = "green";
        init(context);
    }
    
    /**
     * The colour name picks both the asset folder for the normal and highlighted digits and the
     * text colour used when an image is missing.
     */
    public LimitEditor(Context context, String color) {
        super(context);
        this.color = color;
        init(context);
    }
    
    private void init(Context context) {
        textPaint = new Paint();
        textPaint.setTextSize(60f);
        textPaint.setAntiAlias(true);
        textPaint.setColor(getColorFromName(color));
        
        bgPaint = new Paint();
        bgPaint.setColor(Color.rgb(30, 30, 30));
        
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(Color.YELLOW);
        
        rangeBorderPaint = new Paint();
        rangeBorderPaint.setStyle(Paint.Style.STROKE);
        rangeBorderPaint.setStrokeWidth(2);
        rangeBorderPaint.setColor(Color.rgb(0, 100, 255));
        
        rangeFilledPaint = new Paint();
        rangeFilledPaint.setStyle(Paint.Style.FILL);
        rangeFilledPaint.setColor(Color.WHITE);
        
        autoLimitPaint = new Paint();
        autoLimitPaint.setStyle(Paint.Style.FILL);
        autoLimitPaint.setColor(Color.rgb(0, 255, 0));
        
        limitTextPaint = new Paint();
        limitTextPaint.setTextSize(12f);
        limitTextPaint.setAntiAlias(true);
        limitTextPaint.setColor(Color.YELLOW);
        
        // Each digit rectangle is allocated once here and later resized in place by
        // calculateLayout.
        for (int i = 0; i < 6; i++) {
            digitRects[i] = new Rect();
        }
        
        loadDigitImages(context);
    }
    
    /**
     * 자리수 이미지 로드 - 3개 이미지 세트 (일반/하이라이트/비활성)
     */
    private void loadDigitImages(Context context) {
        AssetManager assetManager = context.getAssets();
        String basePath = "img/digit/";
        
        try {
            for (int i = 0; i <= 9; i++) {
                // 일반 이미지
                String filename = basePath + color + "/digit" + i + ".png";
                // All thirty images share one try block, so the first missing file stops loading
                // for every later digit, and those slots stay null.
                InputStream is = assetManager.open(filename);
                digitImages[i] = BitmapFactory.decodeStream(is);
                is.close();

                // 하이라이트 이미지
                String filenameHi = basePath + color + "/digitHi" + i + ".png";
                is = assetManager.open(filenameHi);
                digitImagesHi[i] = BitmapFactory.decodeStream(is);
                is.close();

                // 비활성 이미지 (gray)
                String filenameFz = basePath + "gray/digit" + i + ".png";
                is = assetManager.open(filenameFz);
                digitImagesFz[i] = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error loading digit images: " + e.getMessage());
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout depends only on the view size, so it is recomputed here rather than in onDraw.
        calculateLayout();
    }
    
    private void calculateLayout() {
        int w = getWidth();
        int h = getHeight();
        
        // With a zero size the previous rectangles are kept as they are.
        if (w == 0 || h == 0) return;
        
        // The cell height is limited by both one twelfth of the width and one third of the height,
        // and the width is three quarters of it. For a 600 by 120 view: min(50, 40) = 40, so cells
        // are 30 wide and 40 tall, centred on y = 60.
        int digitSize = Math.min(w / 12, h / 3);
        digitWidth = (int)(digitSize * 0.75);
        digitHeight = digitSize;
        
        // 6개 자리수 배치
        int margin = 5;
        int digitY = h / 2;
        
        // 하한 3자리 (왼쪽)
        int loX = margin;
        // The lower group is laid out left to right as slots 2, 1, 0, so slot 0 (ones) is
        // rightmost; for the 600-wide example slot 2 spans x 5 to 35 and slot 0 spans 65 to 95.
        digitRects[2].set(loX, digitY - digitHeight/2, loX + digitWidth, digitY + digitHeight/2);
        digitRects[1].set(digitRects[2].right, digitRects[2].top, digitRects[2].right + digitWidth, digitRects[2].bottom);
        digitRects[0].set(digitRects[1].right, digitRects[1].top, digitRects[1].right + digitWidth, digitRects[1].bottom);
        
        // 상한 3자리 (오른쪽)
        int upX = w - margin;
        // The upper group is laid out from the right edge inward as slots 3, 4, 5, so slot 3
        // (ones) is rightmost; in the example it spans 565 to 595 and slot 5 spans 505 to 535.
        digitRects[3].set(upX - digitWidth, digitY - digitHeight/2, upX, digitY + digitHeight/2);
        digitRects[4].set(digitRects[3].left - digitWidth, digitRects[3].top, digitRects[3].left, digitRects[3].bottom);
        digitRects[5].set(digitRects[4].left - digitWidth, digitRects[4].top, digitRects[4].left, digitRects[4].bottom);
        
        // 범위 바 (중앙)
        int rangeBarX = digitRects[0].right + margin * 2;
        int rangeBarRight = digitRects[5].left - margin * 2;
        int rangeBarH = 4;
        // The bar fills the gap between the groups with 10 pixels of clearance on each side; in
        // the example it runs from 105 to 495 and is 4 pixels tall around y = 60.
        rangeBarRect.set(rangeBarX, digitY - rangeBarH/2, rangeBarRight, digitY + rangeBarH/2);
        
        // 한계값 라벨 텍스트 크기
        limitLabelTextSize = Math.max(10, digitHeight * 0.4f);
        
        // 라벨 영역 (하한값)
        int labelH = (int)(limitLabelTextSize * 1.2f);
        // Labels are laid out only over the digit groups, 2 pixels from the top and bottom edges;
        // with 40-pixel digits the text size is max(10, 16) = 16 and each box is 19 tall, so the
        // bottom boxes span y 99 to 118.
        rcLoMin.set(digitRects[2].left, h - labelH - 2, digitRects[0].right, h - 2);
        rcLoMax.set(digitRects[2].left, 2, digitRects[0].right, 2 + labelH);
        
        // 라벨 영역 (상한값)
        rcUpMin.set(digitRects[5].left, h - labelH - 2, digitRects[3].right, h - 2);
        rcUpMax.set(digitRects[5].left, 2, digitRects[3].right, 2 + labelH);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // 배경
        int bgColor = isEnabled ? Color.rgb(30, 30, 30) : Color.rgb(81, 81, 81);
        bgPaint.setColor(bgColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), bgPaint);
        
        // 자리수 그리기
        drawDigits(canvas);
        
        // 범위 바
        drawRangeBar(canvas);
        
        // 자동 경보 모드가 아닐 때만 라벨 표시
        if (autoLimitMode % 1000 != 1) {
            drawLimitLabels(canvas);
        }
    }
    
    /**
     * 6개 자리수 그리기
     */
    private void drawDigits(Canvas canvas) {
        // The first array holds the lower limit's digits and the second the upper limit's,
        // matching slots 0 to 2 and 3 to 5.
        int[] limitHiDigit = new int[6];
        int[] limitLoDigit = new int[6];
        
        // 하한값 분해 (3자리)
        String loStr = getDisplayStr(limitLow);
        // Digits are read from the right end of the rounded string, so 60 gives 0, 6 and 0, and
        // only the last three digits of a larger number are shown; a character that is not 0 to 9
        // gives a value that selectDigitBitmap rejects.
        limitHiDigit[0] = loStr.length() > 0 ? Character.getNumericValue(loStr.charAt(loStr.length() - 1)) : 0;  // 일의 자리
        limitHiDigit[1] = loStr.length() > 1 ? Character.getNumericValue(loStr.charAt(loStr.length() - 2)) : 0;  // 십의 자리
        limitHiDigit[2] = loStr.length() > 2 ? Character.getNumericValue(loStr.charAt(loStr.length() - 3)) : 0;  // 백의 자리
        
        // 상한값 분해 (3자리)
        String upStr = getDisplayStr(limitUp);
        limitLoDigit[0] = upStr.length() > 0 ? Character.getNumericValue(upStr.charAt(upStr.length() - 1)) : 0;
        limitLoDigit[1] = upStr.length() > 1 ? Character.getNumericValue(upStr.charAt(upStr.length() - 2)) : 0;
        limitLoDigit[2] = upStr.length() > 2 ? Character.getNumericValue(upStr.charAt(upStr.length() - 3)) : 0;
        
        // 6개 자리수 그리기
        int[] allDigits = new int[6];
        System.arraycopy(limitHiDigit, 0, allDigits, 0, 3);
        System.arraycopy(limitLoDigit, 0, allDigits, 3, 3);
        
        for (int i = 0; i < 6; i++) {
            // Each slot falls back to text on its own, so a partial image load mixes images and
            // text.
            Bitmap bmp = selectDigitBitmap(i, allDigits[i]);
            if (bmp != null) {
                canvas.drawBitmap(bmp, null, digitRects[i], null);
            } else {
                // 비트맵 로드 실패 시 fallback
                drawDigitFallback(canvas, i, allDigits[i]);
            }
        }
    }
    
    /**
     * 자리수 비트맵 선택 (일반/하이라이트/비활성)
     */
    private Bitmap selectDigitBitmap(int digitPos, int digit) {
        if (digit < 0 || digit > 9) {
            return null;
        }
        
        // The disabled state wins over selection, so a selected digit still shows gray while
        // disabled.
        if (!isEnabled) {
            return digitImagesFz[digit];
        } else if (selectedDigit == digitPos) {
            return digitImagesHi[digit];
        } else {
            return digitImages[digit];
        }
    }
    
    /**
     * 자리수 fallback 렌더링 (텍스트)
     */
    private void drawDigitFallback(Canvas canvas, int digitPos, int digit) {
        // The shared text paint is copied so the per-digit colour and size do not change it.
        Paint paint = new Paint(textPaint);
        
        int textColor;
        if (!isEnabled) {
            textColor = Color.GRAY;
        } else if (selectedDigit == digitPos) {
            textColor = Color.YELLOW;
        } else {
            textColor = textPaint.getColor();
        }
        
        paint.setColor(textColor);
        paint.setTextSize(digitHeight * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        
        Rect r = digitRects[digitPos];
        float x = r.centerX();
        // Adding a third of the text size pushes the baseline down to roughly centre the glyph;
        // with 40-pixel cells the size is 32 and the baseline sits about 10.7 below the cell
        // centre.
        float y = r.centerY() + paint.getTextSize() / 3;
        
        canvas.drawText(String.valueOf(digit), x, y, paint);
    }
    
    /**
     * 범위 바 그리기
     */
    private void drawRangeBar(Canvas canvas) {
        // 범위 바 테두리 (파란색 박스)
        Paint rangeBarBorderPaint = isEnabled ? rangeBorderPaint : new Paint(rangeBorderPaint);
        if (!isEnabled) {
            rangeBarBorderPaint.setColor(Color.rgb(124, 125, 127));
        }
        canvas.drawRect(rangeBarRect, rangeBarBorderPaint);
        
        // 전체 범위 계산
        float totalRange = boundaryUpMax - boundaryLoMin;
        if (totalRange <= 0) return;
        
        // 현재 한계값의 위치 계산 (0~1 비율)
        float low_ratio = (limitLow - boundaryLoMin) / totalRange;
        float up_ratio = (limitUp - boundaryLoMin) / totalRange;
        
        float low_x = rangeBarRect.left + rangeBarRect.width() * low_ratio;
        float up_x = rangeBarRect.left + rangeBarRect.width() * up_ratio;
        
        // 현재 하한~상한 구간 채우기 (자동 경보 모드일 때는 녹색)
        currentRangeRect.set(low_x, rangeBarRect.top, up_x, rangeBarRect.bottom);
        // The fill paint is also copied before graying so the shared white or green paint is not
        // altered.
        Paint fillPaint = (autoLimitMode % 1000 == 1) ? autoLimitPaint : rangeFilledPaint;
        if (!isEnabled) {
            fillPaint = new Paint(fillPaint);
            fillPaint.setColor(Color.rgb(124, 125, 127));
        }
        canvas.drawRect(currentRangeRect, fillPaint);

        // 자동 경보 모드일 때 화살표 표시
        if (autoLimitMode % 1000 == 1 && isEnabled) {
            drawAutoLimitArrows(canvas, low_x, up_x);
        }
    }
    
    /**
     * 자동 경보 화살표 그리기
     */
    private void drawAutoLimitArrows(Canvas canvas, float low_x, float up_x) {
        // Each limit edge gets one short stroke above and one below the bar, each reaching 8
        // pixels inward horizontally and 4 pixels further from the centre line.
        Paint arrowPaint = new Paint();
        arrowPaint.setColor(autoLimitPaint.getColor());
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(2);
        
        int arrowLen = 8;
        float centerY = rangeBarRect.centerY();
        
        // 하한 화살표 (위/아래)
        canvas.drawLine(low_x, centerY - arrowLen, low_x + arrowLen, centerY - arrowLen * 1.5f, arrowPaint);
        canvas.drawLine(low_x, centerY + arrowLen, low_x + arrowLen, centerY + arrowLen * 1.5f, arrowPaint);
        
        // 상한 화살표 (위/아래)
        canvas.drawLine(up_x, centerY - arrowLen, up_x - arrowLen, centerY - arrowLen * 1.5f, arrowPaint);
        canvas.drawLine(up_x, centerY + arrowLen, up_x - arrowLen, centerY + arrowLen * 1.5f, arrowPaint);
    }
    
    /**
     * 한계값 라벨 그리기 - 최대/최소 범위 표시 (▲/▼)
     */
    private void drawLimitLabels(Canvas canvas) {
        String loMinStr, loMaxStr, upMinStr, upMaxStr;
        
        if (useDecimal) {
            // In decimal mode the stored boundaries are divided by ten for display, so a stored
            // 365 is shown as 36.5; otherwise they are rounded to whole numbers.
            loMinStr = String.format("▲%.1f", boundaryLoMin / 10f);
            loMaxStr = String.format("▼%.1f", boundaryLoMax / 10f);
            upMinStr = String.format("▲%.1f", boundaryUpMin / 10f);
            upMaxStr = String.format("▼%.1f", boundaryUpMax / 10f);
        } else {
            loMinStr = String.format("▲%.0f", boundaryLoMin);
            loMaxStr = String.format("▼%.0f", boundaryLoMax);
            upMinStr = String.format("▲%.0f", boundaryUpMin);
            upMaxStr = String.format("▼%.0f", boundaryUpMax);
        }
        
        // Text size is applied on each draw because calculateLayout only updates the size field.
        limitTextPaint.setTextSize(limitLabelTextSize);
        
        // 하한 라벨: 왼쪽-위(최대값 - ▼), 왼쪽-아래(최소값 - ▲)
        canvas.drawText(loMaxStr, rcLoMax.left, rcLoMax.bottom, limitTextPaint);
        canvas.drawText(loMinStr, rcLoMin.left, rcLoMin.bottom, limitTextPaint);
        
        // 상한 라벨: 오른쪽-위(최대값 - ▼), 오른쪽-아래(최소값 - ▲)
        float upTextWidth1 = limitTextPaint.measureText(upMaxStr);
        float upTextWidth2 = limitTextPaint.measureText(upMinStr);
        // Upper-limit labels are right-aligned by subtracting their measured width from the box's
        // right edge.
        canvas.drawText(upMaxStr, rcUpMax.right - upTextWidth1, rcUpMax.bottom, limitTextPaint);
        canvas.drawText(upMinStr, rcUpMin.right - upTextWidth2, rcUpMin.bottom, limitTextPaint);
    }
    
    /**
     * 표시 문자열 생성
     */
    private String getDisplayStr(float value) {
        // Values are always rounded to whole numbers; decimal mode works because the stored values
        // are already times ten.
        String fmt = "%.0f";
        return String.format(fmt, value);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled) {
            // A disabled editor does not consume touches, so they reach the views behind it.
            return false;
        }

        // 자동 경보 모드일 때는 자리수 선택 및 터치 이벤트를 무시한다.
        if (autoLimitMode % 1000 == 1) {
            // In auto-limit mode touches are consumed but no selection happens.
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            
            // 어느 자리수 영역에 클릭했는지 확인
            for (int i = 0; i < 6; i++) {
                // Only an ACTION_DOWN inside one of the six cells selects it; other touches go to
                // the default View handling.
                if (digitRects[i].contains(x, y)) {
                    selectedDigit = i;
                    if (peerObserver != null) {
                        // The peer's clearSelect is called so only one editor shows a selected
                        // digit at a time.
                        peerObserver.clearSelect();
                    }
                    if (ctrlUsageReceiver != null) {
                        ctrlUsageReceiver.onControlUsed(0);
                    }
                    invalidate();
                    return true;
                }
            }
        }
        
        return super.onTouchEvent(event);
    }
    
    // ==================== Public API ====================
    
    public void clearSelect() {
        // A value of -1 matches no slot, so no digit is highlighted and increase and decrease
        // return false until a new touch selects one.
        selectedDigit = -1;
        invalidate();
    }
    
    /**
     * Returns false when disabled or nothing is selected; in auto-limit mode it returns true
     * without changing anything.
     */
    public boolean increase() {
        if (!isEnabled) return false;
        if (selectedDigit < 0) return false;
        
        // 자동 경보 모드일 때는 증감을 무시
        if (autoLimitMode % 1000 == 1) {
            return true;
        }
        
        float diff = getDigitDiff(selectedDigit);
        boolean isLowLimit = (selectedDigit < 3);
        
        if (isLowLimit) {
            float newVal = limitLow + diff;
            // The lower limit is capped by both its boundary maximum and one below the upper
            // limit; from 60 with upper 120, a tens step gives 70, while a hundreds step gives 160
            // and is clamped to min(100, 119) = 100.
            float maxVal = Math.min(boundaryLoMax, limitUp - 1);
            if (newVal > maxVal) newVal = maxVal;
            limitLow = newVal;
        } else {
            float newVal = limitUp + diff;
            if (newVal > boundaryUpMax) newVal = boundaryUpMax;
            limitUp = newVal;
        }
        
        // The final check keeps the lower limit strictly below the upper one after either branch.
        if (limitLow >= limitUp) limitLow = limitUp - 1;
        
        invalidate();
        return true;
    }
    
    /**
     * Works like increase, except the lower limit is floored at its boundary minimum and the upper
     * limit at the larger of its boundary minimum and one above the lower limit.
     */
    public boolean decrease() {
        if (!isEnabled) return false;
        if (selectedDigit < 0) return false;
        
        // 자동 경보 모드일 때는 증감을 무시
        if (autoLimitMode % 1000 == 1) {
            return true;
        }
        
        float diff = getDigitDiff(selectedDigit);
        boolean isLowLimit = (selectedDigit < 3);
        
        if (isLowLimit) {
            float newVal = limitLow - diff;
            if (newVal < boundaryLoMin) newVal = boundaryLoMin;
            limitLow = newVal;
        } else {
            float newVal = limitUp - diff;
            // From upper 120 with lower 60 and boundary minimum 80, a hundreds step gives 20,
            // which is clamped to max(80, 61) = 80.
            float minVal = Math.max(boundaryUpMin, limitLow + 1);
            if (newVal < minVal) newVal = minVal;
            limitUp = newVal;
        }
        
        if (limitLow >= limitUp) limitLow = limitUp - 1;
        
        invalidate();
        return true;
    }
    
    private float getDigitDiff(int digitPos) {
        // The place value comes from the slot's position within its group, so slots 1 and 4 both
        // step by 10; in decimal mode one step of 1 is 0.1 of the real value.
        switch (digitPos % 3) {
            case 0: return 1;   // 일의 자리
            case 1: return 10;  // 십의 자리
            case 2: return 100; // 백의 자리
            default: return 1;
        }
    }
    
    public float getLimitUp() {
        // Divides by ten in decimal mode to undo the scaling done by the float setters; after
        // setLimitValueF(37.5f, 35f) this returns 37.5.
        return useDecimal ? limitUp / 10f : limitUp;
    }
    
    public float getLimitLow() {
        return useDecimal ? limitLow / 10f : limitLow;
    }
    
    /**
     * Clears decimal mode but leaves the boundaries as stored, so values and boundaries need to be
     * set with the same int or float pair of setters to share one scale.
     */
    public void setLimitValue(int up, int low) {
        limitUp = up;
        limitLow = low;
        useDecimal = false;
        invalidate();
    }
    
    public void setLimitValueF(float up, float low) {
        limitUp = up * 10;
        limitLow = low * 10;
        useDecimal = true;
        invalidate();
    }
    
    /**
     * Does not redraw and does not change decimal mode; the new bounds show on the next
     * invalidate, such as from refreshDigits.
     */
    public void setLimitBoundary(int upMax, int upMin, int loMax, int loMin) {
        boundaryUpMax = upMax;
        boundaryUpMin = upMin;
        boundaryLoMax = loMax;
        boundaryLoMin = loMin;
    }
    
    public void setLimitBoundaryF(float upMax, float upMin, float loMax, float loMin) {
        boundaryUpMax = upMax * 10;
        boundaryUpMin = upMin * 10;
        boundaryLoMax = loMax * 10;
        boundaryLoMin = loMin * 10;
        useDecimal = true;
    }
    
    public void setAlarmOption(int value) {
        alarmOption = value;
        // The tens part of the option decides the enabled state: 20 to 29 disable the editor,
        // while 5 or 15 keep it enabled.
        int type = (int)Math.floor(value / 10f);
        if (type == 2) {
            isEnabled = false;
        } else {
            isEnabled = true;
        }
        invalidate();
    }
    
    public void setAutoLimitMode(int value) {
        autoLimitMode = value;
        invalidate();
    }
    
    public void setIsEnable(boolean enable) {
        isEnabled = enable;
        invalidate();
    }
    
    public void setCtrlUsageReceiver(IControlUsage handler) {
        this.ctrlUsageReceiver = handler;
    }
    
    public void setPeerObserver(ValueEditor handler) {
        this.peerObserver = handler;
    }
    
    public void setOnAutoLmtModeChanged(AutoLimitModeChangedListener listener) {
        this.autoLmtModeChangedListener = listener;
    }
    
    public void refreshDigits() {
        invalidate();
    }
    
    private int getColorFromName(String name) {
        // Unknown names fall back to white text, but the asset folder still uses the name as
        // given.
        switch (name.toLowerCase()) {
            case "green": return Color.GREEN;
            case "yellow": return Color.YELLOW;
            case "red": return Color.RED;
            case "white": return Color.WHITE;
            case "orange": return Color.rgb(255, 165, 0);
            case "cyan": return Color.CYAN;
            default: return Color.WHITE;
        }
    }
    
    public interface AutoLimitModeChangedListener {
        void onAutoLimitModeChanged(int mode);
    }
}
