/*
 * Writes a ZIP archive in one pass. putNextZipEntry closes any open entry and writes the local
 * header; write passes the bytes through CRC-32, an optional raw deflater, AES counter-mode
 * encryption and HMAC-SHA1; close finishes the last entry, then writes one central header for each
 * recorded entry and the end record. Each putNextZipEntry call rebuilds the per-entry state, while
 * _position, _entries and _offsets span the whole archive. All output goes through writeOut. write
 * needs an open entry, and close must be the last call.
 */
package net.evnono.aeszip;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.evnono.rfc2898.Pbkdf2;

/**
 * Writes a ZIP archive whose file entries are encrypted in the WinZip AES format (AE-1, AES-256),
 * each with the password of its own entry. Directory entries are written plain and empty.
 */
public class AesZipOutputStream extends OutputStream {

  private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
  private static final int DATA_DESCRIPTOR_SIGNATURE = 0x08074b50;
  private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
  private static final int END_OF_CENTRAL_DIRECTORY_SIGNATURE = 0x06054b50;

  private static final int VERSION_AES = 51;
  private static final int VERSION_DIRECTORY = 20;
  private static final int FLAG_ENCRYPTED = 1;
  private static final int FLAG_DATA_DESCRIPTOR = 1 << 3;
  private static final int FLAG_UTF8 = 1 << 11;
  private static final int METHOD_AES = 99;
  private static final int ATTRIBUTE_DIRECTORY = 0x10;

  private static final int AES_EXTRA_FIELD_ID = 0x9901;
  private static final int AES_VENDOR_VERSION = 1; // AE-1: the CRC-32 is stored
  private static final int AES_STRENGTH = 3; // AES-256
  private static final int KEY_LENGTH = 32;
  private static final int SALT_LENGTH = 16;
  private static final int VERIFIER_LENGTH = 2;
  private static final int ITERATION_COUNT = 1000;
  private static final int AUTHENTICATION_CODE_LENGTH = 10;
  private static final int BLOCK_SIZE = 16;

  private final OutputStream _out;
  /**
   * Total bytes passed to writeOut so far. Gives each local header's offset and the central
   * directory's offset and size.
   */
  private long _position;

  /**
   * Parallel to _offsets: index i of both lists describes the same entry, in the order the entries
   * were written.
   */
  private final List<AesZipEntry> _entries = new ArrayList<AesZipEntry>();
  private final List<Long> _offsets = new ArrayList<Long>();
  private final SecureRandom _random = new SecureRandom();

  private AesZipEntry _entry;
  private CRC32 _crc;
  private Deflater _deflater;
  private Cipher _cipher;
  private Mac _mac;
  /**
   * Number of the last counter block used. encryptAndWrite increments it before each new block, so
   * the first block is 1.
   */
  private long _counter;
  private byte[] _keyStream;
  /**
   * BLOCK_SIZE means the current key-stream block is used up and the next byte needs a fresh one.
   */
  private int _keyStreamPosition;
  private long _size;
  private long _compressedSize;
  /**
   * Reused for deflater output, which encryptAndWrite then encrypts in place in this buffer.
   */
  private final byte[] _buffer = new byte[1024 * 16];

  public AesZipOutputStream(OutputStream out) {
    _out = out;
  }

  public void putNextZipEntry(AesZipEntry entry) throws IOException {
    // The previous entry's MAC and descriptor must be written before the next header, or they
    // would land after it.
    closeEntry();
    _entry = entry;
    _entries.add(entry);
    // Recorded before writeHeader so the central header points at the start of this entry's local
    // header.
    _offsets.add(_position);
    _crc = new CRC32();
    _size = 0;
    _compressedSize = 0;
    writeHeader(entry, false, 0);
    if (entry.isDirectory()) {
      return;
    }

    byte[] salt = new byte[SALT_LENGTH];
    _random.nextBytes(salt);
    // 66 bytes are derived: bytes 0 to 31 are the AES key, 32 to 63 the HMAC key, and 64 to 65 the
    // password verifier.
    byte[] keyMaterial = new Pbkdf2().deriveKey(entry.getPassword(), salt, ITERATION_COUNT,
        2 * KEY_LENGTH + VERIFIER_LENGTH);
    try {
      _cipher = Cipher.getInstance("AES/ECB/NoPadding");
      _cipher.init(Cipher.ENCRYPT_MODE,
          new SecretKeySpec(Arrays.copyOfRange(keyMaterial, 0, KEY_LENGTH), "AES"));
      _mac = Mac.getInstance("HmacSHA1");
      _mac.init(new SecretKeySpec(
          Arrays.copyOfRange(keyMaterial, KEY_LENGTH, 2 * KEY_LENGTH), "HmacSHA1"));
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
    _counter = 0;
    // Starting at BLOCK_SIZE forces encryptAndWrite to build block 1 before the first byte.
    _keyStreamPosition = BLOCK_SIZE;
    // Without a deflater, write encrypts the input as it is, as stored data.
    if (entry.getActualCompressionMethod() == ZipEntry.DEFLATED) {
      _deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
    }
    // Salt then verifier come before the ciphertext and count toward the compressed size: 16 + 2 =
    // 18.
    writeOut(salt, 0, SALT_LENGTH);
    writeOut(keyMaterial, 2 * KEY_LENGTH, VERIFIER_LENGTH);
    _compressedSize = SALT_LENGTH + VERIFIER_LENGTH;
  }

  @Override
  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // CRC and size cover the plain uncompressed input, which AE-1 stores.
    _crc.update(b, off, len);
    _size += len;
    if (_deflater == null) {
      // A copy is encrypted because encryptAndWrite XORs in place, which would alter the caller's
      // array.
      encryptAndWrite(Arrays.copyOfRange(b, off, off + len), len);
      return;
    }
    _deflater.setInput(b, off, len);
    // Drains compressed output in 16 KB chunks until the deflater has consumed this input. Output
    // it still holds waits for closeEntry.
    while (!_deflater.needsInput()) {
      encryptAndWrite(_buffer, _deflater.deflate(_buffer));
    }
  }

  @Override
  public void close() throws IOException {
    closeEntry();
    long centralDirectoryOffset = _position;
    for (int i = 0; i < _entries.size(); i++) {
      writeHeader(_entries.get(i), true, _offsets.get(i));
    }
    // 22-byte end record: signature, two disk numbers, entry counts on this disk and in total,
    // directory size, directory offset and comment length.
    ByteBuffer end = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
    end.putInt(END_OF_CENTRAL_DIRECTORY_SIGNATURE).putShort((short) 0).putShort((short) 0);
    end.putShort((short) _entries.size()).putShort((short) _entries.size());
    // Sizes and offsets go into 32-bit fields and counts into 16-bit fields. No ZIP64 records are
    // written.
    end.putInt((int) (_position - centralDirectoryOffset)).putInt((int) centralDirectoryOffset);
    end.putShort((short) 0);
    writeOut(end.array(), 0, end.position());
    _out.close();
  }

  private void closeEntry() throws IOException {
    if (_entry == null) {
      return;
    }
    if (_deflater != null) {
      // finish makes the deflater release its buffered tail, which is drained until it reports
      // finished.
      _deflater.finish();
      while (!_deflater.finished()) {
        encryptAndWrite(_buffer, _deflater.deflate(_buffer));
      }
      _deflater.end();
      _deflater = null;
    }
    if (!_entry.isDirectory()) {
      // The MAC covers the ciphertext and gives 20 bytes, but only the first 10 are written.
      writeOut(_mac.doFinal(), 0, AUTHENTICATION_CODE_LENGTH);
      _compressedSize += AUTHENTICATION_CODE_LENGTH;
      ByteBuffer descriptor = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
      descriptor.putInt(DATA_DESCRIPTOR_SIGNATURE).putInt((int) _crc.getValue());
      // For a stored 5-byte file the compressed size is 18 + 5 + 10 = 33.
      descriptor.putInt((int) _compressedSize).putInt((int) _size);
      writeOut(descriptor.array(), 0, descriptor.position());
    }
    // These values are kept on the entry so that close can write them into its central header.
    _entry.setCrc(_crc.getValue());
    _entry.setSize(_size);
    _entry.setCompressedSize(_compressedSize);
    _entry = null;
  }

  // AES in counter mode: block n is XORed with AES of the counter n, little-endian, from 1.
  private void encryptAndWrite(byte[] data, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      if (_keyStreamPosition == BLOCK_SIZE) {
        _counter++;
        byte[] counterBlock = new byte[BLOCK_SIZE];
        // Bytes 0 to 7 hold the counter with the low byte first, and bytes 8 to 15 stay zero. For
        // example, counter 256 gives 00 01 00 and then zeros.
        for (int j = 0; j < 8; j++) {
          counterBlock[j] = (byte) (_counter >>> (8 * j));
        }
        // One ECB block with no padding returns exactly 16 bytes: AES of the counter block.
        _keyStream = _cipher.update(counterBlock);
        _keyStreamPosition = 0;
      }
      data[i] ^= _keyStream[_keyStreamPosition++];
    }
    // The MAC is updated after the XOR, so it authenticates the ciphertext.
    _mac.update(data, 0, len);
    writeOut(data, 0, len);
    _compressedSize += len;
  }

  // The local header leaves CRC and sizes 0: they follow the data in its descriptor.
  private void writeHeader(AesZipEntry entry, boolean central, long offset) throws IOException {
    boolean directory = entry.isDirectory();
    byte[] name = entry.getName().getBytes(StandardCharsets.UTF_8);
    // 11 bytes: ID 2, size 2, vendor version 2, "AE" 2, strength 1 and method 2. The size field
    // holds 7, the part after the first 4 bytes.
    ByteBuffer extra = ByteBuffer.allocate(directory ? 0 : 11).order(ByteOrder.LITTLE_ENDIAN);
    if (!directory) {
      extra.putShort((short) AES_EXTRA_FIELD_ID).putShort((short) 7);
      extra.putShort((short) AES_VENDOR_VERSION).put((byte) 'A').put((byte) 'E');
      extra.put((byte) AES_STRENGTH).putShort((short) entry.getActualCompressionMethod());
    }

    // 46 is the fixed central-header size. A local header uses 16 fewer bytes, and only
    // header.position() bytes are written.
    ByteBuffer header = ByteBuffer.allocate(46 + name.length + extra.capacity())
        .order(ByteOrder.LITTLE_ENDIAN);
    header.putInt(central ? CENTRAL_HEADER_SIGNATURE : LOCAL_HEADER_SIGNATURE);
    // Only central headers have a "version made by" field before "version needed".
    if (central) {
      header.putShort((short) VERSION_AES);
    }
    header.putShort((short) (directory ? VERSION_DIRECTORY : VERSION_AES));
    header.putShort((short) (directory ? FLAG_UTF8
        : FLAG_UTF8 | FLAG_ENCRYPTED | FLAG_DATA_DESCRIPTOR));
    // Encrypted entries use method 99, and the real method is kept in the extra field. Directories
    // use method 0.
    header.putShort((short) (directory ? 0 : METHOD_AES));
    header.putInt(getDosDateTime(entry.getTime()));
    header.putInt(central ? (int) entry.getCrc() : 0);
    header.putInt(central ? (int) entry.getCompressedSize() : 0);
    header.putInt(central ? (int) entry.getSize() : 0);
    header.putShort((short) name.length).putShort((short) extra.capacity());
    if (central) {
      // comment length, disk number, internal attributes, external attributes, header offset
      header.putShort((short) 0).putShort((short) 0).putShort((short) 0);
      // 0x10 is the DOS directory attribute.
      header.putInt(directory ? ATTRIBUTE_DIRECTORY : 0).putInt((int) offset);
    }
    header.put(name).put(extra.array());
    writeOut(header.array(), 0, header.position());
  }

  // The DOS time in the low 16 bits, the DOS date in the high 16 bits.
  private static int getDosDateTime(long time) {
    LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault());
    // Seconds are stored in 2-second units. For example, 14:35:07 gives 14<<11 | 35<<5 | 3 =
    // 29795.
    int dosTime = t.getHour() << 11 | t.getMinute() << 5 | t.getSecond() / 2;
    int dosDate = (t.getYear() - 1980) << 9 | t.getMonthValue() << 5 | t.getDayOfMonth();
    return dosDate << 16 | dosTime;
  }

  private void writeOut(byte[] b, int off, int len) throws IOException {
    _out.write(b, off, len);
    _position += len;
  }

}
