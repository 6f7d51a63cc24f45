/*
 * Checked exception carrying a status code, shown in its message as four hex digits.
 */
package com.garsanex.app;

public class ApduException extends Exception {
    private final int code;

    public ApduException(final int code) {
        super(String.format("APDU status: %04x", code));

        this.code = code;
    }

    public int getStatusCode() { return this.code; }
}
