/*
 * Robolectric tests that drive the app's sharing screens against the test server set up by
 * AppTest: sharing with other users, public links, file requests and version history. Each test
 * logs in a fresh account and puts files on the server through upload, which bypasses the app's
 * UI. fromSheet then reloads the browser, opens that file's action sheet and taps one action. The
 * test drives the resulting screen and its dialogs, found by fragment tag, and waits on visible
 * text or on private fields read by reflection. Several tests finish by reopening the screen, or
 * by querying as another user, to prove the server kept the change.
 */
package com.garsanex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SharingTest extends AppTest {
    /**
     * Every account in this class uses this one password.
     */
    static final String PW = "pw12345678";
    /**
     * Static counter shared by all tests in the class, so repeated calls within one run keep
     * counting up.
     */
    static int n;

    /**
     * Joins who, the current nanosecond time and the counter with hyphens, so even two calls in
     * the same nanosecond give different accounts and tests never meet each other's data on the
     * shared server.
     */
    static String mail(String who) { return who + "-" + System.nanoTime() + "-" + (n++) + "@example.com"; }

    /** Sends a file to the stand-in's upload endpoint, the one the app is handed (geo-fileserver-list). */
    static void upload(ActivityBrowser b, String dir, String name, String text) throws Exception {
        // The URL comes from the logged-in controller's own APIRequest, so the file lands in the
        // account the browser is showing.
        String url = b.controller.apiRequest.getUploadEndpoint();
        // Multipart form: folder 0 and dir_path pick the target ("" for the top level, a name such
        // as "inbox" for a subfolder), and the "files[]" part carries the text as a plain-text
        // file.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("folderId", "0").addFormDataPart("dir_path", dir)
                .addFormDataPart("files[]", name, RequestBody.create(text.getBytes(), MediaType.parse("text/plain"))).build();
        // The response is closed by try-with-resources; success is judged by the JSON body, so an
        // HTTP 200 that reports an error still fails the test.
        try (Response r = APIRequest.httpClient.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            assertTrue(r.body().string().contains("\"error\":false"));
        }
    }

    /** Reloads the browser's folder and opens the named row's action sheet action, as a tap does. */
    static <T extends Activity> T fromSheet(ActivityBrowser b, String name, int action, Class<T> screen) {
        // The upload went around the app, so the list must be fetched again before the new row can
        // appear.
        b.controller.refresh();
        // Polls the current rows until one matches; header rows are skipped because they carry no
        // file.
        ResourceRow row = waitFor(() -> {
            for (Object o : b.controller.getRowList()) {
                ResourceRow r = (ResourceRow) o;
                if (!r.isHeader() && name.equals(r.getFilename())) return r;
            }
            return null;
        });
        // Running the main looper lets the sheet's fragment transaction commit, so the tag lookup
        // below finds it.
        b.showBottomSheet(row);
        ShadowLooper.idleMainLooper();
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) b.getSupportFragmentManager()
                .findFragmentByTag("com.garsanex.app.actionSheet");
        // performClick returns true only when a click listener ran, so a missing or unwired action
        // fails here.
        assertTrue(sheet.getDialog().findViewById(action).performClick());
        return next(b, screen);
    }

    /**
     * Idles first so a DialogFragment shown by the preceding call is attached before it is looked
     * up by tag.
     */
    static AlertDialog dialog(androidx.fragment.app.FragmentActivity a, String tag) {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** A screen's private state: shows that a reply has arrived where nothing on screen changes. */
    static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones; a missing field fails the test through the AssertionError below.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * All text in the activity's window, used to wait for messages and titles.
     */
    static String screen(Activity a) { return visibleText(a.getWindow().getDecorView()); }

    /** The rows a list shows, laid out as on screen. */
    static String shown(RecyclerView list) {
        // measure(0, 0) passes unspecified specs, and the layout at 1080 by 1920 makes the list
        // create and bind its row views; without a layout pass a list that is not attached shows
        // no rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return visibleText(list);
    }

    @Test
    public void shareWithUsersListStopAndShareManyReadOnly() throws Exception {
        // Three new accounts: the owner plus two recipients who must exist for sharing to succeed.
        String owner = mail("c1"), friend = mail("c1f"), other = mail("c1o");
        server.addUser(friend, PW);
        server.addUser(other, PW);
        ActivityBrowser b = logIn(owner, PW);
        upload(b, "", "a.txt", "one");
        upload(b, "", "b.txt", "two");

        ActivityShare share = fromSheet(b, "a.txt", R.id.action_sheet_action_share, ActivityShare.class);
        RecyclerView list = share.findViewById(R.id.share_user_recycler_view);
        // Both conditions are needed: the shareDetail field proves the server's reply arrived, and
        // the title text proves the screen was drawn.
        waitFor(() -> field(share, "shareDetail") != null && screen(share).contains(share.getString(R.string.share_file)));

        // mistakes: an empty address sends nothing; one no account uses is refused with the server's message
        share.shareWithUser(null);
        // The dialog is confirmed with the recipient field left empty; then it is reopened below
        // for the bad address.
        AlertDialog d = dialog(share, "com.garsanex.app.userShareDialog");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        share.shareWithUser(null);
        d = dialog(share, "com.garsanex.app.userShareDialog");
        ((EditText) d.findViewById(R.id.share_dialog_recipient)).setText("not-an-address");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error string is formatted with the server's own message, so this also checks that
        // the message is passed through to the screen.
        waitFor(() -> screen(share).contains(share.getString(R.string.error_sharing_item, "No other account uses this email")));
        // Neither mistake added anyone to the list.
        assertEquals(0, list.getAdapter().getItemCount());

        // read-write with one user, read-only with another: both listed, the addresses remembered
        for (String to : new String[]{friend, other}) {
            // Each pass opens a new dialog, since confirming closes the previous one.
            share.shareWithUser(null);
            d = dialog(share, "com.garsanex.app.userShareDialog");
            ((EditText) d.findViewById(R.id.share_dialog_recipient)).setText(to);
            // Tapping the label toggles edit rights, and only the first recipient gets them; the
            // last assertion checks this as rw against r.
            if (to.equals(friend)) d.findViewById(R.id.share_dialog_allow_edit_label).performClick();
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The lambda captures to, which is fixed for each pass of the loop.
            waitFor(() -> shown(list).contains(to));
        }
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(shown(list).contains("Test User"));     // each user's name above the address
        // Recipients are remembered in a string set under this key.
        assertTrue(AppUtils.readStringSet(share, "com.garsanex.app.userShareEmails").contains(friend));
        share.shareWithUser(null);
        d = dialog(share, "com.garsanex.app.userShareDialog");
        // The reopened dialog's recipient field has an adapter, which offers the remembered
        // addresses.
        assertNotNull(((android.widget.AutoCompleteTextView) d.findViewById(R.id.share_dialog_recipient)).getAdapter());
        // Cancel closes the dialog without sending anything.
        d.cancel();

        // stop sharing with the second user
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.share_user_remove).performClick();
        // Position 1 is the second recipient, other; the first must still be listed after the
        // removal.
        waitFor(() -> !shown(list).contains(other));
        assertTrue(shown(list).contains(friend));

        // several items at once, read-only (multi-select share)
        ArrayList<ResourceRow> rows = new ArrayList<>();
        // Only b.txt is selected, from the rows the browser already shows.
        for (Object o : b.controller.getRowList()) if ("b.txt".equals(((ResourceRow) o).getFilename())) rows.add((ResourceRow) o);
        // The owner taken from the controller is passed as the sharer.
        AppUtils.showMultiShareDialog(b, rows, b.controller.apiRequest.getUser());
        d = dialog(b, "com.garsanex.app.multiShareDialog");
        ((EditText) d.findViewById(R.id.emailFolder)).setText(friend);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation is formatted with the number of items shared, here 1.
        waitFor(() -> screen(b).contains(b.getString(R.string.items_shared, 1)));

        // the friend's shared section: a.txt read-write, b.txt read-only
        APIRequest asFriend = new APIRequest(new APIRequest(null).login(friend, PW, b));
        ResourceRow sharedRoot = new ResourceRow(-30, "shared", true);
        sharedRoot.setRootId(-30);    // the section APIRequest names "shared"
        StringBuilder access = new StringBuilder();
        // Lists the friend's shared section and writes each entry as name=access, so the order and
        // rights of both files are checked in one comparison.
        for (Object o : asFriend.listFolder(sharedRoot)) {
            com.garsanex.api.FileInfo r = (com.garsanex.api.FileInfo) o;
            access.append(r.getFilename()).append('=').append(r.getAccess()).append(' ');
        }
        // The trailing space comes from the loop; a.txt keeps rw from the user share and b.txt
        // gets r from the multi-share.
        assertEquals("a.txt=rw b.txt=r ", access.toString());
    }

    /** A user whose plan allows link settings, logged in, with the storage stats the browser fetches on resume. */
    static ActivityBrowser logInPaid(String email) {
        // The account is created on the server and marked paid before logging in, so the plan is
        // known from the start.
        server.addUser(email, PW);
        server.setPaid(email, true);
        ActivityBrowser b = logIn(email, PW);
        // Waits until the stats are saved, since link settings are enabled or refused according to
        // the plan.
        waitFor(() -> AppUtils.getSavedString("com.garsanex.app.statinfo") != null);
        return b;
    }

    /**
     * The text of a TextView as a String, for equality checks.
     */
    static String shownText(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void publicLinkToggleCopyShareAndSettingsShownAfterReload() throws Exception {
        ActivityBrowser b = logInPaid(mail("c2"));
        upload(b, "", "c.txt", "three");
        ActivityPublicLink pl = fromSheet(b, "c.txt", R.id.action_sheet_action_stream_link, ActivityPublicLink.class);
        // The item starts with no public link, so the not-shared layout must be showing first.
        waitFor(() -> pl.findViewById(R.id.layout_not_shared) != null && pl.findViewById(R.id.layout_not_shared).isShown());

        // After enabling, the shared layout replaces the not-shared one once the server replies.
        pl.enablePublicLink(null);
        waitFor(() -> pl.findViewById(R.id.layout_shared) != null && pl.findViewById(R.id.layout_shared).isShown());
        String link = shownText(pl, R.id.url_text);
        // The link is also the assertion message, so a wrong link shows up in the failure.
        assertTrue(link, link.startsWith(server.baseUrl() + "/s/"));
        pl.copyLink(null);
        // Copying puts the link in the first item of the primary clip.
        assertEquals(link, ((ClipboardManager) pl.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        pl.showShareOptions(null);
        // The chooser wraps the real share intent in EXTRA_INTENT; the link travels in that
        // intent's EXTRA_TEXT.
        Intent chooser = shadowOf(pl).getNextStartedActivity();
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // password (PublicLinkDialog)
        pl.setRemoveSharePassword(null);
        // Opens the password dialog by its fragment tag; after confirming, the screen marks the
        // link as protected.
        AlertDialog d = dialog(pl, "com.garsanex.app.sharePasswordDialog");
        ((EditText) d.findViewById(R.id.editTextPublinkPassword)).setText("secret");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> pl.findViewById(R.id.link_with_password).isShown());

        // expiry (ExpiryDateDialog)
        int year = java.time.LocalDate.now().getYear() + 1;
        // The year is next year so the date is in the future; DatePicker months count from 0, so
        // (year, 0, 9) is January 9, shown later as year-01-09.
        pl.setExpirationDate(null);
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) pl.getSupportFragmentManager()
                .findFragmentByTag("com.garsanex.app.expDateDialog")).getDialog();
        picker.updateDate(year, 0, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date change shows no lasting text right away, so the toast is what confirms it.
        waitFor(() -> "Link updated".equals(ShadowToast.getTextOfLatestToast()));

        // download cap: out of range refused, then 250 set
        pl.setDownloadCap(null);
        // The cap dialog is not a tagged fragment, so it is taken as the latest AlertDialog.
        AlertDialog cap = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) cap.findViewById(R.id.dl_cap)).setText("1000000");
        cap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 1000000 is refused on the device with a toast; a second dialog then sets the accepted
        // value 250.
        assertEquals(pl.getString(R.string.publink_msg_bad_download_cap), ShadowToast.getTextOfLatestToast());
        pl.setDownloadCap(null);
        cap = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) cap.findViewById(R.id.dl_cap)).setText("250");
        cap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shownText(pl, R.id.publink_download_cap).equals("250"));

        // download restriction (PublicLinkModeDialog): signed-in users only
        pl.setDownloadRestriction(null);
        // The restriction dialog's radioSave choice is shown as the signed-in-only label.
        d = dialog(pl, "com.garsanex.app.dlRestrDialog");
        ((RadioGroup) d.findViewById(R.id.radioGroup)).check(R.id.radioSave);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shownText(pl, R.id.publink_download_restrict).equals(pl.getString(R.string.publink_restr_no_sign_in)));

        // reopened, the screen shows every setting from the server
        ActivityPublicLink again = Robolectric.buildActivity(ActivityPublicLink.class, pl.getIntent()).setup().get();
        waitFor(() -> again.findViewById(R.id.layout_shared) != null && again.findViewById(R.id.layout_shared).isShown());
        assertTrue(again.findViewById(R.id.link_with_password).isShown());
        assertEquals(year + "-01-09", shownText(again, R.id.publink_expiration));
        assertEquals("250", shownText(again, R.id.publink_download_cap));
        assertEquals(again.getString(R.string.publink_restr_no_sign_in), shownText(again, R.id.publink_download_restrict));

        // password removed, link made private again
        again.setRemoveSharePassword(null);
        // The same call both sets and removes the password; here it removes it, since one is set.
        waitFor(() -> again.findViewById(R.id.link_no_password).isShown());
        ((CompoundButton) again.findViewById(R.id.public_share)).setChecked(false);
        // Unchecking the public switch takes the link down, and the not-shared layout returns.
        waitFor(() -> again.findViewById(R.id.layout_not_shared) != null && again.findViewById(R.id.layout_not_shared).isShown());
    }

    @Test
    public void publicLinkSettingsOnAFreePlanOfferTheUpgrade() throws Exception {
        // A plain logIn with no paid flag, so the plan does not allow link settings.
        ActivityBrowser b = logIn(mail("c2free"), PW);
        upload(b, "", "d.txt", "four");
        ActivityPublicLink pl = fromSheet(b, "d.txt", R.id.action_sheet_action_stream_link, ActivityPublicLink.class);
        waitFor(() -> pl.findViewById(R.id.layout_not_shared) != null && pl.findViewById(R.id.layout_not_shared).isShown());
        // Instead of the cap dialog, an upgrade prompt appears with the quota text.
        pl.setDownloadCap(null);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pl.getString(R.string.quota_depleted_text), shadowOf(upgrade).getMessage().toString());
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the prompt starts ActivityPlans.
        assertEquals(ActivityPlans.class.getName(), shadowOf(pl).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requestFilesEnableCopyShareAndDisable() throws Exception {
        ActivityBrowser b = logIn(mail("c3"), PW);
        // Uploading into dir "inbox" creates that folder, which the file request is then made for.
        upload(b, "inbox", "keep.txt", "x");
        ActivityRequestFiles rf = fromSheet(b, "inbox", R.id.action_sheet_action_request_files, ActivityRequestFiles.class);
        // requestStatus being set shows the server's reply arrived; the create layout means no
        // request is open yet.
        waitFor(() -> field(rf, "requestStatus") != null && rf.findViewById(R.id.createRequestLayout).isShown());

        // mistake: days out of range sends nothing
        for (String days : new String[]{"0", "181"}) {
            ((EditText) rf.findViewById(R.id.daysView)).setText(days);
            // Both 0 and 181 are refused with the same toast, so the accepted range is 1 to 180.
            rf.enableRequestFiles(null);
            ShadowLooper.idleMainLooper();
            assertEquals(rf.getString(R.string.valid_days_max_180), ShadowToast.getTextOfLatestToast());
        }
        ((EditText) rf.findViewById(R.id.daysView)).setText("180");
        ((EditText) rf.findViewById(R.id.textView)).setText("Send me the scans");
        rf.enableRequestFiles(null);
        // With 180 days and a comment, the server's reply replaces the form with the link layout.
        waitFor(() -> rf.findViewById(R.id.requestLinkLayout).isShown());
        String link = shownText(rf, R.id.linkView);
        assertTrue(link, link.startsWith(server.baseUrl() + "/r/"));
        assertEquals("Send me the scans", shownText(rf, R.id.linkComment));
        // The expiry is shown in ISO form starting with today plus 180 days.
        assertTrue(shownText(rf, R.id.linkDate).startsWith(java.time.LocalDate.now().plusDays(180).toString()));

        rf.copyRFLink(null);
        assertEquals(link, ((ClipboardManager) rf.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        rf.showRFShareOptions(null);
        Intent chooser = shadowOf(rf).getNextStartedActivity();
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // disable from the link's menu; the server's status is closed again
        rf.findViewById(R.id.shareRFLink).performClick();
        // The deactivate item is chosen by calling the popup's listener directly, as a tap on it
        // would.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_deactivate_request));
        waitFor(() -> rf.findViewById(R.id.createRequestLayout).isShown());
        // A fresh instance reads the status again from the server, which must report the request
        // closed.
        ActivityRequestFiles again = Robolectric.buildActivity(ActivityRequestFiles.class, rf.getIntent()).setup().get();
        waitFor(() -> field(again, "requestStatus") != null && again.findViewById(R.id.createRequestLayout).isShown());
    }

    @Test
    public void versionsListedAndAnEarlierOneDownloaded() throws Exception {
        ActivityBrowser b = logIn(mail("c4"), PW);
        // Two uploads of the same name give one file with two versions.
        upload(b, "", "v.txt", "first");
        upload(b, "", "v.txt", "second, longer");
        ActivityVersions av = fromSheet(b, "v.txt", R.id.action_sheet_action_revisions, ActivityVersions.class);
        RecyclerView list = av.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        String rows = shown(list);
        // The row sizes match the two bodies: "first" is 5 bytes and "second, longer" is 14.
        assertTrue(rows, rows.contains(AppUtils.formatFileSize(5L)) && rows.contains(AppUtils.formatFileSize(14L)));

        // The media read permissions are granted before the download is tapped.
        shadowOf(av.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        // Row 1 is the earlier version; the body fetched at the end, "first", shows that.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.version_download).performClick();
        ShadowDownloadManager dm = shadowOf((DownloadManager) av.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor(() -> dm.getRequestCount() == 1);
        android.net.Uri url = shadowOf(dm.getRequest(0)).getUri();     // ids count from 0 in each test
        // The download is saved under the file's own name.
        assertTrue(shadowOf(dm.getRequest(0)).getDestination().getPath().endsWith("/v.txt"));
        // Fetches the queued URL directly, since the shadow DownloadManager only records requests.
        try (Response r = APIRequest.httpClient.newCall(new Request.Builder().url(url.toString()).build()).execute()) {
            assertEquals("first", r.body().string());
        }
    }
}
