/*
 * Parses a byte array of consecutive addon records into a chain of addons and filters that chain
 * down to the normal key/value ones. Each record is a 5-byte key, a 5-byte length field, then a
 * payload. Keys that start with ADDON_FILE_PREFIX become a FileAddon holding the raw payload.
 * Other keys become a NormalAddon whose payload is read as len characters, sized by their UTF-8
 * lead bytes. Extractor parses one record per getStream call and hands on a new Extractor at the
 * following offset; NormalExtractor wraps that stream and steps over file addons. Parsing stops at
 * the first record that does not fit in the array.
 */
package com.veltania.lg.daily.helpers;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Addons {

    /**
     * isNormal is true only for NormalAddon, and NormalExtractor relies on it before casting.
     */
    public static abstract class Addon {
        public final boolean isNormal;

        protected Addon(boolean isNormal) {
            this.isNormal = isNormal;
        }
    }

    public static class NormalAddon extends Addon {

        @Nonnull
        public final String key;
        /**
         * The declared length field: a character count for normal addons, so it can differ from
         * value's byte length when multi-byte characters occur.
         */
        public final int length;
        @Nonnull
        public final String value;

        public NormalAddon(@Nonnull String key, int length, @Nonnull String value) {
            super(true);
            this.key = key;
            this.length = length;
            this.value = value;
        }

    }

    /**
     * Holds a raw payload copied out of the record; its base64 decoding is done lazily by
     * getExtractedBytes.
     */
    public static class FileAddon extends Addon {

        public final int length;
        @Nonnull
        public final byte[] bytes;

        /**
         * Cache for getExtractedBytes; null means not decoded yet.
         */
        public byte[] extractedBytes = null;

        public FileAddon(int length, @Nonnull byte[] bytes) {
            super(false);
            this.length = length;
            this.bytes = bytes;
        }

        /**
         * Decodes bytes once and stores the result in extractedBytes, so later calls return that
         * same array without decoding again.
         */
        @Nonnull
        public byte[] getExtractedBytes() {
            byte[] eb = extractedBytes;
            if (null == eb) {
                eb = EncodingUtilsClassic.decodeBase64Array(bytes);
                extractedBytes = eb;
            }

            return eb;
        }

    }

    /**
     * Result of parsing one record: the addon plus the offset just past its payload, where the
     * next record begins.
     */
    private static class OffsetAndAddon {

        public final int offset;
        @Nonnull
        public final Addon addon;

        public OffsetAndAddon(int offset, @Nonnull Addon addon) {
            this.offset = offset;
            this.addon = addon;
        }

    }

    private static final String ADDON_FILE_PREFIX = "f0";
    private static final int ADDON_KEY_SIZE = 5;
    private static final int ADDON_LEN_SIZE = 5;

    /**
     * Builds the full addon chain from offset 0, then keeps only the NormalAddon entries in their
     * original order.
     */
    @Nonnull
    public static StreamJava.IStream<Addons.NormalAddon> createNormalAddonsStream(@Nonnull byte[] bytes) {
        return new NormalExtractor(createAddonsStream(bytes)).getStream();
    }

    @Nonnull
    private static StreamJava.IStream<Addons.Addon> createAddonsStream(@Nonnull byte[] bytes) {
        return new Extractor(bytes, 0).getStream();
    }

    /**
     * Returns null when the offset is negative, when fewer than 10 bytes remain for key and
     * length, when the length field is negative, or when the payload would overrun the array; a
     * null result ends the stream.
     */
    @Nullable
    private static OffsetAndAddon createAddon(@Nonnull byte[] bytes, int offset) {
        OffsetAndAddon addon = null;

        if (offset >= 0 && offset <= bytes.length - ADDON_KEY_SIZE - ADDON_LEN_SIZE) {
            String key = new String(bytes, offset, ADDON_KEY_SIZE);
            int len = EncodingUtilsClassic.parseInt2(bytes, offset + ADDON_KEY_SIZE, ADDON_LEN_SIZE);
            int bytesOffset = offset + ADDON_KEY_SIZE + ADDON_LEN_SIZE;
            // Example: offset 0, array of 30 bytes, len 12 gives a payload at 10..21; a file addon
            // then continues at 22. bytesOffset < bytes.length also rejects a record that ends
            // exactly at the key and length fields.
            if (bytesOffset < bytes.length && len >= 0 && len <= bytes.length - bytesOffset) {
                // A key shorter than 2 characters cannot match the prefix and is treated as a
                // normal addon.
                addon = key.length() >= 2 && key.substring(0, 2).equals(ADDON_FILE_PREFIX)
                        ? createFileAddon(bytes, bytesOffset, len)
                        : createNormalAddon(key, bytes, bytesOffset, len);
            }
        }

        return addon;
    }

    /**
     * len counts characters, not bytes, so the bytes consumed (off) can exceed len; the returned
     * offset is offset + off.
     */
    @Nonnull
    private static OffsetAndAddon createNormalAddon(@Nonnull String key, @Nonnull byte[] bytes, int offset, int len) {
        // Six bytes per character covers the longest sequence readChar can copy.
        byte[] target = new byte[2 * 3 * len];

        // FIXME read utf8 charsequence
        int off = 0;
        // Also stops at the end of the array, so a value whose multi-byte characters run past the
        // checked payload is cut short there.
        for (int i = 0; i < len && offset + off < bytes.length; i++) {
            off += readChar(bytes, offset + off, target, off);
        }

        String value = new String(target, 0, off);

        return new OffsetAndAddon(offset + off, new NormalAddon(key, len, value));
    }

    @Nonnull
    private static OffsetAndAddon createFileAddon(@Nonnull byte[] bytes, int offset, int len) {
        byte[] target = new byte[len];
        System.arraycopy(bytes, offset, target, 0, len);
        return new OffsetAndAddon(offset + len, new FileAddon(len, target));
    }

    /**
     * Copies one character's bytes, sizing it from the high bits of the lead byte (1 to 6 bytes),
     * and returns how many bytes it copied; a byte matching no pattern counts as 1.
     */
    private static int readChar(@Nonnull byte[] source, int sourceOffset, @Nonnull byte[] target, int targetOffset) {
        int len = 1;

        {
            byte b = source[sourceOffset];
            if ((b & 0x80) == 0) len = 1;
            else if ((b & 0xE0) == 0xC0) len = 2;
            else if ((b & 0xF0) == 0xE0) len = 3;
            else if ((b & 0xF8) == 0xF0) len = 4;
            else if ((b & 0xFC) == 0xF8) len = 5;
            else if ((b & 0xFE) == 0xFC) len = 6;
        }
        // Clamps to the bytes left, so a sequence truncated at the end of the array copies only
        // what remains.
        len = Math.min(len, source.length - sourceOffset);

        for (int i = 0; i < len; i++) {
            target[targetOffset + i] = source[sourceOffset + i];
        }

        return len;
    }

    /**
     * Parses the record at offset; getStream builds a node for it whose rest comes from a new
     * Extractor at the next record's offset.
     */
    private static class Extractor implements StreamJava.IStreamExtractor<Addon> {

        @Nonnull
        public final byte[] bytes;
        public final int offset;

        public Extractor(@Nonnull byte[] bytes, int offset) {
            this.bytes = bytes;
            this.offset = offset;
        }

        @Nonnull
        @Override
        public StreamJava.IStream<Addon> getStream() {
            @Nullable OffsetAndAddon pair = createAddon(bytes, offset);
            return pair == null ? StreamJava.EMPTY_STREAM : new StreamJava.Stream<Addon>(pair.addon, new Extractor(bytes, pair.offset));
        }

    }

    /**
     * Wraps a stream of all addons and skips non-normal entries, yielding only NormalAddon values.
     */
    private static class NormalExtractor implements StreamJava.IStreamExtractor<Addons.NormalAddon> {

        @Nonnull
        public final StreamJava.IStream<Addons.Addon> stream;

        public NormalExtractor(@Nonnull StreamJava.IStream<Addons.Addon> stream) {
            this.stream = stream;
        }

        @Nonnull
        @Override
        public StreamJava.IStream<Addons.NormalAddon> getStream() {
            StreamJava.IStream<Addons.Addon> s = stream;
            StreamJava.Stream<NormalAddon> stream1;
            // Walks the tail past file addons until it finds a normal one, which becomes the head;
            // its rest is a new NormalExtractor over the remaining tail. Reaching the end gives an
            // empty stream.
            do {
                if (s.isEmpty()) {
                    stream1 = StreamJava.EMPTY_STREAM;
                    break;
                }

                Addon addon = s.getHead();
                if (addon.isNormal) {
                    NormalAddon normalAddon = (NormalAddon) addon;
                    stream1 = new StreamJava.Stream<NormalAddon>(normalAddon, new Addons.NormalExtractor(s.getTail()));
                    break;
                }
                s = s.getTail();
            } while (true);
            return stream1;
        }

    }

}
