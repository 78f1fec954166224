/*
 * Brush that smooths a stroke with quadratic segments. Each segment uses the previous point as its
 * control point and ends midway between the previous and current points.
 */
package com.veltania.lg.app.drawers;

import android.graphics.Path;

public class CurveBrushDrawer extends PathDrawer
{
    public CurveBrushDrawer()
    {
        super( new LineToBuilder() );
    }

    private static class LineToBuilder implements ILineToBuilder
    {
        @Override
        public void lineTo( Path path, float[] prev, float[] cur )
        {
            path.quadTo( prev[0], prev[1], ( ( cur[0] + prev[0] ) / 2 ), ( ( cur[1] + prev[1] ) / 2 ) );
        }
    }
}
