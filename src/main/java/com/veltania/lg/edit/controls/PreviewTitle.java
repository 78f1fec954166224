/*
 * Vertical text label showing the preview title. Every constructor chains to the three-argument
 * one, so the label's setup runs exactly once.
 */
package com.veltania.lg.edit.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.veltania.lg.R;

public class PreviewTitle extends VerticalTextView {

    public PreviewTitle(Context context) {
        this(context, null);
    }

    public PreviewTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewTitle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Reads the title string and the window text color from the app resources.
     */
    private void init() {
        setText(getContext().getResources().getString(R.string.settings_previewTitle));
        setTextColor(getContext().getResources().getColor(R.color.windowTextColor));
    }

}
