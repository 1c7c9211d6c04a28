/*
 * Displays a PDF as a vertical list of page images, with a toolbar that can share the file. The
 * static starters pack a file path or asset path, a title and the caller's requested orientation
 * into the Intent. onCreate opens the document into a PdfRenderer, reading a file path before an
 * asset path and finishing on any failure. Once the list has been laid out, an adapter renders
 * each page to a bitmap on demand. The renderer and its descriptor stay open for the activity's
 * lifetime and are closed in onDestroy.
 */
package com.branoro.vitalguarddroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PdfViewerActivity extends AppCompatActivity {
    private static final String TAG = "PdfViewerActivity";
    private static final String EXTRA_ASSET_PATH = "extra_asset_path";
    private static final String EXTRA_FILE_PATH = "extra_file_path";
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_ORIENTATION = "extra_orientation";

    /**
     * Opens a PDF bundled in the app's assets; it is copied to the cache before rendering because
     * PdfRenderer needs a seekable file descriptor.
     */
    public static void start(Context context, String assetPath, String title) {
        Intent intent = new Intent(context, PdfViewerActivity.class);
        intent.putExtra(EXTRA_ASSET_PATH, assetPath);
        intent.putExtra(EXTRA_TITLE, title);
        copyOrientation(context, intent);
        context.startActivity(intent);
    }

    public static void startFromFile(Context context, String filePath, String title) {
        Intent intent = new Intent(context, PdfViewerActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_TITLE, title);
        copyOrientation(context, intent);
        context.startActivity(intent);
    }

    /**
     * Only an Activity has a requested orientation, so other contexts add no extra and the viewer
     * keeps its default.
     */
    private static void copyOrientation(Context context, Intent intent) {
        if (context instanceof Activity) {
            intent.putExtra(EXTRA_ORIENTATION, ((Activity) context).getRequestedOrientation());
        }
    }

    private PdfRenderer mPdfRenderer;
    private ParcelFileDescriptor mFileDescriptor;
    private File mPdfFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the missing-extra default and also equals SCREEN_ORIENTATION_UNSPECIFIED, so
        // skipping it changes nothing.
        int orientation = getIntent().getIntExtra(EXTRA_ORIENTATION, -1);
        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }
        setContentView(R.layout.activity_pdf_viewer);

        Toolbar toolbar = findViewById(R.id.pdf_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Sets the toolbar's top padding to the status bar height each time insets are dispatched,
        // replacing rather than adding to the previous top padding.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), v.getPaddingBottom());
            return windowInsets;
        });

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }

        String filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        String assetPath = getIntent().getStringExtra(EXTRA_ASSET_PATH);

        // A file path wins when both extras are present; with neither, or if opening throws, the
        // activity finishes before the list is set up, so the adapter never sees a null renderer.
        try {
            if (filePath != null) {
                openPdfFromFile(filePath);
            } else if (assetPath != null) {
                openPdfFromAssets(assetPath);
            } else {
                Log.e(TAG, "No PDF path provided");
                finish();
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to open PDF: " + e.getMessage(), e);
            finish();
            return;
        }

        RecyclerView recyclerView = findViewById(R.id.pdf_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The RecyclerView width is 0 until its first layout pass; posting delays creating the
        // adapter until after that pass, with the screen width as a fallback.
        recyclerView.post(() -> {
            int availableWidth = recyclerView.getWidth();
            if (availableWidth == 0)
                availableWidth = getResources().getDisplayMetrics().widthPixels;

            recyclerView.setAdapter(new PdfPageAdapter(mPdfRenderer, availableWidth));
        });
    }

    private void openPdfFromAssets(String assetPath) throws IOException {
        // One fixed cache name is used, so each asset open overwrites the previous copy; the copy
        // is also what sharePdf later hands out.
        File localPdf = new File(getCacheDir(), "temp_pdf_viewer.pdf");
        try (InputStream is = getAssets().open(assetPath);
                FileOutputStream fos = new FileOutputStream(localPdf)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        }
        mPdfFile = localPdf;
        mFileDescriptor = ParcelFileDescriptor.open(localPdf, ParcelFileDescriptor.MODE_READ_ONLY);
        mPdfRenderer = new PdfRenderer(mFileDescriptor);
    }

    private void openPdfFromFile(String filePath) throws IOException {
        File file = new File(filePath);
        // The explicit check gives onCreate a readable IOException to log instead of a failure
        // from ParcelFileDescriptor.open.
        if (!file.exists()) {
            throw new IOException("PDF file not found: " + filePath);
        }
        mPdfFile = file;
        mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        mPdfRenderer = new PdfRenderer(mFileDescriptor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdf_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_share) {
            sharePdf();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sharePdf() {
        if (mPdfFile != null && mPdfFile.exists()) {
            // FileProvider needs a provider registered under this authority whose configured paths
            // include the file, otherwise getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(
                    this,
                    getApplicationId() + ".fileprovider",
                    mPdfFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            // Without this flag the receiving app could not open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share PDF"));
        } else {
            Log.e(TAG, "No PDF file to share");
        }
    }

    private String getApplicationId() {
        return getApplicationContext().getPackageName();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The renderer is closed before the descriptor it reads from; both can be null when
        // onCreate finished early.
        if (mPdfRenderer != null) {
            mPdfRenderer.close();
        }
        if (mFileDescriptor != null) {
            try {
                mFileDescriptor.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing file descriptor", e);
            }
        }
    }

    /**
     * RecyclerView Adapter that renders each PDF page to a Bitmap.
     * Each page view starts fit-to-width. User can pinch-zoom/pan each page
     * independently via ZoomableImageView.
     */
    private static class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.PageViewHolder> {
        private final PdfRenderer pdfRenderer;
        private final int parentWidth;

        PdfPageAdapter(PdfRenderer pdfRenderer, int parentWidth) {
            this.pdfRenderer = pdfRenderer;
            this.parentWidth = parentWidth;
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ZoomableImageView imageView = new ZoomableImageView(parent.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new PageViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            // PdfRenderer allows only one open page at a time, which is why the page is closed as
            // soon as rendering is done.
            PdfRenderer.Page page = pdfRenderer.openPage(position);
            float aspectRatio = (float) page.getHeight() / page.getWidth();

            // Render at 2x parent width for sharpness
            int renderWidth = Math.min(parentWidth * 2, 4096);
            // Example: parent width 1080 gives 2160 x 3056 for an A4 page (ratio about 1.415),
            // 6.6M pixels, under the cap. Parent width 2000 gives 4000 x 5660, 22.6M pixels, so
            // scale = sqrt(8M/22.6M) ≈ 0.594 and the result is 2377 x 3364.
            int renderHeight = (int) (renderWidth * aspectRatio);
            // Caps each bitmap at 8M pixels, about 32 MB in ARGB_8888; scaling both sides by the
            // square root of the ratio keeps the page's aspect ratio.
            long maxPixels = 8_000_000;
            if ((long) renderWidth * renderHeight > maxPixels) {
                float scale = (float) Math.sqrt((double) maxPixels / ((long) renderWidth * renderHeight));
                renderWidth = (int) (renderWidth * scale);
                renderHeight = (int) (renderHeight * scale);
            }

            Bitmap bitmap = Bitmap.createBitmap(renderWidth, renderHeight, Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Set view height to fit parent width while maintaining aspect ratio
            int itemHeight = (int) (parentWidth * aspectRatio);
            page.close();

            // Reset zoom state BEFORE setting new bitmap
            ViewGroup.LayoutParams lp = holder.imageView.getLayoutParams();
            // The row height follows the display width, not the render width, so the larger bitmap
            // is shown scaled down to fit the row.
            lp.height = itemHeight;
            holder.imageView.setLayoutParams(lp);
            holder.imageView.resetZoom();

            holder.imageView.setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            // One list item per PDF page, so positions map directly to page indices for openPage.
            return pdfRenderer.getPageCount();
        }

        static class PageViewHolder extends RecyclerView.ViewHolder {
            /**
             * Keeps a typed reference so binding can call resetZoom without casting itemView.
             */
            final ZoomableImageView imageView;

            PageViewHolder(ZoomableImageView itemView) {
                super(itemView);
                this.imageView = itemView;
            }
        }
    }
}
