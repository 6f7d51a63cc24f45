/*
 * Wraps AES in CBC mode with PKCS5 padding around a key built from the string given at
 * construction. encryptString runs the input through AppUtils.encodeBase64, encrypts the resulting
 * bytes, and returns the ciphertext paired with the IV the cipher generated. decryptToString
 * reverses this: it needs that same IV and passes the plaintext bytes to AppUtils.decodeBase64.
 * Each call rebuilds the key and a fresh Cipher, so no cipher state is shared between calls, and
 * both public entry points turn failures into null.
 */
package com.garsanex.app;

import java.io.UnsupportedEncodingException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCrypto {
	/**
	 * Key material; its Latin-1 byte length must be 16, 24 or 32 for AES, otherwise cipher init
	 * throws InvalidKeyException and the public methods return null.
	 */
	private final String keySource;
	private final boolean ready = true;

	AesCrypto(String keySrc) {
		keySource = keySrc;
	}

	private byte[] decrypt(byte[] data, IvParameterSpec initVector) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] key = deriveKey();
		return decryptWith(data, key, initVector);
	}

	private byte[] decryptWith(byte[] data, byte[] key, IvParameterSpec initVector) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV must be the 16-byte one returned alongside the ciphertext by encryptWith; a
		// different 16-byte IV garbles the first block, and a wrong length throws
		// InvalidAlgorithmParameterException.
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, initVector);

		// doFinal strips the padding; data whose length is not a multiple of 16 fails with
		// IllegalBlockSizeException, and a wrong key typically fails with BadPaddingException.
		return cipher.doFinal(data);
	}

	private ByteArrayPair encrypt(byte[] data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] key = deriveKey();
		return encryptWith(key, data);
	}

	private ByteArrayPair encryptWith(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// No IV is passed, so the provider picks one; it has to be read back below or the
		// ciphertext cannot be decrypted later.
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

		// Output is the input padded up to the next 16-byte multiple: 20 bytes in give 32 out, and
		// exactly 16 in also give 32, because a full padding block is added.
		byte[] encData = cipher.doFinal(data);
		AlgorithmParameters param = cipher.getParameters();

		// the cipher generates its own IV, which is returned alongside the ciphertext
		IvParameterSpec iv = ( param != null ? param.getParameterSpec(IvParameterSpec.class) : null);
		if (iv != null) {
			byte[] ivData = iv.getIV();
			return new ByteArrayPair(encData, ivData);
		}

		return new ByteArrayPair(encData, null);
	}

	private byte[] deriveKey() throws UnsupportedEncodingException {
		// the raw Latin-1 bytes of the key source are used as the AES key
		byte[] keyData = keySource.getBytes("ISO_8859_1");

		SecretKeySpec sks = new SecretKeySpec(keyData, "AES");
		// getEncoded of a raw SecretKeySpec gives the key bytes back unchanged, so the result
		// equals keyData.
		return sks.getEncoded();
	}

	String decryptToString(byte[] data, IvParameterSpec initVector) {
		// Any exception from decryption or decoding is swallowed and returned as null without
		// logging, unlike encryptString.
		try {
			byte[] dec = decrypt(data, initVector);
			return AppUtils.decodeBase64(dec);
		} catch (Exception e) {
			return null;
		}
	}

	ByteArrayPair encryptString(String str) {
		try {
			String base64Str = AppUtils.encodeBase64(str);
			// A null from encodeBase64 is logged and returned as null rather than thrown.
			if (base64Str == null) {
				AppUtils.writeLog("base64 encode error");
				return null;
			} else {
				// getBytes uses the platform default charset; Base64 text is plain ASCII, so any
				// ASCII-compatible default yields the same bytes.
				return encrypt(base64Str.getBytes());
			}
		} catch (Exception e) {
			AppUtils.writeLog("encryptUTF8 error: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
}
