// Stand-in for net.gotev.uploadservice (not served): the server's reply to an upload.
package net.gotev.uploadservice;

import java.io.Serializable;

/**
 * Holds only the body text, unlike the library's, which also keeps the HTTP code and headers.
 */
public class ServerResponse implements Serializable {
    private final String body;

    ServerResponse(String body) {
        this.body = body;
    }

    public String getBodyAsString() {
        return body;
    }
}
