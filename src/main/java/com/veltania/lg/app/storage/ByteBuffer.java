package com.veltania.lg.app.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Grows in chunks of BUF_SIZE bytes instead of reallocating one array, so appending never copies
 * bytes already stored.
 */
public class ByteBuffer {
    private static final int BUF_SIZE = 100_000;
    private List<byte[]> mArrays = new ArrayList<byte[]>();
    private int mLength = 0;
    private int mPos = 0;
    private byte[] mLastArray = new byte[BUF_SIZE];

    /**
     * Get current length of buffer
     */
    public int getLength() {
        return mLength;
    }

    /**
     * Copy data from buffer to byte array
     * @param dst byte array
     * @param dstStart offset in byte array
     * @param length length of copying data
     */
    public void copyTo(byte[] dst, int dstStart, int length) {
        // Full chunks are copied first, then the filled part of the current chunk, up to length
        // bytes in all.
        int arrNum = mArrays.size();
        for (int i = 0; i < arrNum && length > 0; i++) {
            byte[] bytes = mArrays.get(i);
            int copyLength = Math.min(length, bytes.length);
            System.arraycopy(bytes, 0, dst, dstStart, copyLength);
            length -= copyLength;
            dstStart += copyLength;
        }

        int copyLength = Math.min(length, mPos);
        System.arraycopy(mLastArray, 0, dst, dstStart, copyLength);
    }

    public ByteBuffer append(StringBuilder sb) {
        return append(sb.toString());
    }
    
    public ByteBuffer append(ByteBuffer bb) throws ByteBufferException {
        // Self-append is refused with ByteBufferException.
        if (bb == this) {
            throw new ByteBufferException(ByteBufferException.SAME_BUFFER);
        }
        
        return append(bb.getBytes());
    }
    
    public ByteBuffer append(String str) {
        return append(EncodingUtils.convertStringToBytes(str));
    }
    
    /**
     * Append subarray from source array
     * @param source bytes source
     * @param start start position
     * @param end end position
     */
    public ByteBuffer append(byte[] source, int start, int end) {
        // end is clamped to the source length and nothing is copied when start is not below end.
        int length = Math.min(source.length, end);
        
        length -= start;
        if (length > 0) {
            int copyLength = Math.min(length, mLastArray.length - mPos);
            System.arraycopy(source, start, mLastArray, mPos, copyLength);
            mPos += copyLength;
            start += copyLength;
            length -= copyLength;
            mLength += copyLength;
            // A full chunk is kept and a new one started, then the rest is appended recursively,
            // once per chunk.
            if (mPos == mLastArray.length) {
                mArrays.add(mLastArray);
                createLastArray();
            }
            
            return append(source, start, start + length);
        } else {
            return this;
        }
    }
    
    /**
     * Append array to end of buffer
     * @param bytes array source
     * @return this buffer with added bytes
     */
    public ByteBuffer append(byte[] bytes) {
        return append(bytes, 0, bytes.length);
    }
    
    /**
     * Append const static array to end of this buffer.
     * You must guarantee that 'bytes' array will not be changed.
     * @param bytes array source
     * @return this buffer with added bytes
     */
    public ByteBuffer appendConstBytes(byte[] bytes) {
        return append(bytes);
    }

    @Override
    public String toString() {
        return EncodingUtils.convertBytesToString(getBytes());
    }
    
    /**
     * Get all bytes of buffer
     */
    public byte[] getBytes() {
        // Returns a fresh copy of exactly getLength() bytes.
        byte[] outBytes = new byte[getLength()];
        int outStart = 0;
        for (byte[] bytes : mArrays) {
            System.arraycopy(bytes, 0, outBytes, outStart, bytes.length);
            outStart += bytes.length;
        }
        
        System.arraycopy(mLastArray, 0, outBytes, outStart, mPos);
        
        return outBytes;
    }
    
    private void createLastArray() {
        mLastArray = new byte[BUF_SIZE];
        mPos = 0;
    }
    
    public static class ByteBufferException extends Exception {
        private static final long serialVersionUID = 1L;

        public static final String SAME_BUFFER = "Can't append the same buffer";
        
        public ByteBufferException(String error) {
            super(error);
        }
    }
}
