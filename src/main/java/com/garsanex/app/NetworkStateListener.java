/*
 * Watches connectivity for ActivityBrowser and shows or removes an offline overlay. Both callbacks
 * read and write the browser's offlineNotified flag. So the overlay is shown once on going offline
 * and removed once when a network returns, however many callbacks arrive.
 */
package com.garsanex.app;

import android.net.ConnectivityManager;
import android.net.Network;

class NetworkStateListener extends ConnectivityManager.NetworkCallback {
    final ActivityBrowser browser;

    NetworkStateListener(ActivityBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onAvailable(Network network) {
        if (ActivityBrowser.getNetworkType(browser) != NetworkType.NO_NETWORK && browser.offlineNotified) {
            browser.offlineNotified = false;
            // ConnectivityManager runs its callbacks off the main thread, so overlay changes are
            // posted with runOnUiThread.
            browser.runOnUiThread(() -> AppUtils.removeMessageOverlay(browser));
        }
    }

    @Override
    public void onLost(Network network) {
        if (ActivityBrowser.getNetworkType(browser) == NetworkType.NO_NETWORK && !browser.offlineNotified) {
            browser.offlineNotified = true;
            browser.runOnUiThread(() -> AppUtils.showMessageOverlay(browser, browser.getString(R.string.no_network_connectivity)));
        }
    }
}
