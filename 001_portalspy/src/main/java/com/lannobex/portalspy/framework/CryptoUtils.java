package com.lannobex.portalspy.framework;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the secrets Siterise keeps on disk (passwords in stored resources,
 * the install cookie): AES-GCM, a random IV per value, Base64 text. The key is derived from the
 * application's own passphrase, so this keeps secrets from being read in plain text; it cannot
 * protect them from someone who has this program.
 */
public class CryptoUtils {

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static SecretKey key;

	private static synchronized SecretKey getKey() throws GeneralSecurityException {
		if (key == null) {
			PBEKeySpec spec = new PBEKeySpec("Siterise/PortalSpy stored secret".toCharArray(),
					"com.lannobex.portalspy".getBytes(StandardCharsets.UTF_8), 10000, 128);
			byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			key = new SecretKeySpec(raw, "AES");
		}
		return key;
	}

	/** Encrypts the text (the callers' spelling is kept). */
	public static String encyrpt(String plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption is not available", e);
		}
	}

	/**
	 * @throws IllegalArgumentException if the text was not made by {@link #encyrpt(String)} or was altered
	 */
	public static String decrypt(String encrypted) {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encrypted);
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Not an encrypted value", e);
		}
		if (data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("Not an encrypted value");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (javax.crypto.AEADBadTagException e) {
			throw new IllegalArgumentException("Encrypted value was altered or made with another key", e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Decryption is not available", e);
		}
	}
}
