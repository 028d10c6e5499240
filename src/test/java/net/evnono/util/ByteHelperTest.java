/*
 * Checks ByteHelper's conversions between hex text, byte arrays and numbers, plus concatenation,
 * XOR and the errors raised on bad input.
 */
package net.evnono.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ByteHelperTest {

	@Test
	void convertsAndCombinesBytes() {
		// Spaces and newlines between hex pairs are skipped.
		final byte[] bytes = ByteHelper.getBytes("01 ff\n7a");
		assertArrayEquals(new byte[] { 1, -1, 0x7a }, bytes);
		assertEquals("01ff7a", ByteHelper.getHexString(bytes));

		assertArrayEquals(new byte[] { 1, 2, 3 }, ByteHelper.concatByteArrays(new byte[] { 1 }, new byte[] { 2, 3 }));
		// A leading length cuts the result (2 of 3 bytes) or pads it with zeros (1 becomes 1, 0,
		// 0).
		assertArrayEquals(new byte[] { 1, 2 }, ByteHelper.concatByteArrays(2, new byte[] { 1 }, new byte[] { 2, 3 }));
		assertArrayEquals(new byte[] { 1, 0, 0 }, ByteHelper.concatByteArrays(3, new byte[] { 1 }));
		assertArrayEquals(new byte[] { 3, 0 }, ByteHelper.xorTwoByteArrays(new byte[] { 1, 2 }, new byte[] { 2, 2 }));

		// The first byte is the least significant: 1, 2, 0xff give 0xff0201.
		assertEquals(0xff0201L, ByteHelper.getLong((byte)1, (byte)2, (byte)0xff));
		// A high byte of 0x80 sets the sign bit, so the result is a negative int.
		assertEquals(0x80000001, ByteHelper.getInt((byte)1, (byte)0, (byte)0, (byte)0x80));
	}

	@Test
	void rejectsBadInput() {
		assertThrows(IllegalArgumentException.class, () -> ByteHelper.getBytes("a b c"));
		assertThrows(IllegalArgumentException.class, () -> ByteHelper.xorTwoByteArrays(new byte[1], new byte[2]));
		// More than 8 bytes for a long, or 4 for an int, is rejected.
		assertThrows(IllegalArgumentException.class, () -> ByteHelper.getLong(new byte[9]));
		assertThrows(IllegalArgumentException.class, () -> ByteHelper.getInt(new byte[5]));
	}
}
