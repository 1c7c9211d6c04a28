/*
 * Shows the result of an export and lets the user share the file or open the downloads view.
 * Callers go through the static start method, which packs the file path, the size and, when the
 * caller is an Activity, its requested orientation into intent extras. onCreate reads those extras
 * back, closes at once if no path was sent, and otherwise fills the name, directory and size
 * fields and wires the two buttons. Sharing hands the file to other apps as a content URI from a
 * FileProvider, with a read grant, rather than as a raw path.
 */
package com.branoro.vitalguarddroid;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;

import java.io.File;

/**
 * Activity to display export result with file path and share options.
 */
public class ExportResultActivity extends AppCompatActivity {

    private static final String TAG = "ExportResultActivity";

    /**
     * Keys shared by start and onCreate; both sides must use the same strings or the extras read
     * back as their defaults.
     */
    private static final String EXTRA_FILE_PATH = "extra_file_path";
    private static final String EXTRA_FILE_SIZE = "extra_file_size";
    private static final String EXTRA_ORIENTATION = "extra_orientation";

    /**
     * Set in onCreate before either button gets its listener, so the handlers only run once a file
     * has been chosen.
     */
    private File mZipFile;

    /**
     * Start this activity with export result details.
     */
    public static void start(Context context, String filePath, long fileSize) {
        Intent intent = new Intent(context, ExportResultActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_FILE_SIZE, fileSize);
        // Only an Activity has a requested orientation to copy; from any other Context the extra
        // is absent and onCreate reads -1.
        if (context instanceof Activity) {
            intent.putExtra(EXTRA_ORIENTATION, ((Activity) context).getRequestedOrientation());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Apply requested orientation
        int orientation = getIntent().getIntExtra(EXTRA_ORIENTATION, -1);
        // -1 marks a missing extra; it is also the value of SCREEN_ORIENTATION_UNSPECIFIED, so
        // skipping the call gives the same result as passing it.
        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }

        setContentView(R.layout.activity_export_result);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.export_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Export Result");
        }

        // Get file path from intent
        String filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
        // The size shown is the number the caller passed, not one measured from the file; a
        // missing extra shows as "0 B".
        long fileSize = getIntent().getLongExtra(EXTRA_FILE_SIZE, 0);

        if (filePath == null) {
            // Returning here skips filling the views and wiring the buttons, so nothing can act on
            // a null file.
            finish();
            return;
        }

        mZipFile = new File(filePath);

        // Populate UI
        TextView tvFileName = findViewById(R.id.tv_file_name);
        TextView tvFilePath = findViewById(R.id.tv_file_path);
        TextView tvFileSize = findViewById(R.id.tv_file_size);

        tvFileName.setText(mZipFile.getName());
        tvFilePath.setText(mZipFile.getParent());
        tvFileSize.setText(formatFileSize(fileSize));

        // Share button
        MaterialButton btnShare = findViewById(R.id.btn_share);
        btnShare.setOnClickListener(v -> shareZip());

        // Open folder button
        MaterialButton btnOpenFolder = findViewById(R.id.btn_open_folder);
        btnOpenFolder.setOnClickListener(v -> openFolder());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow enabled on the toolbar arrives as android.R.id.home; finishing returns to
        // whichever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Share ZIP file via system share sheet.
     */
    private void shareZip() {
        // Checked at tap time because the file can be removed after the screen opened.
        if (mZipFile == null || !mZipFile.exists()) {
            Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority must match a provider declared for the app under this name; getUriForFile
        // throws IllegalArgumentException when the file lies outside the paths that provider is
        // set up to serve.
        Uri fileUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                mZipFile);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("application/zip");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Without this grant the receiving app could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(shareIntent, "Share exported data"));
    }

    /**
     * Opens the file manager at the download directory.
     */
    private void openFolder() {
        // The parent is needed by the fallback message below, so a file with no parent does
        // nothing at all.
        if (mZipFile == null || mZipFile.getParentFile() == null) {
            return;
        }

        try {
            // Try to open file manager at Downloads folder
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open Downloads", e);
            Toast.makeText(this,
                    "File location: " + mZipFile.getParentFile().getAbsolutePath(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Format file size in human-readable format.
     */
    private String formatFileSize(long bytes) {
        // Worked values: 512 gives "512 B", 1536 gives "1.5 KB" (1536 / 1024 = 1.5), and 3145728
        // gives "3.00 MB".
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else {
            return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
        }
    }
}
