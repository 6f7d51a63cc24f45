package com.garsanex.app;

import com.garsanex.api.FileInfo;
import com.garsanex.api.StatusResponse;
import com.garsanex.api.UserInfo;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.*;

/** The client–server join: the app's own APIRequest, pointed at the stand-in by the apiBaseUrl setting. */
public class ServerTest extends AppTest {
    @Test
    public void clientLogsInListsAndCreatesAFolderAndIsRefusedWithoutTokenOrWithAWrongPassword() {
        String email = "s6-" + System.nanoTime() + "@example.com";
        server.addUser(email, "pw12345678");
        ResourceRow root = new ResourceRow(0, "", true);

        StatusResponse noToken = new APIRequest(null).createFolder(root, "Nope", false);
        assertTrue(noToken.isError());
        assertEquals(1001, noToken.getCode());
        assertNull(new APIRequest(null).listFolder(root));

        UserInfo wrong = new APIRequest(null).login(email, "wrong-password", null);
        assertTrue(wrong.isError());
        assertEquals(1100, wrong.getCode());

        UserInfo user = new APIRequest(null).login(email, "pw12345678", null);
        assertFalse(user.getMessage(), user.isError());
        assertFalse(user.getToken().isEmpty());
        APIRequest api = new APIRequest(user);
        assertTrue(api.listFolder(root).isEmpty());

        StatusResponse made = api.createFolder(root, "Reports", false);
        assertFalse(made.getMessage(), made.isError());
        ArrayList<FileInfo> listed = api.listFolder(root);
        assertEquals(1, listed.size());
        assertEquals(made.getFolderId(), listed.get(0).getId());
        assertEquals("Reports", listed.get(0).getFilename());
        assertEquals(1, listed.get(0).isIsFolder());
    }
}
