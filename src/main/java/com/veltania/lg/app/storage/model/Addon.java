/*
 * A key/value pair with a fixed-width text form: the key padded to five characters with '_', then
 * the value's length as a string padded to five, then the value. For example, the key "col"
 * becomes "col__". decode reads back this layout, and a pair with an empty value encodes to
 * nothing.
 */
package com.veltania.lg.app.storage.model;

import com.veltania.lg.app.storage.EncodingUtils;

import java.io.Serializable;

public class Addon implements Serializable {
    private static final long serialVersionUID = 5L;

    private static final int KEY_SIZE = 5;
    private static final int LEN_SIZE = 5;
    private static final char SPACE = '_';

    private String key;
    private String value;

    public Addon(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public StringBuilder encode() {
        StringBuilder sb = new StringBuilder();
        if (value.length() != 0) {
            sb.append(EncodingUtils.alignByPostfix(key, KEY_SIZE, SPACE));
            int len = value.length();
            sb.append(EncodingUtils.alignByPostfix(EncodingUtils.convertUIntToString(len), LEN_SIZE, SPACE));
            sb.append(value);
        }
        return sb;
    }

    public int getLength() {
        // Equals the size of encode's output: ten header characters plus the value, or 0 when the
        // value is empty.
        return value.length() == 0 ? 0 : value.length() + KEY_SIZE + LEN_SIZE;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static Addon decode(String s) {
        Addon result = null;
        if (s.length() >= KEY_SIZE + LEN_SIZE) {
            String key = s.substring(0, KEY_SIZE);
            // Padding is cut at the first '_', so a key that itself contains '_' comes back
            // shortened.
            if (key.indexOf(SPACE) >= 0) {
                key = key.substring(0, key.indexOf(SPACE));
            }
            String len = s.substring(KEY_SIZE, KEY_SIZE + LEN_SIZE);
            if (len.indexOf(SPACE) >= 0) {
                len = len.substring(0, len.indexOf(SPACE));
            }
            // Returns null when fewer characters follow the header than the length field announces
            // or when that field is empty; characters after the value are ignored.
            if (len.length() != 0 && s.length() >= EncodingUtils.parseInt(len) + KEY_SIZE + LEN_SIZE) {
                String value = s.substring(KEY_SIZE + LEN_SIZE, EncodingUtils.parseInt(len) + KEY_SIZE + LEN_SIZE);
                result = new Addon(key, value);
            }
        }
        return result;
    }
}
