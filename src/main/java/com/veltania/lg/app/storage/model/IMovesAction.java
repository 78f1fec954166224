/*
 * Action made of coordinates that a listener walks over a range.
 */
package com.veltania.lg.app.storage.model;

import org.valterio.tool.events.Listeners;

public interface IMovesAction extends IAction {
    
    public void iterate(Listeners.INistener<float[]> listener, int from, int to);
    
}
