/*
 * Turns zoom buttons, two mirrored seek bars and touch gestures into zoom events for listeners of
 * the dispatcher base class. The zoom level is held only in slider progress, 0..100. Every change
 * goes through setProgress, which writes both sliders with their change listener detached, so the
 * sliders stay equal without re-entering onProgressChanged. SCALE events carry the scale derived
 * from that progress plus a pan shift in pixels; RESET and EXIT carry a shared all-zero Param.
 * Touches on the control view go first to a GestureDetector and then to a TouchListener, which
 * calls back into the gesture methods here.
 */
package com.veltania.lg.edit.controls;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.veltania.lg.R;
import com.veltania.lg.app.tools.CommandItems;
import com.veltania.lg.app.touch.ITouchListener;
import com.veltania.lg.app.touch.LgGestureListener;
import com.veltania.lg.app.touch.TouchListener;
import com.veltania.tools.events.EventDispatcherNL;

public class ZoomSlideController extends EventDispatcherNL<ZoomSlideController.Param>
implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Event kinds sent through dispatchEvent. SCALE comes from each zoom or pan change. RESET
     * comes from zooming out at the minimum or from a long click on a zoom-out button. EXIT comes
     * from the OK buttons or a long press on the control.
     */
    public enum ZoomEvents {
        SCALE,
        EXIT,
        RESET
    };

    /**
     * Payload of an event: the absolute scale (1..4 for SCALE) and a pan shift in pixels, which is
     * 0,0 when only the scale changed.
     */
    public static class Param {
        public float scale;
        public float dX;
        public float dY;

        public Param(float pScale, float pdX, float pdY) {
            scale = pScale;
            dX = pdX;
            dY = pdY;
        }
    }

    private final static int MAX_BAR = 100;
    private final static float MAX_SCALE = 4;
    private final static int BUTTON_SCALE_PROGRESS = 10;
    private final static int DOUBLE_CLICK_SCALE_PROGRESS = 30;

    /**
     * Shared instance: a receiver that changes its fields changes them for every later RESET and
     * EXIT.
     */
    private final static Param EMPTY_PARAM = new Param(0, 0, 0);

    private Activity mActivity;
    private SeekBar mSliderLandscape;
    private SeekBar mSliderPortrait;

    /**
     * Scale per slider step: (4 - 1) / 100 = 0.03, so progress 0 is scale 1 and progress 100 is
     * scale 4.
     */
    private float mStep = (MAX_SCALE - 1) / MAX_BAR;

    /**
     * Last point seen by the move gesture; onMove needs onMoveStart to have set it first.
     */
    private ITouchListener.EventParam mPrevMove = null;
    private TouchListener mTl;
    private GestureDetector mDoubleTapDetector;

    public ZoomSlideController(final Activity context) {
        mSliderPortrait = initSeekBar(R.id.zoomslide_sliderPortrait, context);
        mSliderLandscape = initSeekBar(R.id.zoomslide_sliderLandscape, context);
        // The activity is stored before initGestureDetector runs, because that method passes
        // mActivity to the TouchListener.
        mActivity = context;
        initButtons(context);
        initGestureDetector(context);
    }

    /**
     * Sets scale [1..MAX]
     * @param scale - new scale
     */
    public void setScale(float scale) {
        if (scale < 1)
            scale = 1;
        // The cast truncates, so a scale between two steps drops to the step below; values past 4
        // are capped by setProgress.
        final int progress = (int)((scale - 1) / mStep);
        setProgress(progress);
    }

    public void onReset() {
        resetZoomAndPosition();
    }

    public void onPlus() {
        onPlus(BUTTON_SCALE_PROGRESS);
    }

    public void onPlus(int value) {
        // Reads only the portrait slider, since setProgress keeps both sliders equal; SCALE is
        // sent even when progress was already 100.
        final int currentProgress = mSliderPortrait.getProgress();
        setProgress(Math.min(currentProgress + value, MAX_BAR));
        dispatch(0, 0);
    }

    public void onMinus() {
        onMinus(BUTTON_SCALE_PROGRESS);
    }

    public void onMinus(int value) {
        final int currentProgress = mSliderPortrait.getProgress();
        // At the minimum, a further zoom-out sends RESET instead of SCALE: from progress 5, minus
        // 10 gives 0 with SCALE, and the next press resets.
        if (currentProgress > 0) {
            setProgress(Math.max(currentProgress - value, 0));
            dispatch(0, 0);
        } else
            resetZoomAndPosition();
    }

    public void onMoveStart(ITouchListener.EventParam param) {
        mPrevMove = param;
    }

    public void onMove(ITouchListener.EventParam param) {
        // Sends the movement since the previous MOVE or MOVE_START point as the pan shift, then
        // keeps this point for the next delta.
        dispatch(param.x - mPrevMove.x, param.y - mPrevMove.y);
        mPrevMove = param;
    }

    public void onTwoFingersScale(ITouchListener.EventParam param) {
        // Other parameter types are ignored.
        if (param instanceof ITouchListener.ScaleParam) {
            ITouchListener.ScaleParam sp = (ITouchListener.ScaleParam) param;
            float x = sp.x; float y = sp.y;
            float dX = sp.dX; float dY = sp.dY;
            float scaleFactor = sp.scaleFactor;
            final DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            int centerX = dm.widthPixels / 2;
            int centerY = dm.heightPixels / 2;
            // Adds (centre - focus) * (factor - 1) to the finger shift; e.g. centre x 540, focus x
            // 340 and factor 1.5 add 100 to dX. This event still carries the old scale.
            dispatch(dX + (centerX - x) * (scaleFactor - 1), dY + (centerY - y) * (scaleFactor - 1));
            // The new scale goes through setScale's truncation and clamping, and then a second
            // SCALE event with no shift reports it.
            setScale(getScale() * sp.scaleFactor);
            dispatch(0, 0);
        }
    }

    public void onScaleTo(ITouchListener.EventParam param) {
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        int centerX = dm.widthPixels / 2;
        int centerY = dm.heightPixels / 2;
        // Shifts by the distance from the tap to the screen centre, e.g. a tap at (240, 960) on a
        // 1080x1920 display gives (300, 0), then zooms in 30 steps (0.9 in scale), capped at 4.
        dispatch(centerX - param.x, centerY - param.y);
        onPlus(DOUBLE_CLICK_SCALE_PROGRESS);
    }

    public void onExit(ITouchListener.EventParam param) {
        onExit();
    }

    public void onExit() {
        dispatchEvent(ZoomEvents.EXIT, EMPTY_PARAM);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The gesture detector sees each event before the TouchListener; returning true consumes
        // every event, so the view keeps receiving the rest of the gesture.
        this.mDoubleTapDetector.onTouchEvent(event);
        mTl.onTouch(v, event);
        return true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by setProgress never reach here, because it detaches the listener;
        // setProgress then copies this slider's value onto the other slider.
        setProgress(progress);
        dispatch(0, 0);
    }

    @Override
    protected Class<?> getParamClass() {
        return Param.class;
    }

    private void initButtons(Activity context) {
        // Both layouts carry the same buttons. A zoom-out button steps out on click and resets on
        // long click. The strings name methods of this class and must match them.
        final CommandItems listener = new CommandItems(new CommandItems.IItem[]{
                new CommandItems.ClickItem(R.id.zoomslide_zoomInPortrait, this, "onPlus"),
                new CommandItems.ClickItem(R.id.zoomslide_zoomInLandscape, this, "onPlus"),
                new CommandItems.ClickItem(R.id.zoomslide_zoomOutPortrait, this, "onMinus"),
                new CommandItems.ClickItem(R.id.zoomslide_zoomOutLandscape, this, "onMinus"),
                new CommandItems.ClickItem(R.id.zoomslide_okButtonPortrait, this, "onExit"),
                new CommandItems.ClickItem(R.id.zoomslide_okButtonLandscape, this, "onExit"),
                new CommandItems.LongClickItem(R.id.zoomslide_zoomOutPortrait, this, "onReset"),
                new CommandItems.LongClickItem(R.id.zoomslide_zoomOutLandscape, this, "onReset")
        });
        listener.subscribe(context);
    }

    private void initGestureDetector(Activity context) {
        TouchListener tl = new TouchListener(mActivity, true, true);
        mTl = tl;
        mTl.addListener(ITouchListener.Events.MOVE_START, this, "onMoveStart");
        mTl.addListener(ITouchListener.Events.MOVE, this, "onMove");
        // LONG_PRESS reaches onExit(EventParam), which ignores the parameter and sends EXIT.
        mTl.addListener(ITouchListener.Events.LONG_PRESS, this, "onExit");
        mTl.addListener(ITouchListener.Events.DOUBLE_TAP, this, "onScaleTo");
        mTl.addListener(ITouchListener.Events.TWO_FINGERS, this, "onTwoFingersScale");
        // The detector wraps the same TouchListener that receives the raw events in onTouch.
        mDoubleTapDetector = new GestureDetector(context, new LgGestureListener(tl));
        // The view is looked up in the activity, so the layout must already be set when this
        // controller is built.
        View control = context.findViewById(R.id.control_zoomslide);
        control.setOnTouchListener(this);
    }

    private void dispatch(float dX, float dY) {
        dispatchEvent(ZoomEvents.SCALE, new Param(getScale(), dX, dY));
    }

    private float getScale() {
        // Read from the portrait slider, e.g. progress 10 gives about 1.3.
        return mSliderPortrait.getProgress() * mStep + 1;
    }

    private void resetZoomAndPosition() {
        setProgress(0);
        dispatchEvent(ZoomEvents.RESET, EMPTY_PARAM);
    }

    private void setProgress(int progress) {
        // Each slider's listener is removed around its setProgress so onProgressChanged is not
        // re-entered; otherwise mirroring would dispatch extra SCALE events. The value is clamped
        // to 0..100.
        mSliderPortrait.setOnSeekBarChangeListener(null);
        mSliderPortrait.setProgress(Math.max(0, Math.min(progress, MAX_BAR)));
        mSliderPortrait.setOnSeekBarChangeListener(this);
        mSliderLandscape.setOnSeekBarChangeListener(null);
        mSliderLandscape.setProgress(Math.max(0, Math.min(progress, MAX_BAR)));
        mSliderLandscape.setOnSeekBarChangeListener(this);
    }

    private SeekBar initSeekBar(int id, Activity context) {
        SeekBar slider = (SeekBar) context.findViewById(id);
        slider.setMax(MAX_BAR);
        slider.setOnSeekBarChangeListener(this);
        return slider;
    }
}
