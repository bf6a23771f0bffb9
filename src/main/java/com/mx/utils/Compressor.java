/*
 * Recursively walks a directory and writes each file as a zip entry. Directories add only their
 * path prefix to entry names, so empty directories leave no trace.
 */
package com.mx.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Compressor {
    private Compressor() {
    }

    /**
     * Zips every file under srcDirPath into zipFilePath, named by its path below srcDirPath.
     */
    public static void zip(String zipFilePath, String srcDirPath) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath));
        try {
            add(out, new File(srcDirPath), "");
        } finally {
            // Closing writes the archive's central directory, even after a failure.
            out.close();
        }
    }

    private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
        // listFiles is null for a missing or unreadable directory, so a missing source gives an
        // empty zip.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        byte[] buf = new byte[8192];
        for (File f : files) {
            if (f.isDirectory()) {
                // A file in sub/dir becomes the entry "sub/dir/name".
                add(out, f, prefix + f.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + f.getName()));
            FileInputStream in = new FileInputStream(f);
            try {
                int n;
                // read returns −1 at end of file; a non-empty buffer never reads 0.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }
}
