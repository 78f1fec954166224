/*
 * Drains an InputStream into a byte array, either up to a byte limit or to end of stream, and can
 * turn the result into a String. Read errors are logged and end the reading, so callers get the
 * bytes that arrived before the failure instead of an exception.
 */
package com.veltania.lg.daily.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.valterio.tool.cast.NonnullableCasts;
import org.valterio.tool.log.Log;

public class ByteCharStreamsClassic {

    @Nonnull
    public static byte[] createSubArrayOfInputStream(@Nonnull InputStream is, int len) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];

        int rest = len;
        int lim = Math.min(rest, buf.length);

        while (lim > 0) {
            try {
                int read = is.read(buf, 0, lim);
                // A read of 0 or -1 stops the loop, so a stream shorter than len yields fewer
                // bytes without error.
                if (read > 0) {
                    bos.write(buf, 0, read);
                    rest -= read;
                } else {
                    break;
                }

                lim = Math.min(rest, buf.length);
            } catch(IOException e) {
                Log.w("Error during reading from stream", e);
                break;
            }
        }

        return NonnullableCasts.byteArrayOutputStreamToByteArray(bos);
    }

    @Nonnull
    public static byte[] createArrayOfInputStream(@Nonnull InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];

        try {
            while (true) {
                int read = is.read(buf);
                if (read > 0) {
                    bos.write(buf, 0, read);
                } else {
                    break;
                }
            }
        } catch(IOException e) {
            Log.w("Error during reading from stream", e);
        }

        return NonnullableCasts.byteArrayOutputStreamToByteArray(bos);
    }

    @Nonnull
    public static String createStringOfInputStream(@Nonnull InputStream is) {
        // Uses the platform default charset to turn the bytes into text.
        return new String(createArrayOfInputStream(is));
    }
}
