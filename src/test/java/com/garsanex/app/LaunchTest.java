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
        ServiceMessaging.currentUserId = 0;   // no user known, as in a new process
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(splash.isFinishing());
        ActivityWelcome welcome = next(splash, ActivityWelcome.class);
        ViewPager pager = welcome.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((android.view.ViewGroup) welcome.findViewById(R.id.indicator)).getChildCount());

        welcome.startLoginScreen(null);
        next(welcome, ActivityLogin.class);
        welcome.startRegScreen(null);
        next(welcome, ActivityRegistration.class);
        welcome.showTermsOfService(null);
        assertEquals(ActivityWeb.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        welcome.showPrivacyPolicy(null);
        assertTrue(next(welcome, ActivityWeb.class).getIntent().getStringExtra("com.garsanex.app.webUrl").endsWith("/privacy"));
    }
}
