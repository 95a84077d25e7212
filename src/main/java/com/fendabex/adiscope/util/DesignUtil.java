/*
 * Drains an input stream into a byte array in 8 KB chunks, letting the output grow as needed.
 */
package com.fendabex.adiscope.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DesignUtil {

    /** Reads the stream to its end. The caller closes it. */
    public static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at end of stream and may fill less than the buffer, so only the
        // first n bytes are copied.
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
