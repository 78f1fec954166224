/*
 * A brush controller whose strokes are recorded as curve-brush actions built from the stroke's
 * diameter, alpha and colour.
 */
package com.veltania.lg.edit;

import com.veltania.lg.app.storage.model.ActionTypes;
import com.veltania.lg.app.storage.model.BrushAction;
import com.veltania.lg.app.storage.model.IIntMovesAction;

import javax.annotation.Nonnull;

public class CurveBrushController extends BrushController {
	public CurveBrushController(IEditorLgGuide guide, BrushSettings settings) {
		super(guide, settings);
	}
	@Nonnull
	@Override
	protected IIntMovesAction createBrushAction(int diametr, int lgAlpha, int lgColor) {
		// The cast relies on CURVE_BRUSH creating a BrushAction; any other action type would throw
		// ClassCastException here.
		BrushAction action = (BrushAction) ActionTypes.CURVE_BRUSH.createAction();
		action.init(diametr, lgAlpha, lgColor);
		return action;
	}
}
