/*
 * Bundles files into one AES-encrypted zip at a fixed destination, with a separate password for
 * each entry. Callers register files under entry paths with add, which stores file and password in
 * two maps keyed by that path, then call archive once. Archive blocks further adds, opens an
 * AesZipOutputStream over the destination and passes each entry to archiveImpl. That method
 * applies the optional filter, then writes either an empty directory entry or the file's bytes.
 */
package net.evnono.aeszip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.ZipEntry;

public class AesZipBasicEncrypter {

  private File _destination;

  public static int METHOD_DEFAULT = ZipEntry.DEFLATED;

  private final HashMap<String, File> _filesToBeArchived;
  private final HashMap<String, String> _passwords;
  private boolean _inArchiving = false;

  private FileFilter _fileFilter;

  private static final String MESSAGE_INVALID_DESTINATION =
      "'destination' is null or a directory. 'destination' should not be a directory.";

  private static final String MESSAGE_ALREADY_ARCHIVING =
      "you can not add a file because already archiving.";

  private static final int BUFFER_SIZE = 1024 * 16;

  public AesZipBasicEncrypter(File destination) {
    // A missing path passes this check; only an existing directory is rejected.
    if (destination == null || destination.isDirectory()) {
      throw new IllegalArgumentException(MESSAGE_INVALID_DESTINATION);
    }

    _destination = destination;
    _filesToBeArchived = new HashMap<String, File>();
    _passwords = new HashMap<String, String>();
  }

  public void setFileFilter(FileFilter fileFilter) {
    _fileFilter = fileFilter;
  }

  public void add(String zipEntryPath, File f, String password) {

    if (_inArchiving) {
      throw new IllegalStateException(MESSAGE_ALREADY_ARCHIVING);
    }

    // Reusing a path replaces both its file and its password, so the two maps keep the same keys.
    _filesToBeArchived.put(zipEntryPath, f);
    _passwords.put(zipEntryPath, password);
  }

  public void archive() throws IOException {
    // The flag is never cleared, so add throws even after archiving finishes.
    _inArchiving = true;

    AesZipOutputStream outputStream = null;
    try {
      outputStream = new AesZipOutputStream(new FileOutputStream(_destination));

      // HashMap order is unspecified, so entries may not appear in the order they were added.
      for (String entryName : _filesToBeArchived.keySet()) {
        archiveImpl(outputStream, _filesToBeArchived.get(entryName), entryName,
            _passwords.get(entryName).getBytes("UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } finally {
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

  private void archiveImpl(AesZipOutputStream out, File f, String zipEntryPath, byte[] password)
      throws IOException {

    // A rejected file gets no entry at all.
    if (_fileFilter != null && !_fileFilter.accept(f)) {
      return;
    }

    // Directories get a trailing slash, so "docs" becomes "docs/" while "docs/" stays as is.
    AesZipEntry zipEntry = new AesZipEntry(
        zipEntryPath + (f.isDirectory() && !zipEntryPath.endsWith("/") ? "/" : ""), password);

    zipEntry.setActualCompressionMethod(METHOD_DEFAULT);

    zipEntry.setTime(new Date().getTime());
    out.putNextZipEntry(zipEntry);
    // A directory entry carries no data, and its contents are not added.
    if (f.isDirectory()) {
      return;
    }

    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(f));
      int len;
      byte[] buf = new byte[BUFFER_SIZE];
      // Reads up to 16 KB at a time and writes only the len bytes read, until read returns -1.
      len = in.read(buf, 0, BUFFER_SIZE);
      while (len != -1) {
        out.write(buf, 0, len);
        len = in.read(buf, 0, BUFFER_SIZE);
      }
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

  }

}
