/*
 * Checks that one CommandItems click item binds a menu item id and an action bar view id to a
 * public method, named as a string, on a private nested class. A menu item with id 6 and a click
 * on the custom action bar button with id 5 each call the handler once. A menu item with an
 * unknown id returns false without calling it.
 */
package com.veltania.lg.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.veltania.lg.app.tools.CommandItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CommandItemsTest {
    /** Like ModeEditor's command listener: a private class with public handlers. */
    private static class Target {
        int calls;
        public void onCommand() {
            calls++;
        }
    }

    @Test
    public void menuItemsAndActionBarButtonsReachAPrivateTargetsMethod() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Button inActionBar = new Button(a);
        inActionBar.setId(5);
        // The button goes into the action bar before subscribe, so it is already there when the
        // items are attached to the activity.
        a.getSupportActionBar().setCustomView(inActionBar);
        Target t = new Target();
        // ClickItem gets the button id 5, the menu id 6, the target and the handler's name.
        CommandItems items = new CommandItems(new CommandItems.IItem[] {new CommandItems.ClickItem(5, 6, t, "onCommand")});
        items.subscribe(a);

        assertTrue(items.handleMenuItem(new RoboMenuItem(6)));
        assertFalse(items.handleMenuItem(new RoboMenuItem(7)));
        assertTrue(inActionBar.performClick());
        // Two calls: one from menu item 6 and one from the button; item 7 added none.
        assertEquals(2, t.calls);
    }
}
