/*
 * Action bar custom view that inflates a layout with an icon, a title and a tappable
 * arrow-and-icon block. Setters change the text and image, and setOnUpHandler links the block's
 * tap to a callback. After each layout pass, onLayout hides the title or the icon when the view is
 * too narrow to show them.
 */
package com.veltania.lg.app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltania.lg.R;

import org.valterio.tool.events.Listeners.IListenerVoid;

public class AbCustomView extends LinearLayout {
    private ImageView mIconView;
    private TextView mTextView;
    private View mArrowAndIcon;
    private View mUpClickable;

    public AbCustomView(Context context) {
        super(context);
        create();
    }

    public AbCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    private void create() {
        // Inflation must run in both constructors before any setter, since the setters use the
        // views found here.
        LayoutInflater.from(getContext()).inflate(R.layout.control_ab_custom, this, true);

        mIconView = (ImageView) findViewById(R.id.ab_custom_icon);
        mTextView = (TextView) findViewById(R.id.ab_custom_title);
        mArrowAndIcon = findViewById(R.id.ab_custom_arrowAndIcon);
        // Looks up the same id as mArrowAndIcon, so both fields hold one view and the up tap
        // covers the whole arrow-and-icon block.
        mUpClickable = findViewById(R.id.ab_custom_arrowAndIcon);
    }

    public void setTitle(int resid) {
        // Resource id 0 is never valid, so a single space is shown instead of resolving it.
        if (resid != 0)
            mTextView.setText(resid);
        else
            mTextView.setText(" ");
    }

    public void setTitle(String title) {
        mTextView.setText(title);
    }

    public void setIcon(int res) {
        mIconView.setImageResource(res);
    }

    public void setIcon(Drawable icon) {
        mIconView.setImageDrawable(icon);
    }


    public void setOnUpHandler(final IListenerVoid handler) {
        // Passing null removes any earlier click listener.
        if (handler == null) {
            mUpClickable.setOnClickListener(null);
        } else {
            mUpClickable.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.handle();
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // INVISIBLE rather than GONE keeps the views' widths measured, so the check stays stable
        // across passes. Example: a 300 px view with an 80 px block and a 250 px title hides the
        // title, since 300 < 330, but keeps the icon.
        if (getWidth() < mArrowAndIcon.getWidth() + mTextView.getWidth())
            mTextView.setVisibility(View.INVISIBLE);
        else
            mTextView.setVisibility(View.VISIBLE);
        if (getWidth() <= mArrowAndIcon.getWidth())
            mIconView.setVisibility(View.INVISIBLE);
        else
            mIconView.setVisibility(View.VISIBLE);
    }
}
