/*
 * Wraps the JDK AES engine for FileCipher. encrypt and decrypt both go through run, which builds a
 * new Cipher on every call, so calls share no state.
 */
package com.garsanex.app;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * FileCipher's block cipher: AES-CBC without a padding scheme. encrypt pads the input with zero
 * bytes to whole 16-byte blocks, so 20 bytes give 32 and 16 give 16; decrypt returns the padding
 * with the data and FileCipher removes it. iv is the 16-character IV text. Both return null on
 * failure, e.g. a length that is not a whole number of blocks.
 */
abstract class AesCipher {

	static byte[] encrypt(byte[] key, byte[] data, int length, String iv) {
		int paddedLength = length;

		// Only a partial last block is padded: for length 20 and blockSize 16, 20 % 16 = 4, so 12
		// bytes are added.
		if (length % FileCipher.blockSize > 0) {
			paddedLength += FileCipher.blockSize - length % FileCipher.blockSize;
		}

		byte[] padded = new byte[paddedLength];
		// Bytes past length stay zero from the array allocation, and those zeros are the padding.
		System.arraycopy(data, 0, padded, 0, length);

		return run(Cipher.ENCRYPT_MODE, key, padded, paddedLength, iv);
	}

	static byte[] decrypt(byte[] key, byte[] data, int length, String iv) {
		return run(Cipher.DECRYPT_MODE, key, data, length, iv);
	}

	private static byte[] run(int mode, byte[] key, byte[] data, int length, String iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			// iv.getBytes uses the default charset, and CBC needs exactly 16 IV bytes; any other
			// length makes init throw, so null is returned.
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv.getBytes()));

			return cipher.doFinal(data, 0, length);
		} catch (Exception e) {
			AppUtils.writeLog("AesCipher failed: " + e.getMessage());

			return null;
		}
	}
}
