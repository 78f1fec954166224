/*
 * Combines integer-coordinate moves with brush diameter, alpha and color.
 */
package com.veltania.lg.app.storage.model;

public interface IBrushAction extends IIntMovesAction, IBrushFields {
}
