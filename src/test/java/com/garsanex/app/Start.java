/*
 * Starts the app as a launch does, from the splash activity through to the welcome screen, and
 * prints the server location and the text that screen shows.
 */
package com.garsanex.app;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start: the Application, then the launcher activity, which hands on; prints the screen shown. */
public class Start extends AppTest {
    @Test
    public void start() {
        System.out.println("server stand-in: " + server.baseUrl() + ", data " + server.dataFolder());
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Activity shown = next(splash, ActivityWelcome.class);
        System.out.println("screen: " + shown.getClass().getSimpleName());
        System.out.println(visibleText(shown.getWindow().getDecorView()));
    }
}
