/*
 * Holds what AesZipOutputStream needs for each entry beyond a plain ZipEntry: the password bytes
 * and the compression method of the data before encryption.
 */
package net.evnono.aeszip;

import java.util.zip.ZipEntry;

public class AesZipEntry extends ZipEntry {

  /**
   * Kept as the caller's array, not a copy, so changes to that array before the entry is written
   * change the derived key.
   */
  private final byte[] _password;

  // 0 = stored, 8 = deflate; the method of the data before it is encrypted.
  private int _actualCompressionMethod;

  public AesZipEntry(String name, byte[] password) {
    super(name);
    _password = password;
  }

  public byte[] getPassword() {
    return _password;
  }

  public int getActualCompressionMethod() {
    return _actualCompressionMethod;
  }

  public void setActualCompressionMethod(int actualCompressionMethod) {
    _actualCompressionMethod = actualCompressionMethod;
  }

}
