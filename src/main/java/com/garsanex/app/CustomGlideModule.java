/*
 * Configures Glide to load its URLs through an OkHttp client that uses APIRequest's connection
 * spec and the app's connect and read timeouts, in seconds, with retry on connection failure.
 * Before Android 7, it also installs an SSL socket factory built from APIRequest's trust manager
 * factory. If that setup throws, the error is logged and the client keeps OkHttp's default TLS
 * setup. Registering with replace swaps out Glide's default GlideUrl-to-InputStream loader, so
 * every GlideUrl request goes through this client.
 */
package com.garsanex.app;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.Registry;

import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CustomGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(APIRequest.connectionSpec))
                .connectTimeout(TheApplication.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(TheApplication.readTimeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
        if (!AppUtils.isAndroid7OrLater()) {
            TrustManagerFactory trustManagerFactory;
            try {
                trustManagerFactory = APIRequest.createTrustManagerFactory();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                // The first trust manager is cast to X509TrustManager because OkHttp takes it
                // alongside the socket factory; a failed cast lands in the catch below.
                builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
            } catch (Exception e) {
                AppUtils.writeLog("SSL factory exception (3): " + e.getMessage());
                e.printStackTrace();
            }
        }
        OkHttpClient client = builder.build();
        registry.replace(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }
}
