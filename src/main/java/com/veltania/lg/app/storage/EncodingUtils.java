package com.veltania.lg.app.storage;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.annotation.Nonnull;

/**
 * Codec pieces of the "05" format: radix-36 numbers, Base64 in one line, zlib and the MD5 sum.
 * daily/helpers/EncodingUtilsClassic reads the same bytes.
 * <ul>
 * <li>unsigned numbers are plain radix-36 digits, padded with '0' in front to a fixed width;</li>
 * <li>signed numbers are '+' or '-' followed by the radix-36 digits of the absolute value;</li>
 * <li>floats are signed like ints and hold the value in thousandths: 2.5 gives "+1xg" (2500).</li>
 * </ul>
 */
public class EncodingUtils {
    public static final String UTF8_CHARSET = "UTF-8";

    private static final int DEFAULT_RADIX = 36;

    /**
     * Floats keep three decimals: the value is multiplied by this and rounded when encoding.
     */
    private static final float FLOAT_SAVING_KOEFF = 1000f;

    private static final Charset UTF8 = Charset.forName(UTF8_CHARSET);

    @Nonnull
    public static StringBuilder convertUIntToString(int value) {
        return new StringBuilder(Integer.toString(value, DEFAULT_RADIX));
    }

    /**
     * Example: 10 with width 3 gives "00a".
     */
    @Nonnull
    public static StringBuilder convertUIntToString(int value, int width) {
        return alignByPrefix(convertUIntToString(value), width, '0');
    }

    /**
     * Example: 10 gives "+a", -71 gives "-1z", 0 gives "+0".
     */
    @Nonnull
    public static String convertIntToString(int value) {
        return (value < 0 ? "-" : "+") + Integer.toString(Math.abs(value), DEFAULT_RADIX);
    }

    @Nonnull
    public static String convertFloatToString(float value) {
        return convertIntToString(Math.round(value * FLOAT_SAVING_KOEFF));
    }

    public static int parseInt(@Nonnull String s) {
        return Integer.parseInt(s, DEFAULT_RADIX);
    }

    /**
     * Parses the unsigned digits s[start, end); the sign before them is the caller's.
     */
    public static int parseInt(@Nonnull String s, int start, int end) {
        return parseInt(s.substring(start, end));
    }

    public static float parseFloat(@Nonnull String s, int start, int end) {
        return parseInt(s, start, end) / FLOAT_SAVING_KOEFF;
    }

    /**
     * Pads on the right up to length; a longer text is kept whole. Example: "ab", 5, '_' gives
     * "ab___".
     */
    @Nonnull
    public static StringBuilder alignByPostfix(@Nonnull CharSequence s, int length, char c) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < length) {
            sb.append(c);
        }
        return sb;
    }

    /**
     * Pads on the left up to length; a longer text is kept whole. Example: "a", 4, '0' gives
     * "000a".
     */
    @Nonnull
    public static StringBuilder alignByPrefix(@Nonnull CharSequence s, int length, char c) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = s.length(); i < length; i++) {
            sb.append(c);
        }
        return sb.append(s);
    }

    /**
     * Lowercase hex, two digits per byte (32 characters).
     */
    @Nonnull
    public static String getMD5Sum(@Nonnull byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder result = new StringBuilder();
            for (byte b : digest) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is missing", e);
        }
    }

    /**
     * Base64 in one line, without wraps, so the result can be one line of a file.
     */
    @Nonnull
    public static byte[] encodeByBase64(@Nonnull byte[] bytes) {
        return Base64.encode(bytes, Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64
     */
    @Nonnull
    public static byte[] decodeByBase64(@Nonnull String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    /**
     * zlib stream (with its header), as InflaterInputStream reads it.
     */
    @Nonnull
    public static byte[] compress(@Nonnull byte[] bytes) {
        Deflater deflater = new Deflater();
        deflater.setInput(bytes);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length / 2 + 64);
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * @throws DataFormatException when the bytes are not a whole zlib stream (corrupt or cut)
     */
    @Nonnull
    public static byte[] uncompress(@Nonnull byte[] bytes) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length * 4 + 64);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Compressed data is cut short");
                }
                out.write(buf, 0, n);
            }
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    @Nonnull
    public static byte[] convertStringToBytes(@Nonnull String s) {
        return s.getBytes(UTF8);
    }

    @Nonnull
    public static String convertBytesToString(@Nonnull byte[] bytes) {
        return new String(bytes, UTF8);
    }

    /**
     * Decodes bytes[start, end).
     */
    @Nonnull
    public static String convertBytesToString(@Nonnull byte[] bytes, int start, int end) {
        return new String(bytes, start, end - start, UTF8);
    }
}
