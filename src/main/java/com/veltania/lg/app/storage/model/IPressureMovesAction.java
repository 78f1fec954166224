/*
 * Moves action whose points carry x, y and a pressure value.
 */
package com.veltania.lg.app.storage.model;

public interface IPressureMovesAction extends IMovesAction {
    
    public void addCoordinate(float x, float y, float pressure);
    
}
