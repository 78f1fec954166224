/*
 * Brush tool controller: action events, touch handling, and readable, replaceable brush settings.
 */
package com.veltania.lg.edit;

public interface IBrushController extends IActionController, ILGTouchListener.ITouchController {
    public BrushSettings getSettings();
    public void setSettings(BrushSettings value);
}
