/*
 * Computes a keyed HMAC-SHA256 signature over a string and renders the digest as hex text for the
 * caller to attach wherever it signs.
 */
package com.fendabex.adiscope.core.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtils {

    /** HmacSHA256 of data (UTF-8) keyed with secret (UTF-8), as lower-case hex. */
    public static String sign(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // "%02x" pads each byte to two digits, so the result is always 64 characters; 0x0a
            // gives "0a", and a negative byte such as -1 is formatted unsigned as "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
