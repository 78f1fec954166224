/*
 * Helpers that turn raw bytes and streams into values: digit-by-digit integer parsing in a given
 * radix (default 36) from byte arrays or input streams, lazy Base64 decoding and zlib inflation
 * wrappers for streams, and an MD5 hex digest. All parseInt1 overloads funnel into one array loop
 * or one stream loop, and the parseInt2 overloads do the same but skip '_' separators. No method
 * keeps state between calls.
 */
package com.veltania.lg.daily.helpers;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;

import org.valterio.tool.log.Log;

public class EncodingUtilsClassic {

    public static final String UTF8_CHARSET = "UTF-8";

    /**
     * Decodes the bytes returned by ByteCharStreamsClassic.createSubArrayOfInputStream with the
     * platform default charset, because the String constructor used here takes no charset
     * argument.
     */
    @Nonnull
    public static String getSubstrOfInputStream(@Nonnull final InputStream is, final int subLength) {
        final String ret = new String(
                ByteCharStreamsClassic.createSubArrayOfInputStream(
                        is,
                        subLength)
        );
        return ret;
    }

    private final static int DEFAULT_RADIX = 36;


    /**
     * Accumulates the most significant digit first, so for radix 36 and bytes "1z" ret goes 1,
     * then 1*36 + 35 = 71. Character.digit gives -1 for a byte that is not a digit in the radix,
     * and that value is added as it is. Results past the int range wrap silently, and start + len
     * must stay within buf.
     */
    public static int parseInt1(final int radix,  @Nonnull final byte[] buf, final int start, final int len) {
        int ret = 0;
        for (int i = 0; i < len; ++i) {
            ret *= radix;
            ret += Character.digit(buf[start + i], radix);
        }
        return ret;
    }
    public static int parseInt1(final int radix,  @Nonnull final byte[] buf, final int len) {
        return parseInt1(radix, buf, 0, len);
    }


    public static int parseInt1(final int radix,  @Nonnull final byte[] buf) {
        return parseInt1(radix, buf, buf.length);
    }

    public static int parseInt1(@Nonnull final byte[] buf, final int len) {
        return parseInt1(DEFAULT_RADIX, buf, len);
    }


    public static int parseInt1(@Nonnull final byte[] buf, int start, final int len) {
        return parseInt1(DEFAULT_RADIX, buf, start, len);
    }


    public static int parseInt1(@Nonnull final byte[] buf) {
        return parseInt1(DEFAULT_RADIX, buf);
    }


    /**
     * Reads until read returns -1. On an IOException it logs and returns whatever has accumulated
     * so far, so a caller cannot tell a partial number from a complete one.
     */
    public static int parseInt1(final int radix,  @Nonnull final InputStream in) {
        int ret = 0;
        while (true) {
            try {
                final int chr = in.read();
                if ((-1) == chr) return ret;
                ret *= radix;
                ret += Character.digit(chr, radix);
            } catch (IOException e) {
                Log.w("can't read from input stream", e);
                return ret;
            }
        }
    }

    /**
     * Reads exactly len bytes. An '_' still uses up one of them but adds no digit, so "1_z" with
     * len 3 in radix 36 gives 71. A -1 from read is not treated as an end here; it is passed to
     * Character.digit like any other non-digit.
     */
    public static int parseInt2(final int radix,  @Nonnull final InputStream in, int len) {
        int ret = 0;
        while (len-- > 0) {
            try {
                final int chr = in.read();
                if ('_' == chr)
                	; // ignore
                else {
                	ret *= radix;
                	ret += Character.digit(chr, radix);
                }
            } catch (IOException e) {
                Log.w("can't read from input stream", e);
                return ret;
            }
        }
        return ret;
    }
    
    
    /**
     * This is the same '_'-skipping loop over buf. It advances its local copy of start, so the
     * caller's indices are left untouched.
     */
    public static int parseInt2(final int radix,  @Nonnull final byte[] buf, int start, int len) {
        int ret = 0;
        while (len-- > 0) {
            final int i = buf[start++];
            if ('_' == i)
            ; // ignore
            else {
            	ret *= radix;
            	ret += Character.digit(i, radix);
            }
        }
        return ret;
    }

    public static int parseInt2(@Nonnull final byte[] buf, int start, int len) {
        return parseInt2(DEFAULT_RADIX, buf, start, len);
    }
    
    public static int parseInt2(@Nonnull final InputStream in, int len) {
        return parseInt2(DEFAULT_RADIX, in, len);
    }
    
    
    
    @Nonnull
    public static InputStream decodeBase64(@Nonnull final InputStream in) {
        return new Base64InputStream(in, Base64.DEFAULT);
    }
    @Nonnull
    public static byte[] decodeBase64Array(@Nonnull final byte[] in) {
        // An empty array stands in for a null result, so callers always receive an array.
        byte[] res = null;
        res = Base64.decode(in, Base64.DEFAULT);    
        if( res == null ) {
            res = new byte[0];
        }
        return res;
    }

    @Nonnull
    public static InputStream inflate(@Nonnull final InputStream in) {
        // This uses a default Inflater, so the data must be in zlib format with its header rather
        // than raw deflate; that is the form DeflaterOutputStream writes.
        return new InflaterInputStream(in);
    }

    /**
     * Returns 32 lowercase hex characters. "%02x" applied to a negative Byte formats it as value +
     * 256, so each digest byte yields exactly two digits. Returns null if no MD5 provider is
     * available.
     */
    public static String getMD5Sum(byte[] bytelog){
    	MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
	    	byte[] thedigest = md.digest(bytelog);
	    	StringBuilder result = new StringBuilder();
	    	for(byte b : thedigest){
	    		result.append(String.format("%02x", b));
	    	}
	    	return result.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.i("Can'g get md5sum");
			return null;
		}
    };

}
