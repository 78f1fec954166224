/*
 * Builds an AbCustomView under Robolectric. Checks the title text, that a click on the
 * arrow-and-icon view runs the up handler, and that setting title id 0 leaves a single space.
 */
package com.veltania.lg.app2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.veltania.lg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbCustomViewTest {

    @Test
    public void inflatesItsLayoutAndShowsTitleAndUpHandler() {
        Context context = RuntimeEnvironment.getApplication();
        AbCustomView view = new AbCustomView(context);
        view.setTitle(R.string.app_name);
        TextView title = (TextView) view.findViewById(R.id.ab_custom_title);
        assertEquals(context.getString(R.string.app_name), title.getText().toString());

        // A one-element array lets the lambda record the call.
        final boolean[] up = {false};
        view.setOnUpHandler(() -> up[0] = true);
        assertTrue(view.findViewById(R.id.ab_custom_arrowAndIcon).performClick());
        assertTrue(up[0]);

        view.setTitle(0);
        assertEquals(" ", title.getText().toString());
    }
}
