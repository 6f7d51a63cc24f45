/*
 * Welcome screen with onboarding pages and entry points to login, registration, terms and privacy
 * policy. When a user was saved earlier, it starts a silent auto-login and builds the page view in
 * that login's callback. Otherwise the layout is shown straight away. Both paths then attach the
 * pager adapter and the page indicator.
 */
package com.garsanex.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.garsanex.api.UserInfo;

import me.relex.circleindicator.CircleIndicator;

public class ActivityWelcome extends AppCompatActivity {

	/**
	 * Instance field, so it only blocks a second auto-login within this instance and starts false
	 * again when the activity is recreated.
	 */
	private boolean loginStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before any setContentView call, which both branches
		// below make.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// check for silent auto-login:
		UserInfo userInfo = AppUtils.getSavedUser();
		if (!loginStarted && userInfo != null) {
			loginStarted = true;
			ActivityLogin.startAutoLogin(this, userInfo, new Runnable() {
				@Override
				public void run() {
					setContentView(R.layout.activity_welcome);
					ViewPager pager = findViewById(R.id.pager);
					// The pager and indicator are looked up only after the layout has been set
					// inside this callback.
					if (pager != null) {
						pager.setAdapter(new OnboardingPagerAdapter(ActivityWelcome.this));
						CircleIndicator indicator = findViewById(R.id.indicator);
						indicator.setViewPager(pager);
					}
				}
			});
		} else {
			setContentView(R.layout.activity_welcome);
		}
		ViewPager pager = findViewById(R.id.pager);
		if (pager != null) {
			pager.setAdapter(new OnboardingPagerAdapter(this));
			CircleIndicator indicator = findViewById(R.id.indicator);
			indicator.setViewPager(pager);
		}
	}

	// Method to hide the view if the device is in landscape mode
	static void hideViewInLandscape(AppCompatActivity activity) {
		// Checks each link in the chain for null before reading the orientation. Outside
		// landscape, or when the layout has no createAccountLayout, nothing changes.
		if (activity != null && activity.getResources() != null && activity.getResources().getConfiguration() != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			View layout = activity.findViewById(R.id.createAccountLayout);
			if (layout != null) {
				layout.setVisibility(View.GONE); // Hide the view when in landscape mode
			}
		}
	}

	/**
	 * These public methods take a View so that they match the signature of a click handler. The
	 * argument is not used.
	 */
	public void showTermsOfService(View view) {
		String title = getString(R.string.terms_link);
		AppUtils.openLink(this, getString(R.string.terms_url), title);
	}

	public void showPrivacyPolicy(View view) {
		String title = getString(R.string.privacy_policy);
		AppUtils.openLink(this, getString(R.string.pp_url), title);
	}

	public void startLoginScreen(View view) {
		Intent loginIntent = new Intent(this, ActivityLogin.class);
		startActivity(loginIntent);
	}

	public void startRegScreen(View view) {
		Intent registrationIntent = new Intent(this, ActivityRegistration.class);
		startActivity(registrationIntent);
	}
}
