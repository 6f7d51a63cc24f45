/*
 * Settings screen that loads per-user preferences into switches and radio groups, then writes each
 * change back through listeners. onCreate takes userInfo and statsInfo from intent extras and
 * fills in the disk usage area. It then calls initSwitches, which sets every control before
 * attaching its listener. The static getters read the same preference keys that the listeners
 * write, and each passes its own default. Storage-permission request codes leave from the upload
 * dialogs and the folder chooser and come back through onRequestPermissionsResult, which resumes
 * the same action. userInfo, statsInfo and encNoticeShown are saved and restored when the activity
 * is recreated.
 */
package com.garsanex.app;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garsanex.api.StatsInfo;
import com.garsanex.api.UserInfo;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class ActivitySettings extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Package-private so DeleteAccountClickListener can read it. It is passed to every preference
     * read and write, set from the intent in onCreate, and replaced in onRestoreInstanceState when
     * a saved copy exists.
     */
    UserInfo userInfo = null;
    /**
     * Source for the disk usage text, percent and visibility in onCreate. It stays null when the
     * intent carries no stats, and the visibility checks in onCreate handle that case.
     */
    private StatsInfo statsInfo = null;
    /**
     * Becomes true once the user accepts the auto-upload key notice, so later auto-encrypt toggles
     * skip the dialog. It is saved under "enc.notice" so the flag survives recreation.
     */
    private boolean encNoticeShown = false;

    /**
     * Default false, so auto-encrypt stays off until the switch listener stores true.
     */
    static boolean isUploadAutoEncrypt(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.uploadAutoEncrypt", false, uiReq);
    }

    static boolean isUploadAutoOrg(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.uploadAutoOrg", false, uiReq);
    }

    static boolean isAutoplaySett(UserInfo userInfo)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.autoplaySett", false, userInfo);
    }

    static boolean isBgPlaySett(UserInfo userInfo)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.bgplaySett", false, userInfo);
    }

    /**
     * Unlike the upload flags, this notification flag defaults to true when nothing is stored.
     */
    static boolean isDownloadNotification(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.downloadNotification", true, uiReq);
    }

    /**
     * 0 is the default folder, 1 the music folder radio, and 2 a user-chosen folder, matching the
     * mapping in initSwitches and the radio listener. The default is 0.
     */
    static int getDlLocation(UserInfo uiReq)
    {
        return AppUtils.getUserInt("com.garsanex.app.dlLocation", 0, uiReq);
    }

    static boolean isMediaPlaybackNotification(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.mediaPlaybackNotification", true, uiReq);
    }

    /**
     * Both the per-user flag and a non-empty saved PIN string are required. For example, a flag of
     * true with an empty saved string yields false. The PIN string is read without a user
     * argument, while the flag is read per user.
     */
    public static boolean isPinCodeEnabled(UserInfo uiReq)
    {
        String enteredPinCode = AppUtils.getSavedString("com.garsanex.app.enteredPinCode");
        return AppUtils.getUserBoolean("com.garsanex.app.usePinCode", false, uiReq) &&
                (enteredPinCode != null && !enteredPinCode.isEmpty());
    }

    /**
     * Reads all stored values first, then sets each control, and only then attaches the listeners.
     * This order keeps the initial setChecked and check calls from firing listeners. Otherwise
     * they would write values back, open upload dialogs, or call setPinCode, which finishes this
     * activity.
     */
    private void initSwitches()
    {
        boolean wifiOnly = isWifiOnly(userInfo), sharedNotification = isSharedNotification(userInfo),
                mediaNotification = isMediaPlaybackNotification(userInfo),
                downloadNotification = isDownloadNotification(userInfo),
                soundNotification = isSoundNotification(userInfo),
                vNotification = isVibrateNotification(userInfo),
                uploadPhotos = isUploadPhotos(userInfo), uploadVideo = isUploadVideo(userInfo),
                uploadOther = isUploadOtherMedia(userInfo), uploadAuto = isUploadAutoOrg(userInfo),
                uploadEncrypt = isUploadAutoEncrypt(userInfo), isUsePin = isPinCodeEnabled(userInfo);

        int dlLocation = getDlLocation(userInfo), nightMode = getNightMode(userInfo);

        SwitchCompat wifiSwitch = findViewById(R.id.wifiSwitch),
                notifySwitch = findViewById(R.id.notificationSwitch),
                mediasNotifySwitch = findViewById(R.id.mediasNotificationSwitch),
                downloadNotifySwitch = findViewById(R.id.downloadNotificationSwitch),
                soundNotifySwitch = findViewById(R.id.notificationSoundSwitch),
                vibrateNotifySwitch = findViewById(R.id.notificationVibrateSwitch),
                uploadPhotosSwitch = findViewById(R.id.uploadPhotosSwitch),
                uploadVideoSwitch = findViewById(R.id.uploadVideoSwitch),
                uploadOtherSwitch = findViewById(R.id.uploadOtherSwitch),
                uploadAutoOrgSwitch = findViewById(R.id.smartUploadSwitch),
                uploadEncryptSwitch = findViewById(R.id.autoEncryptSwitch),
                autoplaySwitch = findViewById(R.id.autoplaySwitch),
                bgplaySwitch = findViewById(R.id.bgplaySwitch),
                pinSwitch = findViewById(R.id.usePinCodeSwitch);
        View quotaTitle = findViewById(R.id.autoUploadTitle);

        // The auto-upload title view is hidden when ResourceMapper.isQuotaLow reports true for
        // this user.
        if (ResourceMapper.isQuotaLow(userInfo))
            quotaTitle.setVisibility(View.GONE);

        RadioGroup dlLocationRadios = findViewById(R.id.saveDownloadsRadiogroup),
                nightmodeRadios = findViewById(R.id.nightmodeRadiogroup);

        wifiSwitch.setChecked(wifiOnly);
        notifySwitch.setChecked(sharedNotification);
        mediasNotifySwitch.setChecked(mediaNotification);
        downloadNotifySwitch.setChecked(downloadNotification);
        soundNotifySwitch.setChecked(soundNotification);
        vibrateNotifySwitch.setChecked(vNotification);
        pinSwitch.setChecked(isUsePin);
        uploadPhotosSwitch.setChecked(uploadPhotos);
        uploadVideoSwitch.setChecked(uploadVideo);
        uploadOtherSwitch.setChecked(uploadOther);
        uploadAutoOrgSwitch.setChecked(uploadAuto);
        uploadEncryptSwitch.setChecked(uploadEncrypt);
        autoplaySwitch.setChecked(isAutoplaySett(userInfo));
        bgplaySwitch.setChecked(isBgPlaySett(userInfo));

        // Any stored value other than 0, 1 or 2 leaves the download-location group with no radio
        // checked.
        if (dlLocation == 0)
            dlLocationRadios.check(R.id.radioButton_default);
        else if (dlLocation == 1)
            dlLocationRadios.check(R.id.radioButton_music);
        else if (dlLocation == 2) {
            dlLocationRadios.check(R.id.radioButton_other);
            String chosenFolder = AppUtils.getSavedString("com.garsanex.app.downloadFolder");

            // A non-empty saved folder path replaces the "other" radio label, so the current
            // choice stays visible.
            if (chosenFolder != null && !chosenFolder.isEmpty())
                ((RadioButton) findViewById(R.id.radioButton_other)).setText(chosenFolder);
        }

        // Night mode is stored as an AutoToggleMode ordinal. Any value that is neither ON nor
        // AUTO, including OFF, checks the Off radio. When nothing is stored, getNightMode's
        // default makes this AUTO.
        if (nightMode == AutoToggleMode.ON.ordinal())
            nightmodeRadios.check(R.id.nightmodeRadioOn);
        else if (nightMode == AutoToggleMode.AUTO.ordinal())
            nightmodeRadios.check(R.id.nightmodeRadioAuto);
        else
            nightmodeRadios.check(R.id.nightmodeRadioOff);

        // Each plain switch listener persists its key as soon as it is toggled, with no
        // confirmation step.
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.wifiOnly", isChecked, userInfo);
            }
        });
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.sharedNotification", isChecked, userInfo);
            }
        });
        mediasNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.mediaPlaybackNotification", isChecked, userInfo);
            }
        });
        downloadNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.downloadNotification", isChecked, userInfo);
            }
        });
        soundNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.soundNotification", isChecked, userInfo);
            }
        });
        vibrateNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.vibrateNotification", isChecked, userInfo);
            }
        });
        // Turning the PIN on stores no flag here. It hands off to setPinCode, which opens the PIN
        // screen and finishes this activity. Turning it off clears only the flag, so the saved PIN
        // string remains but isPinCodeEnabled returns false.
        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    setPinCode(null);
                else
                    AppUtils.saveUserBoolean("com.garsanex.app.usePinCode", false, userInfo);
            }
        });
        // The flag is saved before the branch, so the all-disabled check below already sees this
        // switch as off. The enable time is stored in whole seconds, for example 1700000000123 ms
        // / 1000 = 1700000000.
        uploadPhotosSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.uploadPhotos", isChecked, userInfo);
                long currentTime = (System.currentTimeMillis() / 1000L);
                if (isChecked) {
                    AppUtils.saveUserLong("com.garsanex.app.uploadPhotosEnabledAt",
                            currentTime, userInfo);
                    showUploadPhotosDialog();
                } else {
                    // if all disabled, stop background processing
                    if (!isUploadPhotos(userInfo) && !isUploadVideo(userInfo) &&
                            !isUploadOtherMedia(userInfo)) {
                        ActivityBrowser.disableWorkManager(getApplicationContext());
                    }
                }
            }
        });
        // Same pattern as the photos switch, with the video flag, its enable-time key and
        // showUploadVideoDialog.
        uploadVideoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.uploadVideo", isChecked, userInfo);
                long currentTime = (System.currentTimeMillis() / 1000L);
                if (isChecked) {
                    AppUtils.saveUserLong("com.garsanex.app.uploadVideoEnabledAt",
                            currentTime, userInfo);
                    showUploadVideoDialog();
                } else {
                    // if all disabled, stop background processing
                    if (!isUploadPhotos(userInfo) && !isUploadVideo(userInfo) &&
                            !isUploadOtherMedia(userInfo)) {
                        ActivityBrowser.disableWorkManager(getApplicationContext());
                    }
                }
            }
        });
        // Same pattern again for other media, using the uploadOtherMedia flag and the
        // uploadOtherEnabledAt key.
        uploadOtherSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.uploadOtherMedia", isChecked, userInfo);
                long currentTime = (System.currentTimeMillis() / 1000L);
                if (isChecked) {
                    AppUtils.saveUserLong("com.garsanex.app.uploadOtherEnabledAt",
                            currentTime, userInfo);
                    showUploadOtherDialog();
                } else {
                    // if all disabled, stop background processing
                    if (!isUploadPhotos(userInfo) && !isUploadVideo(userInfo) &&
                            !isUploadOtherMedia(userInfo)) {
                        ActivityBrowser.disableWorkManager(getApplicationContext());
                    }
                }
            }
        });
        uploadAutoOrgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.uploadAutoOrg", isChecked, userInfo);
            }
        });
        // The flag is saved before any key check, so it reads true even while the notice or auth
        // dialog is still open. The cancel and failure paths turn it off again.
        uploadEncryptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.uploadAutoEncrypt", isChecked, userInfo);

                // encryption enabled without a stored key: show a notice first
                if (isChecked && !AppUtils.hasAutoUploadKey(getApplicationContext())) {
                    // The notice appears only until it is accepted once. Cancelling it does not
                    // set encNoticeShown, so the next toggle shows it again.
                    if (encNoticeShown == false) {
                        new AlertDialog.Builder(ActivitySettings.this, R.style.AppAlertDialog)
                                .setTitle(R.string.confirm_title)
                                .setMessage(R.string.auto_upload_key_notice)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        encNoticeShown = true;

                                        // With an active crypto session the current key is stored
                                        // at once. Otherwise the user must authenticate first
                                        // through startCryptoAuth.
                                        if (ActivityBrowser.cryptoActive)
                                            storeUploadEncryptionKey();
                                        else
                                            startCryptoAuth();
                                    }
                                })
                                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // reset switch to unchecked
                                        AppUtils.saveUserBoolean("com.garsanex.app.uploadAutoEncrypt", false, userInfo);
                                        // setChecked(false) fires this listener again with false,
                                        // which only re-saves false and skips the key branch.
                                        uploadEncryptSwitch.setChecked(false);
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    } else { // notice was already shown earlier
                        // After the notice has been accepted, toggling on goes straight to storing
                        // the key or to authentication.
                        if (ActivityBrowser.cryptoActive)
                            storeUploadEncryptionKey();
                        else
                            startCryptoAuth();
                    }
                }
            }
        });
        // Picking "other" saves 2 before the folder chooser opens. If the chooser is cancelled,
        // onActivityResult checks the default radio, which re-enters this listener and saves 0.
        dlLocationRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId == R.id.radioButton_default)
                    AppUtils.saveUserInt("com.garsanex.app.dlLocation", 0, userInfo);
                else if (checkedId == R.id.radioButton_music)
                    AppUtils.saveUserInt("com.garsanex.app.dlLocation", 1, userInfo);
                else if (checkedId == R.id.radioButton_other) {
                    AppUtils.writeLog("onCheckedChanged: other");
                    AppUtils.saveUserInt("com.garsanex.app.dlLocation", 2, userInfo);
                    openFolderChooser();
                }
            }
        });
        // Autoplay and background play only persist their flags. Nothing else reacts to them in
        // this activity.
        autoplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.autoplaySett", isChecked, userInfo);
            }
        });
        bgplaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppUtils.saveUserBoolean("com.garsanex.app.bgplaySett", isChecked, userInfo);
            }
        });
    }

    static boolean isSharedNotification(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.sharedNotification", true, uiReq);
    }

    /**
     * Sound and vibrate notification flags default to true, like the shared notification flag
     * above.
     */
    static boolean isSoundNotification(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.soundNotification", true, uiReq);
    }

    /**
     * Returns without writing anything unless ActivityBrowser.cryptoActive is true. The in-memory
     * ActivityBrowser.encryptionKey is converted to hex and written with writeEncryptedData under
     * the uploadAutoEK key. It is static and uses TheApplication.appContext, so the crypto
     * callbacks can call it without an activity reference.
     */
    static void storeUploadEncryptionKey()
    {
        if (!ActivityBrowser.cryptoActive)
            return;

        String hexKey = AppUtils.bytesToHex(ActivityBrowser.encryptionKey);
        AppUtils.writeEncryptedData(TheApplication.appContext, hexKey, "com.garsanex.app.uploadAutoEK");
    }

    static boolean isUploadOtherMedia(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.uploadOtherMedia", false, uiReq);
    }

    static boolean isUploadPhotos(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.uploadPhotos", false, uiReq);
    }

    static boolean isUploadVideo(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.uploadVideo", false, uiReq);
    }

    /**
     * The default is the AUTO ordinal. Values are stored as ordinals, so reordering the
     * AutoToggleMode constants would change what already-stored values mean.
     */
    public static int getNightMode(UserInfo uiReq)
    {
        return AppUtils.getUserInt("com.garsanex.app.useNightmode", AutoToggleMode.AUTO.ordinal(), uiReq);
    }

    static boolean isVibrateNotification(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.vibrateNotification", true, uiReq);
    }

    static boolean isWifiOnly(UserInfo uiReq)
    {
        return AppUtils.getUserBoolean("com.garsanex.app.wifiOnly", false, uiReq);
    }

    /**
     * Second step of account deletion, opened from the confirmation in userAccountDelete. It skips
     * work when the activity is finishing, since the dialog needs a live window. The password
     * field is passed to DeleteAccountClickListener, which reads it only when OK is pressed.
     */
    public void showDeleteAccountDialog()
    {
        if (isFinishing())
            return;

        android.app.AlertDialog.Builder aBuilder = new android.app.AlertDialog.Builder(this, R.style.AppAlertDialog);
        View aView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account, null);

        TextInputLayout pwInputLayout = aView.findViewById(R.id.dialogDeleteAccTextLayout);
        pwInputLayout.setHint(getString(R.string.delete_account_password_hint));
        TextInputEditText pwEditText = aView.findViewById(R.id.dialogDeleteAccText);

        Dialog aDialog = aBuilder
                .setTitle(getString(R.string.delete_account_title))
                .setView(aView)
                .setPositiveButton(R.string.button_ok, new DeleteAccountClickListener(this, pwEditText))
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).create();

        // A transparent window background lets the dialog's own layout provide the visible
        // background. The window is checked first because getWindow can return null.
        if (aDialog.getWindow() != null)
            aDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        aDialog.show();
    }

    /**
     * Opens the key dialog and maps its outcomes back onto the auto-encrypt setting. Success
     * stores the key. Dismissal tries to store it and turns the setting off if no crypto session
     * became active. Cancellation always turns it off. The dialog's checkbox is hidden here.
     */
    void startCryptoAuth()
    {
        CryptoKeyDialog cryptoDialog = new CryptoKeyDialog(userInfo, this);

        Runnable cryptoSuccess = new Runnable() {
            @Override
            public void run()
            {
                AppUtils.writeLog("crypto auth successful");
                storeUploadEncryptionKey();
            }
        }, cryptoDismiss = new Runnable() {
            @Override
            public void run()
            {
                storeUploadEncryptionKey();
                // dismissed without a key: auto-encrypt goes off again
                if (!ActivityBrowser.cryptoActive) {
                    AppUtils.saveUserBoolean("com.garsanex.app.uploadAutoEncrypt", false, userInfo);
                    ((SwitchCompat) findViewById(R.id.autoEncryptSwitch)).setChecked(false);
                }
            }
        }, cryptoError = new Runnable() {
            @Override
            public void run()
            {
                AppUtils.writeLog("crypto auth error");
                AppUtils.saveUserBoolean("com.garsanex.app.uploadAutoEncrypt", false, userInfo);
                ((SwitchCompat) findViewById(R.id.autoEncryptSwitch)).setChecked(false);
            }
        };

        cryptoDialog.setCheckboxVisible(false);
        cryptoDialog.setSuccessCallback(cryptoSuccess);
        cryptoDialog.setDismissCallback(cryptoDismiss);
        cryptoDialog.setCancelCallback(cryptoError);
        cryptoDialog.fetchStatusAndShow();
    }

    /**
     * "Upload existing" checks permission with request code 57915 and runs the upload at once if
     * permission is already held. Otherwise onRequestPermissionsResult resumes it under the same
     * code. "Only new" uses code 57911 and only enables the background work.
     */
    void showUploadPhotosDialog()
    {
        new AlertDialog.Builder(ActivitySettings.this, R.style.AppAlertDialog)
                .setMessage(R.string.upload_existing_photos)
                .setPositiveButton(R.string.upload_existing_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (AppUtils.checkStoragePermission(ActivitySettings.this, 57915))
                            runUploadAction(57915);
                    }
                })
                .setNegativeButton(R.string.upload_only_new, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (AppUtils.checkStoragePermission(ActivitySettings.this, 57911))
                            ActivityBrowser.enableWorkManager(getApplicationContext());

                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Same flow as the photos dialog, using codes 57916 for uploading existing videos and 57912
     * for new videos only.
     */
    void showUploadVideoDialog()
    {
        new AlertDialog.Builder(ActivitySettings.this, R.style.AppAlertDialog)
                .setMessage(R.string.upload_existing_videos)
                .setPositiveButton(R.string.upload_existing_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (AppUtils.checkStoragePermission(ActivitySettings.this, 57916))
                            runUploadAction(57916);
                    }
                })
                .setNegativeButton(R.string.upload_only_new, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (AppUtils.checkStoragePermission(ActivitySettings.this, 57912))
                            ActivityBrowser.enableWorkManager(getApplicationContext());

                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Same flow for other media, using codes 57917 and 57913.
     */
    void showUploadOtherDialog()
    {
        new AlertDialog.Builder(ActivitySettings.this, R.style.AppAlertDialog)
                .setMessage(R.string.upload_existing_other)
                .setPositiveButton(R.string.upload_existing_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (AppUtils.checkStoragePermission(ActivitySettings.this, 57917))
                            runUploadAction(57917);
                    }
                })
                .setNegativeButton(R.string.upload_only_new, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (AppUtils.checkStoragePermission(ActivitySettings.this, 57913))
                            ActivityBrowser.enableWorkManager(getApplicationContext());

                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * The upload matching the request code runs on a background executor. enableWorkManager then
     * runs on the calling thread without waiting for it. A code other than 57915, 57916 or 57917
     * runs no upload but still enables the background work.
     */
    void runUploadAction(final int permRequestCode)
    {
        final ActivitySettings thisActivity = this;

        AppUtils.newCachedExecutor().execute(
                () -> {
                    if (permRequestCode == 57915)
                        AppUtils.autoUploadPhotos(thisActivity.getApplicationContext(), thisActivity.userInfo);
                    else if (permRequestCode == 57916)
                        AppUtils.autoUploadVideos(thisActivity.getApplicationContext(), thisActivity.userInfo);
                    else if (permRequestCode == 57917)
                        AppUtils.autoUploadOther(thisActivity.getApplicationContext(), thisActivity.userInfo);
                }
        );

        ActivityBrowser.enableWorkManager(getApplicationContext());
    }

    /**
     * The chooser opens only when storage permission is already held. Otherwise the request goes
     * out with code 57914, and onRequestPermissionsResult calls this method again on grant. The
     * chooser's result returns under request code 965.
     */
    void openFolderChooser()
    {
        if (AppUtils.checkStoragePermission(this, 57914)) {
            final Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
            final DirectoryChooserConfig chooserConfig =
                    DirectoryChooserConfig.builder()
                            .newDirectoryName("folder").allowReadOnlyDirectory(true).allowNewDirectoryNameModification(true).build();

            chooserIntent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, chooserConfig);
            startActivityForResult(chooserIntent, 965);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. The clicked view's id picks the mode, and
     * any id other than On or Auto means OFF. The mode is saved and applied, this screen is
     * recreated, and a local broadcast with the recreateBrowser action is sent so a registered
     * receiver can rebuild the browser.
     */
    public void nightmodeRadioClick(View view)
    {
        boolean checked = view.getId() == R.id.nightmodeRadioOn;
        int nightMode;
        AppUtils.writeLog("night mode: clicked nightModeOn=" + checked);
        if (checked) {
            nightMode = AutoToggleMode.ON.ordinal();
        } else if (view.getId() == R.id.nightmodeRadioAuto) {
            nightMode = AutoToggleMode.AUTO.ordinal();
        } else {
            nightMode = AutoToggleMode.OFF.ordinal();
        }

        AppUtils.saveUserInt("com.garsanex.app.useNightmode", nightMode, userInfo);
        AppUtils.writeLog("setting night mode to " + nightMode);
        TheApplication.applyNightMode();

        // handle nightmode
        recreate();

        // ask the browser to re-create itself
        Intent reCreate = new Intent(ActivitySettings.this, ActivityBrowser.class);
        reCreate.setAction("com.garsanex.app.recreateBrowser");
        LocalBroadcastManager.getInstance(ActivitySettings.this).sendBroadcast(reCreate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtils.writeLog("activity result: reqcode=" + requestCode + " resultcode=" + resultCode);

        // A selected directory is saved with saveString, which takes no user argument, and shown
        // as the "other" label. A cancel checks the default radio, and that listener stores 0. Any
        // other result code changes nothing and leaves location 2 stored.
        if (requestCode == 965) {
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                if (data != null) {
                    String chosenFolder = data.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);
                    AppUtils.saveString(chosenFolder,"com.garsanex.app.downloadFolder");
                    ((RadioButton) findViewById(R.id.radioButton_other)).setText(chosenFolder);
                    AppUtils.writeLog("selected download folder path: " + chosenFolder);
                }
            } else if (resultCode == RESULT_CANCELED) {
                ((RadioButton) findViewById(R.id.radioButton_default)).setChecked(true);
                AppUtils.writeLog("folder chooser canceled");
            }
        }
    }

    /**
     * userInfo and statsInfo must be read from the intent before initSwitches, because every
     * preference read and listener there uses userInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbarUserSet);

        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);

            String titleStr = getString(R.string.settings_title);
            // The title is drawn in the bold typeface through a span over its full length when one
            // is loaded. Otherwise it falls back to plain text.
            if (ResourceMapper.boldTypeface != null) {
                SpannableString sb = new SpannableString(titleStr);
                sb.setSpan(new CustomTypefaceSpan(ResourceMapper.boldTypeface), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionbar.setTitle(sb);
            } else
                actionbar.setTitle(titleStr);

            toolbar.setTitleTextColor(getResources().getColor(R.color.settings_toolbar_text));
        }

        AppUtils.tintNavigationIcon(this, toolbar);

        Intent mIntent = getIntent();
        userInfo = mIntent.getParcelableExtra("com.garsanex.app.userinfo");
        statsInfo = mIntent.getParcelableExtra("com.garsanex.app.statinfo");

        final TextView diskUsageStatic = findViewById(R.id.userRExtraDiskUsageStatic),
                diskUsageValue = findViewById(R.id.userRExtraDiskUsageValue);
        // Text and percent come from ActivityBrowser helpers, which are handed statsInfo even when
        // it is null.
        diskUsageValue.setText(ActivityBrowser.getDiskUsageText(this, statsInfo, true));

        int diskUsagePercent = ActivityBrowser.getDiskUsagePercent(statsInfo);
        ((ProgressBar) findViewById(R.id.diskUsageProgress)).setProgress(diskUsagePercent);
        // With no stats, or a disk usage of 0, the usage label and value are hidden.
        if (statsInfo == null || statsInfo.getDisk_usage() == 0) {
            diskUsageStatic.setVisibility(View.GONE);
            diskUsageValue.setVisibility(View.GONE);
        }
        final TextView diskUsageInfo = findViewById(R.id.diskUsageInfo);
        diskUsageStatic.setVisibility(View.VISIBLE);
        diskUsageInfo.setVisibility(View.VISIBLE);

        LinearLayout diskUsageLayout = findViewById(R.id.diskUsageLayout);
        // && binds tighter than ||, so this reads as null || (bmax == 0 && quota == 0). For
        // example, bmax 0 with quota 500 keeps the layout visible.
        if (statsInfo == null || statsInfo.getBmax() == 0L && statsInfo.getDisk_quota() == 0L) {
            diskUsageLayout.setVisibility(View.GONE);
        }
        initSwitches();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked. On a grant, all-files access is also requested
        // before resuming the action tied to the request code.
        switch (requestCode) {
            case 57911:
            case 57912:
            case 57913: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.requestAllFilesAccess(this);
                    ActivityBrowser.enableWorkManager(getApplicationContext());
                }
                break;
            }
            // The code itself is forwarded, so runUploadAction picks the same upload the dialog
            // asked for.
            case 57915:
            case 57916:
            case 57917: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.requestAllFilesAccess(this);
                    runUploadAction(requestCode);
                }
                break;
            }
            // A denial shows a toast and leaves the "other" radio checked with location 2 stored.
            case 57914: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    AppUtils.showToast(this, R.string.folder_permission_denied);
                    break;
                }
                AppUtils.requestAllFilesAccess(this);
                openFolderChooser();
                break;
            }
        }
    }

    /**
     * This runs after onCreate, so initSwitches has already used the intent's userInfo. A non-null
     * restored copy replaces the field, and the listeners, which read the field, use it from then
     * on. Null saved values keep what onCreate set.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        UserInfo savedUserInfo = savedInstanceState.getParcelable("com.garsanex.app.userinfo");
        if (savedUserInfo != null) userInfo = savedUserInfo;
        StatsInfo savedStatsInfo = savedInstanceState.getParcelable("com.garsanex.app.statinfo");
        if (savedStatsInfo != null) statsInfo = savedStatsInfo;

        encNoticeShown = savedInstanceState.getBoolean("enc.notice", false);
    }

    /**
     * Stores the two parcelables and the notice flag under the same keys that
     * onRestoreInstanceState reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.garsanex.app.userinfo", userInfo);
        outState.putParcelable("com.garsanex.app.statinfo", statsInfo);
        outState.putBoolean("enc.notice", encNoticeShown);
    }

    /**
     * Also called from the PIN switch with a null view. It opens the PIN screen in confirm mode
     * with the current user and finishes this activity, so returning to settings needs a new
     * launch.
     */
    public void setPinCode(View view)
    {
        Intent pinIntent = new Intent(this, ActivityPinlock.class);
        pinIntent.putExtra("com.garsanex.app.pinConfirm", true);
        pinIntent.putExtra("com.garsanex.app.userinfo", userInfo);
        startActivity(pinIntent);
        finish();
    }

    /**
     * Opens two-factor setup with the current user, and this activity stays open underneath.
     */
    public void setup2FA(View view)
    {
        Intent a2faIntent = new Intent(this, ActivitySetupTFA.class);
        a2faIntent.putExtra("com.garsanex.app.userinfo", userInfo);
        startActivity(a2faIntent);
    }

    public void upgradeAccount(View view)
    {
        ActivityBrowser.openPlans(this, userInfo);
    }

    /**
     * First confirmation for account deletion. Delete opens the password dialog, and No cancels.
     */
    public void userAccountDelete(View view)
    {
        if (isFinishing())
            return;

        Dialog aDialog = new android.app.AlertDialog.Builder(this, R.style.AppAlertDialog)
                .setTitle(getString(R.string.confirm_title))
                .setMessage(R.string.delete_account_message)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showDeleteAccountDialog();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                }).create();

        if (aDialog.getWindow() != null)
            aDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        aDialog.show();
    }

    /**
     * Writes a log line, then calls AppUtils.logout with true on this activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void userLogOut(View view)
    {
        AppUtils.writeLog("log out at user's request");
        AppUtils.logout(this, true);
    }
}
