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
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(splash.isFinishing());
        ActivityWelcome welcome = next(splash, ActivityWelcome.class);
        ViewPager pager = welcome.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());

        welcome.startLoginScreen(null);
        next(welcome, ActivityLogin.class);
        welcome.startRegScreen(null);
        next(welcome, ActivityRegistration.class);
        welcome.showTermsOfService(null);
        assertEquals(ActivityWeb.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
