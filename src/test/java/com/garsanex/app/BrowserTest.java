/*
 * Robolectric tests that drive the file browser the way a user does: each test logs in a new
 * account, puts folders and files on the server through APIRequest calls, then acts through menus,
 * the drawer, dialogs and laid-out row views, and checks the names the controller lists. The
 * helpers wait through waitFor until a check holds, because listings and dialogs arrive after
 * background work. ActivityBrowser keeps its session and flags in statics that outlive a test, so
 * every login is preceded by logoutAndClearData, and the crypto flags are reset in a finally
 * block.
 */
package com.garsanex.app;

import java.io.File;
import java.nio.file.Files;
import android.view.MenuItem;
import android.widget.TextView;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.garsanex.api.StatusResponse;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The file browser's listing, folders, sections, sort and search. */
public class BrowserTest extends AppTest {

    /** Logs a fresh user in; the browser shows the home root. */
    static ActivityBrowser browse(String tag) {
        // System.nanoTime in the address gives every call an unused account, so one test never
        // sees another's files.
        return browseAs(tag + System.nanoTime() + "@example.com");
    }

    /** A new start of the app: the last session logged out, then this user logs in. */
    static ActivityBrowser browseAs(String email) {
        // The previous session is cleared first, with the arguments shown, because the browser's
        // statics still hold the last test's user.
        ActivityBrowser.logoutAndClearData(null, null, false);
        ActivityBrowser b = logIn(email, "pw12345678");
        // Both conditions must hold: a current folder set and the progress view gone, so the first
        // listing has finished before the caller acts on it.
        waitFor(() -> b.controller.getCurrentFolder() != null && b.findViewById(R.id.browser_progress).getVisibility() == View.GONE);
        return b;
    }

    /** Logs in a new user who holds the folder "FromB" that another user shares with them. */
    static ActivityBrowser browseWithSharedFolder(String tag) {
        String me = tag + System.nanoTime() + "@example.com";
        // The user is only registered here, not logged in, so the other account can share to this
        // address before this user's first listing.
        server.addUser(me, "pw12345678");
        // browse logs the sharer in and so replaces the session; api then wraps the sharer's own
        // credentials, so the next two calls act as that user.
        APIRequest otherApi = api(browse(tag + "o-"));
        long fromB = otherApi.createFolder(ResourceMapper.homeRow, "FromB", false).getFolderId();
        // browseAs then logs the sharer out and this user in, so the first listing for this user
        // already includes the share.
        otherApi.shareItem(new ResourceRow(fromB, "FromB", true), me, "r", "");
        return browseAs(me);
    }

    static APIRequest api(ActivityBrowser b) {
        // A separate APIRequest for the logged-in user lets setup call the server directly,
        // outside the UI.
        return new APIRequest(b.controller.apiRequest.getUser());
    }

    /** Uploads a text file through the app's auto-upload request (dir "" is the root). */
    static void upload(ActivityBrowser b, String dir, String name, String text) throws Exception {
        // The file is written to the cache directory first because autoUpload takes a File; its
        // contents are the given text.
        File f = new File(b.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes());
        // dir names the target folder by name, for example "Docs"; "" targets the root.
        StatusResponse r = api(b).autoUpload(b, f, api(b).getUploadEndpoint(), false, dir);
        assertFalse(r.getMessage(), r.isError());
    }

    /** Uploads files named so into the root, each holding its own name, then pulls to refresh. */
    static void files(ActivityBrowser b, String... names) throws Exception {
        for (String n : names) upload(b, "", n, n);
        // Uploads go around the UI, so the listing shows them only after this refresh.
        pullToRefresh(b);
    }

    /** The names on screen, headers left out. */
    static List<String> names(ActivityBrowser b) {
        List<String> out = new ArrayList<>();
        // getRowList holds header rows too; they are skipped, and the kept order is the order on
        // screen, which the tests compare.
        for (Object o : b.controller.getRowList()) {
            ResourceRow r = (ResourceRow) o;
            if (!r.isHeader()) out.add(r.getFilename());
        }
        return out;
    }

    static List<String> shows(ActivityBrowser b, String... expected) {
        // The assertion inside the lambda makes waitFor keep trying until the names equal expected
        // in exact order; with no arguments it waits for an empty listing.
        return waitFor(() -> {
            assertEquals(List.of(expected), names(b));
            return names(b);
        });
    }

    static ResourceRow row(ActivityBrowser b, String name) {
        for (Object o : b.controller.getRowList()) {
            // The first row with that name wins; with none, the error lists what is on screen.
            if (name.equals(((ResourceRow) o).getFilename())) return (ResourceRow) o;
        }
        throw new AssertionError("no row " + name + " in " + names(b));
    }

    /** The row's view in the list, laid out as on screen. */
    static View rowView(ActivityBrowser b, String name) {
        RecyclerView rv = b.findViewById(R.id.list_view);
        // The list is measured and laid out by hand at 480 by 4000 pixels so that its rows get
        // view holders; the tall height leaves room for every row these tests create.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        // The adapter position is the row's index in getRowList, headers included.
        return rv.findViewHolderForAdapterPosition(b.controller.getRowList().indexOf(row(b, name))).itemView;
    }

    static void menu(ActivityBrowser b, int id) {
        // RoboMenuItem carries just the id, which is what onOptionsItemSelected dispatches on.
        b.onOptionsItemSelected(new RoboMenuItem(id));
    }

    static void drawer(ActivityBrowser b, int id) {
        // The item comes from the real drawer menu, so the handler gets the item as the app
        // configured it.
        b.onNavigationItemSelected(b.navigationView.getMenu().findItem(id));
    }

    static void pullToRefresh(ActivityBrowser b) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener; reflection calls
        // onRefresh as a swipe would, without a gesture, and stops working if the library renames
        // that field.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(b.swipeRefresh)).onRefresh();
    }

    /** The dialog a DialogFragment with this tag shows. */
    static AlertDialog dialog(ActivityBrowser b, String tag) {
        return waitFor(() -> {
            // Dialog fragments are looked up by the tag with the package prefix; returning null
            // until the fragment and its dialog exist keeps waitFor waiting.
            DialogFragment f = (DialogFragment) b.getSupportFragmentManager().findFragmentByTag("com.garsanex.app." + tag);
            return f == null ? null : (AlertDialog) f.getDialog();
        });
    }

    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handler and anything it posts run before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the row's action sheet from its menu button and taps one action. */
    static void sheetAction(ActivityBrowser b, String name, int actionId) {
        View sheet = sheet(b, name);
        // A hidden action fails here instead of being clicked unseen.
        assertEquals(View.VISIBLE, sheet.findViewById(actionId).getVisibility());
        sheet.findViewById(actionId).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View sheet(ActivityBrowser b, String name) {
        // The row's menu button opens the action sheet fragment; the idle lets it create its view
        // before it is fetched by tag.
        rowView(b, name).findViewById(R.id.item_menu).performClick();
        ShadowLooper.idleMainLooper();
        return b.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.actionSheet").getView();
    }

    /** Waits, letting the main clock run, until a snackbar shows the text. */
    static void snackbar(ActivityBrowser b, String text) {
        waitFor(() -> {
            // Each try moves the main clock 200 ms on, so a snackbar shown after a delay or
            // animation gets to appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return visibleText(b.findViewById(R.id.coordinatorLayout)).contains(text);
        });
    }

    static String pathBar(ActivityBrowser b) {
        // visibleText puts a newline between path segments; turning them into slashes gives
        // strings such as "My files/Docs".
        return visibleText(b.findViewById(R.id.pathbarcontainer)).trim().replace('\n', '/');
    }

    @Test
    public void listsTheRootEntersAFolderAndComesBackRefreshesAndTogglesTheGrid() throws Exception {
        ActivityBrowser b = browse("b1-");
        // A new user starts at the root with nothing in it, so the empty view shows.
        assertEquals("My files", pathBar(b));
        assertEquals(View.VISIBLE, b.findViewById(R.id.browser_empty_view).getVisibility());

        api(b).createFolder(ResourceMapper.homeRow, "Docs", false);
        upload(b, "Docs", "inner.txt", "x");
        files(b, "top.txt");
        // The folder is listed before the file.
        shows(b, "Docs", "top.txt");

        // Clicking a folder row enters it and extends the path bar.
        rowView(b, "Docs").performClick();
        shows(b, "inner.txt");
        assertEquals("My files/Docs", pathBar(b));
        // The toolbar's home item goes back up to the parent folder.
        menu(b, android.R.id.home);
        shows(b, "Docs", "top.txt");

        rowView(b, "Docs").performClick();
        shows(b, "inner.txt");
        ((LinearLayout) b.findViewById(R.id.pathbarcontainer)).getChildAt(0).performClick();
        shows(b, "Docs", "top.txt");
        assertEquals("My files", pathBar(b));

        RecyclerView rv = b.findViewById(R.id.list_view);
        // Each toggle switches between the grid and the list layout manager.
        menu(b, R.id.browser_toggle_view);
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        menu(b, R.id.browser_toggle_view);
        assertFalse(rv.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void drawerSectionsListWhatTheirLabelsSay() throws Exception {
        ActivityBrowser b = browseWithSharedFolder("b1-");
        APIRequest api = api(b);
        files(b, "kept.txt", "liked.txt", "binned.txt");
        shows(b, "binned.txt", "kept.txt", "liked.txt");
        // Favourite and trash are set through the API on the rows the browser listed, so the
        // drawer sections have one file each to show.
        api.toggleFavorites(List.of(row(b, "liked.txt")));
        api.addToTrash(List.of(row(b, "binned.txt")));
        // encryptionKey and cryptoActive are statics; the finally block clears them so later tests
        // start without an encrypted session.
        ActivityBrowser.encryptionKey = new byte[32];
        api.createFolder(ResourceMapper.cryptoRow, "Secret", true);
        ActivityBrowser.cryptoActive = true;
        // Math.max keeps the value at least 1 even when the test clock's elapsedRealtime reads 0.
        AppUtils.lastAutoUploadTime = Math.max(1, android.os.SystemClock.elapsedRealtime());
        TextView emptyTitle = b.findViewById(R.id.title);
        try {
            drawer(b, R.id.nav_shared_section);
            shows(b, "FromB");
            assertEquals("Shared", pathBar(b));
            drawer(b, R.id.nav_favorites_section);
            shows(b, "liked.txt");
            drawer(b, R.id.nav_recentupdated_section);
            // The recent section leaves out binned.txt, which is in the trash.
            shows(b, "kept.txt", "liked.txt");
            drawer(b, R.id.nav_trash_section);
            shows(b, "binned.txt");
            drawer(b, R.id.nav_crypto_section);
            shows(b, "Secret");
            drawer(b, R.id.nav_offline_section);
            // Nothing is kept offline, so the list is empty and the empty view carries the offline
            // title.
            shows(b);
            assertEquals(b.getString(R.string.browser_offline_placeholder_title), emptyTitle.getText().toString());
            drawer(b, R.id.nav_myfiles_section);
            // Back in My files, the trashed file is gone.
            shows(b, "kept.txt", "liked.txt");
        } finally {
            ActivityBrowser.cryptoActive = false;
            ActivityBrowser.encryptionKey = null;
        }
    }

    @Test
    public void sortDialogReordersTheRowsAndTheOrderStays() throws Exception {
        ActivityBrowser b = browse("b2-");
        // Each file holds its own name, so its size is the name's length: a-long.txt 10, c-mid.txt
        // 9, b.txt 5 bytes; by name the order is a, b, c.
        files(b, "a-long.txt", "b.txt", "c-mid.txt");
        shows(b, "a-long.txt", "b.txt", "c-mid.txt");

        menu(b, R.id.browser_sort);
        AlertDialog d = dialog(b, "sortDialog");
        ((RadioGroup) d.findViewById(R.id.sort_type_group)).check(R.id.sort_size);
        ((RadioGroup) d.findViewById(R.id.sort_direction_group)).check(R.id.sort_descending);
        ok(d);
        // Size descending gives 10, 9, 5: a-long.txt, c-mid.txt, b.txt, without a refresh.
        assertEquals(List.of("a-long.txt", "c-mid.txt", "b.txt"), names(b));
        // The choice is saved per user as SIZE_DESC.
        assertEquals(SortMode.SIZE_DESC, AppUtils.getSortOrder(b.controller.apiRequest.getUser()));
        pullToRefresh(b);
        // A refresh keeps the saved order.
        shows(b, "a-long.txt", "c-mid.txt", "b.txt");
    }

    @Test
    public void searchListsMatchesEverywhereAndBackReturnsToTheFolder() throws Exception {
        ActivityBrowser b = browse("b3-");
        api(b).createFolder(ResourceMapper.homeRow, "Docs", false);
        // needle-2.txt is inside Docs, so only a search beyond the current folder finds it.
        upload(b, "Docs", "needle-2.txt", "x");
        files(b, "needle-1.txt", "hay.txt");
        shows(b, "Docs", "hay.txt", "needle-1.txt");

        MenuItem search = ((Toolbar) b.findViewById(R.id.toolbar)).getMenu().findItem(R.id.browser_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("NEEDLE", true);
        shows(b, "needle-2.txt", "needle-1.txt");
        assertTrue(b.isSearchActive());

        // Back ends the search and brings back the folder's own listing.
        b.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(b.isSearchActive());
        shows(b, "Docs", "hay.txt", "needle-1.txt");
    }

    @Test
    public void newFolderAppearsInPlaceAndAnEmptyOrTakenNameMakesNone() throws Exception {
        ActivityBrowser b = browse("b4-");
        files(b, "z.txt");
        shows(b, "z.txt");

        // The new-folder dialog opens with the default name filled in.
        b.fabNewFolderClick(null);
        AlertDialog d = dialog(b, "newFolderDialog");
        EditText name = d.findViewById(R.id.folder_name);
        assertEquals(b.getString(R.string.new_folder_name), name.getText().toString());
        name.setText("Plans");
        ok(d);
        // The new folder shows in the listing without a refresh, before z.txt.
        shows(b, "Plans", "z.txt");

        // An empty name and "plans", which differs from Plans only by case, are each submitted
        // once.
        for (String taken : new String[]{"", "plans"}) {
            b.fabNewFolderClick(null);
            d = dialog(b, "newFolderDialog");
            ((EditText) d.findViewById(R.id.folder_name)).setText(taken);
            ok(d);
        }
        // The failure snackbar shows.
        snackbar(b, b.getString(R.string.folder_create_failed));
        pullToRefresh(b);
        // The refresh shows that the server made no further folder.
        shows(b, "Plans", "z.txt");
    }

    @Test
    public void renameKeepsTheFileExtensionAndRenamesAFolder() throws Exception {
        ActivityBrowser b = browse("b5-");
        api(b).createFolder(ResourceMapper.homeRow, "Old", false);
        files(b, "report.pdf");
        shows(b, "Old", "report.pdf");

        sheetAction(b, "report.pdf", R.id.action_sheet_action_rename);
        AlertDialog d = dialog(b, "renameDialog");
        EditText field = d.findViewById(R.id.rename_dialog_filename);
        // The rename field holds the name without its extension; typing "summary" leaves .pdf in
        // place.
        assertEquals("report", field.getText().toString());
        field.setText("summary");
        ok(d);
        shows(b, "Old", "summary.pdf");

        // A folder has no extension kept, so the whole name is replaced.
        sheetAction(b, "Old", R.id.action_sheet_action_rename);
        d = dialog(b, "renameDialog");
        ((EditText) d.findViewById(R.id.rename_dialog_filename)).setText("New");
        ok(d);
        shows(b, "New", "summary.pdf");
        pullToRefresh(b);
        // After the refresh the server's names match.
        shows(b, "New", "summary.pdf");
    }
}
