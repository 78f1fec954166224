/*
 * Action-bar view for the color picker. It inflates menu_settings_color into itself and passes
 * title, icon and up-handler calls to the AbCustomView inside. Both constructors inflate the
 * layout, so the setters work right after construction.
 */
package com.veltania.lg.edit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.veltania.lg.R;
import com.veltania.lg.app2.activity.AbCustomView;

import org.valterio.tool.events.Listeners;

public class ColorPickerAb extends LinearLayout {

    private AbCustomView mAbCustomView;


    public ColorPickerAb(Context context) {
        super(context);
        create();
    }

    public ColorPickerAb(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();

    }

    public void setTitle(int title) {
        mAbCustomView.setTitle(title);
    }

    public void setIcon(Drawable icon) {
        mAbCustomView.setIcon(icon);
    }

    public void setOnUpHandler(Listeners.IListenerVoid onUpHandler) {
        mAbCustomView.setOnUpHandler(onUpHandler);
    }


    private void create() {
        // Attaching to this layout puts the inflated views under it, so the findViewById call
        // below can find the inner AbCustomView.
        LayoutInflater.from(getContext()).inflate(R.layout.menu_settings_color, this, true);
        mAbCustomView = (AbCustomView) findViewById(R.id.settings_color_ab_customview);

    }
}
