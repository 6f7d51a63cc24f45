/*
 * Starts the app at the splash activity with no one logged in and follows each hand-off: the
 * splash finishes and opens the welcome pager, whose buttons start login, registration and the web
 * activity for the terms and the privacy page. Each started activity is taken from Robolectric's
 * record of started intents and checked by class.
 */
package com.garsanex.app;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {
    @Test
    public void splashHandsOnToWelcomePagerWhichOpensLoginRegistrationAndTerms() {
        // With loggedIn cleared, the splash hands on to the welcome screen.
        ActivityBrowser.loggedIn = false;
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The splash finishes itself as soon as it is set up.
        assertTrue(splash.isFinishing());
        ActivityWelcome welcome = next(splash, ActivityWelcome.class);
        ViewPager pager = welcome.findViewById(R.id.pager);
        // Four pages, with one indicator child per page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((android.view.ViewGroup) welcome.findViewById(R.id.indicator)).getChildCount());

        // The click handlers take a View; null is passed since no view is clicked.
        welcome.startLoginScreen(null);
        next(welcome, ActivityLogin.class);
        welcome.startRegScreen(null);
        next(welcome, ActivityRegistration.class);
        welcome.showTermsOfService(null);
        // The terms are checked only by the class of the started activity; the privacy page is
        // also built and checked further.
        assertEquals(ActivityWeb.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        welcome.showPrivacyPolicy(null);   // the page on the stand-in, titled
        ActivityWeb web = next(welcome, ActivityWeb.class);
        // The web view loads the server's base URL plus "/privacy".
        assertEquals(server.baseUrl() + "/privacy", shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.privacy_policy), web.getSupportActionBar().getTitle().toString());
    }
}
