package com.garsanex.app;

import android.content.Context;

import com.bumptech.glide.c_2;
import com.bumptech.glide.integration.okhttp3.b_2;
import com.bumptech.glide.k_2;

import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CustomGlideModule extends Q0.a_2 {
    @Override
    public void a(Context context, c_2 glide, k_2 registry) {
        // Uses the shared connection spec and the application's timeouts, and retries when a
        // connection fails.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(APIRequest.connectionSpec))
                .connectTimeout(TheApplication.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(TheApplication.readTimeout, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
        // Before Android 7 the client gets a socket factory built from APIRequest's trust manager
        // factory. Later versions keep OkHttp's default.
        if (!AppUtils.isAndroid7OrLater()) {
            TrustManagerFactory trustManagerFactory;
            try {
                trustManagerFactory = APIRequest.createTrustManagerFactory();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
            } catch (Exception e) {
                AppUtils.writeLog("SSL factory exception (3): " + e.getMessage());
                e.printStackTrace();
            }
        }
        OkHttpClient client = builder.build();
        registry.r(G0.h_2.class, InputStream.class, new b_2.a_2(client));
    }
}
