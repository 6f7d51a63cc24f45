/*
 * enroll and authenticate both hash clientData and the app id with SHA-256, pack the hashes into
 * the command data, and pass it to send, which returns the key's reply without its status word.
 * send opens the link if needed, selects the applet, sends the command and always closes the link,
 * so each call is a whole session on its own.
 */
package com.garsanex.app;

import android.nfc.tech.IsoDep;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Speaks U2F to a security key over NFC: raw U2F messages in ISO 7816-4 APDUs, after selecting the
 * U2F applet. A request is the JSON of a U2FAuthResponse (version, appId, challenge, keyHandle);
 * the result is JSON as the U2F JavaScript API gives it (registrationData or signatureData, and
 * clientData, in web-safe Base64). A key status other than 9000 throws ApduException.
 */
class NfcU2fClient {

    private static final byte[] SELECT_U2F = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08,
            (byte) 0xA0, 0x00, 0x00, 0x06, 0x47, 0x2F, 0x00, 0x01};
    private static final int SW_OK = 0x9000;

    private final IsoDep isoDep;

    NfcU2fClient(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    /**
     * Registers the key. facet is the origin written into clientData, and the app id too when the
     * request has none.
     */
    String enroll(String requestJson, String facet) throws IOException, ApduException, JSONException {
        JSONObject request = new JSONObject(requestJson);
        byte[] clientData = clientData("navigator.id.finishEnrollment", request.getString("challenge"), facet);

        // The data is 64 bytes: the clientData hash fills bytes 0 to 31 and the app id hash fills
        // bytes 32 to 63.
        byte[] data = new byte[64];
        System.arraycopy(sha256(clientData), 0, data, 0, 32);
        System.arraycopy(sha256(appId(request, facet)), 0, data, 32, 32);

        byte[] registrationData = send(0x01, 0x00, data);

        JSONObject result = new JSONObject();
        result.put("registrationData", webSafe(registrationData));
        // These are the same bytes that were hashed above, so the hash the key saw matches what
        // the server decodes; building the JSON again could reorder its keys and lose that match.
        result.put("clientData", webSafe(clientData));
        result.put("version", "U2F_V2");
        return result.toString();
    }

    /**
     * Signs the challenge with the key handle from the request (P1 0x03: check user presence and
     * sign; on NFC the tap is the presence).
     */
    String authenticate(String requestJson, String facet) throws IOException, ApduException, JSONException {
        JSONObject request = new JSONObject(requestJson);
        byte[] clientData = clientData("navigator.id.getAssertion", request.getString("challenge"), facet);
        String keyHandle = request.getString("keyHandle");
        // The handle goes to the key as raw bytes, while the result echoes the request's Base64
        // string unchanged.
        byte[] handle = Base64.decode(keyHandle, Base64.URL_SAFE);

        // 65 bytes of header (two 32-byte hashes and one length byte) plus the handle; a 64-byte
        // handle makes 129 bytes.
        byte[] data = new byte[65 + handle.length];
        System.arraycopy(sha256(clientData), 0, data, 0, 32);
        System.arraycopy(sha256(appId(request, facet)), 0, data, 32, 32);
        data[64] = (byte) handle.length;
        System.arraycopy(handle, 0, data, 65, handle.length);

        byte[] signatureData = send(0x02, 0x03, data);

        JSONObject result = new JSONObject();
        result.put("keyHandle", keyHandle);
        result.put("signatureData", webSafe(signatureData));
        result.put("clientData", webSafe(clientData));
        return result.toString();
    }

    /**
     * CLA, P2 and the trailing Le stay zero from the array's creation, and an Le of zero asks for
     * any reply length. Lc is one byte, so data must be at most 255 bytes; the 64-byte enrolment
     * data gives a 70-byte APDU.
     */
    private byte[] send(int ins, int p1, byte[] data) throws IOException, ApduException {
        // Short APDU: CLA INS P1 P2 Lc data Le.
        byte[] apdu = new byte[data.length + 6];
        apdu[1] = (byte) ins;
        apdu[2] = (byte) p1;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);

        // Every send closes the link in its finally block, so each later call reconnects here.
        if (!isoDep.isConnected()) {
            isoDep.connect();
        }
        isoDep.setTimeout(5000);

        try {
            transceive(SELECT_U2F);
            return transceive(apdu);
        } finally {
            isoDep.close();
        }
    }

    /**
     * Collects a reply that comes in parts: status 61xx means xx more bytes wait for GET RESPONSE.
     */
    private byte[] transceive(byte[] apdu) throws IOException, ApduException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] reply = isoDep.transceive(apdu);
        int status = status(reply);

        // A high byte of 0x61 means more data is waiting, and its low byte gives how much.
        // Example: a reply ending 61 20 has its data kept, and GET RESPONSE asks for 0x20 more
        // bytes; the byte cast keeps only that low byte.
        while ((status >> 8) == 0x61) {
            out.write(reply, 0, reply.length - 2);
            reply = isoDep.transceive(new byte[]{0x00, (byte) 0xC0, 0x00, 0x00, (byte) status});
            status = status(reply);
        }

        if (status != SW_OK) {
            throw new ApduException(status);
        }

        out.write(reply, 0, reply.length - 2);
        return out.toByteArray();
    }

    private static int status(byte[] reply) throws IOException {
        if (reply == null || reply.length < 2) {
            throw new IOException("no APDU status");
        }
        // Reads the last two bytes as one unsigned big-endian number, so 0x90 then 0x00 gives
        // 0x9000; the masks stop negative bytes from spreading sign bits.
        return ((reply[reply.length - 2] & 0xff) << 8) | (reply[reply.length - 1] & 0xff);
    }

    private static String appId(JSONObject request, String facet) {
        String appId = request.optString("appId");
        // optString yields an empty string for a missing key, so an empty appId also falls back to
        // the facet.
        return appId.isEmpty() ? facet : appId;
    }

    private static byte[] clientData(String type, String challenge, String origin) throws JSONException {
        JSONObject clientData = new JSONObject();
        clientData.put("typ", type);
        clientData.put("challenge", challenge);
        clientData.put("origin", origin);
        return clientData.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sha256(String text) throws IOException {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String webSafe(byte[] data) {
        // Web-safe alphabet, with no '=' padding and no line breaks.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
