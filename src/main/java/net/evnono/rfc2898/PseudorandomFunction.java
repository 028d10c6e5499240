package net.evnono.rfc2898;

/**
 * Pbkdf2 needs every output to be exactly getLengthOfOutput bytes, because xorTwoByteArrays
 * rejects arrays of different lengths.
 */
public interface PseudorandomFunction {
	/** @return length of output, so called hLen */
	public int getLengthOfOutput();

	/** @return pseudorandom octets of length of output */
	public byte[] getPseudorandomBytes(final byte[] key, final byte[] data);
}
