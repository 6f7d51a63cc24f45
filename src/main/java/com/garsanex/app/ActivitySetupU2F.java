/*
 * Enrolls a U2F security key over NFC. A registration challenge is fetched from the server on a
 * background thread unless one came through the intent or saved state. prepareNfcEnroll keeps it
 * in the field and the intent. While the activity is resumed, NFC foreground dispatch redelivers
 * this activity with the tag; onNewIntent passes it to enrollWithTag, which runs the exchange with
 * the key through NfcU2fClient and sends the challenge and the key's reply to the server. On
 * success it broadcasts the action ActivitySetupTFA reloads on and closes. onResume and onPause
 * turn dispatch on and off, and a missing or disabled adapter only updates the status text and the
 * settings button.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.garsanex.api.U2FAuthFinishResponse;
import com.garsanex.api.U2FAuthResponse;
import com.garsanex.api.UserInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class ActivitySetupU2F extends AppCompatActivity {

    /**
     * Account data for every APIRequest in this screen; if it is missing from the intent, that is
     * only logged.
     */
    private UserInfo userInfo = null;

    /**
     * Null until fetched, taken from the intent or restored; enrollWithTag serialises it, and
     * onSaveInstanceState keeps it across recreation.
     */
    private U2FAuthResponse u2fChallenge = null;

    /**
     * On failure, writes the reason to the status text as well as a toast, and no challenge is
     * stored, so the next onResume asks again.
     */
    private void fetchRegChallenge() {
        AppUtils.writeLog("Fetching reg. challenge now!");

        Executor bgExecutor = AppUtils.newCachedExecutor();
        final Handler resultHandler = new Handler(Looper.getMainLooper());

        final WeakReference<ActivitySetupU2F> activityRef = new WeakReference<>(this);

        bgExecutor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activityRef.get());
            final U2FAuthResponse response = request.startU2fRegistration();

            resultHandler.post(() -> {
                // The view is looked up inside the posted block because it may only be touched on
                // the main thread.
                TextView statusText = findViewById(R.id.statusText);

                if (response == null) {
                    Activity curActivity = activityRef.get();

                    AppUtils.showToast(curActivity, R.string.serverError);
                    statusText.setText(R.string.serverError);
                    return;
                }

                if (response.isError()) {
                    AppUtils.showToastText(activityRef.get(), response.getMessage());

                    statusText.setText(response.getMessage());
                    return;
                }

                prepareNfcEnroll(response);
            });
        });
    }

    /**
     * Also writes the challenge into the intent that onResume wraps in the dispatch PendingIntent.
     * The scan prompt is set only when NFC is present and on.
     */
    private void prepareNfcEnroll(U2FAuthResponse chlResponse) {

        u2fChallenge = chlResponse;

        Intent currentIntent = getIntent();
        currentIntent.putExtra("com.garsanex.app.u2fChallenge", u2fChallenge);

        // check if we have NFC
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getApplicationContext());

        if (nfc != null && nfc.isEnabled()) {

            TextView statusText = findViewById(R.id.statusText);
            statusText.setText(R.string.scanU2FDev);
        }
    }

    /**
     * The exchange with the key runs in the caller's thread, here onNewIntent; only the server
     * call is moved to the executor.
     */
    public void enrollWithTag(IsoDep tag) {
        AppUtils.writeLog("onNFC");

        String enrollResponse;
        String challengeJson;

        final TextView statusText = findViewById(R.id.statusText);

        try {
            NfcU2fClient client = new NfcU2fClient(tag);

            Gson gson = new Gson();
            // The same JSON string goes to the key and later to finishU2fRegistration, so both see
            // identical challenge text.
            challengeJson = gson.toJson(u2fChallenge);
            AppUtils.writeLog("reg challenge json: " + challengeJson);

            enrollResponse = client.enroll(challengeJson, getString(R.string.u2f_appID));
            AppUtils.writeLog("enroll response: " + enrollResponse);

        } catch (ApduException e) {

            if (e.getMessage() != null)
                Log.e("challenge-fragment", e.getMessage());

            // The suffixes tell the failures apart under one message: (1) an APDU error from the
            // key, (2) an I/O error, (3) a JSON error.
            String errTxt = getString(R.string.u2f_suborTry) + " (1)";

            AppUtils.showToastText(this, errTxt);
            statusText.setText(errTxt);

            AppUtils.writeLog("onNFC exception: " + e.getLocalizedMessage());

            return;

        } catch (IOException e) {
            e.printStackTrace();

            String errTxt = getString(R.string.u2f_suborTry) + " (2)";
            AppUtils.showToastText(this, errTxt);
            statusText.setText(errTxt);

            AppUtils.writeLog("onNFC exception2: " + e.getLocalizedMessage());

            return;

        } catch (JSONException e) {
            e.printStackTrace();

            String errTxt = getString(R.string.u2f_suborTry) + " (3)";
            AppUtils.showToastText(this, errTxt);
            statusText.setText(errTxt);

            AppUtils.writeLog("onNFC json exception: " + e.getLocalizedMessage());

            return;
        }

        // A null from the key exchange or serialisation stops here silently, with no toast or
        // status change.
        if (challengeJson == null || enrollResponse == null) return;

        Executor bgExecutor = AppUtils.newCachedExecutor();
        final Handler resultHandler = new Handler(Looper.getMainLooper());

        final WeakReference<ActivitySetupU2F> activityRef = new WeakReference<>(this);

        bgExecutor.execute(() -> {
            APIRequest request = new APIRequest(userInfo);
            request.setActivity(activityRef.get());
            final U2FAuthFinishResponse response = request.finishU2fRegistration(challengeJson, enrollResponse);

            resultHandler.post(() -> {
                if (response == null) {
                    Activity curActivity = activityRef.get();

                    AppUtils.showToast(curActivity, R.string.serverError);
                    return;
                }

                if (response.isError()) {
                    AppUtils.showToastText(activityRef.get(), response.getMessage());
                    return;
                }

                // show success toast
                AppUtils.showToast(activityRef.get(), R.string.mfaRegisterFinished);

                // refresh 2fa options in previous activity
                Intent tfaSetupIntent = new Intent(activityRef.get(), ActivitySetupTFA.class);
                // The action must equal the one ActivitySetupTFA registers its local receiver for.
                tfaSetupIntent.setAction("com.garsanex.app.mfaSetupFinished");

                LocalBroadcastManager.getInstance(activityRef.get()).sendBroadcast(tfaSetupIntent);

                // close current activity
                finish();
            });
        });
    }

    /**
     * Handler for the button shown when NFC is off; after the user returns, onResume checks the
     * adapter again.
     */
    public void enableNfc(View view) {
        // just launch system nfc management UI
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // inflate view must be before accessing its components
        setContentView(R.layout.activity_setup_u2f);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar appBar = getSupportActionBar();

        if (appBar != null) {
            appBar.setDisplayUseLogoEnabled(false);

            appBar.setDisplayShowHomeEnabled(true);
            appBar.setDisplayShowTitleEnabled(true);
            appBar.setDisplayHomeAsUpEnabled(true);

            String title = getString(R.string.toolbar_title_settings);

            if (ResourceMapper.boldTypeface != null) {
                SpannableString s = new SpannableString(title);
                s.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                appBar.setTitle(s);
            } else {
                appBar.setTitle(title);
            }

            toolbar.setTitleTextColor(getResources().getColor(R.color.toolbarTitle));
        }

        AppUtils.tintNavigationIcon(this, toolbar);

        // Default state is the scanning icon with the settings button hidden; the checks below
        // override it for missing or disabled NFC.
        final TextView statusText = findViewById(R.id.statusText);
        final ImageView nfcIcon = findViewById(R.id.nfcIcon);
        nfcIcon.setVisibility(View.VISIBLE);

        Button button = findViewById(R.id.enableButton);
        button.setVisibility(View.GONE);

        final Intent intent = getIntent();

        userInfo = intent.getParcelableExtra("com.garsanex.app.userinfo");
        if (userInfo == null) {
            AppUtils.writeLog("setupU2F: userInfo == null !!!!!!!!");
        }

        // A challenge already in the intent avoids a second server request.
        u2fChallenge = intent.getParcelableExtra("com.garsanex.app.u2fChallenge");

        final NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getApplicationContext());

        // Without an adapter, or with NFC off, no challenge is fetched; onResume repeats these
        // checks.
        if (nfc == null) {
            statusText.setText(R.string.nfcNotAvail);
            return;
        } else if (!nfc.isEnabled()) {
            statusText.setText(R.string.nfcNotEnabled);
            button.setVisibility(View.VISIBLE);
            nfcIcon.setVisibility(View.INVISIBLE);
            return;
        }

        statusText.setText(R.string.nfcScanning);

        if (u2fChallenge == null) {
            fetchRegChallenge();
        } else {
            prepareNfcEnroll(u2fChallenge);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents produced by the foreground dispatch carry this tag extra; any other new
        // intent is only logged.
        Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        AppUtils.writeLog("onNewIntent: tag=" + nfcTag);

        if (nfcTag != null) {
            enrollWithTag(IsoDep.get(nfcTag));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Foreground dispatch is only allowed while the activity is resumed, so it is turned off
        // here to match onResume.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getApplicationContext());

        if (nfc != null && nfc.isEnabled()) {
            nfc.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Replaces the field even with null when nothing was saved.
        this.u2fChallenge = savedInstanceState.getParcelable("com.garsanex.app.u2fChallenge");
    }

    @Override
    public void onResume() {
        super.onResume();

        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getApplicationContext());

        if (nfc != null && nfc.isEnabled()) {
            final Intent intent = getIntent();
            // SINGLE_TOP makes the dispatch reuse this running instance through onNewIntent
            // instead of starting a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The PendingIntent must be mutable so NFC can add the tag extra. Android 12 and later
            // reject a PendingIntent without a mutability flag. Older versions pass 0.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, AppUtils.isAndroid12OrLater() ? PendingIntent.FLAG_MUTABLE : 0);

            // The filter together with the tech list limits dispatch to tags that support IsoDep.
            IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);

            nfc.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{techFilter}, new String[][]{{IsoDep.class.getName()}});
        }

        final TextView statusText = findViewById(R.id.statusText);
        final ImageView nfcIcon = findViewById(R.id.nfcIcon);
        Button button = findViewById(R.id.enableButton);
        button.setVisibility(View.GONE);

        // These checks also run after returning from NFC settings, so turning NFC on there hides
        // the button and starts scanning.
        if (nfc == null) {
            statusText.setText(R.string.nfcNotAvail);
            nfcIcon.setVisibility(View.INVISIBLE);
            return;
        } else if (!nfc.isEnabled()) {
            statusText.setText(R.string.nfcNotEnabled);
            button.setVisibility(View.VISIBLE);
            nfcIcon.setVisibility(View.INVISIBLE);
            return;
        }

        nfcIcon.setVisibility(View.VISIBLE);
        statusText.setText(R.string.nfcScanning);

        // Each resume either fetches a missing challenge or re-shows the scan prompt for the one
        // already held.
        if (u2fChallenge == null) {
            fetchRegChallenge();
        } else {
            prepareNfcEnroll(u2fChallenge);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved even when null, and onRestoreInstanceState reads it back unconditionally.
        outState.putParcelable("com.garsanex.app.u2fChallenge", u2fChallenge);
    }

}
