/*
 * Provides static conversions between hex text, byte arrays and little-endian integers, plus
 * concatenation and XOR of arrays. The variadic concatenation sums the input lengths and delegates
 * to the length-taking overload, where a smaller length truncates the output; key derivation
 * relies on that to cut its last block.
 */
package net.evnono.util;

/**
 * Utilities for byte/byte[].
 *
 */
public class ByteHelper {
	private static final String MESSAGE_DIFF_LENGTH = "cannot process because of the different length.";
	private static final String MESSAGE_NOT_EVEN = "the number of chars must be even (not odd).";

	public static byte[] getBytes(final String hexString) {
		final String stripped = hexString.replaceAll("\\s", "");

		final int byteCount = stripped.length() / 2;

		// Integer division drops an odd character, so 5 characters give byteCount 2, and 2 * 2 !=
		// 5 exposes it.
		if (stripped.length() != byteCount * 2) {
			throw new IllegalArgumentException(MESSAGE_NOT_EVEN);
		}

		final byte[] bytes = new byte[byteCount];

		for (int i = 0; i < byteCount; i++) {
			// Each pair parses as 0 to 255 and is then narrowed, so "ff" becomes -1 as a byte.
			bytes[i] = (byte)Integer.parseInt(stripped.substring(i * 2, i * 2 + 2), 16);
		}

		return bytes;
	}

	public static String getHexString(final byte... bytes) {
		String result = "";

		for (final byte b : bytes) {
			// Masking with 0xff stops sign extension, so -1 prints as "ff", always two lower-case
			// digits.
			result += String.format("%1$02x", b & 0xff);
		}

		return result;
	}

	public static byte[] concatByteArrays(final byte[]... byteArrays) {
		int totalLength = 0;
		for (final byte[] bytes : byteArrays) {
			totalLength += bytes.length;
		}

		return concatByteArrays(totalLength, byteArrays);
	}

	public static byte[] concatByteArrays(final int length, final byte[]... byteArrays) {
		int pos = 0;

		final byte[] result = new byte[length];
		for (final byte[] array : byteArrays) {
			for (final byte element : array) {
				result[pos++] = element;

				// Stops as soon as length bytes are filled; if the inputs run out first, the
				// remaining bytes stay zero.
				if (pos >= length) {
					return result;
				}
			}
		}

		return result;
	}

	public static byte[] xorTwoByteArrays(final byte[] first, final byte[] second) {
		if (first.length != second.length) {
			throw new IllegalArgumentException(MESSAGE_DIFF_LENGTH);
		}

		final byte[] result = new byte[first.length];
		for (int i = 0; i < first.length; i++) {
			result[i] = (byte)(first[i] ^ second[i]);
		}

		return result;
	}

	/**
	 * Converts up to 8 bytes into a long value.
	 * @param bytes Little endian way byte array.
	 * @return long value.
	 */
	public static long getLong(final byte... bytes) {
		if (bytes.length > 8) {
			throw new IllegalArgumentException();
		}

		long result = 0L;
		for (int i = 0; i < bytes.length; i++) {
			// Byte i lands at bits 8*i, so {0x01, 0x02} gives 0x0201 = 513.
			result |= (((long)(bytes[i] & 0xff)) << (8 * i));
		}

		return result;
	}

	/**
	 * Converts up to 4 bytes into an int value.
	 * @param bytes Little endian way byte array.
	 * @return int value.
	 */
	public static int getInt(final byte... bytes) {
		if (bytes.length > 4) {
			throw new IllegalArgumentException();
		}

		int result = 0;
		for (int i = 0; i < bytes.length; i++) {
			result |= (((bytes[i] & 0xff) << (8 * i)));
		}

		return result;
	}
}
