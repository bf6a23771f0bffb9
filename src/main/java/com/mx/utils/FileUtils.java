package com.mx.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes dir and everything under it; a null or missing dir is left alone.
     */
    public static void deleteDir(File dir) {
        if (dir == null)
            return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                deleteDir(f);
            }
        }
        dir.delete();
    }

    /**
     * Writes content as UTF-8 to path, replacing the file and making its parent directories.
     */
    public static void saveFile(String content, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Closes c, if any; a failure to close is only printed.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
