/*
 * Produces random strings of a fixed length drawn from a symbol alphabet, using SecureRandom with
 * 26 upper-case letters, 26 lower-case letters and 10 digits through the public constructor.
 * Construction rejects a length below 1 or an alphabet of fewer than 2 symbols.
 */
package com.garsanex.app;

import java.security.SecureRandom;
import java.util.Random;

public class RandomStringGenerator {
    private final Random random;
    private final char[] symbols;
    private final char[] buffer;

    private RandomStringGenerator(final int length, final Random random, final String symbols) {
        if (length < 1) {
            throw new IllegalArgumentException();
        }
        if (symbols.length() < 2) {
            throw new IllegalArgumentException();
        }

        this.random = random;
        this.symbols = symbols.toCharArray();
        this.buffer = new char[length];
    }

    private RandomStringGenerator(final int length, final Random random) {
        this(length, random, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
    }

    public RandomStringGenerator(final int length) {
        this(length, new SecureRandom());
    }

    public String generate() {
        if (this.random == null) {
            return "";
        }

        for (int idx = 0; idx < this.buffer.length; ++idx) {
            // nextInt(symbols.length) picks an index from 0 to length - 1, 0 to 61 for the default
            // alphabet; each call overwrites the instance's shared buffer before copying it into a
            // new String.
            this.buffer[idx] = this.symbols[this.random.nextInt(this.symbols.length)];
        }

        return new String(this.buffer);
    }
}
