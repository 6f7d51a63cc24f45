/*
 * Holds two byte arrays, storing and returning the same references it was given.
 */
package com.garsanex.app;

class ByteArrayPair {
	// pair of byte arrays
	private final byte[] key, iv;
	
	ByteArrayPair(byte[] k, byte[] i) {
		key = k;
		iv = i;
	}
	
	byte[] getFirstBytes() { return key; }
	
	byte[] getSecondBytes() { return iv; }
}
