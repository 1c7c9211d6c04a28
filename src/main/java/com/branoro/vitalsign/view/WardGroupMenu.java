/*
 * Draws a one-row ward picker: a previous button, five ward slots and a next button, each in an
 * equal seventh of the width. setWardGroups keeps only groups with at least one bed not in use.
 * onDraw shows one page of up to five of them from startWardIndex, with the ward name and its
 * free-bed count in each slot. onDraw also rebuilds displayedWardGroups, which onTouchEvent uses
 * to map a tapped slot to its group. A tap either pages by five or reports the ward name to the
 * listener and highlights that ward as current.
 */
package com.branoro.vitalsign.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.branoro.vitalsign.register.WardGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class WardGroupMenu extends View {

    // ---- Listener ----
    public interface WardMenuSelectListener {
        void onWardMenuSelect(String wardName);
    }

    /**
     * Optional; when null, a slot tap still marks the ward as current but reports nothing.
     */
    private WardMenuSelectListener WardMenuSelectListener;
    public void setWardMenuSelectListener(WardMenuSelectListener listener) {
        this.WardMenuSelectListener = listener;
    }

    // ---- Data ----
    private static final int WARDS_PER_PAGE = 5;
    /**
     * Groups with at least one free bed, in the order given to setWardGroups; paging indexes into
     * this list.
     */
    private List<WardGroup> availableWardGroups = new ArrayList<>();
    /**
     * Groups drawn on the last onDraw, slot by slot; touch hit-testing reads it, so taps map to
     * what was last shown.
     */
    private List<WardGroup> displayedWardGroups = new ArrayList<>();
    /**
     * Index of the first group shown; it stays a multiple of five, since it starts at 0 and moves
     * only in steps of WARDS_PER_PAGE, clamped to 0.
     */
    private int startWardIndex = 0;
    private List<WardGroup> allWardGroups;
    /**
     * Highlighted group, matched to slots by ward name rather than by reference.
     */
    private WardGroup _currentWardGroup;

    // ---- Drawing Primitives ----
    private Paint wardBorderPaint, disabledBorderPaint, currentWardBorderPaint, textPaint, backgroundPaint,  buttonTextPaint;
    private Rect[] wardRects ;
    private Rect[] nameRects ;
    private Rect[] countRects ;
    private Rect prevButtonRect, nextButtonRect;


    // ---- Constructors ----
    public WardGroupMenu(Context context) {
        super(context);
        init();
    }

    public WardGroupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WardGroupMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // ---- Initialization ----
    private void init() {
        // Same color as backgroundPaint, which onDraw paints over the whole view again.
        setBackgroundColor(Color.rgb(30, 60, 30));

        wardBorderPaint = new Paint();
        wardBorderPaint.setColor(Color.rgb(173, 255, 47));
        wardBorderPaint.setStyle(Paint.Style.STROKE);
        wardBorderPaint.setStrokeWidth(3f);



        disabledBorderPaint = new Paint();
        disabledBorderPaint.setColor(Color.GRAY);
        disabledBorderPaint.setStyle(Paint.Style.STROKE);
        disabledBorderPaint.setStrokeWidth(3f);



        currentWardBorderPaint = new Paint();
        currentWardBorderPaint.setColor(Color.rgb(0, 191, 255));
        currentWardBorderPaint.setStyle(Paint.Style.STROKE);
        currentWardBorderPaint.setStrokeWidth(5f);



        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dpToPx(14));
        // Center alignment makes drawTextCentered's x the middle of the text rather than its left
        // edge.
        textPaint.setTextAlign(Paint.Align.CENTER);



        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.rgb(30, 60, 30)); // Same as bg



        buttonTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        buttonTextPaint.setColor(Color.RED);
        buttonTextPaint.setTextSize(dpToPx(26));
        buttonTextPaint.setTextAlign(Paint.Align.CENTER);


        // The slot arrays are sized 5 literally, which must match WARDS_PER_PAGE and the five
        // slots laid out in sizeControl, or the slot loops index past the end.
        wardRects = new Rect[5];
        nameRects = new Rect[5];
        countRects = new Rect[5];

        for (int ic = 0; ic < 5; ic++) {
            wardRects[ic] = new Rect();
            nameRects[ic] = new Rect();
            countRects[ic] = new Rect();
        }

        prevButtonRect = new Rect();
        nextButtonRect = new Rect();



    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rects are set only here, so they stay empty until the view gets its first size.
        sizeControl(w,h);
    }



    private void sizeControl(int width, int height) {

        int wSpace = (int) dpToPx(5);

        int hSpace = (int) dpToPx(10);

        int hEle = height - hSpace *2;

        // Seven equal columns: prev, five wards, next. At width 700 and density 1, wSpace is 5 and
        // wEle is (700-10)/7 = 98, giving prev 5-103, first ward 108-201, fifth ward 500-593 and
        // next 598-696.
        int wEle = (width - wSpace *2) / 7;



        if (wardRects != null && nameRects != null && countRects != null ) {

            prevButtonRect.set(wSpace, hSpace, wSpace + wEle, hSpace + hEle);


            for (int ic = 0; ic < 5; ic++) {
                // Each slot is wEle - wSpace wide, which leaves a wSpace gap before it.
                wardRects[ic].set(prevButtonRect.right + wSpace +  wEle * ic , hSpace, prevButtonRect.right + wSpace +  wEle * (ic+1) - wSpace, hSpace+ hEle);
                // Top half holds the name and bottom half the free-bed count; with height 100 and
                // hSpace 10, names span 10-50 and counts 50-90.
                nameRects[ic].set( wardRects[ic].left, wardRects[ic].top, wardRects[ic].right, wardRects[ic].top +  wardRects[ic].height()/2);
                countRects[ic].set( wardRects[ic].left, nameRects[ic].bottom, wardRects[ic].right, wardRects[ic].bottom);
            }

            nextButtonRect.set(wardRects[4].right + wSpace, hSpace, wardRects[4].right + wSpace + wEle, hSpace+ hEle);
        }


        invalidate();
    }




    // ---- Drawing ----
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Background
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // Prev Button
        canvas.drawRect(prevButtonRect, wardBorderPaint);
        drawTextCentered(canvas, "◄", prevButtonRect, buttonTextPaint);

        // Next Button
        canvas.drawRect(nextButtonRect, wardBorderPaint);
        drawTextCentered(canvas, "►", nextButtonRect, buttonTextPaint);



        // Wards
        for (int ii = 0; ii < 5; ii++) {
            // Every slot first gets a gray outline, and filled slots draw over theirs below, so
            // empty slots on a short last page stay gray.
            canvas.drawRect(wardRects[ii], disabledBorderPaint);
        }


        displayedWardGroups.clear();
        if (availableWardGroups == null )
            return;

        // The last page may be partial: 12 groups from index 10 gives len 2, and a start past the
        // end gives a negative len, so no wards are drawn.
        int len = Math.min(WARDS_PER_PAGE, availableWardGroups.size() - startWardIndex);


        for (int ii = 0; ii < len; ii++) {
            int wardIndex = startWardIndex + ii;

            if (wardIndex >= availableWardGroups.size())
                return;

            WardGroup wg = availableWardGroups.get(wardIndex);


            displayedWardGroups.add(wg);

            // Objects.equals compares names null-safely, so two null names also count as a match.
            boolean isCurrentWard = _currentWardGroup != null &&
                    Objects.equals(_currentWardGroup.ward.Name, wg.ward.Name);



            canvas.drawRect(wardRects[ii], isCurrentWard ? currentWardBorderPaint: wardBorderPaint);





            drawTextCentered(canvas, wg.ward.Name, nameRects[ii], textPaint);



            // Free beds are counted on every draw, so bed changes in a shown group appear after
            // the next invalidate without a new setWardGroups.
            long availableBeds = wg.beds.stream()
                    .filter(b -> !b.inUse)
                    .count();


            String countText = "[ " + availableBeds + " ]";

            drawTextCentered(canvas, countText, countRects[ii], textPaint);




        }
    }

    private void drawTextCentered(Canvas canvas, String text, Rect bounds, Paint paint) {
        Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        float textHeight = textBounds.height();
        paint.measureText(text);

        float x = bounds.centerX();
        // y is a baseline half the glyph height below the center, so text 14 px tall in a rect
        // centered at y=30 gets baseline 37.
        float y = bounds.centerY() + (textHeight / 2);

        canvas.drawText(text, x, y, paint);
    }



    // ---- Interaction ----
    private void goPrev() {
        // Clamped at 0, so pressing prev on the first page keeps that page.
        startWardIndex -= WARDS_PER_PAGE;
        if (startWardIndex < 0) startWardIndex = 0;
        updateDisplayListAndInvalidate();
    }

    private void goNext() {
        startWardIndex += WARDS_PER_PAGE;
        // A step past the end is undone, so the last page stays: with 10 groups and start 5, 10 is
        // not below 10 and start returns to 5; with no groups it stays 0.
        if (startWardIndex >= availableWardGroups.size()) {
            startWardIndex -= WARDS_PER_PAGE;
            if (startWardIndex < 0) startWardIndex = 0;
        }
        updateDisplayListAndInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction()==android.view.MotionEvent.ACTION_UP) {
            float touchX = event.getX();
            float touchY = event.getY();

            // Check prev/next first
            if (prevButtonRect.contains((int) touchX, (int) touchY)) {
                goPrev();
                return true;
            }
            if (nextButtonRect.contains((int) touchX, (int) touchY)) {
                goNext();
                return true;
            }

            // Check ward blocks


            for ( int i = 0; i < displayedWardGroups.size(); i++) {
                if (wardRects[i].contains((int) touchX, (int) touchY)) {
                    Log.v("ADTMgrDlg","WardGroupMenu.OnTouchevent");
                    if (WardMenuSelectListener != null) {
                        Log.v("ADTMgrDlg","WardGroupMenu.OnTouchevent,step2");
                        // The listener runs before setCurWard, so _currentWardGroup still holds
                        // the previous group during this call.
                        WardMenuSelectListener.onWardMenuSelect(displayedWardGroups.get(i).ward.Name);
                    }
                    setCurWard( displayedWardGroups.get(i));
                    return true;
                }
            }
        }
        // Returning true for every action, ACTION_DOWN included, makes Android send the rest of
        // the gesture here, so ACTION_UP arrives.
        return true; // Return true to indicate event consumption
    }

    // ---- Data setters ----
    public void setWardGroups(List<WardGroup> list) {
        allWardGroups = list;
        // Clearing the old list in place leaves an empty page when list is null.
        availableWardGroups.clear();
        if (allWardGroups != null) {
            availableWardGroups = allWardGroups.stream()
                    .filter(wg -> wg.beds.stream().anyMatch(b -> !b.inUse))
                    .collect(Collectors.toList());
        }
        // Back to the first page, since the old index may not fit the new list.
        startWardIndex = 0;
        updateDisplayListAndInvalidate();
    }

    public void setCurWard(WardGroup cwg) {
        _currentWardGroup = cwg;
        updateDisplayListAndInvalidate();
    }

    /**
     * This only requests a redraw; onDraw rebuilds the displayed list itself.
     */
    private void updateDisplayListAndInvalidate() {
        invalidate();
    }
}
