/*
 * Computes an HMAC-SHA1 of the data keyed by the given bytes, acting as the pseudorandom function
 * with a fixed 20-byte output. Each call builds and initialises a fresh Mac, so calls share no
 * state, and a missing algorithm or a rejected key is rethrown as an unchecked exception.
 */
package net.evnono.rfc2898;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 Pseudorandom Function (PRF).
 * 
 */
public class PrfHmacSha1 implements PseudorandomFunction {
	/** OUTPUT_LENGTH of HmacSHA1 pseudorandom function. */
	public static final int OUTPUT_LENGTH = 20;

	private static final String MAC_ALGORITHM = "HmacSHA1";
	private static final String MESSAGE_ALGORITHM_NOT_SUPPORTED = MessageFormat.format("Algorithm not supported in this environment: {0}", MAC_ALGORITHM);

	/** {@inheritDoc} */
	@Override
	public int getLengthOfOutput() {
		return OUTPUT_LENGTH;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getPseudorandomBytes(final byte[] key, final byte[] data) {
		final SecretKeySpec keySpec = new SecretKeySpec(key, MAC_ALGORITHM);

		Mac mac;
		try {
			mac = Mac.getInstance(MAC_ALGORITHM);
			mac.init(keySpec);
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(MESSAGE_ALGORITHM_NOT_SUPPORTED, e);
		} catch (final InvalidKeyException e) {
			throw new RuntimeException(e);
		}

		// The SHA-1 based MAC yields exactly OUTPUT_LENGTH bytes, which keeps every block in key
		// derivation the same length for XOR.
		return mac.doFinal(data);
	}
}
