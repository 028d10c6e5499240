package net.evnono.rfc2898;

import java.util.Arrays;

import net.evnono.util.ByteHelper;

/**
 * PBKDF2 (Password-Based Key Derivation Function 2)<br>
 * Derived from the RFC 2898, Section 5.2<br>
 * 
 */
public class Pbkdf2 {
	private static final String MESSAGE_DKLEN_TOO_LONG = "derived key too long";

	private final PseudorandomFunction prf;

	/**
	 * default constructor.<br>
	 * the pseudorandom function PRF is "PrfHmacSha1".<br>
	 */
	public Pbkdf2() {
		this(new PrfHmacSha1());
	}

	/**
	 * @param prf pseudorandom function Prf which are available as a parameter.
	 */
	public Pbkdf2(final PseudorandomFunction prf) {
		this.prf = prf;
	}

	/**
	 * @param password the password P.
	 * @param salt the salt S.
	 * @param iterationCount the iteration count c.
	 * @param keyLength intended length of the derived key in octets, dkLen.
	 * @return the derived key DK.
	 */
	public byte[] deriveKey(final byte[] password, final byte[] salt, final int iterationCount, final int keyLength) {
		final int lengthOfOutput = prf.getLengthOfOutput();

		// dkLen must not exceed (2^32 - 1) * hLen
		if (keyLength > ((1L << 32) - 1) * lengthOfOutput) {
			throw new IllegalArgumentException(MESSAGE_DKLEN_TOO_LONG);
		}

		// Number of hLen-sized blocks, rounded up. For example, keyLength 32 with hLen 20 gives 2
		// blocks, and the second is cut to 12 bytes when concatenated. keyLength 0 gives no blocks
		// and an empty key.
		final int blockCount = (int)Math.ceil((double)keyLength / lengthOfOutput);

		final byte[][] blocks = new byte[blockCount][];

		// Block indices start at 1, as in RFC 2898. The index goes into the first PRF input, so
		// starting at 0 would change every derived byte.
		for (int blockIndex = 1; blockIndex <= blockCount; blockIndex++) {
			blocks[blockIndex - 1] = calculateF(password, salt, iterationCount, blockIndex);
		}

		return ByteHelper.concatByteArrays(keyLength, blocks);
	}

	/**
	 * @param password PBE(Password-Based Encryption)
	 * @param salt prevent Dictionary Attack. It requires cryptographic secure random array.
	 * @param iterationCount the iteration count c.
	 * @param blockIndex a index of the number of required blocks.
	 * @return a F(Password, Salt, iterationCount, blockIndex)
	 */
	private byte[] calculateF(final byte[] password, final byte[] salt, final int iterationCount, final int blockIndex) {

		byte[] result = new byte[prf.getLengthOfOutput()];
		Arrays.fill(result, (byte)0); // filling zero.

		// U_1 = PRF(P, S || INT(i)), then U_j = PRF(P, U_(j-1)), and the result is the XOR of all
		// U_j. An iterationCount of 0 or less skips the loop and returns all zeros.
		byte[] u = ByteHelper.concatByteArrays(salt, getFourOctetEncoding(blockIndex));

		for (int j = 0; j < iterationCount; j++) {
			u = prf.getPseudorandomBytes(password, u);
			result = ByteHelper.xorTwoByteArrays(result, u);
		}

		return result;
	}

	/**
	 * create Big-endian format bytes<br>
	 * see. RFC 2898, Section 5.2.
	 */
	private byte[] getFourOctetEncoding(final int value) {
		final byte[] encoded = new byte[4];
		// Big-endian order, so a value of 1 encodes as 00 00 00 01.
		encoded[3] = (byte)value;
		encoded[2] = (byte)(value >> 8);
		encoded[1] = (byte)(value >> 16);
		encoded[0] = (byte)(value >> 24);

		return encoded;
	}
}
