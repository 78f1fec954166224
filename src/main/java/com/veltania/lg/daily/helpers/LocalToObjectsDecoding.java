/*
 * Turns local actions data into a stream of Action objects. It hands the input to DecodingJava's
 * ActionsStreamCreator together with a fixed table that chooses a parser for each action name.
 */
package com.veltania.lg.daily.helpers;

import java.io.InputStream;

import javax.annotation.Nonnull;

import com.veltania.lg.daily.helpers.DecodingJava.ActionsStreamCreator;
import com.veltania.lg.daily.helpers.DecodingJava.BrushActionParser;
import com.veltania.lg.daily.helpers.DecodingJava.EmptyParser;
import com.veltania.lg.daily.helpers.DecodingJava.IActionParser;
import com.veltania.lg.daily.helpers.DecodingJava.IParsersMap;
import com.veltania.lg.daily.helpers.DecodingJava.RectangleActionParser;
import com.veltania.lg.daily.helpers.InAppDataJava.Action;
import com.veltania.lg.daily.helpers.StreamJava.IStream;
import com.veltania.lg.daily.helpers.StreamJava.IStreamExtractor;

public class LocalToObjectsDecoding {

    /**
     * Lookup is exact and case-sensitive: "cBr" and "rBr" get the curve and regular brush parsers,
     * "rct" gets the rectangle parser, and every other name falls through to EmptyParser rather
     * than failing.
     */
    private static final IParsersMap PARSERS_MAP = new IParsersMap() {

        @Override
        @Nonnull
        public IActionParser getActionParser(final @Nonnull String actionName) {
            if ("cBr".equals(actionName)) {
                return BrushActionParser.CURVE;
            }
            if ("rBr".equals(actionName)) {
                return BrushActionParser.REGULAR;
            }
            if ("rct".equals(actionName)) {
                return RectangleActionParser.INSTANCE;
            }

            return EmptyParser.INSTANCE;
        }
    };

    /**
     * very low level function. Don't try use it without understanding of
     * process.
     */
    @Nonnull
    public static IStream<Action> createActionsStream(
            final @Nonnull InputStream is) {
        final IStreamExtractor<Action> extr = new ActionsStreamCreator(is,
                PARSERS_MAP);

        return extr.getStream();
    }
}
