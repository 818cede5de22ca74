/*
 * Writes a flat zip archive from a list of files and extracts an archive into a directory.
 * zipFiles copies each file through one shared 8 KB buffer into an entry named by the file's bare
 * name, so folders are not kept. unzipFiles reads the entries in order, skips names with a ".."
 * segment, creates directory entries and copies file entries through a 2 KB buffer.
 */
package com.mitarel.randomringtonesmanager.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip Utility methods
 */
public class ZipUtils {



  // constants
  private static final String TAG = "ZipUtil";

  /**
   * Returns true once every file is written; any I/O failure is thrown. Two files with the same
   * name make ZipOutputStream throw on the duplicate entry.
   */
  public static boolean zipFiles(String zipFilePath, File[] files) throws IOException {
    File zipFile = new File(zipFilePath);
    File zipFileFolder = zipFile.getParentFile();
    if (!(zipFileFolder.exists())) {
      boolean mkdirsResult = zipFileFolder.mkdirs();
      Log.d(TAG, "mkdirs result: " + mkdirsResult);
    }
    // Overwrites an existing file
    FileOutputStream fos = new FileOutputStream(zipFilePath);
    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));

    int BUFFER = 8192;
    byte data[];
    data = new byte[BUFFER];

    try {
      for (int i = 0; i < files.length; i++) {
        Log.v("Compress", "Adding: " + files[i]);
        FileInputStream fis = new FileInputStream(files[i]);
        try (BufferedInputStream bis = new BufferedInputStream(fis, BUFFER)) {
          // Only the file name is kept, so "/a/b/x.mp3" becomes the entry "x.mp3".
          ZipEntry ze = new ZipEntry(files[i].getName());
          zos.putNextEntry(ze);
          int count;
          while ((count = bis.read(data, 0, BUFFER)) != -1) {
            zos.write(data, 0, count);
          }
        }
      }
    } finally {
      // Closing writes the archive's central directory and closes the file stream; without it the
      // zip cannot be read.
      zos.close();
    }
    return true;
  }

  public static boolean unzipFiles(String inputZipFilePath, String destinationDirPath) {
    try (ZipInputStream zin = new ZipInputStream(new FileInputStream(inputZipFilePath))) {
      ZipEntry ze;
      while ((ze = zin.getNextEntry()) != null) {
        Log.v("Decompress", "Unzipping " + ze.getName());

        // never write outside the destination
        if (escapesDestination(ze.getName())) {
          Log.w("Decompress", "Skipping unsafe entry " + ze.getName());
          continue;
        }

        if (ze.isDirectory()) {
          ensureDirectory(ze.getName(), destinationDirPath);
          continue;
        }

        byte[] buffer = new byte[2048];

        // Plain concatenation: destinationDirPath must end with a separator, e.g. "/out/" +
        // "a.mp3". A nested entry needs its folder to exist already, for instance from an earlier
        // directory entry.
        FileOutputStream fout = new FileOutputStream(destinationDirPath + ze.getName());
        try (BufferedOutputStream bufout = new BufferedOutputStream(fout, buffer.length)) {
          int size;
          while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
            bufout.write(buffer, 0, size);
          }

          bufout.flush();
        }

        zin.closeEntry();
      }
      return true;
    } catch (Exception e) {
      Log.e("Decompress", "unzip", e);
      return false;
    }
  }

  private static boolean escapesDestination(String entryName) {
    // Splits on both "/" and "\", so "a/../b" and "a\..\b" are rejected but "..a" is not.
    for (String part : entryName.split("[/\\\\]")) {
      if (part.equals("..")) {
        return true;
      }
    }
    return false;
  }

  private static void ensureDirectory(String entryName, String destinationDirPath) {
    File f = new File(destinationDirPath + entryName);

    if (!f.isDirectory()) {
      f.mkdirs();
    }
  }

}
