package com.garsanex.app;

import android.app.AlertDialog;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.garsanex.app.BrowserTest.*;
import static org.junit.Assert.*;

/** What the browser does to items: trash, move, favourites, colour, properties, downloads, opening, sheets, links (B6-B14). */
public class BrowserActionsTest extends AppTest {

    /** Long-presses the first row and taps the others, then picks the action-mode menu item. */
    static void multi(ActivityBrowser b, int actionId, String... rows) throws Exception {
        for (String name : rows) {
            if (b.isActionModeActive()) rowView(b, name).performClick();
            else rowView(b, name).performLongClick();
        }
        java.lang.reflect.Field f = ActivityBrowser.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        b.actionModeCallback.onActionItemClicked((ActionMode) f.get(b), new RoboMenuItem(actionId));
        ShadowLooper.idleMainLooper();
    }

    static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteGoesToTheTrashWhereItemsAreRestoredErasedOrEmptied() throws Exception {
        ActivityBrowser b = browse("b6-");
        for (String n : new String[]{"t1.txt", "t2.txt", "t3.txt", "t4.txt", "t5.txt", "t6.txt"}) upload(b, "", n, n);
        pullToRefresh(b);
        shows(b, "t1.txt", "t2.txt", "t3.txt", "t4.txt", "t5.txt", "t6.txt");

        sheetAction(b, "t1.txt", R.id.action_sheet_action_delete);
        ok(dialog(b, "com.garsanex.app.deleteDialog"));
        shows(b, "t2.txt", "t3.txt", "t4.txt", "t5.txt", "t6.txt");
        multi(b, R.id.browser_delete, "t2.txt", "t3.txt", "t4.txt");
        confirm();
        shows(b, "t5.txt", "t6.txt");

        drawer(b, R.id.nav_trash_section);
        shows(b, "t1.txt", "t2.txt", "t3.txt", "t4.txt");
        rowView(b, "t1.txt").performClick();
        ShadowLooper.idleMainLooper();
        View sheet = b.getSupportFragmentManager().findFragmentByTag("com.garsanex.app.actionSheet").getView();
        sheet.findViewById(R.id.action_sheet_action_restore).performClick();
        shows(b, "t2.txt", "t3.txt", "t4.txt");
        sheetAction(b, "t2.txt", R.id.action_sheet_action_delete_forever);
        shows(b, "t3.txt", "t4.txt");
        multi(b, R.id.browser_restore, "t3.txt");
        shows(b, "t4.txt");
        multi(b, R.id.browser_purge, "t4.txt");
        shows(b);

        drawer(b, R.id.nav_myfiles_section);
        shows(b, "t1.txt", "t3.txt", "t5.txt", "t6.txt");
        multi(b, R.id.browser_delete, "t6.txt");
        confirm();
        shows(b, "t1.txt", "t3.txt", "t5.txt");
        drawer(b, R.id.nav_trash_section);
        shows(b, "t6.txt");
        menu(b, R.id.browser_empty_trash);
        confirm();
        shows(b);
        assertEquals(b.getString(R.string.browser_rubbish_bin_placeholder_title),
                ((android.widget.TextView) b.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void moveIsPastedIntoTheOpenFolderOrCancelledFromTheUndoBar() throws Exception {
        ActivityBrowser b = browse("b7-");
        new APIRequest(b.controller.apiRequest.getUser()).createFolder(ResourceMapper.homeRow, "Dest", false);
        upload(b, "", "m1.txt", "1");
        upload(b, "", "m2.txt", "2");
        upload(b, "", "m3.txt", "3");
        pullToRefresh(b);
        shows(b, "Dest", "m1.txt", "m2.txt", "m3.txt");

        sheetAction(b, "m1.txt", R.id.action_sheet_action_copy);
        rowView(b, "Dest").performClick();
        shows(b);
        ActivityBrowser.snackbar.getView().findViewById(R.id.undo_button).performClick();
        shows(b, "m1.txt");
        menu(b, android.R.id.home);
        waitFor(() -> b.controller.getCurrentFolder() == ResourceMapper.homeRow);
        pullToRefresh(b);
        shows(b, "Dest", "m2.txt", "m3.txt");

        multi(b, R.id.browser_move, "m2.txt", "m3.txt");
        ActivityBrowser.snackbar.getView().findViewById(R.id.undo).performClick();
        rowView(b, "Dest").performClick();
        shows(b, "m1.txt");
        assertTrue(b.controller.pendingOps.isEmpty());
    }

    @Test
    public void favouritesAddAndRemoveOnlyWhatTheUserChose() throws Exception {
        ActivityBrowser b = browse("b8-");
        upload(b, "", "f1.txt", "1");
        upload(b, "", "f2.txt", "2");
        upload(b, "", "f3.txt", "3");
        pullToRefresh(b);
        shows(b, "f1.txt", "f2.txt", "f3.txt");
        new APIRequest(b.controller.apiRequest.getUser()).toggleFavorites(List.of(row(b, "f1.txt")));
        pullToRefresh(b);
        waitFor(() -> row(b, "f1.txt").isFave());

        APIRequest api = new APIRequest(b.controller.apiRequest.getUser());
        multi(b, R.id.browser_fave_add, "f1.txt", "f2.txt");
        waitFor(() -> api.listFolder(ResourceMapper.favouritesRow).size() == 2);
        drawer(b, R.id.nav_favorites_section);
        shows(b, "f1.txt", "f2.txt");
        multi(b, R.id.browser_fave_remove, "f1.txt");
        waitFor(() -> api.listFolder(ResourceMapper.favouritesRow).size() == 1);
        pullToRefresh(b);
        shows(b, "f2.txt");
    }
}
