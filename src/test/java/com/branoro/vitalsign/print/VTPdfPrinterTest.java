package com.branoro.vitalsign.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VTPdfPrinterTest {
    private final File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.pdf");

    private static short[] sine(int n, double amplitude) {
        short[] d = new short[n];
        for (int i = 0; i < n; i++) d[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * i / 300.0));
        return d;
    }

    private static VTPdfPrinter printer() {
        VTPdfPrinter p = new VTPdfPrinter();
        p.setLegend(new VTPdfPrinter.PrintLegend("Patient: Ann", "ID: P7", "Ward: W1 Bed: 3", "Date: today"));
        return p;
    }

    @Test
    public void signedSamplesStayAroundTheBaseline() throws Exception {
        // 0.5 mV at 1743 ADC/mV swings 5 mm (118 units) about a strip's middle; read unsigned,
        // the negative half was clipped to the strip's top and its positive half to the bottom.
        assertTrue(printer().printOne(sine(2400, 871), 300, 4096, pdf.getPath(), 1743f));
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            // Without antialiasing a thin trace is drawn one pixel wide in its own colour, black.
            renderer.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF));
            BufferedImage img = renderer.renderImage(0, 0.1f);
            int top = Integer.MAX_VALUE, bottom = 0;
            for (int y = 40; y < 111; y++)      // the first strip: 401..1109 units
                for (int x = 30; x < 470; x++)
                    if ((img.getRGB(x, y) & 0xFFFFFF) == 0) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
            assertTrue(top + ".." + bottom, top >= 60 && bottom <= 91 && top < bottom);
        }
    }

    @Test
    public void multiLeadPrintsThreeLeadsAtTheLabelledSpeed() throws Exception {
        short[][] leads = {sine(2400, 500), sine(2400, 900), sine(2400, 400)};
        assertTrue(printer().printMultiLead(leads, 300, 4096, pdf.getPath(), 1743f));
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.contains("II") && text.contains("III") && text.contains("Patient: Ann"));
            // 8 s of trace span the page less 10 mm margins and a 10 mm lead-name column.
            float mmPerSecond = (4961 - 3 * (int) (10 * 23.622f)) / 23.622f / 8;
            assertTrue(text, text.contains(String.format(java.util.Locale.US, "%.1fmm/s", mmPerSecond)));
        }
    }
}
