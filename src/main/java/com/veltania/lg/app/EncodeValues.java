package com.veltania.lg.app;

import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.EncodingUtils;
import com.veltania.tools.errors.LGRuntimeException;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.valterio.tool.log.Log;

public class EncodeValues {

    /**
     * Format marker that opens every encoded record. Changing it changes the header that decoders
     * read.
     */
    private static final String FORMAT_VERSION = "05";

    /**
     * Example: "an001" is already 5 characters, giving "05an001". Shorter versions are padded with
     * spaces to 5.
     */
    static public String getVersionPrefix(String version) {
        return FORMAT_VERSION + EncodingUtils.alignByPostfix(version, 5, ' ').toString();
    }

    /**
     *
     * @param appVersion - prefix returned by getVersionPrefix(appVersion)
     * @param actions - buffer should contain only actions without extra data
     *                (i.e. not about lgId/image/vorder, contains only fillfrom, eraseto,
     *                fillto content etc)
     * @param internalAddons - extra data from getInternalAddons call
     * @return - encoded ByteBuffer
     * @throws java.io.IOException
     */
    @Nonnull
    static public ByteBuffer getEncoded(String appVersion,
                                        ByteBuffer actions,
                                        byte[] internalAddons
    ) throws IOException
    {
        // A ByteBufferException is expected only when a buffer appends itself. Here sb is always
        // new, so the exception is rethrown as unchecked.
        try {
            ByteBuffer sb = new ByteBuffer();
            sb.append(actions).append(internalAddons);
            return encode(appVersion, sb);
        } catch (ByteBuffer.ByteBufferException ex) {
            /* It should not happen! */
            Log.w(EncodeValues.class,
                    "'sb' is new buffer, so, it's not the same as 'actions'",
                    ex);
            LGRuntimeException ucEx = new LGRuntimeException(
                    "Exception was catched. But it may not be catched ever",
                    ex);
            throw ucEx;
        }
    }

    @Nonnull
    static private ByteBuffer encode(String appVersion, ByteBuffer bodyBuilder) {
        /*
         * It use '...Builder' instead of 'ByteBuffer body'
         * ...to save methods call as less as possible
         * to prevent slowdowns
         */
        byte[] byteActions = bodyBuilder.getBytes();
        /* [len(6)] <byteActions.length> */
        StringBuilder sb = EncodingUtils.convertUIntToString(byteActions.length, 6);
        // The hash covers the uncompressed bytes, so a decoder checks it after decompressing.
        String hashStr = EncodingUtils.getMD5Sum(byteActions).substring(0, 7);
        // The payload is compressed first and then Base64-encoded. The length and hash still
        // describe the raw bytes.
        byte[] chunks = EncodingUtils.encodeByBase64(EncodingUtils.compress(byteActions));
        ByteBuffer bb = new ByteBuffer();
        bb.append(appVersion);
        bb.append(sb);
        bb.append(hashStr);
        bb.append(chunks);
        return bb;
    }
}
