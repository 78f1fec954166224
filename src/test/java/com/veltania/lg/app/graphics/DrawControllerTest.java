/*
 * Builds both draw controllers over 400x400 views and scales each by 2 about the pixel point
 * (300,250). It then maps that point back to pixels and expects (200,200), the view's centre. The
 * views are laid out after the controllers are built and before scaling.
 */
package com.veltania.lg.app.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import com.veltania.lg.app.storage.DbLg;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.tools.CustomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawControllerTest {

    /** The point given to scaleWithCenterPointPx ends at the view's centre, in both controllers. */
    @Test
    public void scaleWithCenterPointPxCentresThePoint() {
        CustomView view = new CustomView(RuntimeEnvironment.getApplication());
        DrawController dc = new DrawController(new InAppDataJava.Size(400, 400), 0, view);
        CustomView lgView = new CustomView(RuntimeEnvironment.getApplication());
        LGDrawController lgc = new LGDrawController(new DbLg(1, 400, 400), lgView);
        view.layout(0, 0, 400, 400);
        lgView.layout(0, 0, 400, 400);

        dc.scaleWithCenterPointPx(2, 300, 250);
        lgc.scaleWithCenterPointPx(2, 300, 250);

        Point p = new Point(300, 250);
        dc.getPxCoordsByLgCoords(p);
        assertEquals(new Point(200, 200), p);
        // getPxCoordsByLgCoords rewrites the point in place, so it is reset to (300,250) before
        // the second controller is checked.
        p.set(300, 250);
        lgc.getPxCoordsByLgCoords(p);
        assertEquals(new Point(200, 200), p);
    }
}
