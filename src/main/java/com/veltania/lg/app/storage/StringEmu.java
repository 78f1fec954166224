/*
 * Exposes the window [mStart, mEnd) of a String through IStringEmu, with all indices counted from
 * the window start. subEmu narrows the window over the same String object without copying text.
 * For example, over "abcabc" with window 3..6, indexOf('a', 0) finds position 3 in the string and
 * returns 0.
 */
package com.veltania.lg.app.storage;

import com.veltania.lg.download.IStringEmu;

public class StringEmu implements IStringEmu {
    private String mString;
    int mStart;
    int mEnd;
    public StringEmu(String str) {
        this(str, 0, str.length());
    }
    public StringEmu(String str, int start, int end) {
        mString = str;
        mStart = start;
        mEnd = end;
    }
    @Override
    public int indexOf(char c, int start) {
        int result = mString.indexOf(c, mStart + start);
        // A match at or past the window end gives -1.
        return (result < mStart || result >= mEnd) ? -1 : result - mStart;
    }
    @Override
    public String subString(int start, int end) {
        return mString.substring(mStart + start, mStart + end);
    }
    @Override
    public IStringEmu subEmu(int start, int end) {
        return new StringEmu(mString, mStart + start, mStart + end);
    }
    @Override
    public byte[] subBytes(int start, int end) {
        return EncodingUtils.convertStringToBytes(subString(start, end));
    }
    @Override
    public int getLength() {
        return mEnd - mStart;
    }
}
