/*
 * Renders ECG sample data into PDF pages drawn with Android's PdfDocument and writes the PDF to a
 * file. printOne spreads a continuous short[] recording over pages of eight stacked 8-second
 * strips on a full-page millimetre grid. printGroup draws one ready-cut sample list per strip,
 * eight strips to a page. printMultiLead puts 3 to 7 leads one above another on a single page. All
 * three reuse the Paints built in init and the legend, note and file-name settings made before the
 * call, and close the document whether they succeed or return false.
 */
package com.branoro.vitalsign.print;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import com.branoro.vitalsign.data.AttrVal;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * All lengths are in page units, converted from millimetres with MM_TO_POINTS; one instance keeps
 * its colours, legends, notes and lead settings for every later print call.
 */
public class VTPdfPrinter {
    /**
     * Page size is 210 mm × 297 mm at MM_TO_POINTS, rounded: 210 × 23.622 = 4960.6 → 4961 and 297
     * × 23.622 = 7015.7 → 7016.
     */
    private static final int PAGE_WIDTH_POINTS = 4961;
    private static final int PAGE_HEIGHT_POINTS = 7016;
    /**
     * Units per millimetre for every layout length; a 10 mm margin becomes (int)236.22 = 236.
     */
    private static final float MM_TO_POINTS = 23.622f;
    private static final int GRID_LARGE_MM = 5;
    private static final int GRID_SMALL_MM = 1;
    /**
     * printOne always lays out this many strips of SECONDS_PER_STRIP each, and printGroup pages
     * its strip list in groups of this size.
     */
    private static final int STRIP_COUNT = 8;
    private static final int SECONDS_PER_PAGE = 64;
    /**
     * Each waveform method spreads this many seconds across the drawn strip width, whatever
     * secPerPage is.
     */
    private static final int SECONDS_PER_STRIP = 8;
    /**
     * In units: (int)(30 × 23.622) = 708 tall, with a gap of (int)(5 × 23.622) = 118.
     */
    private static final int STRIP_HEIGHT_MM = 30;
    private static final int STRIP_SPACING_MM = 5;
    private static final float DEFAULT_SAMPLE_RATE = 240.0f;
    private static final int DEFAULT_ADC_RESOLUTION = 4096;
    // 默认打印参数（固定值）
    private static final float DEFAULT_SPEED_MM_PER_SEC = 25.0f;  // 默认25mm/s
    private static final float DEFAULT_GAIN_MM_PER_MV = 10.0f;    // 默认10mm/mV
    
    /**
     * These colours only seed the Paints in init; drawing reads the Paints, which is why the
     * colour setters update both.
     */
    private int colorGridNormal = Color.rgb(255, 200, 200);
    private int colorGridBold = Color.rgb(255, 100, 100);
    private int colorWaveform = Color.BLACK;
    private int colorBackground = Color.WHITE;
    private int colorText = Color.BLACK;
    
    /**
     * Created once in init and shared by every page and every print call.
     */
    private Paint paintGridNormal;
    private Paint paintGridBold;
    private Paint paintGridStripBorder;
    private Paint paintWaveform;
    private Paint paintBackground;
    private Paint paintText;
    private Paint paintTextSmall;
    
    /**
     * printOne indexes this list by page number and printGroup by global strip number; legend is
     * printOne's fallback past the list end and the only legend printMultiLead uses.
     */
    private List<PrintLegend> legends;
    private PrintLegend legend;
    /**
     * Indexed per strip group in printOne and per strip in printGroup.
     */
    private List<PrintItemNote> itemNotes;
    /**
     * Used by printOne and printGroup only when their outputPath is null or empty; printMultiLead
     * does not read it.
     */
    private String outputFileName;
    /**
     * drawItemNotes prints a lead name only when this is 1 and enableLeadName is true.
     */
    private int leadsToPrint = 1;           // 1=单导联, 3=3导联, 7=7导联
    private boolean enableLeadName = false; // 是否打印导联名称
    private String[] leadNames = {"I", "II", "III", "aVR", "aVL", "aVF", "V"};
    /**
     * Index into leadNames; a value outside 0–6 means no name is drawn.
     */
    private int printLeadName0 = 0;      // 导联1选择（0-6对应I,II,III,aVR,aVL,aVF,V）
    private int printLeadName1 = 0;  
    
    /**
     * Four corner texts. The empty-string defaults matter because the draw methods call isEmpty()
     * on each field, and an empty field is skipped rather than drawn.
     */
    public static class PrintLegend {
        public String leftHead;
        public String rightHead;
        public String leftFoot;
        public String rightFoot;
        
        public PrintLegend() {
            this.leftHead = "";
            this.rightHead = "";
            this.leftFoot = "";
            this.rightFoot = "";
        }
        
        public PrintLegend(String leftHead, String rightHead, String leftFoot, String rightFoot) {
            this.leftHead = leftHead;
            this.rightHead = rightHead;
            this.leftFoot = leftFoot;
            this.rightFoot = rightFoot;
        }
    }
    

    /**
     * drawStripNote draws upper at a strip's top-left and lower right-aligned at its bottom-right;
     * empty strings are skipped, and a null field would fail the isEmpty() check.
     */
    public static class PrintItemNote {
        public String upper;
        public String lower;
        
        public PrintItemNote() {
            this.upper = "";
            this.lower = "";
        }
        
        public PrintItemNote(String upper, String lower) {
            this.upper = upper;
            this.lower = lower;
        }
    }
    
    public VTPdfPrinter() {
        init();
    }
    
    /**
     * Builds each Paint from the colour fields. It also starts with empty legend and note lists,
     * an empty fallback legend and no output name.
     */
    private void init() {
        paintGridNormal = new Paint();
        paintGridNormal.setColor(colorGridNormal);
        paintGridNormal.setStrokeWidth(0.5f);
        paintGridNormal.setStyle(Paint.Style.STROKE);
        paintGridNormal.setAntiAlias(true);
        
        paintGridBold = new Paint();
        paintGridBold.setColor(colorGridBold);
        paintGridBold.setStrokeWidth(1.5f);
        paintGridBold.setStyle(Paint.Style.STROKE);
        paintGridBold.setAntiAlias(true);
        
        paintGridStripBorder = new Paint();
        paintGridStripBorder.setColor(Color.BLUE);
        paintGridStripBorder.setStrokeWidth(1.5f);
        paintGridStripBorder.setStyle(Paint.Style.STROKE);
        paintGridStripBorder.setAntiAlias(true);
        
        paintWaveform = new Paint();
        paintWaveform.setColor(colorWaveform);
        paintWaveform.setStrokeWidth(1.0f);
        paintWaveform.setStyle(Paint.Style.STROKE);
        paintWaveform.setAntiAlias(true);
        
        paintBackground = new Paint();
        paintBackground.setColor(colorBackground);
        paintBackground.setStyle(Paint.Style.FILL);
        
        // 5 mm text: 5 × 23.622 = 118.11 units.
        final float DEFAULT_PRINT_TEXT_SIZE = 118.11f;
        paintText = new Paint();
        paintText.setColor(colorText);
        paintText.setTextSize(DEFAULT_PRINT_TEXT_SIZE);
        paintText.setAntiAlias(true);
        
        // 3 mm text: 3 × 23.622 = 70.866 units.
        final float DEFAULT_PRINT_TEXT_SMALL_SIZE = 70.866f;
        paintTextSmall = new Paint();
        paintTextSmall.setColor(colorText);
        paintTextSmall.setTextSize(DEFAULT_PRINT_TEXT_SMALL_SIZE);
        paintTextSmall.setAntiAlias(true);
        
        legends = new ArrayList<>();
        itemNotes = new ArrayList<>();
        legend = new PrintLegend();
        outputFileName = "";
    }
    

    public void setLegend(PrintLegend legend) {
        this.legend = legend;
    }

    /**
     * Keeps the caller's list itself, so later addLegend and clearLegends calls change that same
     * list.
     */
    public void setLegends(List<PrintLegend> legends) {
        this.legends = legends;
    }

    public void addLegend(PrintLegend legend) {
        this.legends.add(legend);
    }
    
  
    public void clearLegends() {
        this.legends.clear();
    }
    
   
    /**
     * Keeps the caller's list itself, as setLegends does.
     */
    public void setItemNotes(List<PrintItemNote> notes) {
        this.itemNotes = notes;
    }
    
    
    public void addItemNote(PrintItemNote note) {
        this.itemNotes.add(note);
    }
    
  
    public void clearItemNotes() {
        this.itemNotes.clear();
    }
    
    
    public void setOutputFileName(String fileName) {
        this.outputFileName = fileName;
    }
    

    /**
     * Only enableLeadName with leadsToPrint == 1 draws a name, taken from
     * leadNames[printLeadName0].
     */
    public void setLeadConfig(int leadsToPrint, boolean enableLeadName, int printLeadName0, int printLeadName1) {
        this.leadsToPrint = leadsToPrint;
        this.enableLeadName = enableLeadName;
        this.printLeadName0 = printLeadName0;
        this.printLeadName1 = printLeadName1;
    }
    

    /**
     * Same as the full overload, with no attribute bytes and 64 seconds per page.
     */
    public boolean printOne(short[] rawData, float sampleRate, int adcResolution, 
                           String outputPath, float adcPerMV) {
        return printOne(rawData, null, sampleRate, adcResolution, SECONDS_PER_PAGE, outputPath, adcPerMV);
    }
    

    /**
     * Cuts rawData into pages of secPerPage × sampleRate samples. Each page is painted in the
     * order background, grid, traces, legend, notes, so later layers sit on top. The file is
     * written only after every page is finished.
     */
    public boolean printOne(short[] rawData, byte[] attrData, float sampleRate, 
                           int adcResolution, int secPerPage, String outputPath, float adcPerMV) {
        if (rawData == null || rawData.length == 0) {
            return false;
        }
        
        PdfDocument document = new PdfDocument();
        try {
            int totalSamples = rawData.length;
            // At 240 Hz and 64 s a page holds 15360 samples; 20000 samples give (20000 + 15359) /
            // 15360 = 2 pages, the second with 4640 samples.
            int samplesPerPage = (int)(secPerPage * sampleRate);
            int pageCount = (totalSamples + samplesPerPage - 1) / samplesPerPage; // 向上取整
            
            for (int pageNum = 0; pageNum < pageCount; pageNum++) {
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                    PAGE_WIDTH_POINTS, PAGE_HEIGHT_POINTS, pageNum + 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                
                // Painted first so the chosen background covers the whole page and everything else
                // is drawn over it.
                canvas.drawRect(0, 0, PAGE_WIDTH_POINTS, PAGE_HEIGHT_POINTS, paintBackground);
                
                int startSample = pageNum * samplesPerPage;
                int samplesThisPage = Math.min(samplesPerPage, totalSamples - startSample);
                
                // These rectangles depend only on constants and secPerPage, so every page gets the
                // same layout.
                Rect region = defineRegion();
                
                Rect[] stripRegions = calculateStripRegions(region, secPerPage);
                
                drawGrid(canvas, region);
                
                drawWaveformData(canvas, stripRegions, rawData, attrData, 
                               startSample, samplesThisPage, sampleRate, adcResolution, secPerPage, adcPerMV);
                
                // A per-page legend wins; pages past the end of legends fall back to the single
                // legend.
                if (pageNum < legends.size()) {
                    drawLegend(canvas, region, legends.get(pageNum));
                } else if (legend != null) {
                    drawLegend(canvas, region, legend);
                }
                
                // Notes come last so their text is not covered by the grid or traces.
                drawItemNotes(canvas, stripRegions, pageNum, secPerPage);
                
                document.finishPage(page);
            }
            
            // Order of choice: the argument, then outputFileName, then a timestamped default name.
            String finalOutputPath = outputPath;
            if (finalOutputPath == null || finalOutputPath.isEmpty()) {
                finalOutputPath = (outputFileName != null && !outputFileName.isEmpty()) 
                    ? outputFileName : getDefaultFileName();
            }
            
            // try-with-resources closes the stream even when writeTo throws; the IOException is
            // caught below and becomes false.
            try (FileOutputStream fos = new FileOutputStream(finalOutputPath)) {
                document.writeTo(fos);
            }
            
            return true;
            
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on the IOException return, releasing the document's pages either
            // way.
            document.close();
        }
    }
    

    /**
     * Draws one list of samples per strip slot, filling slots in order and starting a new page
     * after each eight. Legends and notes are matched to strips by their position in the whole
     * list.
     */
    public boolean printGroup(List<List<AttrVal>> stripsData, 
                             List<List<Byte>> stripsAttr,
                             float sampleRate, int adcResolution, String outputPath) {
        if (stripsData == null || stripsData.isEmpty()) {
            return false;
        }
        
        PdfDocument document = new PdfDocument();
        try {
            int totalStrips = stripsData.size();
            // 13 strips give (13 + 7) / 8 = 2 pages: strips 0–7, then strips 8–12 in slots 0–4 of
            // page 2.
            int pageCount = (totalStrips + STRIP_COUNT - 1) / STRIP_COUNT; // 向上取整
            
            for (int pageNum = 0; pageNum < pageCount; pageNum++) {
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                    PAGE_WIDTH_POINTS, PAGE_HEIGHT_POINTS, pageNum + 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);
                Canvas canvas = page.getCanvas();
                
                canvas.drawRect(0, 0, PAGE_WIDTH_POINTS, PAGE_HEIGHT_POINTS, paintBackground);
                
                Rect region = defineRegion();
                
                int startStrip = pageNum * STRIP_COUNT;
                int stripsThisPage = Math.min(STRIP_COUNT, totalStrips - startStrip);
                
                // Always the 64-second layout, so every page has eight fixed slots however much
                // data a strip holds.
                Rect[] stripRegions = calculateStripRegions(region, SECONDS_PER_PAGE);
               
                // Only filled slots get a border, so unused slots on the last page stay blank.
                drawGridForStrips(canvas, stripRegions, stripsThisPage);
                
                for (int i = 0; i < stripsThisPage; i++) {
                    List<AttrVal> stripData = stripsData.get(startStrip + i);
                    // stripsAttr may be null or shorter than stripsData; strips beyond its end get
                    // null.
                    List<Byte> stripAttr = (stripsAttr != null && stripsAttr.size() > startStrip + i) 
                        ? stripsAttr.get(startStrip + i) : null;
                    
                    // Drawn after the blue border on the same edges, so this bold outline is the
                    // one that shows.
                    canvas.drawRect(stripRegions[i], paintGridBold);
                    
                    drawStripWaveform(canvas, stripRegions[i], stripData, stripAttr, sampleRate, adcResolution);
                    
                    // Global strip index: legends.get(9) labels the second slot on page 2.
                    if (startStrip + i < legends.size()) {
                        drawStripLegend(canvas, stripRegions[i], legends.get(startStrip + i));
                    }
                    
                    if (startStrip + i < itemNotes.size()) {
                        drawStripNote(canvas, stripRegions[i], itemNotes.get(startStrip + i));
                    }
                }
                
                document.finishPage(page);
            }
            
            String finalOutputPath = outputPath;
            if (finalOutputPath == null || finalOutputPath.isEmpty()) {
                // Same fallback order as printOne: argument, then outputFileName, then the default
                // name.
                finalOutputPath = outputFileName.isEmpty() ? getDefaultFileName() : outputFileName;
            }
            
            try (FileOutputStream fos = new FileOutputStream(finalOutputPath)) {
                document.writeTo(fos);
            }
            
            return true;
            
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            document.close();
        }
    }
    
    
    /**
     * Page minus a 10 mm margin on every side: left 236, top 236, right 4961 − 236 = 4725, bottom
     * 7016 − 236 = 6780.
     */
    private Rect defineRegion() {
        int margin = (int)(10 * MM_TO_POINTS); // 10mm = 236 points
        int topMargin = (int)(10 * MM_TO_POINTS);
        int bottomMargin = (int)(10 * MM_TO_POINTS);
        
        return new Rect(
            margin,
            topMargin,
            PAGE_WIDTH_POINTS - margin,
            PAGE_HEIGHT_POINTS - bottomMargin
        );
    }
    
    
    /**
     * Stacks eight full-width strips, starting 7 mm ((int)165.354 = 165) below the region top.
     * Each is 708 units tall and the next starts 826 units lower, so strip i starts at y = 401 +
     * 826 × i. secPerPage does not move them; below 8 it makes stripGroups zero and the division
     * throws ArithmeticException.
     */
    private Rect[] calculateStripRegions(Rect region, int secPerPage) {
        int stripGroups = secPerPage / SECONDS_PER_STRIP;
        int stripsPerGroup = STRIP_COUNT / stripGroups;
        
        Rect[] regions = new Rect[STRIP_COUNT];
        int stripHeight = (int)(STRIP_HEIGHT_MM * MM_TO_POINTS);
        int spacing = (int)(STRIP_SPACING_MM * MM_TO_POINTS);
        int currentY = region.top + (int)(7 * MM_TO_POINTS); // 留出顶部空间
        
        for (int i = 0; i < STRIP_COUNT; i++) {
            regions[i] = new Rect(
                region.left,
                currentY,
                region.right,
                currentY + stripHeight
            );
            currentY += stripHeight + spacing;
        }
        
        return regions;
    }
    
    
    /**
     * Draws a 1 mm line at each step across the region, then redraws every fifth line with the
     * bold paint so the 5 mm lines sit on top. For the 4489-wide region that is 191 vertical lines
     * (0–190 mm), 39 of them bold.
     */
    private void drawGrid(Canvas canvas, Rect region) {
        float smallSquareSize = 1 * MM_TO_POINTS; // 1mm小格
        
        // 粗线坐标缓存
        List<Float> boldXCoords = new ArrayList<>();
        List<Float> boldYCoords = new ArrayList<>();
        
        // 绘制小格（细线）和缓存粗线坐标
        Paint paint = paintGridNormal;
        int col = 0;
        for (float x = region.left; x <= region.right; x += smallSquareSize, col++) {
            canvas.drawLine(x, region.top, x, region.bottom, paint);
            // col counts from the region's own edge, so bold lines fall at 0, 5, 10 … mm from its
            // left.
            if (col % GRID_LARGE_MM == 0) { // 每5mm为大格边框
                boldXCoords.add(x);
            }
        }
        
        int row = 0;
        for (float y = region.top; y <= region.bottom; y += smallSquareSize, row++) {
            canvas.drawLine(region.left, y, region.right, y, paint);
            if (row % GRID_LARGE_MM == 0) {
                boldYCoords.add(y);
            }
        }
        
        // 批量绘制粗线
        Paint boldPaint = paintGridBold;
        for (Float x : boldXCoords) {
            canvas.drawLine(x, region.top, x, region.bottom, boldPaint);
        }
        for (Float y : boldYCoords) {
            canvas.drawLine(region.left, y, region.right, y, boldPaint);
        }
    }
    
    
    /**
     * Only the first stripCount rectangles get a border.
     */
    private void drawGridForStrips(Canvas canvas, Rect[] stripRegions, int stripCount) {
        // 只绘制每条的蓝色边框
        for (int i = 0; i < stripCount; i++) {
            Rect strip = stripRegions[i];
            canvas.drawRect(strip, paintGridStripBorder);
        }
    }
    

    private void drawStripBorders(Canvas canvas, Rect[] stripRegions) {
        for (Rect strip : stripRegions) {
            canvas.drawRect(strip, paintGridStripBorder);
        }
    }
    

    /**
     * Gives strip i the i-th run of SECONDS_PER_STRIP × sampleRate samples (1920 at 240 Hz) from
     * the page's share, stopping at the first empty run. With secPerPage 32 a page holds 7680
     * samples, so only strips 0–3 are drawn.
     */
    private void drawWaveformData(Canvas canvas, Rect[] stripRegions, 
                                 short[] rawData, byte[] attrData, 
                                 int startSample, int sampleCount, float sampleRate, 
                                 int adcResolution, int secPerPage, float adcPerMV) {
        int samplesPerStrip = (int)(SECONDS_PER_STRIP * sampleRate);
        int stripsPerPage = secPerPage / SECONDS_PER_STRIP;
        int samplesThisPage = sampleCount;
        
        for (int stripIndex = 0; stripIndex < STRIP_COUNT; stripIndex++) {
            int stripStartSample = startSample + stripIndex * samplesPerStrip;
            // On a last page of 4640 samples strips 0 and 1 get 1920 each, strip 2 gets 800, and
            // strip 3 gets a negative count and ends the loop.
            int stripSampleCount = Math.min(samplesPerStrip, 
                                           samplesThisPage - stripIndex * samplesPerStrip);
            
            if (stripSampleCount <= 0) break;
            
            drawStripWaveformRaw(canvas, stripRegions[stripIndex], rawData, attrData,
                               stripStartSample, stripSampleCount, sampleRate, adcResolution, adcPerMV);
        }
    }
    

    /**
     * Places sample i at x = left + i × width / 8 / sampleRate. Its offset from the strip's mean
     * becomes a height of 236.22 units (10 mm) per mV, measured up from the strip's centre line.
     * With width 4489 at 240 Hz a sample is 2.34 units wide; with adcPerMV 1000 a value 500 above
     * the mean is drawn 118 units (5 mm) above centre.
     */
    private void drawStripWaveformRaw(Canvas canvas, Rect stripRegion, 
                                    short[] rawData, byte[] attrData,
                                    int startSample, int sampleCount, float sampleRate, 
                                    int adcResolution, float adcPerMV) {
        if (sampleCount <= 0) return;
        
        Path path = new Path();
        boolean started = false;
        
        float pixelsPerSecond = stripRegion.width() / (float)SECONDS_PER_STRIP;
        float pixelsPerSample = pixelsPerSecond / sampleRate;
        float centerY = stripRegion.centerY();
        
        // 计算ADC基线（用平均值作为基线，无数据时取中心值）
        long sum = 0;
        int count = 0;
        // The baseline is the mean of this strip's own samples, so each strip is centred on its
        // own average. Both loops stop at the end of rawData, so a strip that is cut short is
        // averaged only over the samples it has. Samples are signed.
        for (int i = 0; i < sampleCount && (startSample + i) < rawData.length; i++) {
            sum += rawData[startSample + i];
            count++;
        }
        float adcBaseline;
        if (count > 0) {
            adcBaseline = (float)sum / count;
        } else {
            // Only reached when startSample is at or past the end of rawData; the drawing loop
            // then adds no point either, so this value never shows.
            adcBaseline = adcResolution / 2.0f;
        }
        
        // 物理常数与换算
        final float hw_gain = 133.0f;
        final float clin_scalar = 1000.0f / hw_gain;
        final float clean_to_adc = 1.0f / adcPerMV;      // 每ADC单位对应的mV
        final float ecg_grid_option = 236.22f; // 10mm/mV，对应每mV像素数
        // Units per ADC count are 236.22 / adcPerMV, so a larger adcPerMV gives a flatter trace.
        float pixelsPerAdcUnit = clean_to_adc * ecg_grid_option;
        
        for (int i = 0; i < sampleCount && (startSample + i) < rawData.length; i++) {
            // y is clamped to the strip below, so peaks flatten at its edge instead of running
            // into the next strip.
            float x = stripRegion.left + i * pixelsPerSample;
            
            // 读取原始ADC值（有符号）
            int rawADC = rawData[startSample + i];
            
            // 减去基线，并映射到像素
            float y = centerY - (rawADC - adcBaseline) * pixelsPerAdcUnit;
            
            // 限制在条带范围内
            y = Math.max(stripRegion.top, Math.min(stripRegion.bottom, y));
            
            // The first point uses moveTo so the path does not start with a line from the canvas
            // origin.
            if (!started) {
                path.moveTo(x, y);
                started = true;
            } else {
                path.lineTo(x, y);
            }
        }
        
        canvas.drawPath(path, paintWaveform);
    }

    /**
     * Uses the same mapping as drawStripWaveformRaw, but for an AttrVal list, reading the low 16
     * bits of val as an unsigned count from 0 to 65535. The scale comes from adcResolution instead
     * of a caller value: 4096 gives 1024 counts per mV, i.e. about 0.2307 units per count.
     */
    private void drawStripWaveform(Canvas canvas, Rect stripRegion, 
                                  List<AttrVal> stripData, List<Byte> stripAttr,
                                  float sampleRate, int adcResolution) {
        if (stripData == null || stripData.isEmpty()) {
            return;
        }
        
        Path path = new Path();
        boolean started = false;
        
        float pixelsPerSecond = stripRegion.width() / (float)SECONDS_PER_STRIP;
        float pixelsPerSample = pixelsPerSecond / sampleRate;
        float centerY = stripRegion.centerY();
        
        // 计算ADC基线（平均值）
        long sum = 0;
        for (AttrVal av : stripData) {
            sum += (av.val & 0xFFFF);
        }
        // The list is non-empty after the early return, so the division is never by zero.
        float adcBaseline = (float)sum / stripData.size();
        
        // ADC到物理值的转换：每mV对应 adcResolution / 4 个ADC单位，10mm/mV
        float adcPerMV = adcResolution / 4.0f;
        float ecg_grid_option = 236.22f; // 10mm/mV
        float pixelsPerAdcUnit = (1.0f / adcPerMV) * ecg_grid_option;
        
        for (int i = 0; i < stripData.size(); i++) {
            AttrVal av = stripData.get(i);
            float x = stripRegion.left + i * pixelsPerSample;
            
            int rawADC = av.val & 0xFFFF;
            float y = centerY - (rawADC - adcBaseline) * pixelsPerAdcUnit;
            
            // 限制在条带范围内
            y = Math.max(stripRegion.top, Math.min(stripRegion.bottom, y));
            
            if (!started) {
                path.moveTo(x, y);
                started = true;
            } else {
                path.lineTo(x, y);
            }
        }
        
        canvas.drawPath(path, paintWaveform);
    }
    
   
    private void drawLegend(Canvas canvas, Rect region, PrintLegend legend) {
        // Header baseline is 2 mm above the region top (236 − 47.2 → 188). Footer baseline is 5 mm
        // + 1 mm below the bottom (6780 + 141.7 → 6921), still inside the 7016-unit page.
        if (legend == null) return;
        
        float headY = region.top - 2 * MM_TO_POINTS; 
        float footY = region.bottom + 118.11f + MM_TO_POINTS; 
        
        // Draw header (左右分布)
        if (!legend.leftHead.isEmpty()) {
            canvas.drawText(legend.leftHead, region.left, (int)headY, paintText);
        }
        if (!legend.rightHead.isEmpty()) {
            // Right-hand texts are measured and drawn so they end exactly at the region's right
            // edge.
            float textWidth = paintText.measureText(legend.rightHead);
            canvas.drawText(legend.rightHead, region.right - textWidth, (int)headY, paintText);
        }
        
        // Draw footer (左右分布)
        if (!legend.leftFoot.isEmpty()) {
            canvas.drawText(legend.leftFoot, region.left, (int)footY, paintText);
        }
        if (!legend.rightFoot.isEmpty()) {
            float textWidth = paintText.measureText(legend.rightFoot);
            canvas.drawText(legend.rightFoot, region.right - textWidth, (int)footY, paintText);
        }
    }
    
    
    
    /**
     * Draws only the two head texts, in a strip's top corners, inset 1 mm. The baseline is 3 mm +
     * 1 mm below the strip top, so the glyphs start about 1 mm down.
     */
    private void drawStripLegend(Canvas canvas, Rect stripRegion, PrintLegend legend) {
        if (legend == null) return;
        
        float textHeight = paintTextSmall.getTextSize();
        float margin = 1 * MM_TO_POINTS; 
        
        float y = stripRegion.top + textHeight + margin;
        
        // Draw header
        if (!legend.leftHead.isEmpty()) {
            canvas.drawText(legend.leftHead, stripRegion.left + margin, (int)y, paintTextSmall);
        }
        if (!legend.rightHead.isEmpty()) {
            float textWidth = paintTextSmall.measureText(legend.rightHead);
            canvas.drawText(legend.rightHead, 
                          stripRegion.right - textWidth - margin, (int)y, paintTextSmall);
        }
    }
    
    
    /**
     * Splits the eight strips into secPerPage / 8 groups of 8 / (secPerPage / 8) strips each, and
     * puts note number page × groups + g on the first strip of group g. At 64 s that is eight
     * one-strip groups taking notes 8p to 8p + 7. At 32 s it is four two-strip groups with notes
     * on strips 0, 2, 4 and 6.
     */
    private void drawItemNotes(Canvas canvas, Rect[] stripRegions, int pageNum, int secPerPage) {
        int stripsPerPage = secPerPage / SECONDS_PER_STRIP; // 每页note数量
        int stripsPerNote = STRIP_COUNT / stripsPerPage; // 每个note对应的strip数量
        
        for (int noteIndex = 0; noteIndex < stripsPerPage; noteIndex++) {
            int globalNoteIndex = pageNum * stripsPerPage + noteIndex;
            // Ending here also skips the speed/gain label, which is drawn only when the page has a
            // note for its last group.
            if (globalNoteIndex >= itemNotes.size()) break;
            
            int stripIndex = noteIndex * stripsPerNote;
            if (stripIndex >= stripRegions.length) break;
            
            PrintItemNote note = itemNotes.get(globalNoteIndex);
            drawStripNote(canvas, stripRegions[stripIndex], note);
            
            // 在最后一组的最后一条strip右下角绘制走纸速度和增益
            if (noteIndex == stripsPerPage - 1) {
                // The speed printed is the one the trace is drawn at: 8 s over the strip width.
                PrintItemNote speedGainNote = new PrintItemNote("", String.format(Locale.US, " %.1fmm/s  10mm/mV",
                        stripRegions[0].width() / MM_TO_POINTS / SECONDS_PER_STRIP));
                // Goes in the lower, bottom-right slot of the last group's last strip, strip 7 in
                // both the 64 s and 32 s layouts. The 4489-unit width gives 4489 / 23.622 / 8 ≈
                // 23.8mm/s.
                drawStripNote(canvas, stripRegions[stripIndex + stripsPerNote - 1], speedGainNote);
            }
            
            if (enableLeadName && leadsToPrint == 1) {
                // 单导联时，使用printLeadName0
                if (printLeadName0 >= 0 && printLeadName0 < leadNames.length) {
                    // Used as upper text, so the name appears at the top-left of the group's last
                    // strip.
                    PrintItemNote leadNote = new PrintItemNote(
                        leadNames[printLeadName0],
                        "");
                    // 绘制在该组最后一条strip的左上角
                    drawStripNote(canvas, stripRegions[stripIndex + stripsPerNote - 1], leadNote);
                }
            }
        }
    }
    
    
    private void drawStripNote(Canvas canvas, Rect stripRegion, PrintItemNote note) {
        if (note == null) return;
        
        // upper's baseline is 70.866 + 23.622 ≈ 94.5 units below the strip top; lower's is 1 mm
        // above the bottom, right-aligned 1 mm from the right edge.
        float textHeight = paintTextSmall.getTextSize();
        float margin = 1 * MM_TO_POINTS; // 1mm
        
        if (!note.upper.isEmpty()) {
            canvas.drawText(note.upper, stripRegion.left + margin, 
                          stripRegion.top + textHeight + margin, paintTextSmall);
        }
        if (!note.lower.isEmpty()) {
            float textWidth = paintTextSmall.measureText(note.lower);
            canvas.drawText(note.lower, 
                          stripRegion.right - textWidth - margin, 
                          stripRegion.bottom - margin, paintTextSmall);
        }
    }
    
    /**
     * 获取默认文件名（带时间戳）
     */
    private String getDefaultFileName() {
        // A bare file name with no directory, so FileOutputStream resolves it against the
        // process's working directory; the timestamp has one-second resolution.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());
        return "VT_ECG_Report_" + timestamp + ".pdf";
    }
    
    /**
     * 设置网格颜色
     */
    public void setGridColors(int normalColor, int boldColor) {
        // The Paints take their colour only in init, so both the field and the Paint are set for
        // the change to show.
        this.colorGridNormal = normalColor;
        this.colorGridBold = boldColor;
        paintGridNormal.setColor(normalColor);
        paintGridBold.setColor(boldColor);
    }
    
    /**
     * 设置波形颜色
     */
    public void setWaveformColor(int color) {
        // Takes effect on the next trace drawn, since every trace uses paintWaveform.
        this.colorWaveform = color;
        paintWaveform.setColor(color);
    }
    
    /**
     * 设置背景颜色
     */
    public void setBackgroundColor(int color) {
        // Used for the full-page fill each print call paints first.
        this.colorBackground = color;
        paintBackground.setColor(color);
    }

/**
 * Builds one page with a 10 mm header band, a grid area and a 12 mm footer band inside 10 mm
 * margins. The grid area is split into LEAD_COUNT equal strips, each with a 10 mm lead-name column
 * on the left and the trace to its right. For 3 leads the area is 6497 − 472 = 6025 tall, each
 * strip 2008 tall, and the grid ends at 6496.
 */
public boolean printMultiLead(short[][] leadData, float sampleRate, 
                              int adcResolution, String outputPath, float adcPerMV) {
    final String[] LEAD_NAMES = {"I", "II", "III", "aVR", "aVL", "aVF", "V"};
    // The rows given are printed in LEAD_NAMES order, from 3 ("multiple" lead mode: I, II, III) up
    // to 7; extra rows are ignored. A null row draws no
    // trace but still gets its lead name.
    final int LEAD_COUNT = (leadData == null) ? 0 : Math.min(LEAD_NAMES.length, leadData.length);
    // Returns before any PdfDocument is created, so nothing is written.
    if (LEAD_COUNT < 3) {
        return false;
    }
    
    final int MARGIN_LEFT = (int)(10 * MM_TO_POINTS);   // 10mm = 236 points
    final int MARGIN_RIGHT = (int)(10 * MM_TO_POINTS);
    final int MARGIN_TOP = (int)(10 * MM_TO_POINTS);
    final int MARGIN_BOTTOM = (int)(10 * MM_TO_POINTS);
    
    final int HEADER_HEIGHT = (int)(10 * MM_TO_POINTS);
    final int FOOTER_HEIGHT = (int)(12 * MM_TO_POINTS);
    
    final int LEAD_NAME_WIDTH = (int)(10 * MM_TO_POINTS);
    
    final int printAreaLeft = MARGIN_LEFT;
    final int printAreaTop = MARGIN_TOP;
    final int printAreaRight = PAGE_WIDTH_POINTS - MARGIN_RIGHT;
    final int printAreaBottom = PAGE_HEIGHT_POINTS - MARGIN_BOTTOM;
    
    final int ecgAreaTop = printAreaTop + HEADER_HEIGHT;
    final int ecgAreaBottom = printAreaBottom - FOOTER_HEIGHT;
    final int ecgAreaLeft = printAreaLeft;
    final int ecgAreaRight = printAreaRight;
    final int waveformLeft = ecgAreaLeft + LEAD_NAME_WIDTH;
    
    final int totalECGHeight = ecgAreaBottom - ecgAreaTop;
    final int stripHeight = totalECGHeight / LEAD_COUNT;
    // Rounds the grid bottom to a whole number of strips so the grid and the last strip end
    // together; the footer texts are placed from this edge.
    final int adjustedECGBottom = ecgAreaTop + (stripHeight * LEAD_COUNT);
    
    PdfDocument document = new PdfDocument();
    try {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
            PAGE_WIDTH_POINTS, PAGE_HEIGHT_POINTS, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        
        canvas.drawRect(0, 0, PAGE_WIDTH_POINTS, PAGE_HEIGHT_POINTS, paintBackground);
        
        Rect ecgArea = new Rect(ecgAreaLeft, ecgAreaTop, ecgAreaRight, adjustedECGBottom);
        // One grid covers both the name column and the traces.
        drawGridForStrip(canvas, ecgArea);
        
        for (int leadIdx = 0; leadIdx < LEAD_COUNT; leadIdx++) {
            int stripTop = ecgAreaTop + (leadIdx * stripHeight);
            int stripBottom = stripTop + stripHeight;
            
            Rect waveformArea = new Rect(waveformLeft, stripTop, ecgAreaRight, stripBottom);
            
            // A null row becomes an empty array, which skips the trace below but still prints the
            // lead name.
            short[] singleLeadData = (leadData[leadIdx] != null) 
                ? leadData[leadIdx] 
                : new short[0];
            
            if (singleLeadData.length > 0) {
                // Each lead draws its whole array from sample 0 against its own mean; x spacing
                // still assumes 8 s across the 4253-unit trace width.
                drawStripWaveformRaw(canvas, waveformArea, singleLeadData, null, 
                                   0, singleLeadData.length, sampleRate, adcResolution, adcPerMV);
            }
            
            float leadNameX = ecgAreaLeft + 1 * MM_TO_POINTS;
            // Same inset as drawStripNote's upper text: 1 mm from the left, baseline 3 mm + 1 mm
            // below the strip top.
            float leadNameY = stripTop + paintTextSmall.getTextSize() + 1 * MM_TO_POINTS;
            canvas.drawText(LEAD_NAMES[leadIdx], leadNameX, leadNameY, paintTextSmall);
        }
        
        if (legend != null) {
            // 2 mm above the grid, inside the header band: 472 − 47.2 = 424.8.
            float headerY = ecgAreaTop - 2 * MM_TO_POINTS;
            if (!legend.leftHead.isEmpty()) {
                canvas.drawText(legend.leftHead, printAreaLeft, headerY, paintText);
            }
            if (!legend.rightHead.isEmpty()) {
                float textWidth = paintText.measureText(legend.rightHead);
                canvas.drawText(legend.rightHead, printAreaRight - textWidth, headerY, paintText);
            }
        }
        
        // The speed printed is the one the trace is drawn at: 8 s over the trace width.
        String speedGainText = String.format(Locale.US, "%.1fmm/s  10mm/mV",
                (ecgAreaRight - waveformLeft) / MM_TO_POINTS / SECONDS_PER_STRIP);
        // Right-aligned to the grid edge; the trace width 4725 − 472 = 4253 gives 4253 / 23.622 /
        // 8 ≈ 22.5mm/s.
        float textWidth = paintTextSmall.measureText(speedGainText);
        float textX = ecgAreaRight - textWidth;
        // Baseline three quarters into the 283-unit footer (about 212 below the grid), under
        // rightFoot at 0.35 (about 99 below).
        float textY = adjustedECGBottom + FOOTER_HEIGHT * 0.75f;
        canvas.drawText(speedGainText, textX, textY, paintTextSmall);
        
        if (legend != null && legend.rightFoot != null && !legend.rightFoot.isEmpty()) {
            float footY = adjustedECGBottom + FOOTER_HEIGHT * 0.35f;
            float footWidth = paintTextSmall.measureText(legend.rightFoot);
            canvas.drawText(legend.rightFoot, ecgAreaRight - footWidth, footY, paintTextSmall);
        }
        
        document.finishPage(page);
        
        String finalOutputPath = outputPath;
        // outputFileName is not consulted here; only the timestamped default replaces a missing
        // path.
        if (finalOutputPath == null || finalOutputPath.isEmpty()) {
            finalOutputPath = getDefaultFileName();
        }
        
        try (FileOutputStream fos = new FileOutputStream(finalOutputPath)) {
            document.writeTo(fos);
        }
        
        return true;
        
    } catch (IOException e) {
        e.printStackTrace();
        return false;
    } finally {
        document.close();
    }
}

/**
 * Draws the same 1 mm grid as drawGrid, with bold lines every 5 mm, over any rectangle. For three
 * leads in printMultiLead that rectangle is 4489 × 6024 units.
 */
private void drawGridForStrip(Canvas canvas, Rect strip) {
    float smallSquareSize = 1 * MM_TO_POINTS; // 1mm小格
    
    List<Float> boldXCoords = new ArrayList<>();
    List<Float> boldYCoords = new ArrayList<>();
    
    Paint paint = paintGridNormal;
    int col = 0;
    for (float x = strip.left; x <= strip.right; x += smallSquareSize, col++) {
        canvas.drawLine(x, strip.top, x, strip.bottom, paint);
        if (col % GRID_LARGE_MM == 0) { 
            boldXCoords.add(x);
        }
    }
    
    int row = 0;
    for (float y = strip.top; y <= strip.bottom; y += smallSquareSize, row++) {
        canvas.drawLine(strip.left, y, strip.right, y, paint);
        if (row % GRID_LARGE_MM == 0) { 
            boldYCoords.add(y);
        }
    }
    
    Paint boldPaint = paintGridBold;
    for (Float x : boldXCoords) {
        canvas.drawLine(x, strip.top, x, strip.bottom, boldPaint);
    }
    for (Float y : boldYCoords) {
        canvas.drawLine(strip.left, y, strip.right, y, boldPaint);
    }
}
}
