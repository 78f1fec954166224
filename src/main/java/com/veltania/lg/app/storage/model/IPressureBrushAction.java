/*
 * Combines pressure-sensitive moves with brush diameter, alpha and color fields.
 */
package com.veltania.lg.app.storage.model;

public interface IPressureBrushAction extends IBrushFields, IPressureMovesAction {
}
