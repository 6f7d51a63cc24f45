/*
 * Logs in through the login activity against the test server: a right password saves the user,
 * login and token, opens the browser at the empty home folder and makes it ask for the
 * notification permission; an empty or wrong password leaves the form in place with the email kept
 * and saves no user.
 */
package com.garsanex.app;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    @Test
    public void logInOpensTheBrowser() {
        // addUser returns the new user's id, compared later with the saved user.
        int id = server.addUser("a2@example.com", "pw12345678");
        // The permission is denied beforehand, so the browser has to ask for it and the request is
        // recorded.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.POST_NOTIFICATIONS");
        ActivityBrowser browser = logIn("a2@example.com", "pw12345678");
        assertFalse(browser.isFinishing());
        assertEquals(id, AppUtils.getSavedUser().getUserId());
        assertEquals("a2@example.com", AppUtils.getUserLogin());
        // A non-empty auth token is saved under this key.
        assertFalse(AppUtils.getSavedString("com.garsanex.app.authToken").isEmpty());
        // the root listing came back: home is current and its (empty) listing is shown
        waitFor(() -> browser.findViewById(R.id.browser_progress).getVisibility() == View.GONE);
        assertEquals(ResourceMapper.homeRow.getFileID(), browser.controller.getCurrentFolder().getFileID());
        // A new user owns no files, so the root lists no rows.
        assertEquals(0, browser.controller.getRowList().size());
        // the browser asks for the notification permission when it opens
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, shadowOf(browser).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void mistakesKeepTheFormAndShowTheMessage() {
        server.addUser("a2-m@example.com", "pw12345678");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // empty password: nothing is sent, the form stays
        type(login, "a2-m@example.com", "");
        // With the password empty, startLogin sends nothing.
        login.startLogin(null);
        // The email field is still found, so the login form is still up.
        assertNotNull(login.findViewById(R.id.editTextTextEmailAddress));
        // a wrong password: the server's refusal shows, the form keeps the email
        type(login, "a2-m@example.com", "wrong-pw");
        login.startLogin(null);
        // The toast carries the server's refusal text.
        assertEquals("Wrong email or password", waitFor(ShadowToast::getTextOfLatestToast));
        assertEquals("a2-m@example.com", ((EditText) login.findViewById(R.id.editTextTextEmailAddress)).getText().toString());
        // No activity was started and no user saved.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AppUtils.getSavedUser());
    }

    /**
     * Fills both fields without pressing login.
     */
    private static void type(ActivityLogin login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextTextEmailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.editTextTextPassword)).setText(password);
    }
}
