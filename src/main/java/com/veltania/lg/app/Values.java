/*
 * Shared constants and colour helpers for the editor. "LG" colours are 24-bit RGB with alpha on a
 * 0–100 scale. "J" colours are Android ARGB ints with alpha on a 0–255 scale. The helpers convert
 * between the two forms.
 */
package com.veltania.lg.app;

import android.content.res.Resources;
import android.graphics.Color;

import com.veltania.lg.R;

public class Values
{
    // Drawers IDs
    public static final String ACTION_ID_REGULAR_BRUSH = "rBr";
    public static final String ACTION_ID_CURVE_BRUSH = "cBr";
    public static final String ACTION_ID_FLOAT_PRESSURE_BRUSH = "fdc";
    public static final String ACTION_ID_RECTANGLE = "rct";

    // Editor
    public static final int MAX_SPEED = 32;
    public static final int MIN_SPEED = 1;

    // Color
    public static final int MAX_LG_ALPHA = 100;
    public static final int MAX_J_ALPHA = 255;
    public static final int J_DEFAULT_COLOR = 0xFF1E9900;
    public static final int J_BG_COLOR = 0xFFFFFFFF;

    public static final int MAX_UPLOAD_PREVIEW_SIZE_PX = 500;

    public static int getMaxDiametr( Resources ctx )
    {
        return ctx.getInteger( R.integer.editor_brush_maxDiametr );
    }

    public static int convertLGAlphaToJAlpha( int lgAlpha )
    {
        // Example: LG alpha 50 gives round(50 * 255 / 100) = round(127.5) = 128.
        return Math.round( (float) lgAlpha * MAX_J_ALPHA / MAX_LG_ALPHA );
    }

    public static int convertJAlphaToLGAlpha( int jAlpha )
    {
        // Example: J alpha 128 gives round(12.8 * 100 / 25.5) = round(50.196) = 50, so an LG value
        // survives a round trip.
        return Math.round( (float) jAlpha * MAX_LG_ALPHA / MAX_J_ALPHA );
    }

    public static int convertLGColorToJColor( int lgColor )
    {
        // Forces the alpha byte to 0xFF, so the resulting Android colour is always fully opaque.
        return 0xFF000000 | lgColor;
    }

    public static int convertJColorToLGColor( int jColor )
    {
        return 0x00FFFFFF & jColor;
    }

    public static int getJAlphaFromJColor( int jColor )
    {
        return Color.alpha( jColor );
    }

    public static int getOpaqueJColorFromJColor( int jColor )
    {
        return 0xFF000000 | jColor;
    }

    public static int getAlphaJColorFromJColorAndJAlpha( int jColor, int jAlpha )
    {
        // The alpha bits are ANDed with the colour's own alpha. For an opaque input such as
        // 0xFF1E9900 with alpha 0x80, the result is 0x801E9900.
        return ( ( jAlpha << 24 ) | 0x00FFFFFF ) & jColor;
    }
}
