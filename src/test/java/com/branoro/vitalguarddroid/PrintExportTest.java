/*
 * Drives MainActivity's print, help and export menu commands in Robolectric and checks the PDF or
 * zip each one produces, plus the share and open-folder actions of the screens they open. start()
 * stores a registered patient and builds the activity with a real SignalService bound to it,
 * reading from a loopback socket. receive() feeds that service sensor frames and pumps the main
 * looper until they are queued. Each test then issues a command code and uses nextStarted() to
 * poll for the activity start that the worker thread posts back. tearDown() closes the activity
 * and the socket.
 */
package com.branoro.vitalguarddroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.branoro.vitalguarddroid.setting.PrefKey;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The menu bar's print (7), help (2) and export (5) commands, and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PrintExportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerSocket receiver;
    private ActivityController<MainActivity> controller;
    private SignalService service;

    /** MainActivity with the real service bound, reading a loopback receiver; patient P7 admitted. */
    private MainActivity start() throws Exception {
        // commit() writes synchronously, so these registration values are in place before
        // MainActivity is created below.
        app.getSharedPreferences("vtguard_reg", 0).edit().putInt("N", SignalServiceTest.N)
                .putInt("R", SignalServiceTest.R).putInt("B", SignalServiceTest.B).putString("Ward", "A")
                .putString("Bed", "01").putString("Patn", "P7").putString("Name", "Lin").commit();
        // Port 0 lets the system pick a free port, with a backlog of 1, bound to loopback only;
        // the chosen port is handed to the service further down.
        receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ShadowEnvironment.addExternalDir("primary");
        // Resolved before the storage root moves, so its parent becomes the root under which
        // Documents and Download sit side by side.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // On a device Documents and Download lie in the external storage root; Robolectric puts them apart.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        // Printed PDFs land under Documents (the share test checks for /external/Documents/), so
        // the folder must exist.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).mkdirs();
        // FileProvider keeps the roots it first resolved, which were another test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is static, so get(null) reads it; setAccessible allows reading a field that is
        // not public.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        service = Robolectric.setupService(SignalService.class);
        // Binding to this component returns this same service's binder, so the activity talks to
        // the instance the test feeds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SignalService.class), service.onBind(new Intent()));
        // Only create() here: onCreate asks for the service to start, and the port extra must be
        // added before onStartCommand runs.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        // The intent the activity passed to startService; if none was sent, putExtra below throws.
        Intent started = shadowOf(app).getNextStartedService();
        started.putExtra("local_tcp_port", receiver.getLocalPort());
        // The start is driven by hand with the amended intent, flags 0 and start id 1.
        service.onStartCommand(started, 0, 1);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;     // the storage permission screen
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Null when start() failed or was never called.
        if (controller != null) controller.pause().stop().destroy();
        if (receiver != null) receiver.close();
    }

    /**
     * Sends frames of 240 samples (0.8 s each) from the sensor over the service's live link; the
     * service takes them on the main thread.
     */
    private void receive(int frames) throws Exception {
        try (Socket peer = SignalServiceTest.liveLink(service, receiver)) {
            OutputStream out = peer.getOutputStream();
            for (int i = 0; i < frames; i++) {
                out.write(SignalServiceTest.frame(i + 1, 72, 18, SignalServiceTest.wave(0), 4, 10));
                // A short pause between writes, so frames arrive one by one.
                Thread.sleep(5);
            }
            // The wait gives up after 10 s without failing, so a shortfall shows up in the
            // caller's assertions instead.
            long end = System.currentTimeMillis() + 10000;
            // Ten frames must yield at least 10 × 240 = 2400 queued samples.
            while (service.getQueuedWave(19200).length < frames * 240 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                // Idling runs the deliveries the service posted to the main thread.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Waits for the worker thread to hand an activity start back to the main thread. */
    private static Intent nextStarted(Activity a) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(a).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Lets a posted startActivity actually run, so the shadow records it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if no activity started within 20 s.
        assertNotNull(next);
        return next;
    }

    private static Uri sharedUri(Activity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Shares go out wrapped in a chooser; the file's Uri is EXTRA_STREAM of the wrapped
        // intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void printsTheReceivedSingleLeadWaveWithThePatientCaption() throws Exception {
        MainActivity main = start();
        receive(10);    // 8 s: the first of the page's eight 8-second strips
        main.onSysMenuCommand(7, 0);
        // The viewer intent names the written PDF in extra_file_path.
        Intent viewer = nextStarted(main);
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        try (PDDocument doc = Loader.loadPDF(new File(viewer.getStringExtra("extra_file_path")))) {
            assertEquals(1, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.contains("Patient: Lin") && text.contains("ID: P7") && text.contains("Ward: A Bed: 01"));
            PDFRenderer renderer = new PDFRenderer(doc);
            // With antialiasing off, trace pixels are pure black, which blackIn counts exactly.
            renderer.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF));
            // Scale 0.1 renders at a tenth of PDFBox's 72 dpi base, giving a small image whose
            // rows 40–111 and 123–194 hold the first two strips.
            BufferedImage page = renderer.renderImage(0, 0.1f);
            assertTrue(blackIn(page, 40, 111) > 400);  // first strip: the trace
            assertEquals(0, blackIn(page, 123, 194));  // second strip: nothing received
        }
    }

    /**
     * Counts pure-black pixels in rows top to bottom − 1 and columns 30–469; the 0xFFFFFF mask
     * drops alpha.
     */
    private static int blackIn(BufferedImage img, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 30; x < 470; x++) if ((img.getRGB(x, y) & 0xFFFFFF) == 0) n++;
        return n;
    }

    @Test
    public void printsTheMultiLeadWaveWithLeadNames() throws Exception {
        // Saved before start(), so the activity reads the multi-lead mode as it is created.
        PreferenceUtils.saveString(app, PrefKey.ECG_LEAD_MODE, "multiple");
        MainActivity main = start();
        receive(10);
        main.onSysMenuCommand(7, 0);
        try (PDDocument doc = Loader.loadPDF(new File(nextStarted(main).getStringExtra("extra_file_path")))) {
            assertEquals(1, doc.getNumberOfPages());
            String text = new PDFTextStripper().getText(doc);
            // A lead name and the gain label appear only on the multi-lead page.
            assertTrue(text, text.contains("Patient: Lin") && text.contains("aVF") && text.contains("10mm/mV"));
        }
    }

    @Test
    public void viewerSharesThePrintedPdfThroughAChooser() throws Exception {
        MainActivity main = start();
        receive(2);
        main.onSysMenuCommand(7, 0);
        Intent intent = nextStarted(main);
        // Built from the same intent, so the viewer opens the file that was just printed.
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Uri uri = sharedUri(viewer);
        assertEquals("com.branoro.vitalguarddroid.fileprovider", uri.getAuthority());
        // The FileProvider path maps the Documents root set up in start() to /external/Documents/.
        assertEquals("/external/Documents/" + new File(intent.getStringExtra("extra_file_path")).getName(), uri.getPath());
    }

    @Test
    public void helpOpensTheQuickGuide() throws Exception {
        MainActivity main = start();
        main.onSysMenuCommand(2, 0);
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, nextStarted(main)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Help", viewer.getTitle());
        // The viewer's list must hold exactly one item.
        assertEquals(1, ((RecyclerView) viewer.findViewById(R.id.pdf_recycler_view)).getAdapter().getItemCount());
        try (PDDocument doc = Loader.loadPDF(new File(viewer.getCacheDir(), "temp_pdf_viewer.pdf"))) { // the copy it shows
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.contains("EXIT - ") && text.contains("press ADMIT, then CONFIRM"));
        }
    }

    @Test
    public void exportZipsTheDataFolderAndSharesIt() throws Exception {
        // Set before start(), so the export finds the storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = start();
        File data = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "vitaldata");
        new File(data, "raw").mkdirs();
        // "hr,72\n" is 6 bytes, the size expected below.
        Files.write(new File(data, "trend.csv").toPath(), "hr,72\n".getBytes());
        Files.write(new File(data, "raw/0101.bin").toPath(), new byte[] {1, 2, 3});
        main.onSysMenuCommand(5, 0);
        Intent result = nextStarted(main);
        File zip = new File(result.getStringExtra("extra_file_path"));
        Map<String, Long> entries = new HashMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            // Records each entry's name and uncompressed size.
            for (ZipEntry e : java.util.Collections.list(z.entries())) entries.put(e.getName(), e.getSize());
        }
        // Map equality also rules out extra entries, such as a separate entry for the raw/ folder.
        assertEquals(Map.of("vitaldata/trend.csv", 6L, "vitaldata/raw/0101.bin", 3L), entries);

        ExportResultActivity screen = Robolectric.buildActivity(ExportResultActivity.class, result).setup().get();
        screen.findViewById(R.id.btn_share).performClick();
        // The zip is shared from Download/VitalData, not from Documents, where its data came from.
        assertEquals("/external/Download/VitalData/" + zip.getName(), sharedUri(screen).getPath());
        screen.findViewById(R.id.btn_open_folder).performClick();
        // The open-folder button starts the system Downloads view.
        assertEquals(android.app.DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
