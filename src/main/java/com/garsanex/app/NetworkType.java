/*
 * Connectivity states: no network, Wi-Fi, or mobile data.
 */
package com.garsanex.app;

public enum NetworkType {
    NO_NETWORK,
    WIFI,
    MOBILE
}
