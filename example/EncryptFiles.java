import java.io.File;

import net.evnono.aeszip.AesZipBasicEncrypter;

// Usage: java -cp target/classes example/EncryptFiles.java out.zip FILE PASSWORD [FILE PASSWORD ...]
// Archives each file under its own file name, encrypted with the password after it.
public class EncryptFiles {

  public static void main(String[] args) throws Exception {
    AesZipBasicEncrypter encrypter = new AesZipBasicEncrypter(new File(args[0]));
    for (int i = 1; i + 1 < args.length; i += 2) {
      File file = new File(args[i]);
      encrypter.add(file.getName(), file, args[i + 1]);
    }
    encrypter.archive();
  }

}
