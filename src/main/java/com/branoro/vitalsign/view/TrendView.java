/*
 * Renders a vital-sign trend chart on a SurfaceView. Callers register up to six axis scales and
 * any number of trend queues, each queue tied to one scale key, and ask for repaints through a
 * volatile refresh flag. Surface callbacks compute the layout rectangles from the surface size and
 * start or stop a background thread. That thread polls the flag and, when it is set, repaints the
 * whole chart through doDraw. DefineSize must run first, because every draw helper reads the
 * rectangles it fills, and registration and doDraw synchronize on the view.
 */
package com.branoro.vitalsign.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.branoro.vitalsign.ui.AxisScale;
import com.branoro.vitalsign.ui.DangerMark;
import com.branoro.vitalsign.ui.IRenderTheme;
import com.branoro.vitalsign.ui.StandardTheme;
import com.branoro.vitalsign.ui.TrendPoint;
import com.branoro.vitalsign.ui.TrendQueue;
import com.branoro.vitalsign.ui.Triplet;
import com.branoro.vitalsign.ui.VColor;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrendView<EventQueue, IEventDrawable> extends SurfaceView
        implements SurfaceHolder.Callback {

    private static final String TAG = "TrendView";

    public static final int PACKET_COUNT_PER_10MIN = 758;

    public static final int PACKET_COUNT_PER_HOUR = 4548;

    /**
     * Sets the number of horizontal grid levels, which is also the number of label boxes reserved
     * per axis in _rcScales.
     */
    public static final int GRID_GRADUATION_COUNT = 5;

    /**
     * Sets the number of vertical columns the chart width is split into by DrawGrid.
     */
    public static final int GRID_TIME_REGION_COUNT = 6;

    private int _defUnit;

    /**
     * Caps both the number of scales AddScale accepts and the number of label columns laid out in
     * DefineSize.
     */
    public static final int TREND_VITAL_COUNT_MAX = 6;

    private Rect _rcClient = new Rect();

    private Rect _rcScaleArea = new Rect();

    private Rect _rcAlarmArea = new Rect();

    /**
     * Holds TREND_VITAL_COUNT_MAX * GRID_GRADUATION_COUNT label boxes, 30 in all, indexed as
     * axisColumn * 5 + gradation, and filled by the constructor so DefineSize can mutate them in
     * place.
     */
    private ArrayList<Rect> _rcScales = new ArrayList<Rect>();

    private Rect _rcBtnArea = new Rect();

    private Rect _rcChartArea = new Rect();

    private Rect _rcTitleArea = new Rect();

    private Rect _rcHeaderLeft = new Rect();

    private Rect _rcHeaderRight = new Rect();

    private Rect _rcDurDisp = new Rect();

    private Rect _rcDurPlus = new Rect();

    private Rect _rcDurMinus = new Rect();

    private Rect _rcDurPlusShow = new Rect();

    private Rect _rcDurMinusShow = new Rect();

    private Rect _rcPrinter = new Rect();

    private Set<Integer> _axisSets = new HashSet<Integer>();

    /**
     * Maps a scale key to its axis; a trend queue refers to an entry here through the Integer
     * stored in its Pair.
     */
    private Map<Integer, AxisScale> _mapAxis = new HashMap<Integer, AxisScale>();

    private Map<Integer, DangerMark> _mapDangerMark = new HashMap<Integer, DangerMark>();

    /**
     * Maps a queue id to the queue plus the key of the scale in _mapAxis that it is drawn against.
     */
    private Map<Integer, Pair<TrendQueue, Integer>> _mapTrendQueues =
            new HashMap<Integer, Pair<TrendQueue, Integer>>();

    private Map<Integer, Triplet> _mapEventDrawQueues =
            new HashMap<Integer, Triplet>();

    private IRenderTheme _theme = new StandardTheme();

    private Paint paintRed, paintBlue;

    private Paint paintBlack, paintWhite;

    private Paint paintGray;

    private long _displayPacketSize = -1;

    private boolean _liteTrendMode = false;

    private Context mContext;

    private int _clientLeft, _clientTop;

    private LocalDateTime _dtStart, _dtEnd;

    /**
     * Holds the span in hours between the two header timestamps drawn by DrawDurationOption.
     */
    private int _defaultPeriod = 1;

    private double _dispFocusSec, _dispTotalSec;

    private TrendQueue _timeBaseTrend;

    /**
     * Registers this view for surface callbacks, builds the fixed paints and pre-allocates the 30
     * scale label rectangles, so layout and drawing never need to grow _rcScales.
     */
    public TrendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        mContext = context;

        paintRed = new Paint();
        paintRed.setColor(Color.RED);

        paintBlue = new Paint();
        paintBlue.setColor(Color.BLUE);

        paintBlack = new Paint();
        paintBlack.setColor(Color.argb(0xFF, 0x1E, 0x1E, 0x1E));

        paintWhite = new Paint();
        paintWhite.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));

        paintGray = new Paint();
        paintGray.setColor(VColor.Gray);

        for (int i = 0; i < TREND_VITAL_COUNT_MAX * GRID_GRADUATION_COUNT; i++) {
            Rect rc = new Rect(0, 0, 1, 1);
            _rcScales.add(rc);
        }

        setFocusable(true);
    }

    private boolean mIsDrawing;
    private SurfaceHolder mHolder;
    private Canvas mCanvas;


    /**
     * Written from caller threads and read by the draw thread, hence volatile; any true value
     * causes exactly one doDraw on the next loop pass.
     */
    private volatile boolean mToRefresh = true;

    private TrendViewDrawThread mTrendViewDrawThread = null;

    /**
     * Empties every queue whose scale is visible and requests a repaint. Each queue's scale key is
     * expected to be registered with AddScale, because the looked-up AxisScale is dereferenced
     * without a check.
     */
    public void clearAllScale() {
        for (Pair<TrendQueue, Integer> queue : _mapTrendQueues.values()) {
            int trendId = queue.second.intValue();
            AxisScale scale = _mapAxis.get(trendId);
            if (!scale.visible) {
                continue;
            }

            TrendQueue pTQ = queue.first;
            pTQ.Clear();
            Log.v(TAG, String.format("trendId=%d,datasize=%d", trendId, pTQ.DataSize()));
        }
        mToRefresh = true;
    }

    public synchronized void AddScale(int idx, AxisScale scale) {
        // Silently ignores a duplicate key and any scale past the sixth, so the first registration
        // for a key wins and later ones are dropped.
        if (_mapAxis.containsKey(idx) == false && _mapAxis.size() < TREND_VITAL_COUNT_MAX) {
            _mapAxis.put(idx, scale);
            _axisSets.add(idx);
        }
    }

    public AxisScale GetScale(int idx) {
        if (_mapAxis.containsKey(idx)) {
            return _mapAxis.get(idx);
        }
        return null;
    }

    /**
     * The first queue registered under an id wins. useScale must name a key in _mapAxis, since
     * DrawTrend and clearAllScale look the axis up by it.
     */
    public synchronized void AddTrendQueue(int idx, TrendQueue pTQ, int useScale) {
        if (_mapTrendQueues.containsKey(idx) == false) {
            Pair<TrendQueue, Integer> tup = new Pair<TrendQueue, Integer>(pTQ, useScale);
            _mapTrendQueues.put(idx, tup);
        }
    }

    public void AddEventQueue(int idx, EventQueue queue, IEventDrawable drawer,
            int useScale) {
    }

    public TrendQueue GetTrendQueue(int idx) {
        if (_mapTrendQueues.containsKey(idx)) {
            Pair<TrendQueue, Integer> tup = _mapTrendQueues.get(idx);
            return tup.first;
        }

        return null;
    }

    private void MoveRect(Rect rc, int x, int y) {
        rc.left = x;
        rc.top = y;
    }

    /**
     * Keeps left and top and derives right and bottom from the size. Position the rectangle with
     * MoveToXY before calling this, because MoveToXY changes only left and top and would otherwise
     * alter the size.
     */
    private Rect SetRectSize(Rect rc, int sx, int sy) {
        rc.right = rc.left + sx;
        rc.bottom = rc.top + sy;
        return rc;
    }

    private Rect MoveToXY(Rect rc, int x, int y) {
        rc.left = x;
        rc.top = y;
        return rc;
    }

    /**
     * Lays out every region from the surface size. For example, 800x480 with two visible axes
     * gives a 60 px label strip, an alarm band at (60,5)-(790,10) and a chart area at
     * (60,10)-(790,475).
     */
    private void DefineSize(int Width, int Height) {
        int rMargin = 10;
        int tMargin = 5;
        int bMargin = 5;
        int btnWidth = 30;
        int hTime = 30;

        Rect rcClient = new Rect(0, 0, Width, Height);

        int disAxisCount = 0;
        if (_axisSets.size() > 0) {
            for (AxisScale axis : _mapAxis.values()) {
                if (axis.visible) {
                    disAxisCount++;
                }
            }
        }

        Log.v(TAG, "disAxisCount=" + disAxisCount);
        // Reserving one label column even with no visible axis keeps lMargin positive and avoids
        // dividing by zero in the wBtn computation.
        if (disAxisCount == 0) {
            disAxisCount = 1;
        }

        int lMargin = btnWidth * disAxisCount;

        // Scale Rect
        _rcScaleArea.left = 0;
        _rcScaleArea.top = tMargin;
        _rcScaleArea.right = _rcScaleArea.left + btnWidth * disAxisCount;
        _rcScaleArea.bottom = _rcScaleArea.top + Height - tMargin - bMargin;

        // Btn Rect
        _rcBtnArea.left = 0;
        _rcBtnArea.top = 0;
        _rcBtnArea.right = _rcBtnArea.left + _rcScaleArea.width();
        _rcBtnArea.bottom = _rcBtnArea.top + tMargin;

        int wSpaceBtn = 2;
        // Splits the label strip into equal columns with a 2 px gap after each; with two axes, (60
        // - 4) / 2 gives 28 px per column.
        int wBtn = (_rcBtnArea.width() - wSpaceBtn * disAxisCount) / disAxisCount;

        int hAlarm = 5;

        // Alarm Rect
        _rcAlarmArea = MoveToXY(_rcAlarmArea, lMargin, tMargin);
        SetRectSize(_rcAlarmArea, Width - rMargin - lMargin, hAlarm);

        // ChartArea Rect
        _rcChartArea = MoveToXY(_rcChartArea, lMargin, tMargin + hAlarm);
        _rcChartArea = SetRectSize(_rcChartArea, Width - rMargin - lMargin,
                Height - bMargin - tMargin - hAlarm);

        // Title Rect
        int hTitle = Math.min(_rcChartArea.height() / 3, 30);

        _rcTitleArea =
                SetRectSize(_rcTitleArea, _rcChartArea.right - _rcTitleArea.width(),
                        _rcChartArea.top + _rcTitleArea.height());
        _rcTitleArea = SetRectSize(_rcTitleArea, 150, 20);

        _rcHeaderRight =
                MoveToXY(_rcHeaderRight, _rcChartArea.right - _rcTitleArea.width(),
                        _rcChartArea.bottom - hTime);
        _rcHeaderRight = SetRectSize(_rcHeaderRight, 150, 20);

        _rcHeaderLeft =
                MoveToXY(_rcHeaderLeft, _rcChartArea.left, _rcChartArea.bottom - hTime);
        _rcHeaderLeft = SetRectSize(_rcHeaderLeft, 150, 20);

        // scales region
        int scaleCount = GRID_GRADUATION_COUNT;
        // Spaces the five label rows over four gaps, so row 0 aligns with the chart top and row 4
        // with its bottom; a 465 px chart gives 116 px steps.
        int hInterval = _rcChartArea.height() / (scaleCount - 1);

        int hGridBox = 20;
        // Shifts each 20 px label box up by half its height, so the label is centred on its grid
        // line.
        int tGrid = _rcChartArea.top - hGridBox / 2;

        // stop laying out scale boxes as soon as one is out of range
        scales:
        for (int vital = 0; vital < TREND_VITAL_COUNT_MAX; vital++) {
            for (int g = 0; g < scaleCount; g++) {
                try {
                    int s = vital * GRID_GRADUATION_COUNT + g;
                    // Column 0 sits rightmost, next to the chart; each further column moves one
                    // wBtn + 2 step left. In the 800x480 example column 0 spans x 30..58 and
                    // column 1 spans x 0..28, while later columns get negative x.
                    _rcScales.get(s).left =
                            _rcBtnArea.right - (wBtn + wSpaceBtn) * (vital + 1);
                    _rcScales.get(s).top = tGrid + hInterval * g;
                    _rcScales.get(s).right = _rcScales.get(s).left + wBtn;
                    _rcScales.get(s).bottom = _rcScales.get(s).top + hGridBox;
                } catch (Exception exc) {
                    break scales;
                }
            }
        }

        // Duration and print region
        int wDurDisp = 70;
        int hDurDisp = 30;
        int wDurBtn = 30;
        int hDurBtn = wDurBtn;
        int hSpaceDur = 5;

        // Places the minus button, the duration text and the plus button as a row ending at the
        // chart's right edge, below the title height. With the chart right edge at 790, the minus
        // button starts at 790 - 130 - 5 = 655.
        _rcDurMinus.left = _rcChartArea.right - (wDurBtn * 2 + wDurDisp) - hSpaceDur;
        _rcDurMinus.top = _rcChartArea.top + _rcTitleArea.height();
        _rcDurMinus.right = _rcDurMinus.left + wDurBtn;
        _rcDurMinus.bottom = _rcDurMinus.top + hDurBtn;

        // The visible square is half the button's size and is offset by half the difference
        // between the button and the square's current size.
        _rcDurMinusShow.left =
                _rcDurMinus.left + (_rcDurMinus.width() - _rcDurMinusShow.width()) / 2;
        _rcDurMinusShow.top =
                _rcDurMinus.top + (_rcDurMinus.height() - _rcDurMinusShow.height()) / 2;
        _rcDurMinusShow =
                SetRectSize(_rcDurMinusShow, _rcDurMinus.width() / 2,
                        _rcDurMinus.height() / 2);

        _rcDurDisp.left = _rcDurMinus.right + hSpaceDur;
        _rcDurDisp.top = _rcDurMinus.top;
        _rcDurDisp = SetRectSize(_rcDurDisp, wDurDisp, hDurDisp);

        _rcDurPlus.left = _rcDurDisp.right + hSpaceDur;
        _rcDurPlus.top = _rcDurMinus.top;
        _rcDurPlus = SetRectSize(_rcDurPlus, wDurBtn, hDurBtn);

        _rcDurPlusShow.left = _rcDurPlus.left + (_rcDurPlus.width() - _rcDurPlusShow.width()) / 2;
        _rcDurPlusShow.top = _rcDurPlus.top + (_rcDurPlus.height() - _rcDurPlusShow.height()) / 2;
        _rcDurPlusShow =
                SetRectSize(_rcDurPlusShow, _rcDurPlus.width() / 2, _rcDurPlus.height() / 2);

        // The printer box is a square as tall as the gap between the chart top and the duration
        // row, 20 px in the example, pinned to the chart's top-right corner.
        int hPrnt = _rcDurMinus.top - _rcChartArea.top;

        _rcPrinter.left = _rcChartArea.right - hPrnt;
        _rcPrinter.top = _rcChartArea.top;
        _rcPrinter = SetRectSize(_rcPrinter, hPrnt, hPrnt);
    }

    /**
     * Fills all 30 label boxes with the background, then writes each visible axis's values from
     * max down to min. The n-th visible axis uses column n of _rcScales, so an axis is expected to
     * yield at most five values, e.g. max 200, min 0, step 50 gives 200, 150, 100, 50, 0.
     */
    private void DrawScale(Canvas canvas) {
        // background color
        for (int i = 0; i < _rcScales.size(); i++) {
            canvas.drawRect(_rcScales.get(i), _theme.BackgndPaint(0, 0));
        }

        // draw numbers
        int x = 0;
        for (AxisScale ax : _mapAxis.values()) {
            if (!ax.visible) {
                continue;
            }

            int grd = 0;
            for (int i = ax.max; i >= ax.min; i -= ax.step) {
                String d = String.valueOf(i);
                ax.colorPaint.setTextSize(16);

                // Lower labels sit at the box's vertical middle. The top (max) label uses the box
                // bottom as its baseline, so it is not clipped above the chart.
                if (i != ax.max) {
                    canvas.drawText(d, _rcScales.get(x * GRID_GRADUATION_COUNT + grd).left,
                            _rcScales.get(x * GRID_GRADUATION_COUNT + grd).top
                                    + _rcScales.get(x * GRID_GRADUATION_COUNT + grd).height()
                                    / 2, ax.colorPaint);
                } else {
                    canvas.drawText(d, _rcScales.get(x * GRID_GRADUATION_COUNT + grd).left,
                            _rcScales.get(x * GRID_GRADUATION_COUNT + grd).top
                                    + _rcScales.get(x * GRID_GRADUATION_COUNT + grd).height(),
                            ax.colorPaint);
                }

                grd++;
            }

            x++;
        }
    }

    /**
     * Draws five horizontal lines from bottom to top, the last landing on the top edge. It draws
     * six vertical lines from the left edge, so the right edge gets no line; a 730 px width spaces
     * them about 121.7 px apart.
     */
    private void DrawGrid(Canvas canvas) {
        float hYInterval =
                (float) _rcChartArea.height()
                        / (float) (GRID_GRADUATION_COUNT - 1);
        float hXInterval =
                (float) _rcChartArea.width()
                        / (float) (GRID_TIME_REGION_COUNT);
        // draw Y grids
        for (int i = 0; i < GRID_GRADUATION_COUNT; i++) {
            int gradY = _rcChartArea.bottom - (int) (i * hYInterval);
            canvas.drawLine(_rcChartArea.left, gradY, _rcChartArea.right, gradY,
                    _theme.GridPaint(0, 0));
        }

        // draw X grids
        for (int i = 0; i < GRID_TIME_REGION_COUNT; i++) {
            int gradX = _rcChartArea.left + (int) (i * hXInterval);
            canvas.drawLine(gradX, _rcChartArea.top, gradX, _rcChartArea.bottom,
                    _theme.GridPaint(0, 0));
        }
    }

    private void DrawTrend(Canvas canvas) {
        // draw vitals
        for (Pair<TrendQueue, Integer> queue : _mapTrendQueues.values()) {
            int trendId = queue.second;
            // Each queue is drawn with the axis named by its stored scale key, so several queues
            // can share one axis and its colours.
            AxisScale scale = _mapAxis.get(trendId);
            if (!scale.visible) {
                continue;
            }
            TrendQueue pTQ = queue.first;
            Log.v(TAG, String.format("trendId=%d,datasize=%d", trendId, pTQ.DataSize()));
            DrawData(canvas, pTQ, scale);
        }
    }

    /**
     * Maps each sample to pixels. x scales by chart width / DrawSize and y by chart height / (max
     * - min), with y clamped into the chart. Exceptions during the loop end the polyline early
     * without reporting.
     */
    private void DrawData(Canvas canvas, TrendQueue data, AxisScale ax) {
        if (data == null) {
            return;
        }
        List<TrendPoint> points = data.ToDrawArray();
        if (points == null || points.size() == 0) {
            return;
        }

        int sizeDraw = data.DrawSize();
        if (sizeDraw <= 0) {
            return;
        }

        float ratioX = (float) _rcChartArea.width() / (float) sizeDraw;
        float ratioY = (float) _rcChartArea.height() / ((float) ax.max - (float) ax.min);

        int x1 = -1, y1 = -1;
        int x2, y2;

        TrendPoint prvPt = points.get(0);

        int startX = 0;

        // Right-aligns a short series. With DrawSize 100 and 40 points, drawing starts at slot 60,
        // so the newest sample sits at the right edge.
        if (sizeDraw > points.size()) {
            startX = sizeDraw - points.size();
        }

        try {
            for (int i = 0; i < points.size(); i = i + data.DownSample()) {
                x2 = _rcChartArea.left + (int) ((i + startX) * ratioX);
                // A value of ax.min lands on the bottom edge and ax.max on the top edge. Values
                // outside that range are pinned by the next two checks.
                y2 = _rcChartArea.bottom - (int) ((points.get(i).val - ax.min) * ratioY);

                if (y2 < _rcChartArea.top) {
                    y2 = _rcChartArea.top;
                }

                if (y2 > _rcChartArea.bottom) {
                    y2 = _rcChartArea.bottom;
                }

                Paint pen = ax.colorPaint;
                // A segment uses the faint paint unless both of its end points have status 1.
                if (1 != prvPt.status || 1 != points.get(i).status) {
                    pen = ax.faintPaint;
                }

                // x1 and y1 start at -1, so the first visited point only sets the start of the
                // polyline. A point exactly on x or y 0 also starts a new line instead of drawing
                // one.
                if (x1 > 0 && y1 > 0) {
                    canvas.drawLine(x1, y1, x2, y2, pen);
                }
                x1 = x2;
                y1 = y2;

                float val = points.get(i).val;

                prvPt = points.get(i);
            }
        } catch (Exception exc) {

        }
    }

    /**
     * Recomputes the displayed range on every frame as now minus _defaultPeriod hours up to now.
     * It draws both timestamps with the header rectangles' top as baseline, then the plus and
     * minus squares and the centred duration text.
     */
    private void DrawDurationOption(Canvas canvas) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd HH:mm");

        _dtEnd = LocalDateTime.now();
        _dtStart = _dtEnd.minusHours((long) _defaultPeriod);

        paintWhite.setTextSize(20);

        String dsp = _dtEnd.format(formatter);
        dsp += " ▶";

        Rect bounds = new Rect();
        paintWhite.getTextBounds(dsp, 0, dsp.length(), bounds);
        // Right-aligns the end time by subtracting its measured width from the header's right
        // edge.
        canvas.drawText(dsp, _rcHeaderRight.right - bounds.width(), _rcHeaderRight.top,
                paintWhite);

        dsp = _dtStart.format(formatter);
        dsp = "◀ " + dsp;
        canvas.drawText(dsp, _rcHeaderLeft.left, _rcHeaderLeft.top, paintWhite);

        // Plus and Minus button
        canvas.drawRect(_rcDurPlusShow, paintGray);
        canvas.drawRect(_rcDurMinusShow, paintGray);

        // duration Mode
        String text = "1 hr";

        paintGray.setTextSize(36);
        paintGray.getTextBounds(text, 0, text.length(), bounds);
        // Centres the text: x is left + (boxWidth - textWidth) / 2, and the baseline is top +
        // (boxHeight + textHeight) / 2, which puts the text's vertical middle at the box middle.
        canvas.drawText(text, _rcDurDisp.left + (_rcDurDisp.width() - bounds.width()) / 2,
                _rcDurDisp.top + (_rcDurDisp.height() + bounds.height()) / 2, paintGray);
    }

    /**
     * Only raises the flag; the draw thread picks it up on its next pass.
     */
    public void UpdateView() {
        mToRefresh = true;
    }

    /**
     * Paints one full frame in layers: surface background, label boxes, alarm and chart
     * backgrounds, a shaded middle third, grid, trend lines and header. With duration at 60 the
     * one-hour theme paints are selected. The canvas is posted in finally, so a failure partway
     * still releases the surface.
     */
    public synchronized void doDraw(Rect rc) {
        int duration = 60;

        Canvas canvas = null;
        try {
            canvas = getHolder().lockCanvas();
            if (duration <= 60) {
                canvas.drawRect(rc.left, rc.top, rc.width(), rc.height(),
                        _theme.OneHourBackgndPaint(0, 0));
            } else {
                canvas.drawRect(rc.left, rc.top, rc.width(), rc.height(),
                        _theme.BackgndPaint(0, 0));
            }

            canvas.drawRect(_rcChartArea.left, _rcChartArea.top, _rcChartArea.right,
                    _rcChartArea.bottom, paintRed);

            DrawScale(canvas);

            if (duration <= 60) {
                canvas.drawRect(_rcAlarmArea, _theme.OneHourBackgndPaint(1, 0));
                canvas.drawRect(_rcChartArea, _theme.OneHourBackgndPaint(1, 0));
            } else {
                canvas.drawRect(_rcAlarmArea, _theme.BackgndPaint(1, 0));
                canvas.drawRect(_rcChartArea, _theme.BackgndPaint(1, 0));
            }

            // The middle-third box starts one third into the chart and spans one third of its
            // width and its full height. The alarm band gets the same shading.
            Rect rcMidShift = new Rect(0, 0, 1, 1);
            rcMidShift = MoveToXY(rcMidShift,
                    _rcChartArea.left + _rcChartArea.width() / 3, _rcChartArea.top);
            SetRectSize(rcMidShift, _rcChartArea.width() / 3, _rcChartArea.height());

            Rect rcAlarmMidShift = new Rect(0, 0, 1, 1);
            rcAlarmMidShift = MoveToXY(rcAlarmMidShift,
                    _rcAlarmArea.left + _rcAlarmArea.width() / 3, _rcAlarmArea.top);
            SetRectSize(rcAlarmMidShift, _rcAlarmArea.width() / 3,
                    _rcAlarmArea.height());

            if (duration <= 60) {
                canvas.drawRect(rcAlarmMidShift, _theme.OneHourBackgndPaint(2, 0));
                canvas.drawRect(rcMidShift, _theme.OneHourBackgndPaint(2, 0));
            } else {
                canvas.drawRect(rcAlarmMidShift, _theme.BackgndPaint(2, 0));
                canvas.drawRect(rcMidShift, _theme.BackgndPaint(2, 0));
            }

            DrawGrid(canvas);

            DrawTrend(canvas);

            // draw current time and duration combination box
            DrawDurationOption(canvas);
        } catch (Exception ex) {
            Log.v(TAG, "canvas exception");

        } finally {
            if (canvas != null) {
                getHolder().unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Sizes the layout from the view, then starts a draw thread only if none is alive, so
     * re-creation of the surface reuses a running thread. It requests a first repaint.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _rcClient.left = 0;
        _rcClient.top = 0;
        _rcClient.right = getWidth();
        _rcClient.bottom = getHeight();

        DefineSize(getWidth(), getHeight());

        if (mTrendViewDrawThread == null || !mTrendViewDrawThread.isAlive()) {
            mTrendViewDrawThread = new TrendViewDrawThread(holder, new Handler() {
                @Override
                public void handleMessage(Message msg) {

                }
            });
            mTrendViewDrawThread.setRunning(true);
            mTrendViewDrawThread.start();
            UpdateView();
        }
    }

    /**
     * Recomputes all layout rectangles for the new size. Because doDraw is also synchronized on
     * the view, a layout change cannot interleave with a frame being painted.
     */
    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.v(TAG, "surfaceChanged,width=" + width + ",height=" + height);
        _rcClient.left = 0;
        _rcClient.top = 0;
        _rcClient.right = width;
        _rcClient.bottom = height;
        DefineSize(width, height);
    }

    /**
     * Stops the loop and blocks until the draw thread ends, retrying join after interruptions.
     * Since the loop checks the flag only between frames, this can wait through the rest of the
     * current frame delay.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        mTrendViewDrawThread.setRunning(false);
        Log.v(TAG, "surfaceDestroy, to kill mTrendViewDrawThread");
        while (retry) {
            try {
                mTrendViewDrawThread.join();
                retry = false;
                Log.v(TAG, "surfaceDestroy, mTrendViewDrawThread was killed");
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Runs the repaint loop off the UI thread. It checks the outer view's refresh flag once per
     * frame, calls doDraw when the flag is set, then waits out the frame delay before checking
     * _IsDrawing again.
     */
    public class TrendViewDrawThread extends Thread {
        /**
         * Compared against elapsed whole seconds in run, not milliseconds.
         */
        public static final int TIME_IN_FRAME = 4;

        private Handler _handler;
        private SurfaceHolder _surfaceHolder;
        private Canvas _canvas;

        // 控制画图的开关
        private volatile boolean _IsDrawing = false;
        private Paint _linePaint; // 画笔
        private Paint _bkgPaint;
        private Paint _paintGreen;
        private Paint _paintYellow;

        public TrendViewDrawThread(SurfaceHolder surfaceHolder, Handler handler) {
            _handler = handler;
            _surfaceHolder = surfaceHolder;

            _paintGreen = new Paint();
            _paintGreen.setColor(Color.GREEN);

            _paintYellow = new Paint();
            _paintYellow.setColor(Color.YELLOW);
        }

        // 设置画图的开关
        public void setRunning(boolean running) {
            _IsDrawing = running;
        }

        private void drawInner() {
            // 在这里加个同步锁
            synchronized (_surfaceHolder) {
                // 获取画布
                _canvas = _surfaceHolder.lockCanvas();
                // 刷屏，我这里的背景是白色，所以是清成白色
                _canvas.drawColor(Color.WHITE);

                // 下面的代码就是在 `_canvas` 上随便画了

                _canvas.save();
                _canvas.drawRect(0, 0, getWidth(), getHeight(), _paintGreen);
                _canvas.restore();

                _canvas.rotate(90, getWidth() / 2, getHeight() / 2);
                _canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight(), _paintYellow);

                // 交给遮罩处理
                _surfaceHolder.unlockCanvasAndPost(_canvas);
            }
        }

        @Override
        public void run() {
            super.run();
            while (_IsDrawing) {
                long startTime = System.currentTimeMillis();

                Log.v(TAG, "doDraw, mToRefresh=" + mToRefresh);
                if (mToRefresh) {
                    // The flag is cleared before doDraw runs, so a request made during a draw
                    // produces one more redraw; the draw thread does nothing else while the flag
                    // stays false.
                    mToRefresh = false;
                    doDraw(_rcClient);
                }
                long endTime = System.currentTimeMillis();
                // The wait uses integer seconds and runs while the count is at most 4, so each
                // pass lasts at least 5000 ms. For example, 4999 ms still yields 4 and keeps
                // waiting.
                int diffTime = (int) ((endTime - startTime) / 1000);
                while (diffTime <= TIME_IN_FRAME) {
                    diffTime = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    // 大多数时候这是空操作，只是出于公平不浪费 CPU 时间的考虑，让线程在这里让让
                    Thread.yield();
                }
            }
        }
    }
}
