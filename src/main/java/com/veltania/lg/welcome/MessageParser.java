/*
 * Turns a message marked up with bracket tags into a styled Spannable, doing all the work in the
 * constructor. It walks the text, copying each plain run into mStringBuilder and counting it in
 * mWrittenLength. At each "[x]" tag it closes every open span at the current length, then opens
 * new ones starting there. Tags do not nest: any tag, including an unknown one such as "[/]",
 * closes all open spans. For example "a[b]bc[/]d" yields "abcd" with bold over offsets 1 to 3,
 * that is "bc".
 */
package com.veltania.lg.welcome;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class MessageParser {
    public MessageParser(@Nonnull String xMessage) {
        mMessage = xMessage;
        mWrittenLength = 0;
        mSpannableResult = prepareSpannable();
    }
    public @Nonnull Spannable getSpannable() {
        return mSpannableResult;
    }

    private @Nonnull Spannable prepareSpannable() {
        // The loop ends when parsing returns -1, which happens at the end of the message or at a
        // "[" with no closing "]".
        for (int index = 0; index >= 0; ) {
            int endIndex = getEndSubstring(index);
            // endIndex equals index when the text at index starts with "[", so nothing is
            // appended.
            if (endIndex > index) { // it can be equal at first index
                String substring = mMessage.substring(index, endIndex);
                mStringBuilder.append(substring);
                mWrittenLength += (endIndex - index);
            }
            // Closing spans before the next tag is parsed is what ends the previous style at this
            // point in the text.
            endCurrentCommand();
            index = parseCommandAndGetContinueIndex(endIndex);
        }
        Spannable result = new SpannableStringBuilder(mStringBuilder);
        for (Span span : mSpansList) {
            span.applyToSpannable(result);
        }
        return result;
    }

    /**
     * A missing "[" returns the message length, so the rest is copied as plain text.
     */
    private int getEndSubstring(int xBeginIndex) {
        int beginIndex = mMessage.indexOf("[", xBeginIndex);
        return beginIndex >= 0 ? beginIndex : mMessage.length();
    }

    private void endCurrentCommand() {
        if (mSpansInBuilding.size() != 0) {
            for (Span span : mSpansInBuilding) {
                // Spans with no text after them are dropped. For "[b][i]x", bold opens at 0 and is
                // still empty at the next tag, so only italic over 0 to 1 survives.
                if (mWrittenLength > span.start) { // span isn't empty
                    span.end = mWrittenLength;
                    mSpansList.add(span);
                }
            }
            mSpansInBuilding.clear();
        }
    }

    private int parseCommandAndGetContinueIndex(int xBeginIndex) {
        int result = -1;
        // At least two characters are needed from the "[" so that charAt(xBeginIndex + 1) stays in
        // range. A "[" as the last character, or xBeginIndex equal to the length, gives -1.
        if (xBeginIndex <= mMessage.length() - 2) {
            char type = mMessage.charAt(xBeginIndex + 1);
            switch (type) {
                case CMD_BOLD: addSpanToBuilding(new StyleSpan(Typeface.BOLD)); break;
                case CMD_ITALIC: addSpanToBuilding(new StyleSpan(Typeface.ITALIC)); break;
                case CMD_UNDERLINE: addSpanToBuilding(new UnderlineSpan()); break;
                // The link tag only adds green colour plus underline and records no target.
                // Characters after the tag letter are skipped up to "]", so "[bold]" acts as
                // "[b]".
                case CMD_LINK: addSpanToBuilding(new ForegroundColorSpan(Color.GREEN)); addSpanToBuilding(new UnderlineSpan()); break;
                default: break;
            }
            // The "]" is searched from the "[" itself. If it is missing, parsing stops: the rest
            // of the text is dropped and spans this tag opened are never closed, so they are
            // discarded.
            int index2 = mMessage.indexOf("]", xBeginIndex);
            if (index2 >= 0) {
                result = index2 + 1;
            }
        }
        return result;
    }

    /**
     * Holds one style object and its range in the output text; end is set only when the span is
     * closed.
     */
    private static class Span {
        public Span(@Nonnull Object xWhat, int xStart) {
            what = xWhat;
            start = xStart;
            end = 0;
        }
        public void applyToSpannable(@Nonnull Spannable xSpannable) {
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either
            // edge.
            xSpannable.setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        public @Nonnull Object what;
        public int start;
        public int end;
    }
    private void addSpanToBuilding(@Nonnull Object xSpanWhat) {
        // Starts at the current output length, so the span begins at the next copied character.
        mSpansInBuilding.add(new Span(xSpanWhat, mWrittenLength));
    }

    private static final char CMD_BOLD = 'b';
    private static final char CMD_ITALIC = 'i';
    private static final char CMD_UNDERLINE = 'u';
    private static final char CMD_LINK = 'a';
    /**
     * Finished spans, applied in order once the text is complete.
     */
    private final @Nonnull List<Span> mSpansList = new ArrayList<Span>();
    /**
     * Spans opened by the latest tag and not yet closed.
     */
    private final @Nonnull List<Span> mSpansInBuilding = new ArrayList<Span>();
    private final @Nonnull StringBuilder mStringBuilder = new StringBuilder();
    private final @Nonnull String mMessage;
    private int mWrittenLength;
    private final @Nonnull Spannable mSpannableResult;
}
