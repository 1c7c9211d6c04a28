/*
 * Robolectric shadow that backs PdfDocument with a PDFBox PDDocument. startPage adds a PDPage of
 * the PageInfo's size and returns a real PdfDocument.Page whose canvas is a PdfBoxCanvas writing
 * into that page's content stream. finishPage closes the stream, writeTo saves the document and
 * close releases it. A page's drawing must go between its startPage and finishPage, and pages must
 * be finished before writeTo so their content streams are complete when saved.
 */
package com.branoro.vitalsign.print;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;

/**
 * Robolectric has no PDF engine: this shadow writes PdfDocument's pages with PDFBox. A page's
 * canvas turns the lines, rects, paths and text drawn on it into PDF operators.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * One PDDocument per shadowed PdfDocument, created in __constructor__ and used by every later
     * call.
     */
    private PDDocument doc;

    @Implementation
    protected void __constructor__() {
        // Stands in for PdfDocument's own constructor, so no native document is created.
        doc = new PDDocument();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
        PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        doc.addPage(page);
        // Page's constructor is not public, so reflection is used to build a Page around this
        // canvas.
        Constructor<PdfDocument.Page> c = PdfDocument.Page.class
                .getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
        c.setAccessible(true);
        // The page height is passed so the canvas can flip y: Android's y grows down from the top,
        // while PDF's grows up from the bottom.
        return c.newInstance(new PdfBoxCanvas(new PDPageContentStream(doc, page), info.getPageHeight()), info);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        ((PdfBoxCanvas) page.getCanvas()).out.close();
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Saves every page added so far into the given stream.
        doc.save(out);
    }

    @Implementation
    protected void close() throws IOException {
        doc.close();
    }

    /**
     * Helvetica is one of the standard 14 fonts and needs no embedded font file; it is used for
     * all text, whatever the Paint's typeface.
     */
    private static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);

    static class PdfBoxCanvas extends Canvas {
        final PDPageContentStream out;
        private final int height;

        PdfBoxCanvas(PDPageContentStream out, int height) {
            this.out = out;
            this.height = height;
        }

        /** Sets the paint's colour and width, then builds the path and fills or strokes it. */
        private void paint(Paint p, PathBuilder path) {
            // Alpha is dropped and each RGB channel is scaled to 0..1; 0xFF808080 becomes about
            // 0.502 for each.
            int c = p.getColor();
            float r = Color.red(c) / 255f, g = Color.green(c) / 255f, b = Color.blue(c) / 255f;
            try {
                out.setStrokingColor(r, g, b);
                out.setNonStrokingColor(r, g, b);
                out.setLineWidth(p.getStrokeWidth());
                // The path is added only after colour and width are set; Paint.Style.FILL fills
                // it, and every other style strokes it.
                path.build();
                if (p.getStyle() == Paint.Style.FILL) out.fill();
                else out.stroke();
            } catch (IOException e) {
                // IOException is wrapped because the Canvas methods overridden here cannot throw
                // checked exceptions.
                throw new UncheckedIOException(e);
            }
        }

        interface PathBuilder {
            void build() throws IOException;
        }

        @Override
        public void drawRect(float l, float t, float r, float b, Paint p) {
            // PDF rectangles start at the bottom-left: Android (10, 20, 110, 70) on an 842-high
            // page becomes addRect(10, 772, 100, 50).
            paint(p, () -> out.addRect(l, height - b, r - l, b - t));
        }

        @Override
        public void drawRect(Rect r, Paint p) {
            // The Rect's int sides widen to floats and go through the float overload.
            drawRect(r.left, r.top, r.right, r.bottom, p);
        }

        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
            paint(p, () -> {
                out.moveTo(x0, height - y0);
                out.lineTo(x1, height - y1);
            });
        }

        @Override
        public void drawPath(Path path, Paint p) {
            // approximate gives (fraction, x, y) triples; an unchanged fraction starts a contour.
            float[] pts = path.approximate(0.5f);
            paint(p, () -> {
                for (int i = 0; i < pts.length; i += 3) {
                    // The first point always opens a contour, and every y is flipped against the
                    // page height.
                    if (i == 0 || pts[i] == pts[i - 3]) out.moveTo(pts[i + 1], height - pts[i + 2]);
                    else out.lineTo(pts[i + 1], height - pts[i + 2]);
                }
            });
        }

        @Override
        public void drawText(String text, float x, float y, Paint p) {
            try {
                // Each call opens its own text object and sets font and colour inside it.
                // Android's y is the text baseline, which matches PDF's text origin, so flipping
                // it is the only conversion needed.
                out.beginText();
                out.setFont(FONT, p.getTextSize());
                out.setNonStrokingColor(Color.red(p.getColor()) / 255f, Color.green(p.getColor()) / 255f,
                        Color.blue(p.getColor()) / 255f);
                out.newLineAtOffset(x, height - y);
                out.showText(text);
                out.endText();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
