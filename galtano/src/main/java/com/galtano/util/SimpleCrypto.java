/*
 * Provides a static encrypt and decrypt that both use the key derived by key(seed). encrypt draws
 * a fresh IV from one shared SecureRandom on every call, so encrypting the same text twice gives
 * different output. decrypt reads the IV back from the first IV_LENGTH decoded bytes.
 */
package com.galtano.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a 256-bit key taken from the SHA-256 of the seed. The text is
 * Base64 of a random 12-byte IV followed by the cipher text and its tag, so a wrong
 * seed or altered text fails in decrypt instead of giving garbage.
 */
public final class SimpleCrypto {
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	private SimpleCrypto() {
	}

	public static String encrypt(String seed, String cleartext) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(seed), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8));
		// Layout example: 5 bytes of UTF-8 text give 5 cipher bytes plus a 16-byte tag, so the
		// buffer holds 12 + 21 = 33 bytes, which Base64 encodes to 44 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
	}

	public static String decrypt(String seed, String encrypted) throws GeneralSecurityException {
		byte[] data = Base64.getDecoder().decode(encrypted);
		// Input shorter than this cannot hold the IV. Input that holds the IV but not a full tag
		// fails inside doFinal instead.
		if (data.length < IV_LENGTH)
			throw new GeneralSecurityException("encrypted text too short");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The IV is read in place from the first 12 bytes, and everything after it, cipher text
		// plus tag, goes to doFinal. A failed tag check surfaces as AEADBadTagException, which is
		// a GeneralSecurityException.
		cipher.init(Cipher.DECRYPT_MODE, key(seed), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key(String seed) throws GeneralSecurityException {
		// Any seed, of any length, hashes to exactly 32 bytes, so the key is always AES-256.
		byte[] raw = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(raw, "AES");
	}
}
