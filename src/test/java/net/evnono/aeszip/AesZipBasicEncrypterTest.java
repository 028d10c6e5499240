/*
 * Tests AesZipBasicEncrypter end to end by writing real archives in a temporary directory and
 * reading them back with zip4j, using the entry's password. The tests check that each entry
 * decrypts only with its own password, that a repeated name keeps the last file, how a directory
 * entry is named, that the file filter works, and where argument, state and I/O errors appear.
 */
package net.evnono.aeszip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AesZipBasicEncrypterTest {

  @TempDir
  Path _dir;

  private File file(String name, byte[] content) throws Exception {
    return Files.write(_dir.resolve(name), content).toFile();
  }

  /**
   * Each call extracts into a new directory, so two extractions of the same entry name cannot
   * collide.
   */
  private byte[] extract(File zip, String entry, String password) throws Exception {
    Path out = Files.createTempDirectory(_dir, "out");
    new ZipFile(zip, password.toCharArray()).extractFile(entry, out.toString());
    return Files.readAllBytes(out.resolve(entry));
  }

  @Test
  void archivesEachFileWithItsOwnPassword() throws Exception {
    byte[] big = new byte[100_000];
    new Random(1).nextBytes(big);
    File zip = _dir.resolve("out.zip").toFile();
    AesZipBasicEncrypter encrypter = new AesZipBasicEncrypter(zip);
    // The second add under the same name replaces this one: "old" then fails, and only three
    // headers remain.
    encrypter.add("a.txt", file("first.txt", "replaced".getBytes()), "old");
    encrypter.add("a.txt", file("a.txt", "hello alpha".getBytes()), "passA");
    // A non-ASCII password and 100,000 random bytes fill several 16 KB buffers and many counter
    // blocks.
    encrypter.add("data/b.bin", file("b.bin", big), "pässB");
    // A directory added as "docs" is expected to appear as "docs/".
    encrypter.add("docs", Files.createDirectory(_dir.resolve("docs")).toFile(), "dir");
    encrypter.archive();

    assertArrayEquals("hello alpha".getBytes(), extract(zip, "a.txt", "passA"));
    assertArrayEquals(big, extract(zip, "data/b.bin", "pässB"));
    assertTrue(new ZipFile(zip).getFileHeader("docs/").isDirectory());
    assertEquals(3, new ZipFile(zip).getFileHeaders().size());
    // Extracting with a wrong password is expected to throw ZipException.
    assertThrows(ZipException.class, () -> extract(zip, "a.txt", "old"));
    assertThrows(ZipException.class, () -> extract(zip, "data/b.bin", "passA"));
  }

  @Test
  void rulesOfTheEncrypter() throws Exception {
    File zip = _dir.resolve("filtered.zip").toFile();
    AesZipBasicEncrypter encrypter = new AesZipBasicEncrypter(zip);
    encrypter.setFileFilter(f -> !f.getName().endsWith(".tmp"));
    encrypter.add("keep.txt", file("keep.txt", "keep".getBytes()), "pw");
    encrypter.add("skip.tmp", file("skip.tmp", "skip".getBytes()), "pw");
    encrypter.archive();
    assertNull(new ZipFile(zip).getFileHeader("skip.tmp"));
    assertArrayEquals("keep".getBytes(), extract(zip, "keep.txt", "pw"));

    // After archive, further add calls are rejected.
    assertThrows(IllegalStateException.class, () -> encrypter.add("x", zip, "pw"));
    assertThrows(IllegalArgumentException.class, () -> new AesZipBasicEncrypter(null));
    assertThrows(IllegalArgumentException.class, () -> new AesZipBasicEncrypter(_dir.toFile()));

    // A missing source file is accepted by add and fails only when archive runs.
    AesZipBasicEncrypter missing = new AesZipBasicEncrypter(_dir.resolve("missing.zip").toFile());
    missing.add("gone.txt", _dir.resolve("gone.txt").toFile(), "pw");
    assertThrows(IOException.class, missing::archive);
  }

}
