/*
 * Static helpers that draw text readouts onto an Android Canvas. getAdjustFont finds a text size
 * that fits a box. DrawSingle draws one large value with high and low labels and a unit around it.
 * The two DrawEXPair overloads draw a pair of values stacked in the ex up and ex down rects of a
 * ParamRegion. Every helper changes the Paints passed in (text size, color or alignment) and
 * leaves them changed, so a caller that reuses a Paint sees those settings afterwards.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class DrawUtil {
    // Largest text size (290 down to 20) at which the string fits inside limitRect
    public static float getAdjustFont(Canvas canvas, Paint paint, String strVal, Rect limitRect) {
        Rect  rcText;
        int fmtID;
        rcText = new Rect();
        fmtID = 0;
        // Tries sizes from the largest down and stops at the first that fits. If none fits, the
        // loop ends with fmtID at 20 and the paint at size 20, and 20 is returned even if the text
        // still overflows.
        for (int i = 290; i >= 20; i--) {
            fmtID = i;
            paint.setTextSize(fmtID);
            // Width comes from the string's tight glyph bounds, but height comes from the font's
            // ascent-to-descent span, so the height test does not depend on which characters the
            // string holds.
            paint.getTextBounds(strVal, 0, strVal.length(), rcText);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float w = rcText.width();
            float h = fontMetrics.descent - fontMetrics.ascent;
            // Both tests are strict, so text exactly as wide as the box keeps shrinking. Example:
            // with a 200 x 100 box, if size 80 measures 190 wide and 95 high, the loop stops and
            // returns 80.
            if (w < limitRect.width() && h < limitRect.height())
                break;
        }
        // The paint keeps the last size tried, which is the returned size.
        return (float)fmtID;
    }

    /**
     * Draws strVal centered in rcVal with pFontL, then strHi, strLo and strUnit with pTxtSRight,
     * all in color cr. bLeftSub places the labels from the left edges; otherwise they are
     * right-aligned. bHiLineUP chooses whether strHi hangs from the top of rcHi or sits on its
     * bottom.
     */
    public static void DrawSingle(Canvas canvas, int cr, Paint pFontL, Paint pTxtSRight, Paint pTxtSLeft, Rect rcVal,
                                  Rect rcLo , Rect rcHi, Rect rcUnit,
                                  String strVal, String strLo, String strHi, String strUnit,
                                  boolean bLeftSub, boolean bHiLineUP) {
        float fontHeight;
        Rect rcText = new Rect();

        pFontL.getTextBounds(strVal, 0, strVal.length(), rcText);
        pFontL.setColor(cr);
        Paint.FontMetrics fontMetrics = pFontL.getFontMetrics();
        fontHeight = fontMetrics.descent - fontMetrics.ascent;
        // The baseline is the vertical middle of rcVal pushed down by a quarter of the font
        // height. For example, top 0, bottom 100 and font height 40 give 100 - 50 + 10 = 60. The
        // horizontal offset uses integer division, so an odd gap rounds down.
        canvas.drawText(strVal, rcVal.left + ((rcVal.width() - rcText.width()) / 2), rcVal.bottom - (rcVal.height() / 2) + (fontHeight / 4), pFontL);

        pTxtSRight.setColor(cr);
        Rect rcLHi = new Rect();
        pTxtSRight.getTextBounds(strHi, 0, strHi.length(), rcLHi);

        Paint.FontMetrics submetrics = pTxtSRight.getFontMetrics();

        // In left mode strHi starts at rcHi.left; otherwise its measured width is subtracted so it
        // ends at rcHi.right.
        float x = bLeftSub ? rcHi.left : rcHi.right - rcLHi.width(), y;
        // Subtracting the negative ascent puts the top of the text on rcHi.top; otherwise the
        // baseline sits on rcHi.bottom. The unit later reuses this y, so it shares strHi's
        // baseline.
        y = bHiLineUP ? rcHi.top - submetrics.ascent : rcHi.bottom;
        canvas.drawText(strHi, x, y, pTxtSRight);
        if (bLeftSub) {
            // rcLo.top is used as a baseline, so strLo's glyphs sit above that edge.
            canvas.drawText(strLo, rcLo.left, rcLo.top, pTxtSRight);
            // In left mode the unit starts 5 px left of rcHi.right.
            canvas.drawText(strUnit, rcHi.right - 5, y, pTxtSRight);
        } else {
            // rcText is reused here, because the value's bounds are no longer needed once strVal
            // has been drawn.
            pTxtSRight.getTextBounds(strLo, 0, strLo.length(), rcText);
            canvas.drawText(strLo, rcLo.right - rcText.width(), rcLo.top, pTxtSRight);
            canvas.drawText(strUnit, rcHi.left, y, pTxtSRight);
        }
    }

    /**
     * Draws strVal1 centered in exUpRect and strVal2 centered in exDownRect. Each rect gets high
     * and low labels right-aligned at its top and bottom, the unit goes at the bottom left of
     * exDownRect, and a divider is drawn under exUpRect. This overload reads only pMg.paramRegion.
     */
    public static void DrawEXPair(Canvas canvas, int cr, Paint pFontL, Paint pTxtSRight, Paint pTxtSLeft, PatnViewMargin pMg,
                                  String strVal1, String strVal2,
                                  String strLo, String strHi, String strSubLo, String strSubHi, String strUnit) {

        Rect rcText = new Rect();

        pFontL.getTextBounds(strVal1, 0, strVal1.length(), rcText);
        int w1 = rcText.width(), h1 = rcText.height();
        pFontL.setColor(cr);
        pFontL.getTextBounds(strVal2, 0, strVal2.length(), rcText);
        int w2 = rcText.width(), h2 = rcText.height();
        // The x values below are left edges, so alignment is forced to LEFT, and pFontL keeps that
        // alignment after the call.
        pFontL.setTextAlign(Paint.Align.LEFT);
        // Vertical placement uses the bounds height. For example, top 0, height 100 and h1 40 give
        // a baseline of (100 + 40) / 2 = 70.
        canvas.drawText(strVal1, pMg.paramRegion.exUpRect.left + ((pMg.paramRegion.exUpRect.width() - w1) / 2), pMg.paramRegion.exUpRect.top + ((pMg.paramRegion.exUpRect.height() + h1) / 2), pFontL);
        canvas.drawText(strVal2, pMg.paramRegion.exDownRect.left + ((pMg.paramRegion.exDownRect.width() - w2) / 2), pMg.paramRegion.exDownRect.top + ((pMg.paramRegion.exDownRect.height() + h2) / 2), pFontL);

        pTxtSRight.setColor(cr);
        Rect rcLHi = new Rect();
        pTxtSRight.getTextBounds(strHi, 0, strHi.length(), rcLHi);
        Rect rcLLo = new Rect();
        pTxtSRight.getTextBounds(strLo, 0, strLo.length(), rcLLo);

        // strHi's baseline is one label height below the top so the label hangs inside the rect;
        // strLo's baseline sits on the bottom edge.
        canvas.drawText(strHi, pMg.paramRegion.exUpRect.right - rcLHi.width(), pMg.paramRegion.exUpRect.top + rcLHi.height(), pTxtSRight);
        canvas.drawText(strLo, pMg.paramRegion.exUpRect.right - rcLLo.width(), pMg.paramRegion.exUpRect.bottom, pTxtSRight);
        canvas.drawText(strSubHi, pMg.paramRegion.exDownRect.right - rcLHi.width(), pMg.paramRegion.exDownRect.top + rcLHi.height(), pTxtSRight);
        canvas.drawText(strSubLo, pMg.paramRegion.exDownRect.right - rcLLo.width(), pMg.paramRegion.exDownRect.bottom, pTxtSRight);
        canvas.drawText(strUnit, pMg.paramRegion.exDownRect.left, pMg.paramRegion.exDownRect.bottom, pTxtSRight);
        // The divider is drawn 3 px below exUpRect with pFontL, so it takes color cr and that
        // paint's stroke settings.
        canvas.drawLine(pMg.paramRegion.exUpRect.left, pMg.paramRegion.exUpRect.bottom + 3, pMg.paramRegion.exUpRect.right, pMg.paramRegion.exUpRect.bottom + 3, pFontL);
    }

    /**
     * Does the same drawing as the PatnViewMargin overload but takes the ParamRegion directly; a
     * change to one body should be copied to the other to keep both layouts alike.
     */
    public static void DrawEXPair(Canvas canvas, int cr, Paint pFontL, Paint pTxtSRight, Paint pTxtSLeft, ParamRegion paramRegion,
                                  String strVal1, String strVal2,
                                  String strLo, String strHi, String strSubLo, String strSubHi, String strUnit) {

        Rect rcText = new Rect();

        pFontL.getTextBounds(strVal1, 0, strVal1.length(), rcText);
        int w1 = rcText.width(), h1 = rcText.height();
        pFontL.setColor(cr);
        pFontL.getTextBounds(strVal2, 0, strVal2.length(), rcText);
        int w2 = rcText.width(), h2 = rcText.height();
        pFontL.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(strVal1, paramRegion.exUpRect.left + ((paramRegion.exUpRect.width() - w1) / 2), paramRegion.exUpRect.top + ((paramRegion.exUpRect.height() + h1) / 2), pFontL);
        canvas.drawText(strVal2, paramRegion.exDownRect.left + ((paramRegion.exDownRect.width() - w2) / 2), paramRegion.exDownRect.top + ((paramRegion.exDownRect.height() + h2) / 2), pFontL);

        pTxtSRight.setColor(cr);
        Rect rcLHi = new Rect();
        pTxtSRight.getTextBounds(strHi, 0, strHi.length(), rcLHi);
        Rect rcLLo = new Rect();
        pTxtSRight.getTextBounds(strLo, 0, strLo.length(), rcLLo);

        canvas.drawText(strHi, paramRegion.exUpRect.right - rcLHi.width(), paramRegion.exUpRect.top + rcLHi.height(), pTxtSRight);
        canvas.drawText(strLo, paramRegion.exUpRect.right - rcLLo.width(), paramRegion.exUpRect.bottom, pTxtSRight);
        canvas.drawText(strSubHi, paramRegion.exDownRect.right - rcLHi.width(), paramRegion.exDownRect.top + rcLHi.height(), pTxtSRight);
        canvas.drawText(strSubLo, paramRegion.exDownRect.right - rcLLo.width(), paramRegion.exDownRect.bottom, pTxtSRight);
        canvas.drawText(strUnit, paramRegion.exDownRect.left, paramRegion.exDownRect.bottom, pTxtSRight);
        canvas.drawLine(paramRegion.exUpRect.left, paramRegion.exUpRect.bottom + 3, paramRegion.exUpRect.right, paramRegion.exUpRect.bottom + 3, pFontL);
    }
}
