/*
 * Returns a non-null drawer already configured for the given action.
 */
package com.veltania.lg.app.drawers;

import com.veltania.lg.app.storage.model.IAction;

import javax.annotation.Nonnull;

public interface IDrawersManager
{
    @Nonnull
    public IDrawer getActionDrawer( @Nonnull IAction action );
}
