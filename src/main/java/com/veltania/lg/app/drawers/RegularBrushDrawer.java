/*
 * Joins consecutive brush points with straight line segments and ignores the previous point, since
 * the path already ends there.
 */
package com.veltania.lg.app.drawers;

import android.graphics.Path;

public class RegularBrushDrawer extends PathDrawer {

    public RegularBrushDrawer() {
        super(new LineToBuilder());
    }

    private static class LineToBuilder implements ILineToBuilder {
        @Override
        public void lineTo(Path path, float[] prev, float[] cur) {
            path.lineTo(cur[0], cur[1]);
        }


    }

}
