/*
 * Moves action whose coordinates are added as integer x, y pairs.
 */
package com.veltania.lg.app.storage.model;

public interface IIntMovesAction extends IMovesAction {
    
    public void addCoordinate(int x, int y);
    
}
