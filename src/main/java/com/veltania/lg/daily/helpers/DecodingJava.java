/*
 * Decodes a serialized drawing into a stream of actions. decode reads a two-character format
 * version and handles only "05": it skips the header fields, base64-decodes and inflates the rest,
 * and wraps the result in a BufferedInputStream so that mark/reset work. ActionsStreamCreator then
 * reads one action per getStream call. Each action is a three-character name, mapped by
 * PARSERS_MAP to a parser, followed by a body that runs up to '.', ';' or end of input. Brush
 * bodies carry fixed-width brush data followed by signed, delta-encoded coordinates.
 */
package com.veltania.lg.daily.helpers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.log.Log;

public class DecodingJava {

    public interface IActionParser {

        @Nullable
        InAppDataJava.Action createAction(@Nonnull byte[] bytes);

    }

    public interface IParsersMap {

        @Nonnull
        IActionParser getActionParser(@Nonnull String actionName);

    }

    /**
     * Unknown names fall back to EmptyParser, so an unrecognised action is consumed and yields
     * EMPTY_ACTION rather than stopping the stream.
     */
    private static final IParsersMap PARSERS_MAP = new IParsersMap() {
        @Override
        @Nonnull
        public IActionParser getActionParser(@Nonnull String actionName) {
            return "cBr".equals(actionName) ? BrushActionParser.CURVE
                    : "rBr".equals(actionName) ? BrushActionParser.REGULAR
                    : "rct".equals(actionName) ? RectangleActionParser.INSTANCE
                    : EmptyParser.INSTANCE;
        }
    };

    /**
     * Returns a non-null action, so ActionsStreamCreator emits EMPTY_ACTION for such entries
     * instead of looping past them.
     */
    public static class EmptyParser implements IActionParser {
        @Nonnull
        static final EmptyParser INSTANCE = new EmptyParser();

        @Override
        @Nullable
        public InAppDataJava.Action createAction(@Nonnull byte[] bytes) {
            return InAppDataJava.EMPTY_ACTION;
        }
    }

    public static class RectangleActionParser implements IActionParser {
        @Nonnull
        static final RectangleActionParser INSTANCE = new RectangleActionParser();

        @Override
        @Nullable
        public InAppDataJava.Action createAction(@Nonnull byte[] bytes) {
            InputStream is = new ByteArrayInputStream(bytes);
            int x = EncodingUtilsClassic.parseInt2(is, 3);
            int y = EncodingUtilsClassic.parseInt2(is, 3);
            int width = EncodingUtilsClassic.parseInt2(is, 3);
            int height = EncodingUtilsClassic.parseInt2(is, 3);
            int lgColor = EncodingUtilsClassic.parseInt2(is, 5);
            int lgAlpha = EncodingUtilsClassic.parseInt2(is, 2);

            return new InAppDataJava.Action(castEnum(InAppDataJava.ActionName.RECTANGLE),
                    new InAppDataJava.RectangleActionData(x, y, width, height, lgColor, lgAlpha),
                    Drawers.DRAWER_RECTANGLE);
        }
    }

    public static class BrushActionParser implements IActionParser {

        @Nonnull
        public static final BrushActionParser REGULAR = new BrushActionParser(castEnum(InAppDataJava.ActionName.REGULAR), Drawers.DRAWER_REGULAR);

        @Nonnull
        public static final BrushActionParser CURVE = new BrushActionParser(castEnum(InAppDataJava.ActionName.CURVE), Drawers.DRAWER_CURVE);

        @Nonnull
        private final InAppDataJava.ActionName name;
        @Nonnull
        private final InAppDataJava.IDrawer drawer;

        public BrushActionParser(@Nonnull InAppDataJava.ActionName name, @Nonnull InAppDataJava.IDrawer drawer) {
            this.name = name;
            this.drawer = drawer;
        }

        @Override
        @Nullable
        public InAppDataJava.Action createAction(@Nonnull byte[] bytes) {
            PairOfIntAnd<InAppDataJava.BrushData> pair = parseBrushData(bytes);
            InAppDataJava.BrushData brushData = pair.t;
            int offset = pair.number;
            PairOfIntAnd<int[]> pair2 = parsePointsIntXIntY(bytes, offset);
            int[] points = pair2.t;
            int count = pair2.number;

            final InAppDataJava.Action action;
            switch (count) {
                case 0:
                case 1:
                    action = null;
                    break;
                case 2:
                    action = new InAppDataJava.Action(
                            castEnum(InAppDataJava.ActionName.CIRCLE),
                            new InAppDataJava.CircleActionData(brushData, points[0], points[1]),
                            Drawers.DRAWER_CIRCLE);
                    break;
                default:
                    action = new InAppDataJava.Action(
                            name,
                            new InAppDataJava.BrushActionData(brushData, points, count),
                            drawer);
                    break;
            }

            return action;
        }

    }

    /**
     * Hands itself as the source of the stream's rest, so every node reads on from the same shared
     * InputStream. That stream must support mark/reset, which unpackStream supplies.
     */
    public static class ActionsStreamCreator implements StreamJava.IStreamExtractor<InAppDataJava.Action> {

        @Nonnull
        private final InputStream is;
        @Nonnull
        private final IParsersMap parsers;

        public ActionsStreamCreator(@Nonnull InputStream is, @Nonnull IParsersMap parsers) {
            this.is = is;
            this.parsers = parsers;
        }

        @Override
        @Nonnull
        public StreamJava.Stream<InAppDataJava.Action> getStream() {
            StreamJava.Stream<InAppDataJava.Action> stream;
            try {
                InAppDataJava.Action action = null;

                // Loops only while a parser returns null, such as a brush with no points, so such
                // entries are dropped and parsing moves on to the next action.
                while (action == null) {
                    // skip separators, leaving the stream at the first other byte
                    int read = ';';
                    // mark(1) before each read lets reset() step back over the first non-';' byte,
                    // which stays unread as the start of the action name.
                    while (read == ';') {
                        this.is.mark(1);
                        read = this.is.read();
                    }
                    this.is.reset();

                    // A '.' or end of input ends the stream; the '.' itself is left unread.
                    if (read == '.' || read == -1) {
                        return StreamJava.EMPTY_STREAM;
                    }

                    String actionName = EncodingUtilsClassic.getSubstrOfInputStream(this.is, 3);
                    IActionParser actionParser = parsers.getActionParser(actionName);
                    // Leaves the terminating '.' or ';' unread, so the next call sees it and
                    // either skips it or ends the stream.
                    byte[] bytes = DecodingJava.takeWhile(EndOfAction.INSTANCE, this.is);
                    action = actionParser.createAction(bytes);
                }
                stream = new StreamJava.Stream<InAppDataJava.Action>(action, this);
            } catch (IOException e) {
                Log.w(e);
                stream =  StreamJava.EMPTY_STREAM;
            }

            return stream;
        }

    }

    @Nonnull
    public static StreamJava.IStream<InAppDataJava.Action> decode(@Nonnull InputStream is) {
        String formatVersion = getLgFormatVersion(is);
        return "05".equals(formatVersion) ? decode05(is) : StreamJava.EMPTY_STREAM;
    }

    @Nonnull
    public static String getLgFormatVersion(@Nonnull InputStream is) {
        return EncodingUtilsClassic.getSubstrOfInputStream(is, 2);
    }

    @Nonnull
    private static StreamJava.IStream<InAppDataJava.Action> decode05(@Nonnull InputStream is) {
        skipInfo(is);
        InputStream unpacked = unpackStream(is);
        return decodeBody(unpacked);
    }

    public static final int BRUSH_DATA_ENCODED05_LENGTH = 9;

    private static class PairOfIntAnd<T> {

        @Nonnull
        public final T t;
        public final int number;

        public PairOfIntAnd(@Nonnull T t, int number) {
            this.t = t;
            this.number = number;
        }

    }

    /**
     * Consumes and discards a 5-character field, a 6-wide number and a 7-character field, leaving
     * the stream at the packed body.
     */
    public static void skipInfo(@Nonnull InputStream is) {
        EncodingUtilsClassic.getSubstrOfInputStream(is, 5);
        EncodingUtilsClassic.parseInt2(is, 6);
        EncodingUtilsClassic.getSubstrOfInputStream(is, 7);
    }

    @Nonnull
    public static InputStream unpackStream(@Nonnull InputStream is) {
        return new BufferedInputStream(EncodingUtilsClassic.inflate(EncodingUtilsClassic.decodeBase64(is)));
    }

    @Nonnull
    private static StreamJava.IStream<InAppDataJava.Action> decodeBody(@Nonnull InputStream is) {
        return createActionsStream(is);
    }

    @Nonnull
    private static StreamJava.IStream<InAppDataJava.Action> createActionsStream(@Nonnull InputStream is) {
        return new ActionsStreamCreator(is, PARSERS_MAP).getStream();
    }

    public interface IFunBooleanOfInt {

        boolean process(int arg);

    }

    public static class NotSign implements IFunBooleanOfInt {
        @Nonnull
        static final NotSign INSTANCE = new NotSign();

        @Override
        public boolean process(int arg) {
            return arg != '+' && arg != '-';
        }
    }

    public static class EndOfAction implements IFunBooleanOfInt {
        @Nonnull
        static final EndOfAction INSTANCE = new EndOfAction();

        @Override
        public boolean process(int arg) {
            return arg != '.' && arg != ';' && arg != -1;
        }
    }

    @Nonnull
    private static byte[] takeWhile(@Nonnull IFunBooleanOfInt fun, @Nonnull InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int bufLen = 1000;
        byte[] buf = new byte[bufLen];
        int count = 1;
        while (count > 0) {
            try {
                // The read limit equals the buffer size, so the mark stays valid for the whole
                // chunk being read.
                is.mark(bufLen);
                int readCount = is.read(buf);
                count = 0;
                while (count < readCount) {
                    if (fun.process(buf[count]))  {
                        ++count;
                    } else {
                        break;
                    }
                }
                if (count > 0) {
                    bos.write(buf, 0, count);
                }
                if (count < readCount) {
                    is.reset();
                    is.skip(count);
                }
            } catch (IOException e) {
                Log.w(e);
                break;
            }
        }
        return bos.toByteArray();
    }

    @Nonnull
    private static PairOfIntAnd<InAppDataJava.BrushData> parseBrushData(@Nonnull byte[] bytes) {
        int diametr = EncodingUtilsClassic.parseInt2(bytes, 0, 2);
        int lgColor = EncodingUtilsClassic.parseInt2(bytes, 2, 5);
        int lgAlpha = EncodingUtilsClassic.parseInt2(bytes, 7, 2);
        return new PairOfIntAnd<InAppDataJava.BrushData>(new InAppDataJava.BrushData(diametr, lgColor, lgAlpha), BRUSH_DATA_ENCODED05_LENGTH);
    }

    /**
     * Expects a '+' or '-' at offset and parses the digits up to the next sign or the end of the
     * array. It writes the value to pair[0] and the next sign's index to pair[1]. For "+12-3" at 0
     * this gives {12, 3}, and a call at 3 gives {-3, 5}.
     */
    private static void parseInt(@Nonnull byte[] bytes, int offset, int[] pair) {
        int len = bytes.length;
        int lim = offset + 1;
        while (lim < len) {
            if (NotSign.INSTANCE.process(bytes[lim]))  {
                ++lim;
            } else {
                break;
            }
        }
        int num = EncodingUtilsClassic.parseInt1(bytes, offset + 1, lim - offset - 1);
        if (bytes[offset] == '-') {
            num = -num;
        }
        pair[0] = num;
        pair[1] = lim;
    }

    @Nonnull
    public static PairOfIntAnd<int[]> parsePointsIntXIntY(@Nonnull byte[] bytes, int offset) {
        int bytesLen = bytes.length;
        int pointsLen = (bytesLen - offset) / 2;
        int[] points = new int[pointsLen];
        int off = offset;
        int count = 0;
        int x;
        int y;
        int xp = 0;
        int yp = 0;
        int[] pair = new int[2];
        while (off < bytesLen) {
            parseInt(bytes, off, pair);
            x = pair[0];
            parseInt(bytes, pair[1], pair);
            y = pair[0];
            off = pair[1];
            if (x == 0 && y == 0) {
                continue;
            }
            xp += x;
            yp += y;
            points[count] = xp;
            points[count + 1] = yp;
            count += 2;
        }
        return new PairOfIntAnd<int[]>(points, count);
    }

    @Nonnull
    private static <T> T castEnum(T t) {
        return t;
    }

}
