/*
 * Inflates the zoom control layout into itself and, on each size change, shows either the portrait
 * or the landscape copy of its controls, depending on which side is longer.
 */
package com.veltania.lg.edit.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.veltania.lg.R;

public class ZoomSlideView extends FrameLayout {

    public ZoomSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.control_zoomslide, this, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final View portrait = findViewById(R.id.zoomslide_portrait);
        final View landscape = findViewById(R.id.zoomslide_landscape);
        // Only a strictly taller view counts as portrait, so a square view shows the landscape
        // set; INVISIBLE keeps the hidden set in the layout.
        if (w < h) {
            portrait.setVisibility(View.VISIBLE);
            landscape.setVisibility(View.INVISIBLE);
        } else {
            portrait.setVisibility(View.INVISIBLE);
            landscape.setVisibility(View.VISIBLE);
        }
    }
}
