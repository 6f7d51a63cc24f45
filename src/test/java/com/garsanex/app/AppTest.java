/*
 * Sets up what every browser test shares: one StandInServer started when the class first loads,
 * whose API and billing addresses go into system properties that the app's settings read. Before
 * each test, freshProcess resets app statics, queued work, permissions and library singletons,
 * some by reflection, so screens and receivers from earlier tests cannot act on the next one.
 * logIn fills in ActivityLogin and then relies on next and waitFor, which pump the main looper
 * until the browser has been started.
 */
package com.garsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: one server stand-in for the run, the app pointed at it by its settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Initialised with the class, so the server runs and the properties are set before any
     * subclass builds an activity; every test in the run shares it.
     */
    protected static final StandInServer server = startServer();

    private static StandInServer startServer() {
        StandInServer s = StandInServer.start(0);
        System.setProperty("apiBaseUrl", s.apiBaseUrl());
        System.setProperty("billingBaseUrl", s.billingBaseUrl());
        return s;
    }

    /** Each test starts as a fresh process would: nobody logged in, no key held, no work queued, media readable, notifications allowed. */
    @org.junit.Before
    public void freshProcess() {
        // The host leaves the app's process name unset once the manifest has application meta-data (the
        // cast options); a device names the main process after the package, which WorkManager checks.
        RuntimeEnvironment.getApplication().getApplicationInfo().processName = RuntimeEnvironment.getApplication().getPackageName();
        ActivityBrowser.logoutAndClearData(null, null, true);
        ActivityBrowser.lastRefreshMillis = 0;
        AppUtils.transferQueue.clear();
        ResourceMapper.boldTypeface = null;
        net.gotev.uploadservice.UploadService.resumeAllUploads();
        // WorkManager is reached only after the process name has been set above, which is why that
        // assignment comes first.
        androidx.work.WorkManager.getInstance(TheApplication.appContext).cancelAllWork();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS");
        // A fresh process has no local-broadcast receivers or queued broadcasts: the screens of earlier
        // tests are never destroyed, so theirs would still be held by the manager's static instance.
        try {
            java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // With the static instance cleared, the next getInstance call builds a new manager
            // with no receivers or pending broadcasts.
            instance.set(null, null);
            // Nor screens for a night-mode switch to recreate: AppCompatDelegate holds every undestroyed one.
            java.lang.reflect.Field delegates = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((java.util.Collection<?>) delegates.get(null)).clear();
            // Nor FileProvider roots cached under an earlier test's data folders.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            java.util.Map<?, ?> cache = (java.util.Map<?, ?>) roots.get(null);
            // Cleared under the map's own lock, the one FileProvider holds while filling it.
            synchronized (cache) { cache.clear(); }
            // Nor a snackbar still current from an earlier test, which would hold back the next one.
            java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails every test at once rather than letting it run with
            // the last test's state.
            throw new AssertionError(e);
        }
    }

    /** Makes an activated user on the stand-in and logs in through ActivityLogin, as a user does; returns the browser. */
    protected static ActivityBrowser logIn(String email, String password) {
        // The user is created on the server first so the login can succeed; startLogin is then
        // called directly with a null view instead of through a tap.
        server.addUser(email, password);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.editTextTextEmailAddress)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.editTextTextPassword)).setText(password);
        login.startLogin(null);
        // next throws until the browser intent appears, and waitFor keeps retrying those failures
        // for up to 30 s.
        return waitFor(() -> next(login, ActivityBrowser.class));
    }

    /** Starts the activity the given activity started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Idled first so a startActivity call posted to the main looper has run before the intent
        // is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent or one for another screen fails with what was started, which inside
        // waitFor only means not yet.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", started: " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs the main looper until the call gives a result (background work posts back to it), for at most 30 s. */
    protected static <T> T waitFor(java.util.function.Supplier<T> call) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            try {
                T result = call.get();
                // Both null and Boolean.FALSE mean not ready, so a condition lambda and a lookup
                // returning an object share this loop; TRUE or any other object is returned.
                if (result != null && !Boolean.FALSE.equals(result)) return result;
            } catch (AssertionError e) {
                // A failed assertion is retried until the deadline and then rethrown, so the last
                // real failure is reported; other exceptions end the wait at once.
                if (System.currentTimeMillis() > end) throw e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // A condition first true on the third pass returns after two 20 ms pauses, about 40
            // ms.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The visible text of a screen, in view order. */
    protected static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        // A hidden or gone view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        // Depth first: a group whose children are a title "A" and a button "B" yields "A\nB\n".
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(visibleText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
