/*
 * Robolectric shadow for PdfRenderer that loads the whole file into a PDFBox document and answers
 * page count, page size and rendering from it. openPage builds a real PdfRenderer.Page through its
 * non-public constructor, then gives that page's ShadowPage the document and index. The shadowed
 * page constructor does nothing, so set is where a page gets its state.
 */
package com.branoro.vitalsign.print;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;

/** Robolectric has no PDF engine: this shadow reads and renders PdfRenderer's pages with PDFBox. */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private PDDocument doc;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            // The file is read fully into memory, and PDFBox parses it from the bytes.
            doc = Loader.loadPDF(in.readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() {
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) throws Exception {
        Constructor<PdfRenderer.Page> c =
                PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
        c.setAccessible(true);
        // A null renderer is accepted because the shadowed Page constructor ignores its arguments.
        PdfRenderer.Page page = c.newInstance(null, index);
        ((ShadowPage) Shadow.extract(page)).set(doc, index);
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        doc.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument doc;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        void set(PDDocument doc, int index) {
            this.doc = doc;
            this.index = index;
        }

        private PDRectangle box() {
            return doc.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            // Media box sizes are in PDF points and are truncated to int.
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) throws IOException {
            // The scale maps the page width onto the bitmap width, so a 595-point page drawn into
            // a 1190-pixel bitmap renders at scale 2. clip, transform and mode are not used.
            BufferedImage img = new PDFRenderer(doc).renderImage(index, dest.getWidth() / box().getWidth());
            // Only the region both images share is copied, so a taller page is cut off at the
            // bitmap's height.
            int w = Math.min(dest.getWidth(), img.getWidth()), h = Math.min(dest.getHeight(), img.getHeight());
            // getRGB returns ARGB ints row by row with stride w, which is the layout setPixels
            // takes.
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            dest.setPixels(px, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
