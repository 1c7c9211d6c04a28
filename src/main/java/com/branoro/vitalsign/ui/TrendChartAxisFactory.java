/*
 * Builds an AxisScale for a trend chart from a vital id and a value range, and pairs it with the
 * VitalTrend id the vital maps to. The vital id selects the trend id plus a bright and a faint
 * color, and the method turns both colors into Paints before returning the pair.
 */
package com.branoro.vitalsign.ui;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Pair;

public class TrendChartAxisFactory
{

    /**
     * The pair's first element is the trend id and the second is the filled AxisScale; max and min
     * are truncated to int.
     */
    public static Pair<Integer, AxisScale>Generate(int vitalId, float max, float min, boolean visible)
    {
        AxisScale ax = new AxisScale();
        int trendId;   ax.visible = visible;
        // The int cast applies to (max-min) before the division, so max 100.9 and min 0 give
        // (int)100.9 = 100, then 100/4 = 25. A span of 10 gives 2, dropping the remainder, and min
        // above max gives a negative step.
        ax.max = (int)max;  ax.min = (int)min;      ax.step = (int)(max-min)/4;

        // Only the remainder by 2000 matters, so 30 and 2030 both give TREND_BP in red. Negative
        // ids yield negative remainders and fall to the default, which repeats the HR choice.
        switch(vitalId%2000)
        {
            case 0:
                trendId = VitalTrend.TREND_HR;
                ax.color = VColor.GreenYellow;
                ax.faint = Color.argb(255, 77, 130, 77);
                break;
            case 10:
                trendId = VitalTrend.TREND_RR;
                ax.color = VColor.White;
                ax.faint =Color.argb(255, 150, 150, 150);
                break;
            case 20:
                trendId = VitalTrend.TREND_TP;
                ax.color = VColor.Yellow;
                ax.faint = Color.argb(255, 150, 150, 100);
                break;
            case 30:
                trendId = VitalTrend.TREND_BP;
                ax.color = VColor.Red;
                ax.faint = VColor.DarkGreen;
                break;
            case 40:
                trendId = VitalTrend.TREND_SPO;
                ax.color = VColor.Aqua;
                ax.faint = VColor.DarkGreen;
                break;
            case 80:
                trendId = VitalTrend.TREND_PACE;
                ax.color = VColor.MediumPurple;
                ax.faint = Color.argb(255, 138, 43, 226);
                break;
            case 90:
                trendId = VitalTrend.TREND_ANGLES;
                ax.color = VColor.HotPink;
                ax.faint =Color.argb(255, 152, 100, 140);
                break;
            case 97:
                trendId = VitalTrend.TREND_PITCH;
                ax.color = VColor.HotPink;
                ax.faint = Color.argb(255, 152, 100, 140);
                break;
            case 98:
                trendId = VitalTrend.TREND_ROLL;
                ax.color = VColor.HotPink;
                ax.faint =Color.argb(255, 152, 100, 140);
                break;
            case 990:
                trendId = VitalTrend.TREND_EX;
                ax.color = VColor.DarkOrange;
                ax.faint =VColor.DarkGoldenrod;
                break;
            default:
            {
                trendId = VitalTrend.TREND_HR;
                ax.color = VColor.GreenYellow;
                ax.faint = Color.argb(255, 77, 130, 77);
            }
        }
        // The paints are built after the switch from the chosen ints, so colorPaint and faintPaint
        // always match color and faint.
        ax.colorPaint = new Paint();
        ax.colorPaint.setColor(ax.color);
        ax.faintPaint = new Paint();
        ax.faintPaint.setColor(ax.faint);
        return new Pair<>(trendId, ax);
    }
}
