/*
 * Turns currency codes into display symbols with java.util.Currency and keeps no state.
 */
package com.garsanex.app;

import java.util.Currency;

abstract class CurrencyUtils {

    /**
     * The symbol of an ISO 4217 code in the default locale, e.g. "USD" gives "$" in the US.
     * Unknown codes are returned as they are, and null gives "".
     */
    static String getCurrencySymbol(String currencyCode) {
        if (currencyCode == null) return "";

        try {
            return Currency.getInstance(currencyCode).getSymbol();
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }
}
