/*
 * Creates and caches one drawer per action id and hands back the drawer configured for the
 * requested action. Any unknown id, and any action whose setAction fails, yields the shared no-op
 * drawer. destroy() releases every cached drawer and empties the cache.
 */
package com.veltania.lg.app.drawers;

import com.veltania.lg.app.Values;
import com.veltania.lg.app.storage.model.IAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class DrawersManager implements IDrawersManager
{
    /**
     * Shared no-op fallback; its destroy does nothing, so it may sit in the cache.
     */
    private static final IDrawer msEmptyDrawer = new EmptyDrawer();
    private Map< String, IDrawer > mDrawers = new HashMap<String, IDrawer>();
    private int mWidth;
    private int mHeight;
    private float mScale;

    /**
     * Picks a down-scale factor so the canvas fits the device's sides, compared long side to long
     * side. Example: a canvas of 1000x800 on a device of 500x600 gives factors 600/1000 = 0.6 and
     * 500/800 = 0.625. The scale is 0.6. Larger devices get 1, so the canvas is never enlarged.
     */
    public static DrawersManager createDrawersManager( int lgWidth, int lgHeight, int defWidth, int defHeight )
    {
        final float defLongSide = Math.max( defWidth, defHeight );
        final float defShortSide = Math.min( defWidth, defHeight );
        final float lgLongSide = Math.max( lgWidth, lgHeight );
        final float lgShortSide = Math.min( lgWidth, lgHeight );

        final float longSidesKoeff = defLongSide / lgLongSide;
        final float shortSidesKoeff = defShortSide / lgShortSide;
        final float koeff = Math.min( longSidesKoeff, shortSidesKoeff );

        if ( koeff < 1 )
            return new DrawersManager( lgWidth, lgHeight, koeff );
        else
            return new DrawersManager( lgWidth, lgHeight, 1 );
    }

    public DrawersManager( int width, int height, float scale )
    {
        mWidth = width;
        mHeight = height;
        mScale = scale;
    }

    public void destroy()
    {
        Set< Map.Entry< String, IDrawer >> set = mDrawers.entrySet();
        for ( Map.Entry< String, IDrawer > entry : set )
            entry.getValue().destroy();
        mDrawers.clear();
    }

    @Override
    @Nonnull
    public IDrawer getActionDrawer( @Nonnull IAction action )
    {
        // A cached drawer is reused for every action with the same id, so setAction re-targets it
        // on each call.
        IDrawer drawer = mDrawers.get( action.getActionId() );
        if ( drawer == null )
        {
            drawer = createActionDrawer( action.getActionId() );
            mDrawers.put( action.getActionId(), drawer );
        }
        try
        {
            drawer.setAction( action );
        } catch ( DrawerException e )
        {
            // If setAction fails, the caller gets the no-op drawer. The rejecting drawer stays
            // cached for later actions.
            drawer = msEmptyDrawer;
        }
        return drawer;
    }

    private IDrawer createActionDrawer( String actionId )
    {
        // Only the dynamic brush receives the size and scale, which it uses to allocate its
        // off-screen bitmap.
        return Values.ACTION_ID_CURVE_BRUSH.equals( actionId ) ? new CurveBrushDrawer()
                : Values.ACTION_ID_FLOAT_PRESSURE_BRUSH.equals( actionId ) ? new DynamicBrushDrawer( mWidth, mHeight, mScale )
                : Values.ACTION_ID_REGULAR_BRUSH.equals( actionId ) ? new RegularBrushDrawer()
                : Values.ACTION_ID_RECTANGLE.equals( actionId ) ? new RectangleDrawer()
                : msEmptyDrawer;
    }
}
