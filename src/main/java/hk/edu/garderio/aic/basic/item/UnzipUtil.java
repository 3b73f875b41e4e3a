/*
 * Extracts a zip file into a destination folder, one entry at a time. Each entry path is resolved
 * to canonical form and must stay inside the destination's canonical path. Files are streamed out
 * in 80 kB chunks, and directory entries are created as needed. unzip returns true when the loop
 * finishes, and false at the first rejected entry, failed mkdirs or any exception; entries written
 * before a failure stay on disk.
 */
package hk.edu.garderio.aic.basic.item;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtil {

    private final String zipFilePath;
    private final String outputDestinationPath;
    private final int BUFFER_SIZE = 80 * 1024; // 80 kB

    public UnzipUtil(String zipFilePath, String outputDestinationPath) {
        this.zipFilePath = zipFilePath;
        this.outputDestinationPath = outputDestinationPath;
    }

    public boolean unzip() {
        final String canonicalPath;
        try {
            canonicalPath = new File(outputDestinationPath).getCanonicalPath();
            try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
                ZipEntry entry;
                while ((entry = zipIn.getNextEntry()) != null) {
                    File newFile = new File(outputDestinationPath, entry.getName());
                    final String canonicalName = newFile.getCanonicalPath();
                    // reject entries that would land outside the destination folder
                    if (!canonicalName.equals(canonicalPath)
                            && !canonicalName.startsWith(canonicalPath + File.separator)) {
                        Log.e("UnzipUtil", "Cannot unzip '" + entry.getName() + "' due to security exception");
                        return false;
                    } else if (!entry.isDirectory()) {
                        // Writes to the canonical path checked above; the parent folder must
                        // already exist, because only directory entries create folders, and a
                        // missing parent throws, which makes unzip return false.
                        try (FileOutputStream output = new FileOutputStream(canonicalName)) {
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int len;
                            while ((len = zipIn.read(buffer)) != -1) {
                                output.write(buffer, 0, len);
                            }
                        }
                        zipIn.closeEntry();
                    } else if (!newFile.exists() && !newFile.mkdirs()) {
                        return false;
                    }
                }
            }
        } catch (Exception ignore) {
            return false;
        }
        return true;
    }
}
