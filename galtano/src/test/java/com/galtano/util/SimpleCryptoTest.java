/*
 * Checks that encrypt and decrypt round-trip with one seed and that a different seed is rejected
 * with an exception.
 */
package com.galtano.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class SimpleCryptoTest {

	@Test
	void decryptWithTheSeedGivesTheClearText() throws Exception {
		String encrypted = SimpleCrypto.encrypt("seed", "content key 42");
		// The output is Base64 of the IV, cipher text and tag, so it is longer than the
		// 14-character input and cannot equal it.
		assertNotEquals("content key 42", encrypted);
		assertEquals("content key 42", SimpleCrypto.decrypt("seed", encrypted));
	}

	@Test
	void decryptWithAnotherSeedFails() throws Exception {
		String encrypted = SimpleCrypto.encrypt("seed", "content key 42");
		// Another seed hashes to another key, so the GCM tag check fails.
		assertThrows(GeneralSecurityException.class, () -> SimpleCrypto.decrypt("other seed", encrypted));
	}
}
