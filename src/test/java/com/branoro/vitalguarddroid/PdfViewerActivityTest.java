/*
 * Checks that PdfViewerActivity opens a report that VTPdfPrinter has just written and shows one
 * page per item in a RecyclerView. A 100 second trace at 64 seconds a page gives two pages. The
 * viewer is launched through startFromFile from a plain host activity, and the intent it starts is
 * captured and replayed.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.branoro.vitalsign.print.VTPdfPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only to call startFromFile, so the started intent can be captured from its shadow.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private PdfViewerActivity open(Intent intent) {
        ActivityController<PdfViewerActivity> c = Robolectric.buildActivity(PdfViewerActivity.class, intent);
        // visible() attaches the window, so the RecyclerView lays out and binds its first page.
        c.setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private File printed(int seconds) {
        // 300 samples a second; 100 seconds becomes 30000 samples, which splits into two pages.
        short[] wave = new short[300 * seconds];    // 64 s a page
        // Each second starts with 12 raised samples followed by zeros, giving one pulse per
        // second.
        for (int i = 0; i < wave.length; i++) wave[i] = (short) (i % 300 < 12 ? 1700 : 0);
        File pdf = new File(app.getExternalFilesDir(null), "ECG_Report.pdf");
        // Writes to the app's external files directory; the test stops here if printing reports
        // failure.
        assertTrue(new VTPdfPrinter().printOne(wave, 300, 4096, pdf.getPath(), 1743f));
        return pdf;
    }

    @Test
    public void opensAPrintedReportAndPagesThrough() {
        PdfViewerActivity.startFromFile(host, printed(100).getPath(), "ECG Report");
        PdfViewerActivity viewer = open(shadowOf(host).getNextStartedActivity());

        RecyclerView pages = viewer.findViewById(R.id.pdf_recycler_view);
        assertEquals("ECG Report", viewer.getTitle());
        // One adapter item per page.
        assertEquals(2, pages.getAdapter().getItemCount());
        ZoomableImageView first = (ZoomableImageView) pages.getLayoutManager().findViewByPosition(0);
        Bitmap page = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // Page bitmaps are taller than they are wide.
        assertTrue(page.getHeight() > page.getWidth());
        pages.scrollToPosition(1);
        // The second page is only bound after the scroll has been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pages.getLayoutManager().findViewByPosition(1));
    }
}
