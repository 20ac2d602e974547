/*
 * Keeps a single recording file in a hidden streams folder under app-specific external storage and
 * publishes it to the gallery under DCIM/broadcasts. createTempRecordFile empties the folder and
 * returns a path for the next recording. saveCurrentFileToGallery takes the first file found
 * there, copies it through MediaStore on Android 10 and later or hands it to the legacy path
 * before that, then empties the folder. The folder is therefore expected to hold just that one
 * recording.
 */
package com.soltania.live.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.soltania.live.util.FileUtils;
import com.soltania.live.util.TLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

public class RecordManager {
    /**
     * The leading dot keeps the folder hidden from file browsers that skip dot-names.
     */
    private static String streamsDirName = ".streams";
    private File tempDir;
    private Context context;

    public RecordManager(Context context) {
        this.context = context;
        tempDir = ensureTempDir();
    }

    private File ensureTempDir() {
        // App-specific external storage needs no storage permission to write.
        File streamsDir = new File(context.getExternalFilesDir(null), streamsDirName);

        if (!streamsDir.exists()) {
            streamsDir.mkdirs();
        }

        return streamsDir;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void copyToMediaStore(File file) {
        ContentValues values = new ContentValues();
        // On Android 10 and later, MediaStore places the file under DCIM/broadcasts in shared
        // storage.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_DCIM + "/broadcasts");
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        // DATE_ADDED is in seconds, while DATE_TAKEN is in milliseconds.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
        // IS_PENDING 1 hides the entry from other apps while the bytes are copied; it is cleared
        // to 0 below once they are. If copying fails the entry is removed and the error thrown, so
        // the recording is kept.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();

        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        Uri newObject = resolver.insert(collection, values);

        // Resources close in reverse order, input first, and the output descriptor last.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(newObject, "w");
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
             FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read reports end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resolver.delete(newObject, null, null);
            throw new IllegalStateException(e);
        }

        // The values are cleared so the update changes only IS_PENDING and leaves the other
        // columns as inserted.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(newObject, values, null, null);
    }

    public void clearTempFiles() {
        FileUtils.deleteDir(tempDir);
    }

    public String createTempRecordFile(String prefix) {
        // Any earlier recording is deleted first, then the folder is recreated if missing, so the
        // folder holds at most the file about to be written.
        clearTempFiles();

        // Some locales write dates with slashes, as a broadcast name may; a file name cannot hold them.
        String filename = (prefix + " - " +
                DateFormat.getDateTimeInstance().format(new Date())).replace('/', '-') + ".mp4";

        return new File(ensureTempDir(), filename).getAbsolutePath();
    }

    /**
     * After this, any method that reads context, such as saving or creating the folder, has none
     * to use.
     */
    public void destroy() {
        context = null;
    }

    public String saveCurrentFileToGallery() {
        try {
            // Picks the first entry; an empty or missing folder throws here and is caught,
            // returning null.
            File file = tempDir.listFiles()[0];
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                copyToMediaStore(file);
            } else {
                moveToLegacyGallery(file);
            }

            // Runs only after a successful copy or move; any Throwable, including the
            // IllegalStateException from copyToMediaStore, skips it, so the recording stays for
            // another try.
            clearTempFiles();
            return file.getName();
        } catch (Throwable exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private void moveToLegacyGallery(File file) {
        File broadcastsDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "broadcasts");

        broadcastsDir.mkdirs();

        File dest = new File(broadcastsDir, file.getName());

        FileUtils.renameFile(file.getAbsoluteFile(), dest);

        // Scanning the new path lets the gallery index it; the callback only logs the path and the
        // new row's URI.
        MediaScannerConnection.scanFile(context, new String[] { dest.getAbsolutePath() }, null,
                (path, uri) -> TLogger.LOG("media scanner", "Finished scanning " + path + " New row: " +
                        String.valueOf(uri)));
    }
}
