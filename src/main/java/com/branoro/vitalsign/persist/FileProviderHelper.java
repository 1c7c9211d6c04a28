package com.branoro.vitalsign.persist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class cho FileProvider operations
 * Dùng để chia sẻ files qua email, cloud storage, etc.
 */
public class FileProviderHelper {

    /**
     * The authority is the package name plus this suffix. It must match the authority of the
     * FileProvider declared in the manifest, or every URI lookup fails.
     */
    private static final String AUTHORITY_SUFFIX = ".fileprovider";

    /**
     * Chuyển File thành content:// URI để chia sẻ
     */
    public static Uri getUriForFile(Context context, File file) {
        String authority = context.getPackageName() + AUTHORITY_SUFFIX;
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority. No caller in this class catches it.
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * Chia sẻ một file
     */
    public static void shareFile(Context context, File file, String title) {
        Uri fileUri = getUriForFile(context, file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType(file));
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The subject is always the same. The title argument only labels the chooser.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VTS Data Export");

        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Chia sẻ nhiều files
     */
    public static void shareMultipleFiles(Context context, List<File> files, String title) {
        ArrayList<Uri> fileUris = new ArrayList<>();

        for (File file : files) {
            Uri uri = getUriForFile(context, file);
            fileUris.add(uri);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // A wildcard type is used because the list can mix CSV, text, binary and other files.
        shareIntent.setType("*/*");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        // One grant flag covers every URI in the EXTRA_STREAM list.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * Mở file với ứng dụng khác
     */
    public static void openFile(Context context, File file) {
        // The URI lookup sits outside the try. A file outside the provider paths therefore throws
        // instead of falling back to sharing.
        Uri fileUri = getUriForFile(context, file);

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(fileUri, getMimeType(file));
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(openIntent);
        } catch (Exception e) {
            // Fallback to share if no app can open the file
            shareFile(context, file, "Share file with...");
        }
    }

    /**
     * Tạo Intent để lưu file (Save As)
     */
    public static Intent createSaveFileIntent(String fileName, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE limits results to documents that can be opened as streams. The caller
        // must launch this intent for a result and write to the returned URI, because nothing is
        // written here.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        return intent;
    }

    /**
     * Xuất toàn bộ dữ liệu VTS
     * Tìm tất cả files dữ liệu (.csv, .txt, .json, .xml, .dat, .log, .bin) trong thư mục dữ liệu
     */
    public static boolean exportDataFiles(Context context, File persistenceRootDir, String title) {
        if (persistenceRootDir == null || !persistenceRootDir.exists()) {
            android.util.Log.e("FileProviderHelper", "Persistence directory does not exist: " +
                    (persistenceRootDir != null ? persistenceRootDir.getAbsolutePath() : "null"));
            return false;
        }

        // Tìm tất cả files dữ liệu trong toàn bộ cây thư mục
        List<File> allFiles = collectAllDataFiles(persistenceRootDir);

        // An existing folder with no matching files counts as failure. This lets
        // exportDataFilesAuto go on to internal storage.
        if (allFiles.isEmpty()) {
            android.util.Log.w("FileProviderHelper", "No data files found in: " + persistenceRootDir.getAbsolutePath());
            return false;
        }

        android.util.Log.i("FileProviderHelper", "Exporting " + allFiles.size() + " file(s) from: " + persistenceRootDir.getAbsolutePath());

        // Chia sẻ các files
        if (allFiles.size() == 1) {
            // A single file goes through ACTION_SEND, so it keeps its own MIME type instead of the
            // wildcard.
            shareFile(context, allFiles.get(0), title);
        } else {
            shareMultipleFiles(context, allFiles, title);
        }

        // True means the chooser was started, not that anything was sent.
        return true;
    }

    /**
     * Auto-detect persistence directory và export dữ liệu
     * Ưu tiên: External Storage > Internal Storage
     */
    public static boolean exportDataFilesAuto(Context context, String title) {
        // Thử external storage trước
        File externalDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and that case falls
        // through to internal storage.
        if (externalDir != null) {
            File vitalDataDir = new File(externalDir, "VitalData");
            if (vitalDataDir.exists() && vitalDataDir.isDirectory()) {
                android.util.Log.i("FileProviderHelper", "Using external VitalData directory");
                // A false result, such as an external folder with no data files, does not stop the
                // internal folder from being tried.
                if (exportDataFiles(context, vitalDataDir, title)) {
                    return true;
                }
            }
        }

        // Fallback: Internal storage (sử dụng FileProvider)
        File internalDir = context.getFilesDir();
        File vitalDataDir = new File(internalDir, "VitalData");
        if (vitalDataDir.exists() && vitalDataDir.isDirectory()) {
            android.util.Log.i("FileProviderHelper", "Using internal VitalData directory");
            return exportDataFiles(context, vitalDataDir, title);
        }

        android.util.Log.e("FileProviderHelper", "No VitalData directory found in external or internal storage");
        return false;
    }

    /**
     * Thu thập đệ quy tất cả files dữ liệu trong thư mục
     */
    private static List<File> collectAllDataFiles(File directory) {
        List<File> fileList = new ArrayList<>();

        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return fileList;
        }

        File[] files = directory.listFiles();
        // listFiles returns null on an I/O error or denied access. Such a folder adds nothing
        // instead of aborting the walk.
        if (files == null) return fileList;

        for (File file : files) {
            // Every nested level is walked. Files appear in listFiles order, which is not sorted.
            if (file.isDirectory()) {
                // Đệ quy vào subdirectories
                fileList.addAll(collectAllDataFiles(file));
            } else if (file.isFile() && isDataFile(file)) {
                fileList.add(file);
            }
        }

        return fileList;
    }

    /**
     * Kiểm tra xem file có phải là file dữ liệu không
     */
    private static boolean isDataFile(File file) {
        // Lowercasing makes the match case-insensitive, so "LOG.TXT" counts.
        String name = file.getName().toLowerCase();
        return name.endsWith(".csv") ||
               name.endsWith(".txt") ||
               name.endsWith(".json") ||
               name.endsWith(".xml") ||
               name.endsWith(".dat") ||
               name.endsWith(".log") ||
               name.endsWith(".bin");
    }

    /**
     * Xác định MIME type dựa trên file extension
     */
    private static String getMimeType(File file) {
        String name = file.getName().toLowerCase(java.util.Locale.ROOT);
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".csv")) return "text/csv";
        if (name.endsWith(".txt")) return "text/plain";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".xml")) return "application/xml";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        return "*/*";
    }
}
