/*
 * Encrypts a file into a header-prefixed, chunked format and decrypts it back, with helpers for
 * short strings and password-derived keys. encryptFile reads the source in bufferSize chunks,
 * taking a content Uri first and the path second. It encrypts each chunk with a fresh per-file IV,
 * then seeks back and overwrites a placeholder header with an encrypted one holding that IV, the
 * padding count, the version and a CRC32. decryptStream reverses this: it decrypts the header with
 * the fixed iv, decrypts the chunks with the recovered IV, trims the padding and compares CRCs.
 * Both sides must use the same bufferSize, blockSize and headerSize, because chunk boundaries are
 * derived from them.
 */
package com.garsanex.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.CRC32;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class FileCipher {

	/**
	 * Each chunk is encrypted separately, so decryptStream must split the file at exactly the same
	 * 4 MiB (4194304-byte) boundaries that encryptFile used.
	 */
	public static int bufferSize = 1024*1024*4;

	public static int blockSize = 16;
	public static int headerSize = 32;

	/**
	 * Encrypted file layout: a header of headerSize bytes followed by the data, encrypted chunk by chunk
	 * and padded to the block size.
	 *
	 * header (encrypted with the fixed iv):
	 *
	 * bytes 0-15: per-file IV used to encrypt the data chunks
	 * byte 16: padding added to the last chunk (0-15)
	 * byte 17: file version
	 * bytes 24-31: CRC32 checksum of the unencrypted file
	 */
	public static int fileVersion = 0x0;

	/**
	 * Used only for the header and for encryptString/decryptString; data chunks use the per-file
	 * IV produced by newIv.
	 */
	public static String iv = "1234567887654321";

	/**
	 * encryptFile copies the first blockSize bytes of this string's getBytes() into the header, so
	 * it must encode to at least 16 bytes or the copy throws and encryptFile returns false.
	 */
	public static String newIv(){
		return new RandomStringGenerator(blockSize).generate();
	}

	/**
	 * Returns false for an empty source or an empty key before the output file is created; all
	 * other handling is left to decryptStream.
	 */
	static boolean decryptFile(String fromFile,File outFile,byte[] key){

		long fsize = new File(fromFile).length();

		if(fsize == 0 || key.length == 0)return false;

		AppUtils.writeLog("decrypt: "+fromFile+", fsize: "+fsize+", outPath: "+outFile.getAbsolutePath());

		try {
			InputStream inputStream = new FileInputStream(fromFile);
			OutputStream outputStream = new FileOutputStream(outFile);

			return decryptStream(inputStream, outputStream, fsize, key);

		}catch(Exception ioe){
			ioe.printStackTrace();

			AppUtils.writeLog("Couldn't decrypt file "+fromFile+": "+ioe.getMessage());

			return false;
		}
	}

	/**
	 * Any trailing zero bytes after decryption are taken as padding, so a plaintext that itself
	 * ends in zero bytes comes back shorter. This takes the raw ciphertext bytes, not the hex text
	 * from encryptString.
	 */
	public static String decryptString(byte[] encrypted, byte[] key) {
		byte[] decrypted = AesCipher.decrypt(key, encrypted, encrypted.length, iv);

		if (decrypted == null) {
			return null;
		}

		// remove padding zeroes first
		int nPadding = 0;
		// Example: if "hello" decrypts followed by 11 zero bytes, nPadding becomes 11 and 5 bytes
		// remain.
		for (int i = decrypted.length - 1; i >= 0; i--) {
			if (decrypted[i] == 0) {
				nPadding++;
			} else {
				break;
			}
		}

		byte[] dataUnpadded = new byte[decrypted.length - nPadding];
		System.arraycopy(decrypted, 0, dataUnpadded, 0, dataUnpadded.length);

		return new String(dataUnpadded);
	}

	/**
	 * The first loop pass consumes the 32-byte header and then the first data chunk; later passes
	 * each consume one chunk until available() reports nothing left. Returns true only if every
	 * chunk decrypts and the CRC of the written plaintext matches the stored one, or if no
	 * checksum was stored.
	 */
	public static boolean decryptStream(InputStream inputStream, OutputStream outputStream, long fsize, byte[] encKey) {

		int i = 0;//chunk number
		byte[] chunk;
		byte padding = 0;
		String originalIV = "";

		long storedCheckSum = 0;

		CRC32 generatedCheckSum = new CRC32();

		try {
			while (inputStream.available() > 0) {

				boolean firstBlock = (i == 0);
				i ++;

				if (firstBlock) {

					byte[] header = new byte[blockSize];

					byte[] buffer = new byte[headerSize];

					// The header has to arrive in a single read of exactly headerSize bytes; a
					// shorter read is treated as a damaged file.
					int haveRead = inputStream.read(buffer, 0, buffer.length);

					if (haveRead != headerSize) {

						try {
							inputStream.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}

						AppUtils.writeLog("fail-header");
						return false;
					}

					chunk = buffer;

					byte[] decrypted = AesCipher.decrypt(encKey, chunk, headerSize, iv);

					if(decrypted == null || decrypted.length == 0){
						return false;
					}

					System.arraycopy(decrypted, 0, header, 0, blockSize);

					originalIV = new String(header);

					// Byte 16 must be 0 to 15 and byte 17 must equal fileVersion, otherwise the
					// file is rejected before any data is written.
					padding = decrypted[blockSize];
					byte fV =  decrypted[blockSize+1];
					//padding 0 = mod 16 size is ok
					if (padding < 0 || padding > blockSize-1 || fV != fileVersion) {
						AppUtils.writeLog("!! different file version: "+fV+" or padding: "+padding);
						return false;
					}

					byte[] cSum = new byte[8];
					// Bytes 24 to 31 hold the checksum in big-endian order, matching longToBytes
					// in encryptFile.
					System.arraycopy(decrypted, headerSize-8, cSum, 0, 8);
					storedCheckSum = bytesToLong(cSum);
				}

				int chunkSize = bufferSize;

				//false when the payload fits into the first chunk (encryptFile makes that one headerSize bytes shorter)
				boolean exceedsBufferSize = (fsize - headerSize) > bufferSize - headerSize;

				// exceedsBufferSize reduces to fsize > bufferSize. For a 132-byte file (header
				// plus 100 bytes) it is false, and one full-size read takes everything. For larger
				// files the first data chunk is bufferSize - 32, as encryptFile wrote it.
				if (firstBlock && exceedsBufferSize) {
					chunkSize = (bufferSize - headerSize);
				}

				// Decided before the read, from available(), because the padding may be cut only
				// from the final chunk.
				boolean lastBlock = chunkSize >= inputStream.available();

				byte[] buffer = new byte[chunkSize];
				int haveRead = 0;
				try {
					haveRead = inputStream.read(buffer, 0, buffer.length);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					AppUtils.writeLog("can't read file to encrypt");

					try {
						inputStream.close();
						outputStream.close();
					} catch (IOException cioe) {
						cioe.printStackTrace();
					}

					return false;
				}

				if (haveRead > 0) {

					chunk = buffer;

					byte[] decrypted = new byte[0];

					try {
						decrypted = AesCipher.decrypt(encKey, chunk, haveRead, originalIV);
					}catch(Exception e){
						e.printStackTrace();
					}

					if (decrypted == null || decrypted.length == 0) {

						AppUtils.writeLog("couldn't decrypt chunk "+i);

						try {
							inputStream.close();
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

						return false;
					}

					// Example: a 100-byte original is stored with padding 12, so 12 bytes are cut
					// from the final decrypted chunk and 100 remain.
					if (lastBlock && padding > 0) {

						byte[] dataUnpadded = new byte[decrypted.length - padding];
						System.arraycopy(decrypted, 0, dataUnpadded, 0, dataUnpadded.length);

						//here we have actual data
						decrypted = dataUnpadded;
					}

					// The CRC covers unpadded plaintext only, matching what encryptFile summed
					// before encrypting.
					generatedCheckSum.update(decrypted);

					try {
						outputStream.write(decrypted);

					}catch (OutOfMemoryError e){
						e.printStackTrace();
						AppUtils.writeLog("Tf.decryptStream() OOM exception: "+e.getLocalizedMessage());

					}catch(Exception e){
						e.printStackTrace();

						try {
							inputStream.close();
							outputStream.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}

						AppUtils.writeLog("fail3");
						return false;
					}
				}//haveRead
			}

		} catch (Exception e) {
			e.printStackTrace();

			try {
				if(inputStream != null)inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				if(outputStream != null)outputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			AppUtils.writeLog("fail4");

			return false;
		}

		try {
			inputStream.close();
		}catch(Exception e){
			e.printStackTrace();

		}

		try {
			outputStream.close();
		}catch(Exception e){
			e.printStackTrace();

		}

		if(storedCheckSum != 0) {
			AppUtils.writeLog("storedCheckSum="+storedCheckSum+", file checkSum: "+generatedCheckSum.getValue());
		}

		// encryptFile never reports success with a zero CRC, so a stored 0 here only means no
		// checksum was recorded.
		return (storedCheckSum == 0) || (generatedCheckSum.getValue() == storedCheckSum);
	}

	/**
	 * Returns true only when the output length equals header plus data plus padding. On failure
	 * the partly written outFile is left in place.
	 */
	public static boolean encryptFile(TransferOp op, File outFile, byte[] key){

		//ensure original file
		if (op == null || op.getUploadSource() == null) {
			return false;
		}

		File srcFile = new File(op.getUploadSource());
		String fromFile = srcFile.getPath();
		Uri docUri = op.getUri();

		String originalIV = newIv();

		AppUtils.writeLog("encrypting file: "+outFile.getName());

		// A zero length, for example when the path cannot be read directly, falls back to the size
		// recorded in op.
		long fsize = srcFile.length();

		if(fsize == 0){
			fsize = op.getFilesize();
		}

		if (originalIV.isEmpty() || fsize == 0 || key == null || key.length == 0){
			return false;
		}

		int padding = 0;

		// Example: fsize 100 gives 100 % 16 = 4, so padding is 12 and the expected size is 32 +
		// 100 + 12 = 144. A multiple of 16 needs no padding.
		if((fsize % blockSize) > 0){
			padding = blockSize - (int)(fsize % blockSize);
		}

		long expectedFileSize = headerSize + fsize + padding;

		byte[] header = new byte[headerSize];

		try {
			// The header starts as plain IV bytes. It is written unencrypted as a placeholder and
			// overwritten once the checksum is known.
			System.arraycopy(originalIV.getBytes(), 0, header, 0, blockSize);
		}catch (Exception e){
			e.printStackTrace();

			return false;
		}

		CRC32 checkSum = new CRC32();

		header[blockSize] = (byte) padding; // padding 0 = mod 16 size is ok;
		header[blockSize+1] = (byte) fileVersion;//position 17

		InputStream input = null;

		// A content Uri is tried first; the path is used only if no stream could be opened from
		// it.
		if(docUri != null && TheApplication.appContext != null){
			try {
				TheApplication.appContext.grantUriPermission(TheApplication.appContext.getPackageName(), docUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}catch(Exception e){
				e.printStackTrace();
				AppUtils.writeLog("failed to get file permission: "+e.getMessage());
			}

			TheApplication.appContext.checkCallingOrSelfUriPermission(docUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try {
				input = TheApplication.appContext.getContentResolver().openInputStream(docUri);
			}catch(Exception e){
				e.printStackTrace();
				AppUtils.writeLog("failed to open stream for encryption: "+e.getMessage());
			}
		}

		try {
			if (input == null && !fromFile.isEmpty()) {
				input = new FileInputStream(fromFile);
			}
		}catch(FileNotFoundException fnf){
			fnf.printStackTrace();
			AppUtils.writeLog("failed to open input stream for encryption: "+fnf.getMessage());
		}

		if (input == null) {
			return false;
		}

		int chunkSize;

		FileOutputStream out = null;

		byte[] buffer;

		try {
			out = new FileOutputStream(outFile);

			boolean firstBlock = true;
			boolean eof = false;

			while(!eof){

				//reset it in outer loop to actual value
				chunkSize = bufferSize;

				if(firstBlock){
					// Shortening the first chunk by headerSize makes the header and the first
					// chunk together exactly bufferSize bytes, which decryptStream expects.
					chunkSize -= headerSize;

					out.write(header, 0, headerSize);
				}

				buffer = new byte[chunkSize];

				int haveRead = 0;

				try {
					// readFully fills the buffer unless the stream ends, so a short count marks
					// the end. A source that ends exactly on a chunk boundary takes one more pass
					// that reads 0 bytes, and haveRead > 0 skips it.
					haveRead = readFully(input, buffer);
					eof = haveRead < buffer.length;
				}catch (IOException ioe){
					ioe.printStackTrace();

					try {
						input.close();
						out.close();
					}catch (IOException ie){
						ie.printStackTrace();
					}

					return false;
				}

				if(haveRead > 0) {

					checkSum.update(buffer, 0, haveRead);

					byte[] encrypted = new byte[0];

					try {
						encrypted = AesCipher.encrypt(key, buffer, haveRead, originalIV);
					}catch(Exception e){
						e.printStackTrace();

						AppUtils.writeLog("failed to encrypt: "+e.getMessage());
					}

					if (encrypted == null || encrypted.length == 0) {

						try {
							input.close();
							out.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}

						return false;

					} else {

						try {
							out.write(encrypted, 0, encrypted.length);
						}catch(Exception ioe){
							ioe.printStackTrace();

							try {
								input.close();
								out.close();
							}catch (IOException e){
								e.printStackTrace();
							}

							return false;
						}
					}
				}

				firstBlock = false;
			}

			// The CRC is known only after all the data has been read, which is why the real header
			// is written last.
			byte[] longBytes = longToBytes(checkSum.getValue());

			System.arraycopy(longBytes, 0, header, headerSize-8, 8);//header positions 24-31

			byte[] encryptedHeader = AesCipher.encrypt(key, header, header.length, iv);

			if (encryptedHeader == null) {
				return false;
			}

			// Seeking to 0 overwrites the 32 placeholder bytes. Only the first headerSize bytes of
			// the encrypted header are written.
			out.getChannel().position(0);
			out.write(encryptedHeader, 0, headerSize);

		}catch(Exception ioe){
			ioe.printStackTrace();

			AppUtils.writeLog("encryption failed: "+ioe.getMessage());

			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(out != null) {
				try {
					out.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}

			return false;
		}

		try {
			input.close();
		}catch(Exception e){
			e.printStackTrace();

		}

		try {
			out.close();
		}catch(Exception e){
			e.printStackTrace();

		}

		// A zero CRC is refused because decryptStream treats a stored 0 as no checksum at all.
		if (expectedFileSize == outFile.length() && checkSum.getValue()!=0) {
			return true;
		} else {
			AppUtils.writeLog("file lengths do not match!");
			return false;
		}
	}

	/**
	 * Returns null for an empty string. The output is hex of ciphertext made with the fixed iv, so
	 * equal inputs and keys always give equal results.
	 */
	static String encryptString(String plainText, byte[] key) {
		byte[] data = plainText.getBytes(StandardCharsets.UTF_8);

		if (data.length == 0) {
			return null;
		}

		byte[] encrypted = AesCipher.encrypt(key, data, data.length, iv);

		if (encrypted == null) {
			return null;
		}

		return AppUtils.bytesToHex(encrypted);
	}

	/**
	 * PBKDF2 with HMAC-SHA1, 50000 iterations and a 256-bit length yields 32 key bytes, or null if
	 * the algorithm or spec is rejected.
	 */
	private static byte[] deriveKey(char[] password, byte[] salt) {
		Key secretKey;

		try {
			secretKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password, salt, 50000, 256));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			secretKey = null;
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			secretKey = null;
		}

		if (secretKey == null) {
			return null;
		}

		return secretKey.getEncoded();
	}

	/**
	 * Returns the first 32-byte key as raw bytes and, as hex text, a second key derived from the
	 * hex of the first with the same salt. If either derivation fails, the pair is an empty array
	 * and null.
	 */
	static Pair deriveKeyPair(String password, String salt) {

		byte[] encryptionKey = deriveKey(password.toCharArray(), salt.getBytes());

		if (encryptionKey == null) {
			return new Pair<>(new byte[0], null);
		}

		// second derivation from the hex form of the first key
		byte[] derivedKey = deriveKey(AppUtils.bytesToHex(encryptionKey).toCharArray(), salt.getBytes());

		if (derivedKey == null) {
			return new Pair<>(new byte[0], null);
		}

		String key = AppUtils.bytesToHex(derivedKey);

		return new Pair<>(encryptionKey, key);
	}

	/**
	 * Keeps reading until the buffer is full or read returns -1, so a count below buffer.length
	 * means the stream has ended.
	 */
	private static int readFully(InputStream input, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = input.read(buffer, total, buffer.length - total);
			if (n < 0) break;
			total += n;
		}
		return total;
	}

	/**
	 * Big-endian: bytes 00 00 00 00 00 00 01 00 give 256, the reverse of longToBytes.
	 */
	private static long bytesToLong(byte[] bytes) {
		long result = 0;
		for (int i = 0; i < 8; i++) {
			result <<= 8;
			result |= (bytes[i] & 0xFF);
		}
		return result;
	}

	private static byte[] longToBytes(long number) {
		byte[] bytes = new byte[8];

		for (int i = 8 - 1; i >= 0; i--) {
			bytes[i] = (byte) (number & 0xFF);
			number >>= 8;
		}

		return bytes;
	}
}
