/*
 * Presents a slice of a byte array, from mStart up to mEnd, as text that can be searched and cut
 * without first building one large String. Positions passed in and returned are relative to
 * mStart, and each byte counts as one character.
 */
package com.veltania.lg.download;

import com.veltania.lg.app.storage.EncodingUtils;

public class ByteStringEmu implements IStringEmu {
    private byte[] mBytes;
    private int mStart;
    private int mEnd;

    public ByteStringEmu(byte[] bytes, int start, int end) {
        mBytes = bytes;
        mStart = start;
        mEnd = end;
    }

    @Override
    public int indexOf(char c, int start) {
        // The search runs from the absolute offset to the end of the whole array, then hits at or
        // past mEnd are rejected; e.g. mStart 5 and mEnd 10 turn a hit at 7 into 2 and a hit at 12
        // into -1.
        int index = findIndexOf(c, mBytes, mStart + start);
        return ((index < mEnd) && (index >= mStart)) ? (index - mStart) : -1;
    }

    @Override
    public String subString(int start, int end) {
        return EncodingUtils.convertBytesToString(mBytes, mStart + start, Math.min(mStart + end, mEnd));
    }

    @Override
    public IStringEmu subEmu(int start, int end) {
        return new ByteStringEmu(mBytes, mStart + start, mStart + end);
    }

    @Override
    public int getLength() {
        return mEnd - mStart;
    }

    @Override
    public byte[] subBytes(int start, int end) {
        byte[] subbytes = new byte[end - start];
        System.arraycopy(mBytes, mStart + start, subbytes, 0, subbytes.length);
        return subbytes;
    }


    public static int findIndexOf(char c, byte[] body, int start) {
        for(int i = start; i < body.length; i++) {
            if (c == body[i]) return i;
        }
        return -1;
    }
}
