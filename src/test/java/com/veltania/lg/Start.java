/*
 * Runs one launch of the app's first screen under Robolectric with native graphics. It starts the
 * shared server and builds the launch intent, optionally with a view URI from the start.data
 * property. AppHost then runs the services and follows the activities that get started. Finally it
 * prints the texts of the screen reached, any visible dialog and the latest toast, and saves a PNG
 * of the screen.
 */
package com.veltania.lg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltania.lg.download.LoadLgActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * The README's start command, not a test (surefire's default names leave it out):
 * {@code mvn -B -q test -Dtest=Start [-Dstart.data=URI]}. Runs the launcher with the stand-in
 * server on loopback, prints the texts of the screen it reaches and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The result of startShared is printed, so the run's output shows which server the app
        // talks to.
        System.out.println("Server: " + StandInServer.startShared());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadLgActivity.class);
        String data = System.getProperty("start.data");
        if (data != null)
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        AppHost host = new AppHost();
        Activity launcher = host.start(intent);
        // until the launcher has handed over, then three seconds for the next screen to load
        long[] since = {0};
        // The predicate answers false while the launcher is current and not finishing. The first
        // time it is called with any other state, it records the time in the one-element array; a
        // lambda can only change captured state that way. It succeeds once more than 3000 ms have
        // passed: if the handover is seen at t, the run stops at the first check after t+3000.
        Activity shown = host.run(launcher, a -> {
            if (a == launcher && !launcher.isFinishing())
                return false;
            if (since[0] == 0)
                since[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - since[0] > 3000;
        });

        System.out.println("== " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        print(root);
        // A visible dialog and the latest toast are printed too, since either may hold the message
        // of the screen reached.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            print(dialog.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());

        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path is resolved against the working directory, so opening the stream fails
        // if no target folder exists there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void print(View v) {
        // A view that is not visible is skipped with its whole subtree. The texts print in
        // depth-first child order.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
