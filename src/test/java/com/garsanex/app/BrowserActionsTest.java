/*
 * Drives the browser's item actions end to end against the shared server: each test logs in
 * through browse with its own prefix, creates items through the API or uploads, then works rows,
 * action sheets, the multi-select action mode, dialogs and the drawer, checking the listed rows
 * with shows after each step. multi and confirm drive the action mode and the latest confirmation
 * dialog; downloaded, started and name read back what the system download manager and activity
 * starts received. Most steps end by idling the main looper or in waitFor, since the browser's
 * results arrive as posted work.
 */
package com.garsanex.app;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import static com.garsanex.app.BrowserTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What the browser does to items: trash, move, favourites, colour, properties, downloads, opening, sheets, links. */
public class BrowserActionsTest extends AppTest {

    /** Long-presses the first row and taps the others, then picks the action-mode menu item. */
    static void multi(ActivityBrowser b, int actionId, String... rows) throws Exception {
        // The first row is long-pressed to open the action mode and each later row is tapped to
        // join the selection; with no rows given, the current selection is acted on.
        for (String name : rows) {
            if (b.isActionModeActive()) rowView(b, name).performClick();
            else rowView(b, name).performLongClick();
        }
        // actionMode is private, so it is read by reflection and passed to the callback with a
        // menu item carrying only the id, as a tap on the mode's menu would dispatch.
        Field f = ActivityBrowser.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        b.actionModeCallback.onActionItemClicked((ActionMode) f.get(b), new RoboMenuItem(actionId));
        ShadowLooper.idleMainLooper();
    }

    static void confirm() {
        // Presses the positive button of whichever alert dialog was shown last, then lets the
        // posted result run.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteGoesToTheTrashWhereItemsAreRestoredErasedOrEmptied() throws Exception {
        ActivityBrowser b = browse("b6-");
        files(b, "t1.txt", "t2.txt", "t3.txt", "t4.txt", "t5.txt", "t6.txt");
        shows(b, "t1.txt", "t2.txt", "t3.txt", "t4.txt", "t5.txt", "t6.txt");

        // t1 goes through the action sheet and its delete dialog, t2 to t4 through multi-select
        // and the confirmation, leaving t5 and t6.
        sheetAction(b, "t1.txt", R.id.action_sheet_action_delete);
        ok(dialog(b, "deleteDialog"));
        shows(b, "t2.txt", "t3.txt", "t4.txt", "t5.txt", "t6.txt");
        multi(b, R.id.browser_delete, "t2.txt", "t3.txt", "t4.txt");
        confirm();
        shows(b, "t5.txt", "t6.txt");

        drawer(b, R.id.nav_trash_section);
        shows(b, "t1.txt", "t2.txt", "t3.txt", "t4.txt");
        // In the trash a row tap opens the action sheet rather than the file, and the sheet offers
        // restore.
        rowView(b, "t1.txt").performClick();
        ShadowLooper.idleMainLooper();
        View sheet = b.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.actionSheet").getView();
        sheet.findViewById(R.id.action_sheet_action_restore).performClick();
        shows(b, "t2.txt", "t3.txt", "t4.txt");
        // The four leave the trash four ways: restore and delete forever from the sheet, restore
        // and purge from the action mode.
        sheetAction(b, "t2.txt", R.id.action_sheet_action_delete_forever);
        shows(b, "t3.txt", "t4.txt");
        multi(b, R.id.browser_restore, "t3.txt");
        shows(b, "t4.txt");
        multi(b, R.id.browser_purge, "t4.txt");
        shows(b);

        drawer(b, R.id.nav_myfiles_section);
        // Only the restored t1 and t3 come back; t2 and t4 are gone.
        shows(b, "t1.txt", "t3.txt", "t5.txt", "t6.txt");
        multi(b, R.id.browser_delete, "t6.txt");
        confirm();
        shows(b, "t1.txt", "t3.txt", "t5.txt");
        drawer(b, R.id.nav_trash_section);
        shows(b, "t6.txt");
        // Emptying the trash also asks for confirmation, and an empty trash shows its placeholder
        // title.
        menu(b, R.id.browser_empty_trash);
        confirm();
        shows(b);
        assertEquals(b.getString(R.string.browser_rubbish_bin_placeholder_title),
                ((TextView) b.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void moveIsPastedIntoTheOpenFolderOrCancelledFromThePasteBar() throws Exception {
        ActivityBrowser b = browse("b7-");
        api(b).createFolder(ResourceMapper.homeRow, "Dest", false);
        files(b, "m1.txt", "m2.txt", "m3.txt");
        shows(b, "Dest", "m1.txt", "m2.txt", "m3.txt");

        // The sheet's copy action holds m1 until a folder is open; opening Dest and pressing the
        // snackbar's undo_button pastes it there.
        sheetAction(b, "m1.txt", R.id.action_sheet_action_copy);
        rowView(b, "Dest").performClick();
        shows(b);
        ActivityBrowser.snackbar.getView().findViewById(R.id.undo_button).performClick();
        shows(b, "m1.txt");
        menu(b, android.R.id.home);
        waitFor(() -> b.controller.getCurrentFolder() == ResourceMapper.homeRow);
        // Home no longer lists m1, so the paste moved it rather than copying it.
        pullToRefresh(b);
        shows(b, "Dest", "m2.txt", "m3.txt");

        multi(b, R.id.browser_move, "m2.txt", "m3.txt");
        // The snackbar's undo cancels the pending move, so Dest still holds only m1 and nothing is
        // left queued.
        ActivityBrowser.snackbar.getView().findViewById(R.id.undo).performClick();
        rowView(b, "Dest").performClick();
        shows(b, "m1.txt");
        assertTrue(b.controller.pendingOps.isEmpty());
    }

    @Test
    public void favouritesAddAndRemoveOnlyWhatTheUserChose() throws Exception {
        ActivityBrowser b = browse("b8-");
        files(b, "f1.txt", "f2.txt", "f3.txt");
        shows(b, "f1.txt", "f2.txt", "f3.txt");
        // f1 is a favourite beforehand, so adding f1 and f2 together checks that an existing
        // favourite is kept rather than toggled off: the count must reach 2, not 1.
        api(b).toggleFavorites(List.of(row(b, "f1.txt")));
        pullToRefresh(b);
        waitFor(() -> row(b, "f1.txt").isFave());

        APIRequest api = api(b);
        multi(b, R.id.browser_fave_add, "f1.txt", "f2.txt");
        waitFor(() -> api.listFolder(ResourceMapper.favouritesRow).size() == 2);
        drawer(b, R.id.nav_favorites_section);
        shows(b, "f1.txt", "f2.txt");
        // Removing f1 leaves exactly one favourite, so f2 was not touched.
        multi(b, R.id.browser_fave_remove, "f1.txt");
        waitFor(() -> api.listFolder(ResourceMapper.favouritesRow).size() == 1);
        pullToRefresh(b);
        shows(b, "f2.txt");
    }

    @Test
    public void folderColourIsKeptOnTheServerAndTintsTheRow() throws Exception {
        ActivityBrowser b = browse("b9-");
        api(b).createFolder(ResourceMapper.homeRow, "Red", false);
        pullToRefresh(b);
        shows(b, "Red");

        sheetAction(b, "Red", R.id.action_sheet_action_color);
        AlertDialog d = dialog(b, "colorDialog");
        ((RadioGroup) d.findViewById(R.id.folder_color_radio_group)).check(R.id.folder_option_red);
        // The choice is saved with OK; the server's row then carries colour 2, which the test
        // waits for before reading the icon.
        ok(d);
        int red = b.getColor(R.color.colorRedFolder);   // the colour the dialog names "Red"
        waitFor(() -> row(b, "Red").getColor() == 2);
        ImageView icon = rowView(b, "Red").findViewById(R.id.item_icon);
        // The icon is tinted with SRC_ATOP and the resource colour, matched by comparing equal
        // filters.
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());

        // After switching sections the row is shown again and must still carry the tint.
        drawer(b, R.id.nav_myfiles_section);
        waitFor(() -> row(b, "Red").getColor() == 2 && row(b, "Red") != null);
        icon = rowView(b, "Red").findViewById(R.id.item_icon);
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
    }

    @Test
    public void propertiesCountTheFolderAndLocationShowsTheFoundFilesPath() throws Exception {
        ActivityBrowser b = browse("b10-");
        api(b).createFolder(ResourceMapper.homeRow, "Docs", false);
        // deep.txt (5 bytes) sits in Docs/Sub and top.txt (3 bytes) in Docs, so the properties
        // dialog totals 2 files, the Sub folder and 5 + 3 = 8 bytes.
        upload(b, "Docs/Sub", "deep.txt", "12345");
        upload(b, "Docs", "top.txt", "123");
        pullToRefresh(b);
        shows(b, "Docs");

        sheetAction(b, "Docs", R.id.action_sheet_action_properties);
        AlertDialog d = dialog(b, "propertiesDialog");
        String total = ((TextView) d.findViewById(R.id.folder_dialog_total)).getText().toString();
        assertEquals("2 files, 1 folder, " + AppUtils.formatFileSize(8L), total);

        MenuItem search = ((Toolbar) b.findViewById(R.id.toolbar)).getMenu().findItem(R.id.browser_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("deep", true);
        // The submitted query finds deep.txt two levels below the open folder; the select action
        // then shows its full path from the root.
        shows(b, "deep.txt");
        sheetAction(b, "deep.txt", R.id.action_sheet_action_select);
        d = dialog(b, "alertDialog");
        assertEquals("/Docs/Sub/deep.txt", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    /** The last of the given number of requests the system download manager received. */
    static DownloadManager.Request downloaded(ActivityBrowser b, int count) {
        DownloadManager dm = (DownloadManager) b.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits until exactly count requests exist and returns the last, so count 3 returns
        // request index 2; a count already passed never matches and the wait times out.
        waitFor(() -> shadowOf(dm).getRequestCount() == count);
        return shadowOf(dm).getRequest(count - 1);
    }

    @Test
    public void downloadsGoToTheChosenFolderAndAnOfflineCopyIsKeptOpenedAndRemoved() throws Exception {
        ActivityBrowser b = browse("b11-");
        shadowOf(b.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new process: the cache folder AppUtils keeps is this run's (each test has its own folders)
        Field cacheDir = AppUtils.class.getDeclaredField("appCacheDir");
        cacheDir.setAccessible(true);
        cacheDir.set(null, null);
        File folder = new File(b.getFilesDir(), "chosen");
        // With the saved location setting and folder, downloads are aimed at that folder.
        AppUtils.saveUserInt("com.garsanex.app.dlLocation", 2, b.controller.apiRequest.getUser());
        AppUtils.saveString(folder.getAbsolutePath(), "com.garsanex.app.downloadFolder");
        files(b, "d1.txt", "d2.txt");
        shows(b, "d1.txt", "d2.txt");

        sheetAction(b, "d1.txt", R.id.action_sheet_action_download_or_remove);
        ShadowDownloadManager.ShadowRequest one = shadowOf(downloaded(b, 1));
        // The sheet download fetches from the server's /f/ path into chosen/d1.txt.
        assertTrue(one.getUri().toString().startsWith(server.baseUrl() + "/f/"));
        assertEquals(new File(folder, "d1.txt").getPath(), new File(one.getDestination().getPath()).getPath());
        // Downloading d1 and d2 together adds one request each, bringing the total to 3.
        multi(b, R.id.browser_download, "d1.txt", "d2.txt");
        downloaded(b, 3);

        // Making d1 available offline is the fourth request and targets the app's cache copy.
        sheetAction(b, "d1.txt", R.id.action_sheet_action_offline_availability);
        ShadowDownloadManager.ShadowRequest cache = shadowOf(downloaded(b, 4));
        File copy = AppUtils.getCachedFile(b, row(b, "d1.txt"));
        assertEquals(copy.getPath(), cache.getDestination().getPath());
        String body = api(b).httpGet(cache.getUri().toString());
        // Robolectric's download manager only records requests, so the test fetches the body
        // itself and writes the cache copy.
        Files.write(copy.toPath(), body.getBytes());
        ResourceRow before = row(b, "d1.txt");
        pullToRefresh(b);
        // A refresh yields a new row object, after which the row shows its offline mark.
        waitFor(() -> row(b, "d1.txt") != before);
        assertEquals(View.VISIBLE, rowView(b, "d1.txt").findViewById(R.id.item_offline).getVisibility());

        // A viewer for text/plain is registered so a view intent for the file can be resolved.
        ComponentName viewer = new ComponentName("org.example", "org.example.Viewer");
        shadowOf(b.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(b.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        drawer(b, R.id.nav_offline_section);
        shows(b, "d1.txt");
        rowView(b, "d1.txt").performClick();
        // Tapping an offline row opens the local copy through a chooser wrapping a text/plain view
        // intent.
        Intent chooser = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Toggling offline availability again deletes the copy, and after a refresh the offline
        // section is empty.
        sheetAction(b, "d1.txt", R.id.action_sheet_action_offline_availability);
        assertFalse(copy.exists());
        pullToRefresh(b);
        shows(b);
    }

    @Test
    public void aFinishedOfflineCopyShowsItsMarkAtOnceAndIsReadOnly() throws Exception {
        ActivityBrowser b = browse("b11o-");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        files(b, "o1.txt", "o2.txt");
        shows(b, "o1.txt", "o2.txt");
        // o1 first, so o2's download id (1) differs from an op's default id (0)
        sheetAction(b, "o1.txt", R.id.action_sheet_action_offline_availability);
        downloaded(b, 1);
        sheetAction(b, "o2.txt", R.id.action_sheet_action_offline_availability);
        ShadowDownloadManager.ShadowRequest cache = shadowOf(downloaded(b, 2));
        File copy = new File(cache.getDestination().getPath());
        Files.write(copy.toPath(), api(b).httpGet(cache.getUri().toString()).getBytes());
        // The copy is written but no completion broadcast has arrived, so the mark stays hidden.
        assertEquals(View.GONE, rowView(b, "o2.txt").findViewById(R.id.item_offline).getVisibility());

        // The completion broadcast for this download id alone turns the mark on, with no refresh.
        b.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, cache.getId()));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, rowView(b, "o2.txt").findViewById(R.id.item_offline).getVisibility());
        // read-only for its owner (checked by the mode bits: root may write to any file)
        assertFalse(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    static String name(Intent i) {
        // The row passed to the started screen under the imageResource key, whichever screen it
        // is.
        return ((ResourceRow) i.getParcelableExtra("com.garsanex.app.imageResource")).getFilename();
    }

    static Intent started(ActivityBrowser b, Class<?> screen) {
        // Waits for the next activity start, then fails unless it is for the given screen class.
        Intent intent = waitFor(() -> shadowOf(b).getNextStartedActivity());
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aRowTapOpensTheScreenForItsType() throws Exception {
        ActivityBrowser b = browse("b12-");
        files(b, "pic.jpg", "song.mp3", "clip.mp4", "doc.pdf", "Main.java", "letter.docx", "blob.bin");
        shows(b, "blob.bin", "clip.mp4", "doc.pdf", "letter.docx", "Main.java", "pic.jpg", "song.mp3");

        rowView(b, "pic.jpg").performClick();
        Intent i = started(b, ActivityImagePreview.class);
        assertEquals("pic.jpg", name(i));
        // Only pic.jpg is an image here, so the image list has one entry; song.mp3 and clip.mp4
        // give the media playlist two.
        assertEquals(1, i.getParcelableArrayListExtra("com.garsanex.app.imagelist").size());
        rowView(b, "song.mp3").performClick();
        i = started(b, ActivityVlcPlayer.class);
        assertEquals("song.mp3", name(i));
        assertEquals(2, i.getParcelableArrayListExtra("com.garsanex.app.mediaPlaylist").size());
        rowView(b, "clip.mp4").performClick();
        started(b, ActivityVlcPlayer.class);
        rowView(b, "doc.pdf").performClick();
        i = started(b, ActivityPdfView.class);
        assertEquals("doc.pdf", name(i));
        // The PDF viewer opened from the browser is told to show its context menu.
        assertTrue(i.getBooleanExtra("com.garsanex.app.showContextMenu", false));
        rowView(b, "Main.java").performClick();
        i = started(b, ActivityCodePreview.class);
        assertEquals("Main.java", name(i));
        rowView(b, "letter.docx").performClick();
        i = started(b, ActivityPdfView.class);
        ResourceRow preview = i.getParcelableExtra("com.garsanex.app.imageResource");
        assertEquals("letter.docx", preview.getFilename());
        // A .docx opens in the PDF viewer too, with a row whose download URL is fetched and
        // checked here.
        String pdf = new APIRequest(AppUtils.getSavedUser()).httpGet(preview.getDownloadUrl());   // a PDF rendition naming it
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("letter.docx"));

        // A type with no viewer opens the action sheet and starts no activity.
        rowView(b, "blob.bin").performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(b.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.actionSheet"));
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    static void visible(View sheet, boolean shown, int... ids) {
        for (int id : ids) {
            // An id counts as shown only if the view exists and is VISIBLE; the resource entry
            // name labels a failure.
            assertEquals(sheet.getResources().getResourceEntryName(id), shown, sheet.findViewById(id) != null
                    && sheet.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void actionSheetsFollowTheSectionAndMultiSelectActsOnTheSelection() throws Exception {
        ActivityBrowser b = browseWithSharedFolder("b13-");
        api(b).createFolder(ResourceMapper.homeRow, "Box", false);
        files(b, "note.txt");
        shows(b, "Box", "note.txt");

        // A file's sheet in the home section offers open, share and copy but not colour, file
        // requests or restore.
        View sheet = sheet(b, "note.txt");
        visible(sheet, true, R.id.action_sheet_action_open, R.id.action_sheet_action_share, R.id.action_sheet_action_copy);
        visible(sheet, false, R.id.action_sheet_action_color, R.id.action_sheet_action_request_files, R.id.action_sheet_action_restore);
        sheet.findViewById(R.id.action_sheet_action_share).performClick();
        started(b, ActivityShare.class);
        sheetAction(b, "note.txt", R.id.action_sheet_action_stream_link);
        started(b, ActivityPublicLink.class);
        sheetAction(b, "note.txt", R.id.action_sheet_action_revisions);
        started(b, ActivityVersions.class);
        // A folder's sheet hides download and revisions, while its request files action passes the
        // folder row on.
        sheet = sheet(b, "Box");
        visible(sheet, false, R.id.action_sheet_action_download_or_remove, R.id.action_sheet_action_revisions);
        sheet.findViewById(R.id.action_sheet_action_request_files).performClick();
        assertEquals("Box", name(started(b, ActivityRequestFiles.class)));

        // With both rows selected by select all, multi is called with no rows and shares the
        // selection through the multi-share dialog.
        menu(b, R.id.browser_select_all);
        assertEquals(2, b.getSelectedRows().size());
        multi(b, R.id.browser_share);
        ShadowLooper.idleMainLooper();
        assertNotNull(b.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.multiShareDialog"));

        api(b).toggleFavorites(List.of(row(b, "note.txt")));
        drawer(b, R.id.nav_favorites_section);
        shows(b, "note.txt");
        // In the favourites section the sheet drops copy.
        visible(sheet(b, "note.txt"), false, R.id.action_sheet_action_copy);

        drawer(b, R.id.nav_shared_section);
        // The shared section lists the shared folder FromB, whose sheet hides rename and copy.
        shows(b, "FromB");
        sheet = sheet(b, "FromB");
        visible(sheet, false, R.id.action_sheet_action_rename, R.id.action_sheet_action_copy);
        rowView(b, "FromB").performLongClick();
        Field f = ActivityBrowser.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        // The action mode's menu here offers stopping shares but not restore; stopping the share
        // empties the section.
        Menu modeMenu = ((ActionMode) f.get(b)).getMenu();
        assertTrue(modeMenu.findItem(R.id.browser_stop_shares).isVisible());
        assertFalse(modeMenu.findItem(R.id.browser_restore).isVisible());
        multi(b, R.id.browser_stop_shares);
        shows(b);
    }

    @Test
    public void linksMenuOpensAccountPagesThroughATokenRedirectAndTheHelpPagesAndDiagnosis() {
        ActivityBrowser b = browse("b14-");
        int[] web = {0, 1, 2, 3, 4};
        // The links dialog is reopened for each item; items 0 to 4 open ActivityWeb, and only the
        // first two go through the server's /page/ addresses.
        for (int item : web) {
            menu(b, R.id.browser_links);
            shadowOf(dialog(b, "linksDialog")).clickOnItem(item);
            String url = started(b, ActivityWeb.class).getStringExtra("com.garsanex.app.webUrl");
            if (item < 2) assertTrue(url, url.startsWith(server.baseUrl() + "/page/"));
            else assertFalse(url, url.isEmpty());
        }
        menu(b, R.id.browser_links);
        // The sixth item opens the diagnosis screen instead of a web page.
        shadowOf(dialog(b, "linksDialog")).clickOnItem(5);
        started(b, ActivityDiagnosis.class);
    }
}
