/*
 * Routes each touch stroke to one of three brush controllers, chosen from the tool type of the
 * touch-down event, and re-dispatches their changed rectangles as its own events. The constructor
 * builds a pressure controller and a finger controller that share the caller's settings, plus an
 * eraser controller with its own settings object. Listeners added to all three children forward
 * each Rect through this dispatcher. handleDown picks the controller and stores it in
 * mCurrentController, and handleMove and handleUp go to that same controller, so a gesture stays
 * on one controller until the next down.
 */
package com.veltania.lg.edit;

import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;

import com.veltania.lg.app.touch.ITouchListener;
import com.veltania.tools.events.Dispatchers;
import com.veltania.tools.events.EventDispatcherNL;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

public class AdaptivePressureBrushController extends EventDispatcherNL<Rect> implements IBrushController {
    @Nonnull
    private final IBrushController mPressureBrushController;
    @Nonnull
    private final IBrushController mFingerBrushController;
    @Nonnull
    private final IBrushController mEraserBrushController;
    @Nonnull
    private IBrushController mCurrentController;

    public AdaptivePressureBrushController(@Nonnull IEditorLgGuide lgGuide, @Nonnull BrushSettings settings, int eraserDiametr) {
        mPressureBrushController = new PressureBrushController(lgGuide, settings);
        mFingerBrushController = new CurveBrushController(lgGuide, settings);
        // The eraser gets a separate settings object, so setSettings calls, which update only the
        // other two controllers, leave the eraser's diameter and color unchanged.
        BrushSettings eraserSettings = new BrushSettings();
        eraserSettings.setDiametr(eraserDiametr);
        eraserSettings.setJColor(0xffffffff);
        mEraserBrushController = new CurveBrushController(lgGuide, eraserSettings);

        mCurrentController = mPressureBrushController;

        // This one listener instance is added to all three children, so whichever controller is
        // active, its rectangles reach this dispatcher's listeners unchanged.
        final Listeners.INistener<Rect> modifyListener = new Listeners.INistener<Rect>() {
            @Override
            public void handle(final @Nonnull Rect rect) {
                dispatchEvent(Dispatchers.castToNonnull(IActionController.Events.MODIFY), rect);
            }
        };
        final Listeners.INistener<Rect> invalidateListener = new Listeners.INistener<Rect>() {
            @Override
            public void handle(final @Nonnull Rect rect) {
                dispatchEvent(Dispatchers.castToNonnull(IActionController.Events.MODIFY), rect);
            }
        };


        mPressureBrushController.addListener(IActionController.Events.MODIFY, modifyListener);
        mFingerBrushController.addListener(IActionController.Events.MODIFY, modifyListener);
        mEraserBrushController.addListener(IActionController.Events.MODIFY, modifyListener);

        // INVALIDATE events from the children are also re-dispatched under MODIFY by the listener
        // they are given.
        mPressureBrushController.addListener(IActionController.Events.INVALIDATE, invalidateListener);
        mFingerBrushController.addListener(IActionController.Events.INVALIDATE, invalidateListener);
        mEraserBrushController.addListener(IActionController.Events.INVALIDATE, invalidateListener);
    }

    @Override
    protected Class<?> getParamClass() {
        return Rect.class;
    }

    @Override
    public void handleDown(@Nonnull ITouchListener.MotionParam param) {
        // The controller is chosen only here; move and up events of the same gesture reuse this
        // choice even if their tool type differs.
        mCurrentController = getControllerByEvent(param.motionEvent);
        mCurrentController.handleDown(param);
    }

    @Override
    public void handleMove(@Nonnull ITouchListener.MotionParam param) {
        mCurrentController.handleMove(param);
    }

    @Override
    public void handleUp(@Nonnull ITouchListener.MotionParam param) {
        mCurrentController.handleUp(param);
    }

    @Override
    public void setSettings(BrushSettings value) {
        mPressureBrushController.setSettings(value);
        mFingerBrushController.setSettings(value);
    }

    @Override
    public BrushSettings getSettings() {
        // Reports the pressure controller's settings; the eraser's settings are never returned.
        return mPressureBrushController.getSettings();
    }

    @Nonnull
    private IBrushController getControllerByEvent(MotionEvent event) {
        final IBrushController retVal;
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            retVal = mFingerBrushController;
        } else {
            final int toolType = event.getToolType(0);
            switch (toolType) {
                case MotionEvent.TOOL_TYPE_ERASER: {
                    retVal = mEraserBrushController;
                    break;
                }
                case MotionEvent.TOOL_TYPE_STYLUS: {
                    retVal = mPressureBrushController;
                    break;
                }
                case MotionEvent.TOOL_TYPE_FINGER:
                default: {
                    retVal = mFingerBrushController;
                    break;
                }
            }
        }
        return retVal;
    }

}
