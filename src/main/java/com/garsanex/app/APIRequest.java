/*
 * Wraps the app's HTTP API. Each endpoint method builds either a GET URL or a multipart POST form
 * and sends it synchronously through one shared OkHttpClient, using httpGet, postForm or
 * postFormOrThrow. It then parses the JSON reply into an api model with Gson and returns null,
 * false, -1 or an empty array when anything fails. The bearer token is chosen again for every
 * request: first the token field, then the current user's token, then the saved preference. Some
 * results are cached on the device and read back when offline: user info and folder listings in
 * files, stats in preferences. Every call blocks its thread, so background work such as
 * refreshStatsIfStale hands results back to the main thread through a Handler.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.garsanex.api.BatchDownloadResponse;
import com.garsanex.api.CryptoStatus;
import com.garsanex.api.DeleteResult;
import com.garsanex.api.DownloadInfo;
import com.garsanex.api.FileInfo;
import com.garsanex.api.FileInfoArray;
import com.garsanex.api.FolderProperties;
import com.garsanex.api.FullPath;
import com.garsanex.api.GAuthSetupResponse;
import com.garsanex.api.MoveResult;
import com.garsanex.api.PlanData;
import com.garsanex.api.PlanList;
import com.garsanex.api.RFStatus;
import com.garsanex.api.RegInfo;
import com.garsanex.api.ShareDetail;
import com.garsanex.api.StatsInfo;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.TFAMethodResponse;
import com.garsanex.api.ToggleResult;
import com.garsanex.api.U2FAuthFinishResponse;
import com.garsanex.api.U2FAuthResponse;
import com.garsanex.api.UploadFileInfo;
import com.garsanex.api.UploadInfo;
import com.garsanex.api.UserInfo;
import com.garsanex.api.VersionsResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

public class APIRequest {

    /**
     * Sent as the "version" form field by both startU2fRegistration and startU2fAuthentication, so
     * both U2F flows always announce the same protocol version.
     */
    static String U2F_VERSION = "U2F_V2";

    /**
     * Raw weak reference set only by setActivity and read only by showErrorDialog. Being weak, it
     * never keeps a finished activity alive; when the activity is gone the snackbar is silently
     * skipped.
     */
    private WeakReference activityRef;

    /**
     * Starts as a non-null object because the constructor swaps a null argument for an empty
     * UserInfo. login, processUserInfo and fetchUserInfo replace it with parsed server data, and
     * setUser can set it to anything, which is why getUserId and getApiKey still check for null.
     */
    private UserInfo user;
    /**
     * An empty string means no token is set here. The three request helpers then fall back to the
     * user's token and finally to the saved preference. A non-empty value from setToken takes
     * priority over both.
     */
    private String token = "";

    /**
     * Static, so every APIRequest instance shares it. Each constructor resets it from the saved
     * preference, fetchStats and refreshStatsIfStale overwrite it, and fetchStats can set it to
     * null.
     */
    static StatsInfo stats;

    public static String AUTH_HEADER = "Authorization";
    public static String API_VERSION_HEADER = "X-Garsanex-Api-Version";
    /**
     * Carries the number of padding bytes of an encrypted auto upload. It is -1 when the file is
     * not encrypted or is already block-aligned.
     */
    public static String PADDING_HEADER = "X-Garsanex-Padding";

    static String pendingApiKey = null;

    /**
     * When true, httpGet, postForm and postFormOrThrow send no Authorization header at all.
     * autoUpload, updateAvatar and uploadLog do not consult it and still attach a token if one can
     * be found.
     */
    private boolean authDisabled = false;

    static long lastFetchTime = 0;

    /**
     * Static raw list of UploadFileInfo entries. autoUpload adds an entry just before sending a
     * file and removes it on every exit path after the request, so an entry lives only while its
     * upload is in flight.
     */
    static List pendingUploads = new ArrayList();

    /**
     * Read once at class load from a JVM system property, with the built-in default otherwise.
     * Endpoint names are appended directly, such as apiBaseUrl + "login", and GET parameters
     * follow the name joined by '&'.
     */
    private static final String apiBaseUrl = System.getProperty("apiBaseUrl", "https://apis.cloudbox.example/v3/mobile/");
    /**
     * Used only by verifyPurchase and getPlans, which add a "?request=" query to it rather than an
     * endpoint name.
     */
    private static final String billingBaseUrl = System.getProperty("billingBaseUrl", "https://api.cloudbox.example/API/Billing/V1/");

    // URLs in resources name the given host; the apiBaseUrl setting points them at the same server.
    static String serverUrl(String url) {
        // The regex keeps only the scheme, host and optional port of apiBaseUrl and drops its
        // path. That prefix then replaces the default host inside the given URL, so a resource URL
        // keeps its own path but moves to whatever server apiBaseUrl names. With the default
        // setting the replacement is the same text and the URL comes back unchanged. A null URL
        // gives null.
        return url == null ? null : url.replace("https://apis.cloudbox.example", apiBaseUrl.replaceFirst("^(https?://[^/]+).*$", "$1"));
    }

    /**
     * Assigned in the static initializer and then used as the client's only connection spec.
     */
    public static ConnectionSpec connectionSpec;

    /**
     * Stays null when the static initializer runs before TheApplication.appContext is set. The
     * client is then built without a cookie jar for the rest of the process.
     */
    static SharedPrefsCookiePersistor cookiePersistor = null;

    /**
     * Built once in the static initializer and shared by every instance and every request, so its
     * timeouts, cookies and TLS settings apply everywhere.
     */
    public static final OkHttpClient httpClient;

    /**
     * Sent as User-Agent on every request. The same version number is also written by hand in
     * buildSettingsSummary, so the two strings change together.
     */
    static String userAgent() {
        return "cloudbox-android/2.8.9";
    }

    /**
     * Reads the token from the saved preference, not from userInfo or the token field. It returns
     * apiBaseUrl + "token-redirect&token=" + token + "&url=" + the given URL, with the given URL
     * appended verbatim.
     */
    public static String buildTokenRedirectUrl(String urlWithoutToken, UserInfo userInfo) {
        String tmpToken = AppUtils.getSavedString("com.garsanex.app.authToken");

        String tmpUrl = apiBaseUrl;

        tmpUrl += "token-redirect&token=" + tmpToken + "&url=" + urlWithoutToken;

        return tmpUrl;
    }

    static {
        // Starts from OkHttp's COMPATIBLE_TLS spec and narrows it to the listed TLS versions and
        // cipher suites. Only suites supported by both the device and the server can be
        // negotiated, so a server offering none of these fails the handshake.
        connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0, TlsVersion.TLS_1_3)
                .cipherSuites(
                        CipherSuite.TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
                ).build();

        // The cookie jar keeps cookies in SharedPreferences through the persistor, so session
        // cookies survive restarts. It can only be built when an application context already
        // exists at class-load time.
        PersistentCookieJar cookieJar = null;

        if(TheApplication.appContext != null){
            cookiePersistor = new SharedPrefsCookiePersistor(TheApplication.appContext);

            cookieJar = new PersistentCookieJar(new SetCookieCache(), cookiePersistor);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionSpecs(Collections.singletonList(connectionSpec));

        // The timeout values are read from TheApplication, in seconds, once at class load.
        // Changing them later does not affect the already built client.
        builder = builder.connectTimeout(TheApplication.connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(TheApplication.writeTimeout, TimeUnit.SECONDS) // write timeout
                .readTimeout(TheApplication.readTimeout, TimeUnit.SECONDS);

        if(cookieJar != null){
            builder.cookieJar(cookieJar);
        }

        // Before Android 7 the client gets a custom socket factory that trusts the certificate
        // embedded in createTrustManagerFactory as well as the system CAs. On newer versions the
        // platform's default trust is used. Any failure is logged and the client keeps OkHttp's
        // default SSL setup.
        if(!AppUtils.isAndroid7OrLater()){
            try {
                TrustManagerFactory trustManagerFactory = createTrustManagerFactory();

                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLS");

                // Null key managers mean no client certificate is presented. The null third
                // argument lets the platform pick its default SecureRandom.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null); // Apply the TrustManager to the context

                // OkHttp's sslSocketFactory overload needs the X509TrustManager matching the
                // factory. If the first trust manager is not X509, the cast throws and is caught
                // below.
                X509TrustManager x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
            }
            catch (Exception e) {
                AppUtils.writeLog("SSL factory exception (1): " + e.getMessage());
                e.printStackTrace();
            }
        }

        // httpClient is final, so it must be assigned exactly once. This line is therefore reached
        // on every path, including after an SSL setup failure.
        httpClient = builder.build();
    }

    /**
     * A null userInfo becomes an empty UserInfo so later getters do not throw. Every construction
     * also resets the static stats: first to an empty StatsInfo, then to the saved JSON when one
     * exists. Malformed saved JSON is caught and leaves the empty object in place, and other
     * instances see the new value too.
     */
    public APIRequest(UserInfo userInfo) {
        user = userInfo == null ? new UserInfo() : userInfo;

        stats = new StatsInfo();

        Gson gson = new Gson();

        try {
            String buffer = AppUtils.getSavedString("com.garsanex.app.statinfo");

            if (buffer != null && !buffer.isEmpty()) {
                stats = gson.fromJson(buffer, StatsInfo.class);
            }
        }
        catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an in-memory KeyStore holding the embedded PEM certificate plus every issuer the
     * platform's default trust manager accepts, then a TrustManagerFactory over that store. The
     * result trusts the union of both sets. Parsing or keystore errors are thrown as checked
     * exceptions, which the static initializer catches.
     */
    public static TrustManagerFactory createTrustManagerFactory() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        String isrgBuffer = "-----BEGIN CERTIFICATE-----\n" +
                "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
                "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
                "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
                "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
                "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
                "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
                "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
                "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
                "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
                "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
                "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
                "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
                "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
                "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
                "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
                "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
                "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
                "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
                "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
                "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
                "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
                "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
                "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
                "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
                "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
                "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
                "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
                "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
                "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
                "-----END CERTIFICATE-----";

        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // The PEM text is turned into UTF-8 bytes because CertificateFactory reads from a stream
        // rather than a String.
        InputStream caInput = new ByteArrayInputStream(isrgBuffer.getBytes(StandardCharsets.UTF_8));

        Certificate ca;

        // Parses the PEM block into a Certificate object, and throws CertificateException if the
        // text is not a valid X.509 encoding.
        ca = cf.generateCertificate(caInput);

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) initializes an empty keystore. Without it, setCertificateEntry throws
        // KeyStoreException because the store was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("isrg_root", ca);

        // Add the system's trusted CAs to the KeyStore as well
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory systemTmf;
        systemTmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // Passing a null KeyStore makes the factory use the platform's own CA set, whose issuers
        // are then copied into the custom store below.
        systemTmf.init((KeyStore) null);

        X509TrustManager systemTrustManager = (X509TrustManager) systemTmf.getTrustManagers()[0];
        X509Certificate[] certs = systemTrustManager.getAcceptedIssuers();
        int i = 0;
        for(X509Certificate c : certs){
            // System CAs get numeric aliases "0", "1", "2" and so on. These never collide with the
            // "isrg_root" alias, so the embedded certificate is not overwritten.
            keyStore.setCertificateEntry(Integer.toString(i++), c);
        }

        // Create a TrustManager that trusts the CAs in our KeyStore
        String systemTmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(systemTmfAlgorithm);
        // A factory built on the combined store yields trust managers that accept chains ending at
        // either the embedded certificate or any copied system CA.
        tmf.init(keyStore);

        return tmf;
    }

    /**
     * Joins rows into the comma-separated "items" value used by move, trash, erase, restore and
     * favourites. Folders get the prefix "folder-" and files "file-". For example, a folder with
     * id 12 followed by a file with id 7 gives "folder-12,file-7". An empty list gives "", and an
     * element that is not a ResourceRow throws ClassCastException.
     */
    private String joinResourceIds(final List rowArray) {
        StringBuilder strValues = new StringBuilder();
        String prefixType = "file-";
        int i = 0;

        for (final ResourceRow row : (List<ResourceRow>) rowArray) {
            if(row.isDirectory()){
                prefixType = "folder-";
            }
            else{
                prefixType = "file-";
            }
            strValues.append(prefixType).append(row.getFileID());

            // The counter stops the comma after the last element. With 3 rows, i runs 0, 1, 2
            // against size-1 = 2, so commas are added after the first two rows only.
            if (i++ < rowArray.size() - 1) {
                strValues.append(",");
            }
        }

        return strValues.toString();
    }

    /**
     * Same joining rule as joinResourceIds but uses each row's sid with no type prefix. For
     * example, sids "a" and "b" give "a,b". This string is the "items" value for share-stop-multi.
     */
    private String joinResourceSids(final List rowArray) {
        StringBuilder strValues = new StringBuilder();
        int i = 0;

        for (final ResourceRow row : (List<ResourceRow>) rowArray) {
            strValues.append(row.getSid());

            if (i++ < rowArray.size() - 1) {
                strValues.append(",");
            }
        }

        return strValues.toString();
    }

    /**
     * Joins strings with '/' and adds no leading or trailing slash. For example, ["docs",
     * "photos"] gives "docs/photos", and an empty list gives "".
     */
    static String joinPathSegments(final List stringArray) {
        StringBuilder strValues = new StringBuilder();
        int i = 0;

        for (final String entry : (List<String>) stringArray) {

            strValues.append(entry);

            if (i++ < stringArray.size() - 1) {
                strValues.append("/");
            }
        }

        return strValues.toString();
    }

    /**
     * Decodes %XX escapes and '+' as UTF-8. On any failure, such as a malformed "%zz" escape that
     * raises IllegalArgumentException, it returns the input unchanged instead of throwing. A null
     * input also comes back as null through the general catch.
     */
    public static String urlDecode(String urlStr) {
        try {
            return URLDecoder.decode(urlStr, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return urlStr;
    }

    /**
     * Shows the network-problem snackbar only when setActivity was called and the activity has not
     * been collected. listFolder calls it when neither the network nor the cache produced a
     * listing.
     */
    private void showErrorDialog() {
        if(activityRef != null && activityRef.get() != null) {
            AppUtils.showSnackbar((Activity)activityRef.get(), R.string.app_network_connection_problem);
        }
    }

    /**
     * Sends a multipart POST and returns the reply in one of three ways. When offline it returns
     * null and sends nothing. On a 2xx status it returns the body text, which is null if there is
     * no body. On a non-2xx status or an IOException it returns "". Callers test for both null and
     * empty, so all failure kinds look the same to them.
     */
    private String postForm(String urlAddy, MultipartBody postBody) {{
        boolean isOnline = ActivityBrowser.isNetworkConnected();

        if(!isOnline){
            AppUtils.writeLog("won't do a POST request due to offline status");

            return null;
        }

        // Token precedence: with token "" and a user token "abc", "abc" is used. When both are
        // empty, the saved preference is used. authDisabled then overrides whatever was found.
        String authToken = getToken();

        if(authToken != null && !authToken.isEmpty()) {
            // token set directly on this request object
        }
        else if(getUser() != null){
            authToken = getUser().getToken();
        }

        if(authToken == null || authToken.isEmpty()){
            authToken = AppUtils.getSavedString("com.garsanex.app.authToken");
        }

        if(authDisabled) authToken = "";

        Request request;

        // Without a token the Authorization header is left out entirely rather than sent as an
        // empty "Bearer ".
        if(authToken == null || authToken.isEmpty()){
            request = new Request.Builder()
                    .url(urlAddy)
                    .post(postBody)
                    .header("User-Agent", userAgent())
                    .build();
        }
        else{
            request = new Request.Builder()
                    .url(urlAddy)
                    .post(postBody)
                    .header("User-Agent", userAgent())
                    .header(AUTH_HEADER, "Bearer " + authToken)
                    .build();
        }

        try {
            Response response = httpClient.newCall(request).execute();

            if(response.isSuccessful()){
                ResponseBody rb = response.body();

                String json = null;

                if(rb != null) {
                    // string() reads the whole body into memory. Closing the body afterwards
                    // returns the connection to OkHttp's pool.
                    json = rb.string();

                    rb.close();
                }

                // the body may carry auth tokens, so only its size is logged
                AppUtils.writeLog("responsePost: " + (json == null ? 0 : json.length()) + " chars");

                return json;
            }
        } catch (IOException e) {
            e.printStackTrace();

            AppUtils.writeLog("POST exception: " + e.getMessage());
        }

        // Reached for a non-2xx status or an IOException. It returns "" so callers can tell this
        // apart from the null returned when offline.
        AppUtils.writeLog("empty response or an error");

        return "";
    }}

    /**
     * Uses the same token rules as postForm but reports every failure as an IOException carrying a
     * message. When offline or on a non-2xx status the message is a localized string from the
     * activity. IOExceptions from the network call itself propagate with their own message. login
     * shows that message to the user, so the activity must be non-null whenever a failure can
     * occur.
     */
    private String postFormOrThrow(String urlAddy, MultipartBody postBody, AppCompatActivity activity) throws IOException {{
        boolean isOnline = ActivityBrowser.isNetworkConnected();

        if(!isOnline){
            String errorDetail = activity.getString(R.string.app_please_check_your_internet_connection_and_try_again);

            throw new IOException(errorDetail);
        }

        String authToken = getToken();

        if(authToken != null && !authToken.isEmpty()) {
            // token set directly on this request object
        }
        else if(getUser() != null){
            authToken = getUser().getToken();
        }

        if(authToken == null || authToken.isEmpty()){
            authToken = AppUtils.getSavedString("com.garsanex.app.authToken");
        }

        if(authDisabled) authToken = "";

        Request request;

        if(authToken == null || authToken.isEmpty()){
            request = new Request.Builder()
                    .url(urlAddy)
                    .post(postBody)
                    .header("User-Agent", userAgent())
                    .build();
        }
        else{
            request = new Request.Builder()
                    .url(urlAddy)
                    .post(postBody)
                    .header("User-Agent", userAgent())
                    .header(AUTH_HEADER, "Bearer " + authToken)
                    .build();
        }

        // execute() is not wrapped in a try block, so connection errors leave the method as they
        // are, matching the throws clause.
        Response response = httpClient.newCall(request).execute();

        if (response.isSuccessful()) {
            ResponseBody rb = response.body();

            String json = null;

            if (rb != null) {
                json = rb.string();

                rb.close();
            }

            return json;
        }
        else{
            throw new IOException(activity.getString(R.string.server_request_failed));
        }
    }}

    /**
     * Parses a FileInfoArray. When storeError is set, its result code goes to
     * AppUtils.handleResult; the cache path turns this off. On success each entry is stamped with
     * the listed folder's id, root id and zone, and inherits the folder's access when needed. A
     * zero or negative result count gives an empty list. An error flag or any exception gives null
     * for the whole listing.
     */
    private ArrayList parseFileList(String responseStr, ResourceRow row, boolean storeError) {
        Gson gson = new Gson();

        try {
            FileInfoArray fileArray = gson.fromJson(responseStr, FileInfoArray.class);

            if(storeError) {
                AppUtils.handleResult(fileArray.getCode());
            }

            if(!fileArray.isError()) {
                if(fileArray.getResults() > 0) {
                    ArrayList<FileInfo> files = fileArray.getData();

                    //assign parent id!
                    for (FileInfo file : files) {
                        file.setFolderId(row.getFileID());
                        file.setRootId(row.getRootId());

                        // A null access value on any entry throws here, and the catch below then
                        // discards the entire listing and returns null.
                        if(file.getAccess().equals("r")) {
                            //'r' items inherit the directory's access
                            file.setAccess(row.getAccess());
                        }

                        // A zone id of 0 means the server gave no zone, so the entry takes the
                        // containing folder's zone instead.
                        if(file.getZone_id() == 0) {
                            file.setZone_id(row.getZone_id());
                        }
                    }

                    return files;
                }
                else{
                    //no results!
                    return new ArrayList();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps virtual root ids to the "type" value of a collection request: -20 faves, -30 shared,
     * -50 recent, -40 trash and -60 crypto. Every other id, including ordinary positive folder
     * ids, maps to "cloud".
     */
    private String rootName(long rootId) {
        String retVal;

        if(rootId == -20){
            retVal = "faves";
        }
        else if(rootId == -30){
            retVal = "shared";
        }
        else if(rootId == -50){
            retVal = "recent";
        }
        else if(rootId == -40){
            retVal = "trash";
        }
        else if(rootId == -60){
            retVal = "crypto";
        }
        else{
            retVal = "cloud";
        }

        return retVal;
    }

    /**
     * Ignores null stats and stats with a zero or negative disk quota, so an incomplete reply
     * never replaces the stats already held.
     */
    void setStats(StatsInfo newStats) {
        if(newStats != null && newStats.getDisk_quota() > 0) {
            stats = newStats;
        }
    }

    /**
     * Sends a GET with the item id and "file" or "folder". For example, folder 42 gives
     * "share-details&itemId=42&type=folder". The parsed object is returned without checking its
     * error flag. It returns null for a null row, when offline, on an empty reply or on malformed
     * JSON.
     */
    ShareDetail getShareDetails(ResourceRow row) {
        if(row == null) return null;

        long itemId = row.getFileID();

        String type = "file";

        if(row.isDirectory()){
            type = "folder";
        }

        String urlAddy = apiBaseUrl + "share-details&itemId=" + itemId + "&type=" + type;

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                ShareDetail shDetail = gson.fromJson(buffer, ShareDetail.class);

                return shDetail;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("share-details exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Posts the item id, type, recipient email and access level. The message part is added only
     * when it is non-empty. The result code goes through AppUtils.handleResult before the parsed
     * status is returned. row must not be null.
     */
    public StatusResponse shareItem(ResourceRow row, final String recipient, final String accessLevel, final String message) {
        long itemId = row.getFileID();

        String shType = "file";

        if(row.isDirectory()){
            shType = "folder";
        }

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", Long.toString(itemId))
                .addFormDataPart("type", shType)
                .addFormDataPart("email", recipient)
                .addFormDataPart("level", accessLevel);

        if(message != null && !message.isEmpty()) {
            postBodyBuilder.addFormDataPart("message", message);
        }

        MultipartBody postBody = postBodyBuilder.build();

        String buffer = postForm(apiBaseUrl + "share-item", postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse share = gson.fromJson(buffer, StatusResponse.class);

                AppUtils.handleResult(share.getCode());

                return share;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("share-item exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * There are two sources. When a non-empty network reply has a positive quota, its code is
     * handled, the stat time is stamped with the current time, the raw JSON is saved to
     * preferences and the stats are returned. A zero quota sets the shared stats to null and
     * returns null. When offline or after a failed request, the saved JSON is used instead,
     * stamped with the current time rather than the time it was fetched.
     */
    StatsInfo fetchStats() {
        String urlAddy = apiBaseUrl + "user-stats";

        AppUtils.writeLog("get user statistics...");

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                // This assigns the static field directly, so a zero-quota reply also replaces what
                // other instances see until the else branch below sets it to null.
                stats = gson.fromJson(buffer, StatsInfo.class);

                if(stats != null && stats.getDisk_quota() > 0) {
                    AppUtils.handleResult(stats.getCode());

                    stats.setStatTime(System.currentTimeMillis());

                    if(stats != null && stats.getDisk_quota() > 0) {
                        AppUtils.saveString(buffer, "com.garsanex.app.statinfo");
                    }

                    return stats;
                }
                else{
                    stats = null;

                    return null;
                }
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("user-stats exception: " + e.getLocalizedMessage());
            }
        }
        else {
            buffer = AppUtils.getSavedString("com.garsanex.app.statinfo");

            if (buffer != null && !buffer.isEmpty()) {
                Gson gson = new Gson();

                stats = gson.fromJson(buffer, StatsInfo.class);

                stats.setStatTime(System.currentTimeMillis());

                return stats;
            }
        }

        return null;
    }

    /**
     * First half of U2F sign-in. It posts the user id and protocol version and returns the parsed
     * challenge data, or null. The challenge and the device's answer go back through
     * finishU2fAuthentication.
     */
    public U2FAuthResponse startU2fAuthentication(int userId){
        MultipartBody postBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", userId + "")
                .addFormDataPart("version", U2F_VERSION)
                .build();

        String buffer = postForm(apiBaseUrl + "2fa-u2f-authenticate-start", postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                U2FAuthResponse u2fData = gson.fromJson(buffer, U2FAuthResponse.class);

                return u2fData;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getToken() {
        return token;
    }

    /**
     * First half of U2F registration for the signed-in user, identified by the bearer token. The
     * result feeds finishU2fRegistration.
     */
    public U2FAuthResponse startU2fRegistration(){
        MultipartBody postBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("version", U2F_VERSION)
                .build();

        String buffer = postForm(apiBaseUrl + "2fa-u2f-register-start", postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                U2FAuthResponse u2fData = gson.fromJson(buffer, U2FAuthResponse.class);

                return u2fData;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Posts only shareId to share-stop and returns the parsed status without passing its code to
     * handleResult.
     */
    StatusResponse stopShare(ResourceRow res, String shareId) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", shareId);

        String urlAddy = apiBaseUrl + "share-stop";

        String buffer = postForm(urlAddy, postBodyBuilder.build());

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                return resp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("stop-share-with exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Fetches the list of upload servers and returns one of them, chosen by the index
     * AppUtils.randomInt gives for the list size. It returns null on a server error flag, an empty
     * list, an empty reply or malformed JSON.
     */
    String getUploadEndpoint() {
        String urlAddy = apiBaseUrl + "geo-fileserver-list";

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                UploadInfo uploadInfo = gson.fromJson(buffer, UploadInfo.class);

                if(uploadInfo.isError()){
                    return null;
                }
                else {
                    List up = uploadInfo.getUpload_endpoints();

                    int up_qty = up.size();

                    if (up_qty == 0) {
                        AppUtils.writeLog("no upload endpoints given!");

                        return null;
                    } else {
                        int rand = AppUtils.randomInt(up_qty);

                        String out = (String) up.get(rand);

                        return out;
                    }
                }
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("server-list exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Returns null without any request when the list is empty. Otherwise it posts the rows' sids
     * joined by commas; for example, sids "s1" and "s2" give items "s1,s2".
     */
    StatusResponse stopSharesMulti(final List rows) {
        if(rows.isEmpty()) {
            return null;
        }

        String sidList = joinResourceSids(rows);

        AppUtils.writeLog("items to stop-share-me: " + sidList);

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("items", sidList);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "share-stop-multi";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                return resp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("stop-share-me exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Same token rules and the same null (offline) versus "" (non-2xx or IOException) results as
     * postForm. The three index lookups only control logging. URLs containing "?request=" have
     * that part logged, except collection requests. Reply bodies are logged except for collection
     * requests and download URLs.
     */
    String httpGet(String urlAddy) {{
        boolean isOnline = ActivityBrowser.isNetworkConnected();

        if(!isOnline){
            AppUtils.writeLog("won't do a GET request due to offline status");

            return null;
        }

        int idx = urlAddy.indexOf("cloudbox.example/download?");

        int collIdx = urlAddy.indexOf("?request=collection");

        int reqIdx = urlAddy.indexOf("?request=");

        if(reqIdx > -1 && collIdx == -1) {
            AppUtils.writeLog("request: " + urlAddy.substring(reqIdx));
        }

        String authToken = getToken();

        if(authToken != null && !authToken.isEmpty()) {
            // token set directly on this request object
        }
        else if(getUser() != null){
            authToken = getUser().getToken();
        }

        if(authToken == null || authToken.isEmpty()){
            authToken = AppUtils.getSavedString("com.garsanex.app.authToken");
        }

        if(authDisabled) authToken = "";

        Request request;

        if(authToken == null || authToken.isEmpty()){
            request = new Request.Builder()
                    .url(urlAddy)
                    .header("User-Agent", userAgent())
                    .build();
        }
        else{
            request = new Request.Builder()
                    .url(urlAddy)
                    .header("User-Agent", userAgent())
                    .header(AUTH_HEADER, "Bearer " + authToken)
                    .build();
        }

        try {
            Response response = httpClient.newCall(request).execute();

            if(response.isSuccessful()){
                ResponseBody rb = response.body();

                String json = null;

                if(rb != null) {
                    json = rb.string();

                    rb.close();
                }

                // Collection and download replies skip the body log, while every other GET reply
                // is written to the app log in full.
                if(collIdx == -1 && idx == -1) {
                    AppUtils.writeLog("response: " + json);
                }

                return json;
            }
        } catch (IOException e) {
            e.printStackTrace();

            AppUtils.writeLog("GET exception: " + e.getMessage());
        }

        return "";
    }}

    /**
     * Wraps the hash as "ICE::" + key_id + "::" + hash before posting. For example, key_id "k1"
     * and hash "ab" give "ICE::k1::ab". The parsed status is returned without handleResult.
     */
    StatusResponse storeCryptoHash(String hash, String key_id) {

        String wrappedHash = "ICE::" + key_id + "::" + hash;

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("hash", wrappedHash);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "store-crypto-hash";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse hashResponse = gson.fromJson(buffer, StatusResponse.class);

                return hashResponse;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("store-crypto-hash exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    StatusResponse submitDiagnosticLog(String message, Context context) {
        String urlAddy = apiBaseUrl + "ticket-submit";

        // Sanitizing runs in three steps: trim, strip anything between '<' and '>', then strip
        // single quotes and backticks on the next line. For example, " <b>it's</b> ok " becomes
        // "<b>it's</b> ok", then "it's ok", then "its ok".
        String sanitizedMsg = message.trim().replaceAll("<[^>]*>", ""); //no tags and single quotes

        sanitizedMsg = sanitizedMsg.replaceAll("['`]*", "");

        String sys_info = AppUtils.getDeviceInfo();

        // buildSettingsSummary ends without a newline, so one is added here before the user's
        // message is appended.
        String sysStr = "App settings:\n" + buildSettingsSummary() + "\n";

        String title = context.getString(R.string.app_universal_widget_title);

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("department", "technical")
                .addFormDataPart("subject", "Diagnostic log submitted")
                .addFormDataPart("app", "Android")
                .addFormDataPart("message", "A new diagnostic log for the " + title + " Android app has been posted. Please investigate.\n\nSystem info:\n" + sys_info + sysStr + "\nMessage from user:\n\n" + sanitizedMsg);

        // The log file itself is not attached. Only its size in bytes goes into the "extra" field,
        // or a fixed label when no log exists.
        File logFile = new File(context.getFilesDir(), AppUtils.logFileName);

        if(logFile.exists()) {
            postBodyBuilder.addFormDataPart("extra", "Android log size = " + logFile.length() + " bytes");
        }
        else {
            postBodyBuilder.addFormDataPart("extra", "Android app log");
        }

        MultipartBody postBody = postBodyBuilder.build();

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                return resp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("submit diagnostic log exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Needs a logged-in user with an id above 0, otherwise it returns null without any request.
     * With a network reply it replaces this object's user even when the reply carries an error
     * flag, and caches the raw JSON per user id only when there is no error. With no reply it
     * rebuilds the user from that cache, without passing a code to handleResult.
     */
    UserInfo fetchUserInfo() {
        int userId = getUserId();

        if(userId <= 0){
            return null;
        }

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("req", "get-auth");

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "get-auth";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                UserInfo userInfo = gson.fromJson(buffer, UserInfo.class);

                if(userInfo == null){
                    return null;
                }

                AppUtils.handleResult(userInfo.getCode());

                userInfo.setAuth_data(userInfo.getAuth_data());

                setUser(userInfo);

                if (!userInfo.isError()) {
                    AppUtils.writeFile("com.garsanex.app.offlineUserdata" + userId, buffer);
                }

                //we return a value even if userInfo is in error!
                return userInfo;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("get-auth json exception: " + e.getLocalizedMessage());
            }
        }
        else {
            // The cache file name ends with the user id, so each account on the device has its own
            // offline copy.
            buffer = AppUtils.readFileText("com.garsanex.app.offlineUserdata" + userId);

            if (buffer != null && !buffer.isEmpty()) {
                Gson gson = new Gson();

                UserInfo userInfo = gson.fromJson(buffer, UserInfo.class);

                if(userInfo == null){
                    return null;
                }
                else {
                    userInfo.setAuth_data(userInfo.getAuth_data());

                    setUser(userInfo);

                    return userInfo;
                }
            }
        }

        return null;
    }

    /**
     * Posts the joined ids to fave-toggle and returns true only when the server reports no error.
     * An empty list is still posted, with an empty items value.
     */
    boolean toggleFavorites(final List rowArray) {
        String idList = joinResourceIds(rowArray);

        AppUtils.writeLog("items to toggle fave: " + idList);

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("items", idList);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "fave-toggle";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                AppUtils.handleResult(resp.getCode());

                return !resp.isError();
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns -1 when there is no user. Callers treat values of 0 or below as not signed in.
     */
    int getUserId(){
        if(user == null) return -1;

        return user.getUserId();
    }

    /**
     * Sends a GET with the item id and "file" or "folder", and returns the parsed ToggleResult, or
     * null on failure.
     */
    ToggleResult togglePublic(ResourceRow row) {
        String type = "file";

        if(row.isDirectory()){
            type = "folder";
        }

        String urlAddy = apiBaseUrl + "public-toggle&itemId=" + row.getFileID() + "&type=" + type;

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                ToggleResult result = gson.fromJson(buffer, ToggleResult.class);

                return result;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("public-toggle exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    public UserInfo getUser() {
        return user;
    }
    public void setUser(UserInfo user) {
        this.user = user;
    }

    /**
     * Runs only when a push token exists and the user id is above 0. The user id and API key are
     * copied into ServiceMessaging's static fields before anything else, so the stored
     * notifications processed at the end can use them. The token registration reply is ignored,
     * and the notifications are processed even when that request failed.
     */
    void updatePushToken() {
        String newToken = AppUtils.pushToken;

        if (newToken != null && !newToken.isEmpty()) {
            int userId = getUserId();

            if (userId > 0) {
                ServiceMessaging.currentUserId = userId;

                String app_api = getApiKey();

                if (app_api != null && !app_api.isEmpty()) {
                    ServiceMessaging.apiKey = app_api;
                }

                String url = apiBaseUrl + "push-token-update&userId=" + userId + "&token=" + newToken;

                String buffer = httpGet(url);

                //now that we have both the push_token and API key, let's process the pending notifications as well
                ServiceMessaging svc = new ServiceMessaging();

                svc.processStoredNotifications();
            }
        }
    }

    StatsInfo getStats() {
        return stats;
    }

    /**
     * Adds one "file" part per FileEntry that has a non-empty name and a non-null stream; other
     * entries are skipped. Only the saved preference token is used. The reply is parsed whatever
     * the HTTP status, and try-with-resources closes the response. It returns null on an
     * IOException, an empty body or malformed JSON.
     */
    StatusResponse updateAvatar(String url, List fileList) {
        Request request;

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "upload");

        for (final Object f : fileList) {
            FileEntry fi = (FileEntry) f;

            String name = fi.getName();

            File file = fi.getFile();

            InputStream is = fi.getStream();

            if(name != null && !name.isEmpty() && is != null) {
                postBodyBuilder.addFormDataPart("file", name, RequestBody.create(MediaType.parse("application/octet-stream;"), file));
            }
        }

        MultipartBody uploadBody = postBodyBuilder.build();

        String authToken = AppUtils.getSavedString("com.garsanex.app.authToken");

        if(authToken != null && !authToken.isEmpty()) {
            request = new Request.Builder()
                    .url(url)
                    .post(uploadBody)
                    .header("User-Agent", userAgent())
                    .header("Connection", "close")
                    .header(AUTH_HEADER, "Bearer " + authToken)
                    .build();
        }
        else{
            request = new Request.Builder()
                    .url(url)
                    .post(uploadBody)
                    .header("User-Agent", userAgent())
                    .header("Connection", "close")
                    .build();
        }

        StatusResponse uploadResponse = null;

        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody rb = response.body();

            if(rb != null) {
                String buffer = rb.string();

                AppUtils.writeLog("upd.av.response: " + buffer);

                Gson gson = new Gson();

                try {
                    uploadResponse = gson.fromJson(buffer, StatusResponse.class);
                }
                catch (JsonSyntaxException e) {
                    e.printStackTrace();

                    AppUtils.writeLog("update-avatar exception: " + e.getLocalizedMessage());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return uploadResponse;
    }

    /**
     * Runs at most once per 15 minutes, using the static ActivityBrowser.lastRefreshMillis. For
     * example, after a refresh at time t, a call at t+10 min returns at once and a call at t+16
     * min proceeds. The timestamp is set before fetching, so a failed fetch still blocks retries
     * until the window passes.
     */
    void refreshStatsIfStale(ActivityBrowser act) {
        final long currentTime = System.currentTimeMillis();

        final long refreshInterval = 15 * 60 * 1000; // 15 minutes

        if(currentTime - ActivityBrowser.lastRefreshMillis < refreshInterval) {
            return;
        }

        ActivityBrowser.lastRefreshMillis = System.currentTimeMillis();

        // This local weak reference shadows the field, so the browser activity is not held alive
        // while the background fetch runs.
        final WeakReference activityRef = new WeakReference(act);

        Executor executor = AppUtils.newCachedExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            stats = fetchStats();

            // View and intent updates must run on the main thread, so the result is posted to a
            // Handler bound to the main Looper. The activity is checked again there because it may
            // have been destroyed during the fetch.
            handler.post(() ->
            {
                //UI Thread work here

                if(activityRef != null && activityRef.get() != null && stats != null) {
                    Intent intent = ((ActivityBrowser) activityRef.get()).getIntent();

                    if(intent != null && stats != null && stats.getDisk_quota() > 0) {
                        try {
                            intent.putExtra("com.garsanex.app.statinfo", stats);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ((ActivityBrowser) activityRef.get()).refreshDrawerHeader();
                }
            });
        });
    }

    /**
     * Uploads one file to uploadURL, encrypting it first when crypto is set. The form always uses
     * folderId "0" together with moddate and dir_path. The encrypted copy is written under the
     * same name in the external cache dir and deleted on every outcome. It returns the parsed
     * status, or null when encryption, the file itself or the request fails.
     */
    StatusResponse autoUpload(final Context context, File file, String uploadURL, boolean crypto, String relPath) {
        String fName = file.getName();

        //load the stored encryption key if we're trying to encrypt
        if(crypto && !ActivityBrowser.cryptoActive){
            String encryptionKey = AppUtils.readEncryptedData(context, "com.garsanex.app.uploadAutoEK");

            if(encryptionKey != null){
                ActivityBrowser.cryptoActive = true;

                ActivityBrowser.encryptionKey = AppUtils.hexToBytes(encryptionKey);
            }
        }

        if(crypto && !ActivityBrowser.cryptoActive){
            AppUtils.writeLog("auto upload: failed to encrypt file " + fName + " (no encryption key)");

            return null;
        }

        int padding = -1;

        File tmpFile = null;

        TransferOp op = null;

        if(crypto){
            op = new TransferOp(TransferOp.TransferOpType.UPLOAD, file.getAbsolutePath(), 0);

            op.setCrypto(crypto);

            tmpFile = new File(context.getExternalCacheDir(), fName);

            if(!FileCipher.encryptFile(op, tmpFile, ActivityBrowser.encryptionKey)){
                AppUtils.writeLog("auto upload: couldn't encrypt file " + fName);

                return null;
            }

            long effectiveFileSize = 0;

            if (op.getUploadSource() != null) {
                // The padding is based on the length of the file named by the op's upload source
                // when it is set. Otherwise, or when that length is 0, the op's own file size is
                // used.
                effectiveFileSize = new File(op.getUploadSource()).length();
            }

            if(effectiveFileSize == 0){
                effectiveFileSize = op.getFilesize();
            }

            // Example with a block size of 16 and an effective size of 1000 bytes: 1000 % 16 = 8,
            // so padding = 16 - 8 = 8. An exact multiple leaves the remainder at 0 and padding at
            // -1.
            long impactFileSize = effectiveFileSize % FileCipher.blockSize;

            if(impactFileSize > 0) {
                padding = (int) (FileCipher.blockSize - impactFileSize);
            }

            // From here on the ciphertext file is what gets checked and sent. fName still holds
            // the plain name until it is replaced by its encrypted form below.
            file = tmpFile;
        }

        AppUtils.writeLog("autouploading the file " + file.getAbsolutePath() + ", crypto=" + crypto);

        if (!file.exists()) {
            AppUtils.writeLog("no file exists! " + fName);

            if(tmpFile != null){
                tmpFile.delete();
            }

            return null;
        }

        // File times are in milliseconds and the server gets whole seconds. For example, 1234567
        // ms becomes 1234.
        long moddate = file.lastModified() / 1000L;

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("folderId", "0")
                .addFormDataPart("moddate", moddate + "")
                .addFormDataPart("dir_path", relPath);

        if(crypto){
            postBodyBuilder.addFormDataPart("crypto", "1");

            String newFName = FileCipher.encryptString(fName, ActivityBrowser.encryptionKey);

            if(newFName != null){
                fName = newFName;
            }
            else{
                AppUtils.writeLog("failed to encrypt filename " + fName);
            }
        }

        UploadFileInfo upInfo = new UploadFileInfo(null, fName, 0, file.length());

        // The entry is registered before the request starts and removed on every path below, so
        // the list reflects only uploads currently in flight.
        pendingUploads.add(upInfo);

        postBodyBuilder.addFormDataPart("files[]", fName, RequestBody.create(MediaType.parse("application/octet-stream"), file));

        MultipartBody uploadBody = postBodyBuilder.build();

        String authToken = getToken();

        if((authToken == null || authToken.isEmpty()) && getUser() != null){
            authToken = getUser().getToken();
        }

        if(authToken == null || authToken.isEmpty()){
            authToken = AppUtils.getSavedString("com.garsanex.app.authToken");
        }

        Request request;

        if(authToken != null && !authToken.isEmpty()) {
            // Identity encoding, API version "2" and the padding header are sent whether or not a
            // token is available; only the Authorization header differs between the two branches.
            request = new Request.Builder()
                    .url(uploadURL)
                    .post(uploadBody)
                    .header("User-Agent", userAgent())
                    .header("Connection", "close")
                    .header("Accept-Encoding", "identity")
                    .header(AUTH_HEADER, "Bearer " + authToken)
                    .header(API_VERSION_HEADER, "2")
                    .header(PADDING_HEADER, padding + "")
                    .build();
        }
        else{
            AppUtils.writeLog("upload: no token set!");

            request = new Request.Builder()
                    .url(uploadURL)
                    .post(uploadBody)
                    .header("User-Agent", userAgent())
                    .header("Connection", "close")
                    .header("Accept-Encoding", "identity")
                    .header(API_VERSION_HEADER, "2")
                    .header(PADDING_HEADER, padding + "")
                    .build();
        }

        StatusResponse uploadResponse = null;

        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody rb = response.body();

            if (rb != null) {
                String buffer = rb.string();

                Gson gson = new Gson();

                try {
                    if(tmpFile != null){
                        tmpFile.delete();
                    }

                    pendingUploads.remove(upInfo);

                    uploadResponse = gson.fromJson(buffer, StatusResponse.class);
                }
                catch (JsonSyntaxException e) {
                    e.printStackTrace();

                    AppUtils.writeLog("file-upload exception: " + e.getLocalizedMessage());
                }
                catch (IllegalStateException e) {
                    AppUtils.writeLog("file-upload illegal state exception: " + e.getLocalizedMessage());
                }
            }
            else{
                if(tmpFile != null){
                    tmpFile.delete();
                }

                pendingUploads.remove(upInfo);
            }
        } catch (IOException e) {
            e.printStackTrace();

            AppUtils.writeLog("file-upload-2 exception: " + e.getLocalizedMessage());

            if(tmpFile != null){
                tmpFile.delete();
            }

            pendingUploads.remove(upInfo);
        }

        // Removing an entry that is already gone does nothing, so this final removal makes sure
        // the entry is cleared whichever branch ran above.
        pendingUploads.remove(upInfo);

        return uploadResponse;
    }

    /**
     * Uses the application context, not the given activity, to find the log. It returns null when
     * there is no context or no log file. The log is first copied to "applog2.txt", so the upload
     * reads a fixed snapshot while writeLog keeps appending to the original. If the copy fails,
     * the original file is sent instead. The activity is used for the upload URL resource and for
     * failure toasts.
     */
    StatusResponse uploadLog(Activity activity, long ticketId) {
        Context context = TheApplication.appContext;

        if(context == null){
            Log.i(AppUtils.appName, "$$%% No context given");

            return null;
        }

        File logFile = new File(context.getFilesDir(), AppUtils.logFileName);

        if(!logFile.exists()) {
            Log.i("c", "$$%% no log file exists");

            return null;
        }

        //upload a copy of the log
        final File srcFile = logFile;

        File dstFile = new File(context.getFilesDir(), "applog2.txt");

        dstFile.delete();

        try {
            dstFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // This log line is written before the copy, so it appears at the end of the uploaded
        // snapshot.
        AppUtils.writeLog("Uploading the log; ticket_id=" + ticketId + "; size=" + srcFile.length());

        try {
            AppUtils.copyFile(srcFile, dstFile);

            logFile = dstFile;
        }
        catch (IOException e) {
            e.printStackTrace();

            AppUtils.writeLog("log upload: unable to copy file: " + e.getMessage());
        }

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        RequestBody fileBase = RequestBody.create(MediaType.parse("text/plain"), logFile);
        postBodyBuilder.addFormDataPart("attachment", logFile.getName(), fileBase);

        MultipartBody uploadBody = postBodyBuilder.build();

        String authToken = getToken();

        if(authToken == null || authToken.isEmpty()){
            authToken = getUser().getToken();
        }

        if(authToken == null || authToken.isEmpty()){
            authToken = AppUtils.getSavedString("com.garsanex.app.authToken");
        }

        // The upload URL comes from a string resource and is passed through serverUrl, so it
        // follows the apiBaseUrl host.
        String url = serverUrl(activity.getString(R.string.log_upload_url));

        Request request;

        if(authToken != null && !authToken.isEmpty()) {
            request = new Request.Builder()
                    .url(url)
                    .post(uploadBody)
                    .header("User-Agent", userAgent())
                    .header("Connection", "close")
                    .header(AUTH_HEADER, "Bearer " + authToken)
                    .header("X-Ticket-Id", ticketId + "")
                    .build();
        }
        else{
            request = new Request.Builder()
                    .url(url)
                    .post(uploadBody)
                    .header("User-Agent", userAgent())
                    .header("Connection", "close")
                    .header("X-Ticket-Id", ticketId + "")
                    .build();
        }

        StatusResponse uploadResponse = null;

        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody rb = response.body();

            if (rb != null) {
                String buffer = rb.string();

                AppUtils.writeLog("log upload response: " + buffer);

                Gson gson = new Gson();

                try {
                    uploadResponse = gson.fromJson(buffer, StatusResponse.class);
                }
                catch (JsonSyntaxException e) {
                    e.printStackTrace();

                    AppUtils.writeLog("log-upload exception: " + e.getLocalizedMessage());

                    AppUtils.showToast(activity, R.string.log_upload_failed);
                }
                catch (IllegalStateException e) {
                    AppUtils.writeLog("log-upload illegal state exception: " + e.getLocalizedMessage());

                    AppUtils.showToast(activity, R.string.log_upload_failed);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

            AppUtils.writeLog("log-upload-2 exception: " + e.getLocalizedMessage());

            AppUtils.showToast(activity, R.string.log_upload_failed);
        }

        return uploadResponse;
    }

    /**
     * Negative ids of virtual roots are sent as folderId 0, and the type comes from rootName.
     * Sub-folders opened from favourites (id above 0) are listed as "cloud". For example, the
     * trash root with id -40 gives "collection&folderId=0&type=trash". A successful parse is
     * cached per user and folder id. After an empty reply the cache is read without result-code
     * handling. The crypto root (-60) is never cached or read from cache.
     */
    ArrayList listFolder(ResourceRow res) {
        long itemId = res.getFileID();

        ArrayList files = null;

        int rootId = res.getRootId();

        String root = rootName(rootId);

        if(itemId < 0) {
            itemId = 0;
        }

        int userId = getUserId();

        String type = root;

        if(root.equals("faves") && itemId > 0){
            type = "cloud";
        }

        String urlAddy = apiBaseUrl + "collection&folderId=" + itemId + "&type=" + type;

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            files = parseFileList(buffer, res, true);

            // If a network reply arrives but fails to parse, the cache is not tried; control falls
            // through to the error snackbar and null.
            if(files != null) {
                //always get FRESH content (no caching) for the CRYPTO folder
                if(rootId != -60) {
                    AppUtils.writeFile("com.garsanex.app.offlineListing" + userId + "_" + itemId, buffer);
                }

                return files;
            }
        }
        else if(rootId != -60){
            //always get FRESH content (no caching) for the CRYPTO folder
            buffer = AppUtils.readFileText("com.garsanex.app.offlineListing" + userId + "_" + itemId);

            if (buffer != null && !buffer.isEmpty()) {
                //hide error check as this is from cache
                files = parseFileList(buffer, res, false);

                if(files != null) {
                    return files;
                }
            }
        }

        showErrorDialog();

        return null;
    }

    /**
     * Posts the file id, plus a crypto flag for encrypted rows, and returns the parsed version
     * list, or null.
     */
    VersionsResponse listVersions(ResourceRow row) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", Long.toString(row.getFileID()));

        if(row.isCrypto()) {
            postBodyBuilder.addFormDataPart("crypto", "1");
        }

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "version-list";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                VersionsResponse versions = gson.fromJson(buffer, VersionsResponse.class);

                return versions;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("vlist exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * The token parameter shadows the auth-token field; the value sent as the "token" query
     * parameter is this argument. The auth header is still added by httpGet as usual.
     */
    StatusResponse verifyPurchase(String product, String token, String orderId) {
        int userId = getUserId();

        String urlAddy = billingBaseUrl + "?request=android-verify-purchase&user_id=" + userId + "&product_id=" + product + "&token=" + token + "&order_id=" + orderId;

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse status = gson.fromJson(buffer, StatusResponse.class);

                return status;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("verify-purchase exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * The order of setType and addFormDataPart on the builder does not matter; the form type
     * applies when build() runs.
     */
    TFAMethodResponse getTfaMethod() {
        MultipartBody postBody = new MultipartBody.Builder()
                .addFormDataPart("req", "2fa-current-method")
                .setType(MultipartBody.FORM)
                .build();

        String buffer = postForm(apiBaseUrl + "2fa-current-method", postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                TFAMethodResponse method = gson.fromJson(buffer, TFAMethodResponse.class);

                return method;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Sends a GET to empty the trash and returns the parsed DeleteResult without checking its
     * error flag.
     */
    DeleteResult eraseTrash(){
        String urlAddy = apiBaseUrl + "trash-erase-all";

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                DeleteResult result = gson.fromJson(buffer, DeleteResult.class);

                return result;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("trash-erase-all exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Posts the secret together with a code produced from it, and returns the parsed status, or
     * null.
     */
    StatusResponse confirmGauthCode(String code, String secret) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("secret", secret)
                .addFormDataPart("code", code);

        String url = apiBaseUrl + "2fa-gauth-confirm";

        String buffer = postForm(url, postBodyBuilder.build());

        if(buffer != null && !buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse status = gson.fromJson(buffer, StatusResponse.class);

                return status;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("2fa-gauth-confirm exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Asks the server for a new secret. It is passed back with a user-entered code to
     * confirmGauthCode.
     */
    GAuthSetupResponse generateGauthSecret() {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("req", "2fa-gauth-generate");

        String url = apiBaseUrl + "2fa-gauth-generate";

        String buffer = postForm(url, postBodyBuilder.build());

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                GAuthSetupResponse result = gson.fromJson(buffer, GAuthSetupResponse.class);

                return result;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("2fa-gauth-generate exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Goes through processUserInfo with an empty name, so the email is taken from the returned
     * auth data. A successful reply also replaces this object's user and saves the new token.
     */
    UserInfo verifyGauthCode(int userId, String code) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", userId + "")
                .addFormDataPart("code", code);

        String url = apiBaseUrl + "2fa-gauth-verify";

        String buffer = postForm(url, postBodyBuilder.build());

        if(buffer != null && !buffer.isEmpty()) {
            try {
                return processUserInfo("", buffer);
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("2fa-gauth-verify exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Posts the password to 2fa-disable and returns the parsed status, or null on failure.
     */
    StatusResponse disableTfa(String pass){
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("pass", pass);

        String url = apiBaseUrl + "2fa-disable";

        String buffer = postForm(url, postBodyBuilder.build());

        if(buffer != null && !buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse status = gson.fromJson(buffer, StatusResponse.class);

                return status;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("2fa-disable exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Like verifyGauthCode, a successful reply replaces the user and saves the token through
     * processUserInfo.
     */
    UserInfo confirmSmsCode(int userId, String code) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", userId + "")
                .addFormDataPart("code", code);

        String url = apiBaseUrl + "2fa-sms-confirm-code";

        String buffer = postForm(url, postBodyBuilder.build());

        if(buffer != null && !buffer.isEmpty()) {
            try {
                return processUserInfo("", buffer);
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("2fa-sms-confirm-code exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Posts only the user id and returns the parsed status, or null.
     */
    StatusResponse resendSmsCode(int userId) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", userId + "");

        String url = apiBaseUrl + "2fa-sms-resend";

        String buffer = postForm(url, postBodyBuilder.build());

        if(buffer != null && !buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse status = gson.fromJson(buffer, StatusResponse.class);

                return status;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("2fa-sms-resend exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Posts the phone number as "number" to send a code during two-factor setup.
     */
    StatusResponse sendRegSmsCode(String phone) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("number", phone);

        String url = apiBaseUrl + "2fa-sms-reg-send-code";

        String buffer = postForm(url, postBodyBuilder.build());

        if(buffer != null && !buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse status = gson.fromJson(buffer, StatusResponse.class);

                return status;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Sends the code and the same number that sendRegSmsCode used back to the server for checking.
     */
    StatusResponse verifyRegSmsCode(String code, String phone) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("code", code)
                .addFormDataPart("number", phone);

        String url = apiBaseUrl + "2fa-sms-reg-verify-code";

        String buffer = postForm(url, postBodyBuilder.build());

        if(buffer != null && !buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse status = gson.fromJson(buffer, StatusResponse.class);

                return status;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * A negative target is sent as folder 0. For example, moving file 7 to -20 posts items
     * "file-7" and folderId "0", while the log still shows -20. An empty list returns -1 without a
     * request. It returns the MoveResult id on success and -1 on any failure.
     */
    long moveItems(final List files, long newParent, boolean crypto) {
        long targetId = newParent;

        if(targetId < 0) {
            targetId = 0;
        }

        if(files.isEmpty()) {
            AppUtils.writeLog("moveFile: res empty!!");
            return -1;
        }

        String pathItems = joinResourceIds(files);

        AppUtils.writeLog("items to move: " + pathItems + " to " + newParent + ", crypto: " + crypto);

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("items", pathItems)
                .addFormDataPart("folderId", Long.toString(targetId));

        if(crypto) {
            postBodyBuilder.addFormDataPart("crypto", "1");
        }

        String urlAddy = apiBaseUrl + "move";

        String buffer = postForm(urlAddy, postBodyBuilder.build());

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                MoveResult move = gson.fromJson(buffer, MoveResult.class);

                AppUtils.handleResult(move.getCode());

                if(!move.isError()) {
                    return move.getId();
                }
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("req=move exception: " + e.getLocalizedMessage());
            }
        }

        AppUtils.writeLog("moveFile: return!!");

        return -1;
    }

    /**
     * Returns false at once for an empty list. Otherwise it returns true only when a parsed reply
     * reports no error.
     */
    public boolean addToTrash(final List rowArray) {
        if(rowArray.isEmpty()) {
            return false;
        }

        String idList = joinResourceIds(rowArray);

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("items", idList);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "trash-add";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse trashAdd = gson.fromJson(buffer, StatusResponse.class);

                if(trashAdd == null) return false;

                AppUtils.handleResult(trashAdd.getCode());

                return !trashAdd.isError();
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("trash-add exception: " + e.getLocalizedMessage());
            }
        }

        return false;
    }

    /**
     * Returns null for a null name or password. Errors are reported inside the returned user
     * object: an IOException message from postFormOrThrow is stored on the current user, which is
     * flagged and returned. A successful reply replaces the user through processUserInfo, which
     * also saves the token.
     */
    UserInfo login(String name, String pass, AppCompatActivity activity) {
        if (name == null || pass == null) {
            return null;
        }

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", name)
                .addFormDataPart("password", pass);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "login";

        String buffer;

        try {
            buffer = postFormOrThrow(urlAddy, postBody, activity);
        }
        catch (IOException e2) {
            String errorDetail = e2.getMessage();

            user.setMessage(errorDetail);
            user.setError(true);

            return user;
        }

        // An empty reply usually means the body was missing. Because postFormOrThrow already
        // throws when offline, the offline hint below only appears if connectivity dropped during
        // the call.
        if (buffer != null && ! buffer.isEmpty()) {
            try {
                user = processUserInfo(name, buffer);
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                user.setError(true);

                user.setMessage("Authentication failed (1)");

                AppUtils.writeLog("req=login exception: " + e.getLocalizedMessage());
            }
        }
        else {
            //result is empty; probably a problem with network!

            String errorDetail = activity.getString(R.string.app_auth_failed);

            boolean isOnline = ActivityBrowser.isNetworkConnected();

            if(!isOnline){
                errorDetail += " " + activity.getString(R.string.app_please_check_your_internet_connection);
            }
            else{
                errorDetail += " (2)";
            }

            user.setMessage(errorDetail);
            user.setError(true);
        }

        return user;
    }

    /**
     * Turns a flag into "ON" or "OFF" for the settings summary.
     */
    String onOff(boolean val){
        String ok = "ON";

        if(!val) ok="OFF";

        return ok;
    }

    /**
     * A negative parent id, as used by virtual roots, is sent as 0. For crypto folders the name is
     * encrypted with the active key and the plain name is kept if encryption returns null. The
     * filename part is added last, after the crypto decision.
     */
    public StatusResponse createFolder(ResourceRow base, final String name, boolean crypto) {
        long fsId = base.getFileID();

        if(fsId < 0) fsId = 0;

        String theFolderName = name;

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("parentId", Long.toString(fsId));

        if(crypto){
            postBodyBuilder.addFormDataPart("crypto", "1");

            String encrypted = FileCipher.encryptString(name, ActivityBrowser.encryptionKey);

            if(encrypted != null){
                theFolderName = encrypted;
            }
        }

        MultipartBody postBody = postBodyBuilder.addFormDataPart("filename", theFolderName).build();

        String urlAddy = apiBaseUrl + "folder-create";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse folder = gson.fromJson(buffer, StatusResponse.class);

                AppUtils.handleResult(folder.getCode());

                return folder;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("folder-create exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Sends a GET, passes the code to handleResult and returns the parsed CryptoStatus, or null.
     */
    CryptoStatus getCryptoStatus(){
        String urlAddy = apiBaseUrl + "crypto-auth";

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                CryptoStatus status = gson.fromJson(buffer, CryptoStatus.class);

                AppUtils.handleResult(status.getCode());

                return status;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("crypto-auth exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Replaces this object's user with the parsed JSON. An empty name means the email comes from
     * auth data; a non-empty name becomes the email; null leaves it as parsed. When there is no
     * error flag, the JSON is cached under the user id and the token is saved as the preference
     * fallback. JsonSyntaxException is thrown to the caller.
     */
    UserInfo processUserInfo(String name, String json) {
        Gson gson = new Gson();

        user = gson.fromJson(json, UserInfo.class);

        user.setAuth_data(user.getAuth_data());

        if(name != null && name.isEmpty() && user.getAuth_data() != null){
            name = user.getAuth_data().getEmail();
        }

        if(name != null && !name.isEmpty()){
            user.setEmail(name);
        }

        user.setAvatar_url(user.getAvatar_url());

        if (!user.isError()) {
            AppUtils.writeFile("com.garsanex.app.offlineUserdata" + user.getUserId(), json);

            String token = user.getToken();

            if(token != null && !token.isEmpty()) {
                AppUtils.saveString(token, "com.garsanex.app.authToken");
            }
            else{
                AppUtils.writeLog(  "processUserinfoJson: TOKEN IS NULL !!!!!!!");
            }
        }
        else{
            AppUtils.writeLog(  "processUserinfoJson: userInfo error!!!");
        }

        return user;
    }

    /**
     * Returns null for an empty password or a negative user id; 0 passes this check. The hash is
     * AppUtils.md5Hex of a fixed string joined with the user id, sent alongside the password.
     */
    StatusResponse deleteAccount(String pass){
        if(pass.isEmpty()) return null;

        int userId = getUserId();

        if(userId < 0) {
            AppUtils.writeLog("userId less than zero!");
            return null;
        }

        String tmpHash = AppUtils.md5Hex("HASH_SALT_PLACEHOLDER" + userId);

        if (tmpHash == null) {
            AppUtils.writeLog("hash is null!");
            return null;
        }

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("hash", tmpHash)
                .addFormDataPart("pass", pass);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "account-delete";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                return resp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("deleteAccount exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Posts the limit and the link hash, and returns the parsed status, or null.
     */
    StatusResponse setDownloadCap(String limit, String hash) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("dl", limit)
                .addFormDataPart("hash", hash);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "public-set-max-dl";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                return resp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("setDLCap exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Sends the logout and ignores the reply. The saved token, cookies and user object are left as
     * they are.
     */
    void logout() {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("req", "logout");

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "logout";

        postForm(urlAddy, postBody);
    }

    /**
     * Posts the restriction number as text with the link hash.
     */
    StatusResponse setDownloadRestriction(int restriction, String hash) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("restrict", Integer.toString(restriction))
                .addFormDataPart("hash", hash);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "public-set-dl-restrict";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                return resp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("setDLRestrict exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Returns the server's reply as a StatusResponse, or null.
     */
    StatusResponse getServerTime() {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("req", "current-server-time");

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "current-server-time";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse time = gson.fromJson(buffer, StatusResponse.class);

                return time;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Posts the link hash and the number of days as text.
     */
    StatusResponse setLinkExpiry(String days, String hash) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("hash", hash)
                .addFormDataPart("days", days);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "public-set-expiry";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                return resp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("setExpiry exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Sends no Authorization header, so the URL itself must grant access. The whole body is read
     * into memory and decrypted with the active key, using the row's file size. It never returns
     * null: offline, HTTP errors, IOExceptions and decryption failures all give an empty array,
     * which callers cannot tell apart from an empty file.
     */
    byte[] downloadAndDecrypt(String downloadURL, ResourceRow row) {
        boolean isOnline = ActivityBrowser.isNetworkConnected();

        if(!isOnline){
            AppUtils.writeLog("won't do a DL request due to offline status");

            return new byte[0];
        }

        Request request = new Request.Builder()
                .url(downloadURL)
                .header("User-Agent", userAgent())
                .build();

        try {
            Response response = httpClient.newCall(request).execute();

            if(response.isSuccessful()){
                ResponseBody rb = response.body();

                if(rb != null) {
                    InputStream is = new ByteArrayInputStream(rb.bytes());

                    ByteArrayOutputStream os = new ByteArrayOutputStream();

                    if (!FileCipher.decryptStream(is, os, row.getFilesize(), ActivityBrowser.encryptionKey)) {
                        return new byte[0];
                    }

                    rb.close();

                    AppUtils.writeLog("response size: " + row.getFilesize());

                    return os.toByteArray();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

            AppUtils.writeLog("DL&decrypt exception: " + e.getLocalizedMessage());
        }

        return new byte[0];
    }

    /**
     * Posts the email and the registration code as "code", and returns the parsed RegInfo, or
     * null.
     */
    RegInfo confirmRegistration(String email, String regid) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("code", regid);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "register-confirm";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                RegInfo reg = gson.fromJson(buffer, RegInfo.class);

                return reg;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("register-confirm exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * vals must already be the joined items string, and it is posted unchanged with an optional
     * crypto flag.
     */
    BatchDownloadResponse downloadMulti(String vals, boolean crypto) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("items", vals);

        if(crypto) {
            postBodyBuilder.addFormDataPart("crypto", "1");
        }

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "download-multi";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                BatchDownloadResponse batch = gson.fromJson(buffer, BatchDownloadResponse.class);

                return batch;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("download-multi exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Platform "Android" and terms "yes" are always sent together with the user's details.
     */
    StatusResponse register(String email, String name, String surname, String password) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("firstname", name)
                .addFormDataPart("lastname", surname)
                .addFormDataPart("email", email)
                .addFormDataPart("password", password)
                .addFormDataPart("platform", "Android")
                .addFormDataPart("terms", "yes");

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "register";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse reg = gson.fromJson(buffer, StatusResponse.class);

                return reg;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("register exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Returns false for an empty list. Otherwise it returns true only when a parsed DeleteResult
     * reports no error. Unlike moving, no result code is passed to handleResult.
     */
    public boolean eraseItems(final List rowArray, boolean crypto) {
        if(rowArray.isEmpty()) {
            return false;
        }

        String pathItems = joinResourceIds(rowArray);

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("items", pathItems);

        if(crypto) {
            postBodyBuilder.addFormDataPart("crypto", "1");
        }

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "erase";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                DeleteResult delete = gson.fromJson(buffer, DeleteResult.class);

                if(delete != null) {
                    return !delete.isError();
                }
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("req=erase exception: " + e.getLocalizedMessage());
            }
        }

        return false;
    }

    /**
     * Posts the email to register-resend and returns the parsed status, or null.
     */
    StatusResponse resendRegistration(String email) {
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", email);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "register-resend";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse sr = gson.fromJson(buffer, StatusResponse.class);

                return sr;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Unlike verifyGauthCode, the parsed UserInfo is only returned: this object's user, the cached
     * user file and the saved token are not updated here.
     */
    public UserInfo finishU2fAuthentication(int userId, String challengeResponse, String u2fResponse){
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", userId + "")
                .addFormDataPart("challenge", challengeResponse)
                .addFormDataPart("response", u2fResponse);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "2fa-u2f-authenticate-finish";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                UserInfo userInfo = gson.fromJson(buffer, UserInfo.class);

                return userInfo;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Removing a password is the same as setting an empty password string through
     * setPublicPassword.
     */
    StatusResponse removePublicPassword(ResourceRow row, String hash) {
        return setPublicPassword(row, "", hash);
    }

    /**
     * Second half of registration. It sends the challenge and the device's answer obtained after
     * startU2fRegistration.
     */
    public U2FAuthFinishResponse finishU2fRegistration(String challengeResponse, String u2fResponse){
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("challenge", challengeResponse)
                .addFormDataPart("response", u2fResponse);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "2fa-u2f-register-finish";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                U2FAuthFinishResponse fResp = gson.fromJson(buffer, U2FAuthFinishResponse.class);

                return fResp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The endpoint is "file-rename" or "folder-rename" depending on the row. The id sent is the
     * itemId argument, not the row's id. keep_ext is "true" or "false". For crypto rows the new
     * name is encrypted, keeping the plain name if that fails. It returns the MoveResult id on
     * success, or -1.
     */
    public long renameItem(ResourceRow row, final String newName, long itemId, boolean keepExt) {

        String typeStr = "file";

        if(row.isDirectory()){
            typeStr = "folder";
        }

        String endpoint = typeStr + "-rename";

        boolean crypto = row.isCrypto();

        String keepExtValue = "true";

        if(keepExt == false){
            keepExtValue = "false";
        }

        String filename = newName;

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", Long.toString(itemId))
                .addFormDataPart("keep_ext", keepExtValue)
                .addFormDataPart("type", typeStr);

        if(crypto) {
            postBodyBuilder.addFormDataPart("crypto", "1");

            String newFilename = FileCipher.encryptString(filename, ActivityBrowser.encryptionKey);

            if(newFilename != null){
                filename = newFilename;
            }
        }

        MultipartBody postBody = postBodyBuilder.addFormDataPart("filename", filename).build();

        String buffer = postForm(apiBaseUrl + endpoint, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                MoveResult res = gson.fromJson(buffer, MoveResult.class);

                AppUtils.handleResult(res.getCode());

                if(!res.isError()) {
                    return res.getId();
                }
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog(endpoint + " exception: " + e.getLocalizedMessage());
            }
        }

        return -1;
    }

    /**
     * Returns null when there is no user; otherwise whatever API key the user object holds.
     */
    String getApiKey(){
        if(user == null) return null;

        return user.getApiKey();
    }

    /**
     * Posts the link id to request-file-disable and returns the parsed status, or null.
     */
    StatusResponse disableFileRequest(String linkId){
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("link_id", linkId);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "request-file-disable";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse sres = gson.fromJson(buffer, StatusResponse.class);

                return sres;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("rfd exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Builds the plain-text settings block for submitDiagnosticLog, one "name: ON/OFF" line per
     * setting. The download location code maps 0 to SD card, 1 to internal memory and 2 to the
     * saved folder path. Any other code is printed as its number, for example 5 gives "5". The
     * final PIN line has no trailing newline.
     */
    String buildSettingsSummary(){
        String str = "Version: 2.8.9 (289)\n";

        str += "WiFi only: " + onOff(ActivitySettings.isWifiOnly(user)) + "\n";

        str += "Auto upload photos: " + onOff(ActivitySettings.isUploadPhotos(user)) + "\n";
        str += "Auto upload videos: " + onOff(ActivitySettings.isUploadVideo(user)) + "\n";
        str += "Auto upload other media: " + onOff(ActivitySettings.isUploadOtherMedia(user)) + "\n";
        str += "Auto upload encrypt: " + onOff(ActivitySettings.isUploadAutoEncrypt(user)) + "\n";
        str += "Auto upload organize: " + onOff(ActivitySettings.isUploadAutoOrg(user)) + "\n";

        str += "Media autoplay: " + onOff(ActivitySettings.isAutoplaySett(user)) + "\n";
        str += "Media background playback: " + onOff(ActivitySettings.isBgPlaySett(user)) + "\n";

        int dlLoc = ActivitySettings.getDlLocation(user);

        String locStr = Integer.toString(dlLoc);

        if(dlLoc == 0){
            locStr = "SD card";
        }
        else if(dlLoc == 1){
            locStr = "Internal memory";
        }
        else if(dlLoc == 2){
            locStr = AppUtils.getSavedString("com.garsanex.app.downloadFolder");
        }

        str += "Downloads go to: " + locStr + "\n";

        str += "Notifications: media playback: " + onOff(ActivitySettings.isMediaPlaybackNotification(user)) + "\n";
        str += "Notifications: sharing: " + onOff(ActivitySettings.isSharedNotification(user)) + "\n";
        str += "Notifications: downloads: " + onOff(ActivitySettings.isDownloadNotification(user)) + "\n";

        str += "Notifications: sound: " + onOff(ActivitySettings.isSoundNotification(user)) + "\n";
        str += "Notifications: vibration: " + onOff(ActivitySettings.isVibrateNotification(user)) + "\n";

        str += "PIN: " + onOff(ActivitySettings.isPinCodeEnabled(user));

        return str;
    }

    /**
     * Posts the folder id, the expiry as text and the comment, and returns the parsed status, or
     * null.
     */
    StatusResponse enableFileRequest(ResourceRow row, final int expiry, final String comment){
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("folder_id", Long.toString(row.getFileID()))
                .addFormDataPart("expiry", Integer.toString(expiry))
                .addFormDataPart("comment", comment);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "request-file-enable";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse sres = gson.fromJson(buffer, StatusResponse.class);

                return sres;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("rfe exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * This is the URL to pass to updateAvatar.
     */
    String getAvatarUploadUrl(){
        return apiBaseUrl + "avatar-upload";
    }

    /**
     * Posts the folder id and returns the parsed RFStatus, or null.
     */
    RFStatus getFileRequestStatus(ResourceRow row){
        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("folder_id", Long.toString(row.getFileID()));

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "request-file-status";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                RFStatus st = gson.fromJson(buffer, RFStatus.class);

                return st;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("rfs exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * The saved token preference is removed before the POST. This request therefore only carries
     * the token field or the user's token; the saved fallback is gone.
     */
    StatusResponse requestPasswordReset(String email){
        String urlAddy = apiBaseUrl + "password-reset";

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", email);

        //clear the saved token
        Context ctx = TheApplication.appContext;

        if(ctx != null) {
            AppUtils.removePreference(ctx, "com.garsanex.app.authToken");
        }

        String buffer = postForm(urlAddy, postBodyBuilder.build());

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                return resp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("password-reset exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    FileInfo getFileInfo(String itemId){
        return null;
    }

    /**
     * Unlike addToTrash there is no empty check, so an empty list is posted with an empty items
     * value.
     */
    StatusResponse restoreFromTrash(final List rowArray) {
        String idList = joinResourceIds(rowArray);

        AppUtils.writeLog("items to restore: " + idList);

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("items", idList);

        MultipartBody postBody = postBodyBuilder.build();

        String urlAddy = apiBaseUrl + "trash-restore";

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                return gson.fromJson(buffer, StatusResponse.class);
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("restore-from-trash exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Sends a GET to "download" or "file-preview" with the id, adding crypto=1 for encrypted rows.
     * For a preview it returns the preview URL when it is non-empty, otherwise the plain url from
     * the same reply. It returns null on a server error or a failed request.
     */
    public String getDownloadUrl(ResourceRow row, boolean isPreview) {
        boolean crypto = row.isCrypto();

        String urlAddy;
        String type = "download";

        if(isPreview) {
            type = "file-preview";
        }

        urlAddy = apiBaseUrl + type + "&id=" + row.getFileID();

        if(crypto) {
            urlAddy += "&crypto=1";
        }

        AppUtils.writeLog("request=download, preview=" + isPreview);

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                DownloadInfo dInfo = gson.fromJson(buffer, DownloadInfo.class);

                AppUtils.handleResult(dInfo.getCode());

                if(!dInfo.isError()) {
                    String tmpUrl;

                    if (isPreview){
                        tmpUrl = dInfo.getPreview();

                        if (tmpUrl != null && !tmpUrl.isEmpty()){
                            return tmpUrl;
                        }
                    }

                    tmpUrl = dInfo.getUrl();

                    return tmpUrl;
                }
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog(type + " exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Unlike listFolder, results are not stamped with parent folder, root, access or zone, and no
     * result code is passed to handleResult. Zero results give an empty list; failures give null.
     */
    ArrayList searchFiles(String keywords) {
        String urlAddy = apiBaseUrl + "collection-search";

        AppUtils.writeLog("searching for " + keywords);

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("keywords", keywords);

        MultipartBody postBody = postBodyBuilder.build();

        String buffer = postForm(urlAddy, postBody);

        if (buffer != null && ! buffer.isEmpty()) {

            try {
                Gson gson = new Gson();

                FileInfoArray files = gson.fromJson(buffer, FileInfoArray.class);

                if (!files.isError()) {
                    if(files.getResults() > 0) {
                        return files.getData();
                    }
                    else{
                        return new ArrayList();
                    }
                }
                else{
                    AppUtils.writeLog("got error=true in fileArray!!!");
                }
            }
            catch (Exception e) {
                AppUtils.writeLog("got exception!!!");

                e.printStackTrace();

                AppUtils.writeLog("collection-search exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Sends a GET with the folder id and an optional crypto flag, and returns the parsed
     * properties, or null.
     */
    FolderProperties getFolderProperties(ResourceRow row, boolean crypto){
        String urlAddy = apiBaseUrl + "folder-properties&id=" + row.getFileID();

        if(crypto){
            urlAddy += "&crypto=1";
        }

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                FolderProperties fProp = gson.fromJson(buffer, FolderProperties.class);

                return fProp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("folder-properties exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * A null activity is ignored, so the previously set activity stays in use.
     */
    public void setActivity(Activity act){
        if(act != null) {
            activityRef = new WeakReference<>(act);
        }
    }

    public void setAuthDisabled(boolean authDis){
        authDisabled = authDis;
    }

    /**
     * Sends a GET with the type and id, plus an optional crypto flag, and returns the parsed
     * FullPath, or null.
     */
    FullPath getFullPath(ResourceRow row, boolean crypto){
        String type = "file";

        if(row.isDirectory()){
            type = "folder";
        }

        String urlAddy = apiBaseUrl + "file-folder-path&type=" + type + "&id=" + row.getFileID();

        if(crypto){
            urlAddy += "&crypto=1";
        }

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                FullPath fPath = gson.fromJson(buffer, FullPath.class);

                return fPath;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("fullpath exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Sends the theme id as a GET parameter, adding crypto=1 for encrypted rows, and passes the
     * code to handleResult.
     */
    public StatusResponse setFolderTheme(ResourceRow row, int themeId) {
        String urlAddy = apiBaseUrl + "folder-theme&id=" + row.getFileID() + "&themeId=" + themeId;

        if(row.isCrypto()){
            urlAddy += "&crypto=1";
        }
        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse status = gson.fromJson(buffer, StatusResponse.class);

                AppUtils.handleResult(status.getCode());

                return status;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("folder-theme exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * The billing reply is a bare JSON array. It is parsed through a TypeToken for
     * ArrayList<PlanData> and wrapped in a PlanList whose error flag is set to false. It returns
     * null when the reply is empty or malformed.
     */
    PlanList getPlans() {
        String reqAddy = "plans-list-73";

        String urlAddy = billingBaseUrl + "?request=" + reqAddy;

        String buffer = httpGet(urlAddy);

        PlanList plans = new PlanList();

        plans.setError(false);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            // The anonymous TypeToken subclass keeps the generic element type at runtime; with a
            // plain ArrayList.class, Gson would not produce PlanData objects.
            final Type planType = new TypeToken<ArrayList<PlanData>>(){}.getType();

            try {
                ArrayList<PlanData> arr = gson.fromJson(buffer, planType);

                plans.setPlans(arr);

                return plans;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("plans-list exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Posts the password and link hash; an empty password is how removePublicPassword clears it.
     */
    public StatusResponse setPublicPassword(ResourceRow row, String pass, String hash) {

        MultipartBody.Builder postBodyBuilder = new MultipartBody.Builder();

        postBodyBuilder.setType(MultipartBody.FORM)
                .addFormDataPart("password", pass)
                .addFormDataPart("hash", hash);

        MultipartBody postBody = postBodyBuilder.build();

        String buffer = postForm(apiBaseUrl + "public-set-password", postBody);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse resp = gson.fromJson(buffer, StatusResponse.class);

                return resp;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("public-set-password exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * Returns the raw DownloadInfo without result-code handling, unlike getDownloadUrl.
     */
    DownloadInfo getFilePreview(ResourceRow row) {
        String urlAddy = apiBaseUrl + "file-preview&id=" + row.getFileID();

        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                return gson.fromJson(buffer, DownloadInfo.class);
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("file-preview exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }

    /**
     * A non-empty token set here takes priority over the user's token and the saved token in
     * httpGet, postForm, postFormOrThrow, autoUpload and uploadLog.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Fetches any given URL through httpGet, so it gets the same offline check, token rules and
     * logging. The reply is returned as a parsed StatusResponse, or null.
     */
    public StatusResponse requestRedirect(String urlAddy){
        String buffer = httpGet(urlAddy);

        if (buffer != null && ! buffer.isEmpty()) {
            Gson gson = new Gson();

            try {
                StatusResponse redir = gson.fromJson(buffer, StatusResponse.class);

                return redir;
            }
            catch (JsonSyntaxException e) {
                e.printStackTrace();

                AppUtils.writeLog("redirect exception: " + e.getLocalizedMessage());
            }
        }

        return null;
    }
}
