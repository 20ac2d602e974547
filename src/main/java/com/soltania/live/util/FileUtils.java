/*
 * Small file helpers: a stream copy, a rename, and a recursive delete. None of them returns a
 * value, so callers cannot tell from the result whether the operation succeeded.
 */
package com.soltania.live.util;

import com.google.android.gms.common.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files utils
 */

public class FileUtils {
    /**
     * Copies from into to, replacing its contents; I/O errors are only printed.
     */
    public static void copyFile(File from, File to) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(from);
            fos = new FileOutputStream(to);
            IOUtils.copyStream(fis, fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The streams are closed in finally so that both are released whether or not the copy
            // succeeded.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(fis);
        }
    }

    public static void renameFile(File from, File to) {
        // The boolean result of renameTo is discarded, so a failed rename goes unnoticed.
        from.renameTo(to);
    }

    public static void deleteDir(File dir) {
        try {
            // Children are deleted first because File.delete removes only empty directories. If
            // listFiles returns null, the loop throws, the throwable is caught, and the walk stops
            // silently.
            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                for(File child:children)
                    deleteDir(child);
            }
            dir.delete();
        }
        catch (Throwable ignored) {
        }
    }
}
