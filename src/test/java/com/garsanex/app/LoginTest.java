package com.garsanex.app;

import org.junit.Test;

import static org.junit.Assert.*;

public class LoginTest extends AppTest {
    @Test
    public void logInOpensTheBrowser() {
        ActivityBrowser browser = logIn("a2@example.com", "pw12345678");
        assertNotNull(AppUtils.getSavedUser());
        assertFalse(browser.isFinishing());
    }
}
