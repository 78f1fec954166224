package com.veltania.lg.edit;

import android.graphics.Rect;

import com.veltania.tools.events.IEventDispatcherNL;

/**
 * Интерфейс учета параметров, требуемым для корректной отрисовки ActionDrawer'ов.
 * При изменении, которое требуется отобразить, диспатчит события Events.INVALIDATE с параметрами
 * прямоугольной области потенциального изменения.
 * 
 * При изменении параметров самого ActionDrawer, диспатчит Events.MODIFY.
 */
public interface IActionController extends IEventDispatcherNL<Rect> {
    /**
     * MODIFY is sent when drawer settings change, and INVALIDATE carries the Rect to redraw.
     */
    public enum Events {
        MODIFY,
        INVALIDATE;
    }
}
