/*
 * Application entry point. It publishes the application context through a static field, sets the
 * app-wide night mode from the saved user's settings at start, and gives WorkManager its
 * configuration.
 */
package com.garsanex.app;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Configuration;

public class TheApplication extends Application implements Configuration.Provider {
    /**
     * Null until onCreate runs, which is why PlanUtils.getImageRequest checks it before use.
     */
    public static Context appContext = null;

    // OkHttp timeouts, in seconds
    static final int connectTimeout = 30, readTimeout = 60, writeTimeout = 60;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        applyNightMode();
    }

    // WorkManager (auto-upload) starts on demand with the default configuration.
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /**
     * Applies the saved night mode setting (an AutoToggleMode ordinal); AUTO follows the system.
     */
    static void applyNightMode() {
        int nightMode = ActivitySettings.getNightMode(AppUtils.getSavedUser());

        // Any value other than the ON and OFF ordinals falls through to follow-system.
        if (nightMode == AutoToggleMode.ON.ordinal())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else if (nightMode == AutoToggleMode.OFF.ordinal())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
