package net.evnono.rfc2898;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.evnono.util.ByteHelper;

import org.junit.jupiter.api.Test;

class Pbkdf2Test {

	// RFC 6070: the 25-byte key spans two HMAC-SHA1 blocks, the second cut short.
	@Test
	void derivesTheRfc6070Key() {
		final byte[] key = new Pbkdf2().deriveKey("passwordPASSWORDpassword".getBytes(),
				"saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(), 4096, 25);

		assertEquals("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038", ByteHelper.getHexString(key));
	}
}
