package com.garsanex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 *	class: ActivityActivation
 *	purpose: this activity lets the user activate a previously registered account 
 */
public class ActivityActivation extends AppCompatActivity {
	// number of digits in the activation code
	static int defaultPinLength = 4;
	
	// entered pin digits
	ArrayList enteredDigits = new ArrayList();
	
	// the user's email, needed to re-send the code
	private String userEmail = "";
	
	// save the last time we clicked on "Re-send code"
	private static long lastResendTime;
	
	// user info is passed from the previous activity
	private UserInfo userInfo = null;
	
	// the pin length
	private final int pinLength = defaultPinLength;


	/**
	 * we check if we can return a result
	 */
	void finishIfComplete() {
		// Only an exact match finishes the activity. The digit methods never let the list grow
		// past pinLength, so with 4 digits the fourth one returns the result.
		if(enteredDigits.size() == pinLength) {
			String strPin = joinDigits(enteredDigits);
			
			Intent resultIntent = new Intent();
			// The digits are joined with no separator, so "1","2","3","4" becomes "1234". The user
			// info received in onCreate is passed back with it.
			resultIntent.putExtra("com.garsanex.app.resultCode", strPin);
			resultIntent.putExtra("com.garsanex.app.userinfo", userInfo);
			setResult(RESULT_OK, resultIntent);
			
			// this activity is done here
			finish();
		}
	}
	
	/**
	 * this adds a digit
	 */
	public void addDigit(final String digit) {
		// do nothing if we already have enough digits
		if(enteredDigits.size() >= pinLength) return;
		
		// refreshPinDisplay also calls finishIfComplete, so adding the last digit ends the
		// activity.
		enteredDigits.add(digit);
		
		refreshPinDisplay();
	}
	
	/**
	 * a simple StringBuilder for digits
	 */
	String joinDigits(ArrayList array) {
		StringBuilder sb = new StringBuilder();
		// Every element is cast to String. Both digit sources, onKeyUp and the key views' tags,
		// must supply strings.
		for(Object o: array) sb.append((String) o);
		return sb.toString();
	}
	
	/**
	 * this refreshes the ui
	 */
	void refreshPinDisplay() {
		final String separator = "";
		
		final TextView edit = findViewById(R.id.userpin);
		
		// show the entered digits without a separator
		edit.setText(AppUtils.joinWithSeparator(enteredDigits, separator));
		
		// check if the whole pin has been entered
		finishIfComplete();
	}
	
	/**
	 * the toolbar is part of the main user experience
	 */
	void setupToolbar() {
		final Toolbar toolbar = findViewById(R.id.actionbar);
		setSupportActionBar(toolbar);
		
		final ActionBar ab = getSupportActionBar();
		
	    if(ab != null) {
	    	ab.setDisplayUseLogoEnabled(false);
	    	ab.setDisplayShowHomeEnabled(true);
	    	ab.setDisplayShowTitleEnabled(true);
	    	ab.setDisplayHomeAsUpEnabled(false);
	    	
	    	final String titleText = getString(R.string.title_activate);
	    	
			// example message
			final String exampleText = getString(R.string.example_code);
			
			// set the example message in the layout
			final TextView tagLineView = findViewById(R.id.tagline);
			tagLineView.setText(exampleText);
	    	
	    	if(ResourceMapper.boldTypeface != null) {
	    		final SpannableString spanStr = new SpannableString(titleText);
		    	spanStr.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, spanStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	ab.setTitle(spanStr);
	    	} else {
	    		ab.setTitle(titleText);
	    	}
	    	
	    	toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
	    }
	}
	
	/**
	 * user has clicked "delete"
	 */
	public void digitDelete(View view) {
		// do nothing if we have no digits
		if(enteredDigits.isEmpty()) return;
		
		// remove last one
		enteredDigits.remove(enteredDigits.size()-1);
		
		refreshPinDisplay();
	}
	
	/**
	 * user has clicked on a digit key
	 */
	public void digitEnter(View view) {
		// Each digit key view must carry its digit as a String tag. Any other tag type throws
		// ClassCastException here.
		final String digit = (String) view.getTag();
			
		// do nothing if we already have enough digits
		if(enteredDigits.size() >= pinLength) return;
			
		enteredDigits.add(digit);
		refreshPinDisplay();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation);

		final Intent i = getIntent();
		
		// tag here the email of the user
		userEmail = i.getStringExtra("com.garsanex.app.useremail");
		
		// we have to have an information record
		userInfo = i.getParcelableExtra("com.garsanex.app.userinfo");
		
		setupToolbar();
		
		// since we don't have the user's email, hide the resending button
		if(userEmail == null || userEmail.isEmpty()) {
			final Button resendButton = findViewById(R.id.sendagain);
			resendButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
	        case KeyEvent.KEYCODE_0: {
	    		addDigit("0");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_1: {
	    		addDigit("1");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_2: {
	    		addDigit("2");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_3: {
	    		addDigit("3");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_4: {
	    		addDigit("4");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_5: {
	    		addDigit("5");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_6: {
	    		addDigit("6");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_7: {
	    		addDigit("7");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_8: {
	    		addDigit("8");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_9: {
	    		addDigit("9");
	    		return true;
	        }
	        case KeyEvent.KEYCODE_DEL: {
	    		// Passing null works because digitDelete never reads its view.
	    		digitDelete(null);
	    		return true;
	        }
        }
		
		// Keys other than digits and delete get the default handling.
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    // This runs after onCreate, so the pin view already exists. The saved digits are appended
	    // to the current list.
	    final ArrayList savedDigits = savedInstanceState.getStringArrayList("com.garsanex.app.enteredPinCode");
	    
	    userEmail = savedInstanceState.getString("com.garsanex.app.useremail", "");
	    
	    // lastResendTime is static, so it already outlives this instance while the process runs.
	    // Restoring it also covers a new process.
	    lastResendTime = savedInstanceState.getLong("com.garsanex.app.sendTime", 0);
	    
	    // restore the digits entered before
	    if(savedDigits != null && !savedDigits.isEmpty()) {
	    	enteredDigits.addAll(savedDigits);
	    	// If the restored list already holds pinLength digits, this finishes the activity
	    	// straight away.
	    	refreshPinDisplay();
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// we put in the stored pin code in case it is needed
		outState.putStringArrayList("com.garsanex.app.enteredPinCode", enteredDigits);
		
		// save the user's email too
		outState.putString("com.garsanex.app.useremail", userEmail);
		
		// save the last resend time
		outState.putLong("com.garsanex.app.sendTime", lastResendTime);
	}
	
	/**
	 * when the user clicks on the "Re-send" button
	 */
	public void resendCode(final View view) {
		// lastResendTime starts at 0, so the first click in a process always passes the check.
		final long timeNow = System.currentTimeMillis();
		
		// so we see if the previous request to re-send was made more than 30 seconds ago
		if((timeNow - lastResendTime) <= (1000*30)) {
			AppUtils.showToastText(ActivityActivation.this, getString(R.string.resend_failed_msg));
			
			return;
		}
		
		// so we know we are just about to start re-sending
		lastResendTime = timeNow;
	
		// The weak reference lets the activity be collected while the request runs, so get() may
		// return null afterwards.
		final WeakReference activityRef = new WeakReference(this);
		final Executor executor = AppUtils.newCachedExecutor();
		final Handler handler = new Handler(Looper.getMainLooper());
			
		// The network request runs off the main thread. Its result is posted back to the main
		// looper because toasts need the UI thread.
		executor.execute(() -> {
			final APIRequest request = new APIRequest(null);
			request.setActivity((Activity) activityRef.get());
				
			final StatusResponse response = request.resendRegistration(userEmail);
			
			handler.post(() -> {
				if(response == null) {
					AppUtils.showToast((Activity) activityRef.get(), R.string.error_8);
				} else {
					if(response.isError()) {
						AppUtils.showToastText((Activity) activityRef.get(), response.getMessage());
					} else AppUtils.showToastText((Activity) activityRef.get(), getString(R.string.activationfragment_reg_done_text));
				}
			});
		});
	}
}
