/*
 * Runs the drawing editor screen for one Lg: a canvas view that accepts brush strokes and can be
 * zoomed, plus action bar, bottom and full-screen panels and a slider balloon for brush diameter
 * and alpha. Touch input goes through EditorTouchListener to the brush controller, which edits the
 * Lg held by mLgGuide and raises MODIFY and INVALIDATE events. EventListener turns those into
 * partial redraws and one delayed save per burst of edits. CommandListener maps menu and button
 * ids to actions. Every action that leaves the editor first detaches touch and calls
 * waitUntilSave, so the Lg is fully written before the gallery, player or share dialog opens.
 * Brush settings persist in a private preferences file between activations.
 */
package com.veltania.lg.edit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.SeekBar;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.veltania.lg.R;
import com.veltania.lg.activities.base.IMode;
import com.veltania.lg.activities.base.LgFragmentActivity;
import com.veltania.lg.activities.gallery.GalleryActivity;
import com.veltania.lg.app.AppValues;
import com.veltania.lg.app.Values;
import com.veltania.lg.app.controls.BalloonViewArrowDown;
import com.veltania.lg.app.controls.BalloonViewArrowUp;
import com.veltania.lg.app.graphics.LGDrawController;
import com.veltania.lg.app.progress.Progress;
import com.veltania.lg.app.storage.GetGallerisCountTask;
import com.veltania.lg.app.tools.CommandItems;
import com.veltania.lg.app.touch.ITouchListener;
import com.veltania.lg.edit.controls.ZoomSlideController;
import com.veltania.lg.share.IShareEnv;
import com.veltania.tools.CustomView;
import com.veltania.tools.IOnDrawListener;
import com.veltania.tools.events.EvVoid;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners;

/**
 * Editor mode
 * Has Lg canvas with transformable graphics (scaling)
 * Has brush with alpha and diametr balloons
 */
public class ModeEditor implements IMode {
    /**
     * Name of the private preferences file for brush settings. It is read when the tool controller
     * is built and on activate, and written on deactivate, when panels hide and after a settings
     * activity returns.
     */
    private static final String PREF_NAME = "ModeEditor_Preferences";
    /**
     * Owns the Lg being edited: saving, undo/redo, creating a new Lg and the
     * START_SAVING/END_SAVING events the UI listens to.
     */
    @Nonnull
    private IEditorLgGuide mLgGuide;
    // INTERFACE CALLBACK
    private class CommandListener
    {
        /**
         * The share dialog gets the Lg id only after a complete save, so it sees the latest
         * strokes; its result goes to mpOnActivityResultListener like the brush settings screens.
         */
        public void openShareDialog() {
            hideToolBalloon();
            waitUntilSave(new Listeners.IListenerVoid() { public void handle() {
                // The activity is read into a local and null-checked because this runs later,
                // after the save finishes, and the field may no longer be set by then.
                final LgFragmentActivity activity = mActivity;
                if (activity != null)
                    mShareCreator.createShareDialog(activity, activity, mpOnActivityResultListener, mLgGuide.getLg().getLgId()).show();
            }});
        }

        /**
         * Touch is detached before the wait, so no new stroke can change the Lg while it saves;
         * the forward listener then receives the saved Lg id.
         */
        public void openPlayer() {
            hideToolBalloon();
            deactivate();
            waitUntilSave(new Listeners.IListenerVoid() { public void handle() {
                mForwardListener.handle(mLgGuide.getLg().getLgId());
            }});
        }

        public void onExitFullScreen() {
            switchFullScreenOff();
        }

        public void onFullScreen() {
            switchFullScreenOn();
        }

        public void onInternalGallery() {
            openGallery();
        }

        public void onExternalGallery() {
            openExternalGallery();
        }

        /**
         * EMPTY_RECT makes callInvalidate redraw the whole view, and as a modification it also
         * starts the delayed-save timer.
         */
        public void onRedo() {
            hideToolBalloon();
            mLgGuide.redo();
            mpModeListener.onLGModified(IModeListener.EMPTY_RECT);
        }

        /**
         * Undo, like redo, goes through onLGModified, which also schedules the delayed save.
         */
        public void onUndo() {
            hideToolBalloon();
            mLgGuide.undo(true);
            mpModeListener.onLGModified(IModeListener.EMPTY_RECT);
            mpModeListener.wasModifiedSinceOpened = true;
        }

        /**
         * The current brush settings travel in the intent; the edited settings come back through
         * mpOnActivityResultListener, which applies and persists them.
         */
        public void onToolSettings() {
            hideToolBalloon();
            Intent intent = new Intent(mActivity, BrushSettingsActivity.class);
            mToolController.getSettings().addToIntent(intent);
            mActivity.startForResult(intent, mpOnActivityResultListener);
        }

        /**
         * Acts as a toggle: a second tap on the same button closes the balloon, and a tap while
         * the alpha balloon is open switches the balloon to diameter.
         */
        public void onToolDiametrSettings() {
            if (mIsDiametrBalloonShown)
                hideToolBalloon();
            else
                showDiametrBalloon();
        }

        public void onToolAlphaSettings() {
            if (mIsAlphaBalloonShown)
                hideToolBalloon();
            else
                showAlphaBalloon();
        }

        public void onColorSettings() {
            hideToolBalloon();
            Intent intent = new Intent(mActivity, ColorPickerActivity.class);
            mToolController.getSettings().addToIntent(intent);
            mActivity.startForResult(intent, mpOnActivityResultListener);
        }

        /**
         * Toggles the zoom slider layer, which replaces the panels while visible. Closing it
         * brings the panels back.
         */
        public void zoomIn2() {
            boolean shown = mZoomSlideSurface.getVisibility() == View.VISIBLE;
            if (shown) {
                mZoomSlideSurface.setVisibility(View.GONE);
                showPanels();
            }
            else {
                hidePanels();
                mZoomSlideSurface.setVisibility(View.VISIBLE);
                // Syncs the slider to the current user scale, so dragging starts from the zoom the
                // user already has, not from 1.
                mZoomSliderController.setScale(mDrawController.getUserScale());
            }
        }
    }

    /**
     * Listener for simple events like undo
     * Listener for brush
     * Listener for ZoomSliderController
     */
    private class EventListener implements IModeListener 
    {
        /**
         * Set by any modification and by undo; isModified reports it. createNew resets it, and
         * with mDeleteIfNotModified it decides whether the previous Lg is discarded.
         */
        public boolean wasModifiedSinceOpened = false;
        /**
         * True while a delayed save is pending, so further modifications do not queue extra saves.
         */
        private boolean mIsWaitSaving = false;

        /**
         * Runs the task on the canvas view's message queue after msc milliseconds.
         */
        public void onPostDelay(@Nonnull Runnable r, long msc) {
            mView.postDelayed(r, msc);
        }
    
        /** Redraws the changed area and schedules a delayed save
         */
        public void onLGModified(@Nonnull Rect modified) {
            callInvalidate(modified);
            wasModifiedSinceOpened = true;
            // Edits are coalesced: strokes at 0 s, 3 s and 8 s schedule a single save at about 10
            // s. A stroke at 11 s schedules the next save at about 21 s.
            if (!mIsWaitSaving) {
                mIsWaitSaving = true;
                onPostDelay(new Runnable() { public void run() {
                    mLgGuide.save();
                    updateInternalExternalMenuItemsVisibility(); // To show 'gallery' menu items
                    mIsWaitSaving = false;
                }}, 10000);
            }
        }

        /**
         * Bound by name from the Clear menu item and called for "create new" in the start dialog.
         * The new Lg is only created after the current one is fully saved.
         */
        public void createNew() {
            hideToolBalloon();
            waitUntilSave(new Listeners.IListenerVoid() { public void handle() {
                // The current Lg is discarded only when the editor was set to delete untouched
                // drawings and nothing changed since it opened or was last created.
                boolean deleteCurrent = mDeleteIfNotModified && !mpModeListener.wasModifiedSinceOpened;
                DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
                // The new Lg gets the display size in pixels, for example 1080 by 1920 on such a
                // screen. The draw controller is then resized and its zoom reset to match.
                mLgGuide.createNew(deleteCurrent, dm.widthPixels, dm.heightPixels, null);
                mDrawController.setSize(mLgGuide.getLg());
                mDrawController.resetScale();
                mpModeListener.callInvalidate(EMPTY_RECT);
                wasModifiedSinceOpened = false;
                updateInternalExternalMenuItemsVisibility();
            }});
        }

        /** Redraw surface.
         */
        public void callInvalidate(@Nonnull Rect invalidate) {
            // Every redraw, including those caused by strokes, closes an open diameter/alpha
            // balloon.
            hideToolBalloon();
            if (mView != null) {
                // Compared by identity: only the shared EMPTY_RECT instance means a full redraw;
                // an equal but different empty rect takes the partial path.
                if (invalidate == EMPTY_RECT)
                    mView.invalidate();
                else {
                    // The incoming rect is in Lg coordinates; its corners are copied into the
                    // reusable points and converted in place to view pixels.
                    mTopLeftInvalidate.x = invalidate.left;
                    mTopLeftInvalidate.y = invalidate.top;
                    mBottomRightInvalidate.x = invalidate.right;
                    mBottomRightInvalidate.y = invalidate.bottom;
                    mDrawController.getPxCoordsByLgCoords(mTopLeftInvalidate);
                    mDrawController.getPxCoordsByLgCoords(mBottomRightInvalidate);
                    // The rect is built from one corner and then extended with union, so it stays
                    // well formed even if the conversion swaps left/right or top/bottom.
                    invalidate.set(mTopLeftInvalidate.x, mTopLeftInvalidate.y, mTopLeftInvalidate.x, mTopLeftInvalidate.y);
                    invalidate.union(mBottomRightInvalidate.x, mBottomRightInvalidate.y);
                    // The caller's Rect is overwritten with pixel coordinates, so callers must not
                    // rely on its Lg values afterwards.
                    mView.invalidate(invalidate);
                }
            }
            // Undo/redo availability can change with each stroke, so buttons are refreshed on
            // every redraw.
            refreshUndoRedo();
        }

        /**
         * A long press on the canvas toggles full-screen mode.
         */
        public void onLgLongPress(ITouchListener.EventParam p) {
            hideToolBalloon();
            changeFullScreen();
        }

        public void onTwoFingersMoving(ITouchListener.EventParam p) {
            hideToolBalloon();
            // Two-finger moves pan and scale the canvas through the draw controller's scale
            // listener; checkScaleLimits runs once the gesture ends.
            mDrawController.getScaleListener().handle(p);
        }

        public void onTwoFingersMovingEnd(ITouchListener.EventParam p) {
            mDrawController.checkScaleLimits();
        }

        public void onZoomSliderEvent(ZoomSlideController.Param p) {
            // Slider events are ignored unless the zoom layer is visible, so a late event after
            // closing does not move the canvas.
            if (mZoomSlideSurface.getVisibility() == View.VISIBLE) {
                mDrawController.scaleWithDelta(p.scale, p.dX, p.dY);
                refreshPanels();
            }
        }

        public void onZoomExit(ZoomSlideController.Param p) {
            mZoomSlideSurface.setVisibility(View.GONE);
            showPanels();
        }

        /**
         * The parameter is not read, which is why onBackPressed can pass null. It resets zoom and
         * pan to the default view.
         */
        public void onZoomOut(ZoomSlideController.Param p) {
            mDrawController.resetScale();
            refreshPanels();
        }
    }

    /**
     * Single instance shared by the brush, touch and zoom controllers. Its methods are bound by
     * name strings in the init methods, so renaming one means changing that string too.
     */
    @Nonnull
    private EventListener mpModeListener = new EventListener();
    private CommandItems mCommandItems;
    private EditorTouchListener mTouchListener;
    private LGDrawController mDrawController;
    /**
     * When true, activate shows the start dialog once and then clears the flag.
     */
    private boolean mShowVariants = true;
    // EDITOR LOGIC
    private IBrushController mToolController; // CURRENT BRUSH
    private ZoomSlideController mZoomSliderController;

    /**
     * Reused by callInvalidate for corner conversion, so no Point objects are allocated per
     * redraw.
     */
    private Point mTopLeftInvalidate = new Point(), mBottomRightInvalidate = new Point();
    /**
     * When true, createNew deletes the current Lg if it was never modified.
     */
    private boolean mDeleteIfNotModified;
    private Progress.IProgressHandler mPh;
    /**
     * Receives the Lg id when the player is opened.
     */
    private Listeners.IListenerLong mForwardListener;
    private IShareEnv mShareCreator;

    /** Waits until the current saving ends, saves again and then calls the handler.
     * @param handler simplest callback interface, may be null
     */
    private void waitUntilSave(final Listeners.IListenerVoid handler) {
        // Waits for any running save, saves once more, then calls handler; handler may be null.
        // The progress dialog stays up while either save runs and is hidden before handler runs.
        final String message = mActivity.getResources().getString(R.string.dialogProgress_Saving);
        // Last step: unregisters itself, hides the progress dialog and calls the handler.
        final Listeners.INistener<EvVoid> afterMySave = new Listeners.INistener<EvVoid>() { public void handle(@Nonnull EvVoid p) {
            mLgGuide.removeListener(this);
            mPh.hideProgressDialog();
            if (handler != null)
                handler.handle();
        }};
        // Second step, run once no earlier save is active. It registers afterMySave before calling
        // save, so an END_SAVING raised by this save reaches it.
        final Listeners.INistener<EvVoid> afterCurrentSave = new Listeners.INistener<EvVoid>() { public void handle(@Nonnull EvVoid p) {
            mLgGuide.removeListener(this);
            mLgGuide.addListener(IEditorLgGuide.Events.END_SAVING, afterMySave);
            mLgGuide.save();
            // If save finished without leaving isSaving set, afterMySave is called directly
            // instead of waiting for an event.
            if (mLgGuide.isSaving())
                mPh.showProgressDialog(null, message, true);
            else
                afterMySave.handle(EvVoid.VOID);
        }};
        // A save already in progress may not include the latest strokes, so the chain waits for it
        // to end and then starts its own save.
        if (mLgGuide.isSaving()) {
            // we have save process, wait
            mLgGuide.addListener(IEditorLgGuide.Events.END_SAVING, afterCurrentSave);
            mPh.showProgressDialog(null, message, true);
        }
        else
            afterCurrentSave.handle(EvVoid.VOID);
    }

    // ACTIVITY STATE
    private boolean mIsFullScreen;
    // CONTROLS
    private LgFragmentActivity mActivity;
    /**
     * Root view handed back through getMainView.
     */
    private View mMainView;

    /** Layer with zoom slide */
    private View mZoomSlideSurface;
    /** Layer with tool values */
    private View mToolSlideSurface;
    /**
     * Preview inside the slider balloon; its draw listener paints the brush as a filled circle.
     */
    private CustomView mToolSlidePreview;
    private CustomView mView;
    /**
     * The same controls exist in the bottom panel and in the action bar custom view; each is
     * null-checked because a layout may lack them.
     */
    private ImageButton mColorImageButton, mUndoImageButton, mRedoImageButton; // bottom panel
    private ImageButton mColorImageCustomButton, mUndoImageCustomButton, mRedoImageCustomButton; // action bar custom view
    private MenuItem mColorMenuItem, mUndoMenuItem, mRedoMenuItem, mZoomIn2MenuItem;
    private MenuItem mClearMenuItem;
    private MenuItem mInternalMenuItem, mExternalMenuItem;
    private Drawable mZoomInIcon, mZoomOutIcon;

    // ------------------ Tasks ------------------
    private void refreshUndoRedo() {
        // Undo buttons use isUndoableImmediately, while Clear uses isUndoable, so Clear can be
        // enabled when an immediate undo is not.
        setEnabledForActionButton(mUndoMenuItem, mLgGuide.isUndoableImmediately());
        setEnabledForActionButton(mRedoMenuItem, mLgGuide.isRedoable());
        setEnabledForImageButton(mUndoImageButton, mLgGuide.isUndoableImmediately());
        setEnabledForImageButton(mRedoImageButton, mLgGuide.isRedoable());
        setEnabledForImageButton(mUndoImageCustomButton, mLgGuide.isUndoableImmediately());
        setEnabledForImageButton(mRedoImageCustomButton, mLgGuide.isRedoable());
        setEnabledForActionButton(mClearMenuItem, mLgGuide.isUndoable());
    }

    /**
     * Tints the color icon with the current brush color and alpha
     */
    private void updateColorMenuIcon() {
        // A fresh icon is tinted with the brush color and alpha on each call. Each target is
        // null-checked because the menu or custom view may not exist yet.
        Resources res = mActivity.getResources();
        Drawable colorDrawableForMenu = res.getDrawable(R.drawable.actionbar_color);
        int alpha = mToolController.getSettings().getJAlpha();
        int color = mToolController.getSettings().getJColor();
        colorDrawableForMenu = DrawableColorsUtil.adjust(colorDrawableForMenu, alpha, color, AppValues.FROM_COLOR, res);
        if (mColorMenuItem != null)
            mColorMenuItem.setIcon(colorDrawableForMenu);
        if (mColorImageButton != null)
            mColorImageButton.setImageDrawable(colorDrawableForMenu);
        if (mColorImageCustomButton != null)
            mColorImageCustomButton.setImageDrawable(colorDrawableForMenu);
    }

    /**
     * Initialization order matters: initView installs the action bar custom view,
     * initDrawingControllers builds the draw and touch controllers that initToolController needs,
     * and the custom buttons are looked up only after initView.
     */
    public ModeEditor(LgFragmentActivity activity, @Nonnull IEditorLgGuide lgGuide, Progress.IProgressHandler ph,
            Listeners.IListenerLong forwardListener, View mainView, IShareEnv shCreator, boolean showVariants,
            boolean deleteIfNotModified, @Nonnull IBcConnector bcConnector)
    {
        mPh = ph;
        mActivity = activity;
        mLgGuide = lgGuide;
        mForwardListener = forwardListener;
        mMainView = mainView;
        mShareCreator = shCreator;
        mShowVariants = showVariants;
        mDeleteIfNotModified = deleteIfNotModified;
        mBcConnector = bcConnector;
        // These views are looked up in the activity's current layout; the casts require these ids
        // to name CustomView and ImageButton widgets.
        mView = (CustomView)mActivity.findViewById(R.id.editor_lgView);
        mZoomSlideSurface = mActivity.findViewById(R.id.control_zoomslide);
        mToolSlideSurface = mActivity.findViewById(R.id.editorToolSliderLayer);
        mToolSlidePreview = (CustomView)mActivity.findViewById(R.id.editor_sliderToas_preview);
        mColorImageButton = (ImageButton)mActivity.findViewById(R.id.editor_colorButton);
        mUndoImageButton  = (ImageButton)mActivity.findViewById(R.id.editor_undoButton);
        mRedoImageButton  = (ImageButton)mActivity.findViewById(R.id.editor_redoButton);

        initView();
        initCommandItems();
        initDrawingControllers();
        initZoomSurface();
        // Custom undo/redo/color buttons are read from the custom view that initView just set; if
        // there is none they stay null and are skipped later.
        View abCustom = mActivity.getSupportActionBar().getCustomView();
        if (abCustom != null) {
            mColorImageCustomButton = (ImageButton)abCustom.findViewById(R.id.editor_colorButton);
            mUndoImageCustomButton  = (ImageButton)abCustom.findViewById(R.id.editor_undoButton);
            mRedoImageCustomButton  = (ImageButton)abCustom.findViewById(R.id.editor_redoButton);
        }
        //noinspection deprecation
        mZoomInIcon  = mActivity.getResources().getDrawable(R.drawable.actionbar_zoom_in);
        //noinspection deprecation
        mZoomOutIcon = mActivity.getResources().getDrawable(R.drawable.actionbar_zoom_out);

        // Registered for both save start and end, so undo/redo buttons are re-evaluated whenever
        // saving state changes. onDestroy removes this listener.
        mUndoEnablingListener = new Listeners.INistener<EvVoid>() { public void handle(@Nonnull EvVoid p) {
            refreshUndoRedo();
        }};
        mLgGuide.addListener(IEditorLgGuide.Events.END_SAVING, mUndoEnablingListener);
        mLgGuide.addListener(IEditorLgGuide.Events.START_SAVING, mUndoEnablingListener);

        // Draws a circle centered in the preview with radius diameter/2, for example a 40 px brush
        // gives radius 20, in the brush's color and alpha.
        mToolSlidePreview.setOnDrawListener(new IOnDrawListener() {public void onDraw(@Nonnull Canvas canvas) {
            // paint a circle with the current brush settings
            int width = mToolSlidePreview.getWidth() / 2;
            int height = mToolSlidePreview.getHeight() / 2;
            Paint paint = new Paint();
            BrushSettings settings = mToolController.getSettings();
            paint.setColor(settings.getJColor());
            paint.setAlpha(settings.getJAlpha());
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawCircle(width, height, settings.getDiametr() /2.f, paint);
        }});
    }

    /**
     * Empty hook called whenever the action bar shows or hides and on the canvas view's first
     * size.
     */
    private void updateActionBarHeight(boolean visible) {
    }
    
    /**
     * Init custom action bar view with custom values
     */
    private void initView() {
        // Runs when the canvas view first gets its size and reports whether the action bar is
        // showing.
        Listeners.INistener<CustomView.Params> onFirstSize = new Listeners.INistener<CustomView.Params>() { public void handle(@Nonnull CustomView.Params value) {
            updateActionBarHeight(mActivity.getSupportActionBar().isShowing());
        }};
        mView.setSizeHandler(true, true, onFirstSize);

        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated panel layout becomes the action bar custom view, which later code reads
        // through getCustomView.
        final View abCustomView = inflater.inflate(R.layout.control_editor_panels_abcustom, null);
        mActivity.getSupportActionBar().setCustomView(abCustomView);
        mActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * @pre {@link #initDrawingControllers()}
     */
    private void initToolController() {
        // Brush settings come from the shared preferences; the diameter limit comes from an
        // integer resource that the diameter slider also uses as its max.
        SharedPreferences pref = mActivity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        // select brush settings
        BrushSettings brushSettings = BrushSettings.getFromPref(pref);
        mToolController = new AdaptivePressureBrushController(mLgGuide, brushSettings, mActivity.getResources().getInteger(R.integer.editor_brush_maxDiametr));
        // Brush MODIFY events go to onLGModified (redraw plus delayed save) and INVALIDATE events
        // to callInvalidate (redraw only).
        mToolController.addListener(IActionController.Events.MODIFY, mpModeListener, "onLGModified");
        mToolController.addListener(IActionController.Events.INVALIDATE, mpModeListener, "callInvalidate");
        // set canvas source
        mDrawController.setLgCanvasSource(mLgGuide.getCurrentView());
        // bridge draw view with brush
        mTouchListener.setActionController(mToolController);
    }

    private void initDrawingControllers() {
        // INIT DRAW/TOUCH LISTENERS
        mDrawController = new LGDrawController(mLgGuide.getLg(), mView);
        
        // The touch listener converts screen points with the draw controller's converter, so it
        // must be built after the draw controller.
        mTouchListener = new EditorTouchListener(mActivity, true, true, mDrawController.getConverter());
        mTouchListener.addListener(ITouchListener.Events.TWO_FINGERS, mpModeListener, "onTwoFingersMoving");
        mTouchListener.addListener(ITouchListener.Events.TWO_FINGERS_END, mpModeListener, "onTwoFingersMovingEnd");
        mTouchListener.addListener(ITouchListener.Events.LONG_PRESS, mpModeListener, "onLgLongPress");

        // Must run last here: it needs both mDrawController and mTouchListener.
        initToolController();
    }

    private void initZoomSurface() {
        // INIT ZOOMSLIDER SURFACE
        mZoomSliderController = new ZoomSlideController(mActivity);
        // Slider scale, exit and reset events are routed to EventListener by method name.
        mZoomSliderController.addListener(ZoomSlideController.ZoomEvents.SCALE, mpModeListener, "onZoomSliderEvent");
        mZoomSliderController.addListener(ZoomSlideController.ZoomEvents.EXIT, mpModeListener, "onZoomExit");
        mZoomSliderController.addListener(ZoomSlideController.ZoomEvents.RESET, mpModeListener, "onZoomOut");
    }

    private void initCommandItems() {
        // Each item maps a view or menu id to a handler method name; subscribe attaches them to
        // the activity, and menu selections go through handleMenuItem.
        CommandListener commandListener = new CommandListener();
        // INIT COMMANDS FROM MENU AND CONTROLS
        mCommandItems = new CommandItems(new CommandItems.IItem[] {
             // ACTION BAR COMMANDS
             new CommandItems.ClickItem(R.id.editor_colorButton, commandListener, "onColorSettings")
            ,new CommandItems.ClickItem(R.id.editor_toolAlphaButton, commandListener, "onToolAlphaSettings")
            ,new CommandItems.ClickItem(R.id.editor_toolDiametrButton, commandListener, "onToolDiametrSettings")
            ,new CommandItems.ClickItem(R.id.editor_undoButton, commandListener, "onUndo")
            ,new CommandItems.ClickItem(R.id.editor_redoButton, commandListener, "onRedo")
            // MENU COMMANDS
            ,new CommandItems.ClickItem(R.id.menu_clear, mpModeListener, "createNew")
            ,new CommandItems.ClickItem(R.id.menu_play, commandListener, "openPlayer")
            ,new CommandItems.ClickItem(R.id.menu_share, commandListener, "openShareDialog")
            ,new CommandItems.ClickItem(R.id.menu_fullScreen, commandListener, "onFullScreen")
            ,new CommandItems.ClickItem(R.id.menu_internal, commandListener, "onInternalGallery")
            ,new CommandItems.ClickItem(R.id.menu_external, commandListener, "onExternalGallery")
            // BUTTON COMMANDS
            ,new CommandItems.ClickItem(R.id.editor_exitFullScreenButton, commandListener, "onExitFullScreen")
        });
        mCommandItems.subscribe(mActivity);
    }

    // ------------------ Here work start ------------------
    @Override
    public void activate() {
        // Brush settings are reloaded on each activation, so changes stored while inactive take
        // effect. Touch is reattached here after deactivate removed it.
        loadSharedPreferences();
        showPanels();
        mView.setOnTouchListener(mTouchListener);
        refreshPanels();
        // The start dialog appears only on the first activation.
        if (mShowVariants) {
            showSelectLgDialog();
            mShowVariants = false;
        }
    }

    private String gs(int res) {
        return mActivity.getResources().getString(res);
    }

    private void showSelectLgDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
        b.setTitle(R.string.editor_startDialog_Title);
        // Items are matched by index in onClick: 0 creates a new Lg, 1 opens the gallery, 2 has no
        // case, so the dialog closes and editing continues.
        CharSequence[] items = { gs(R.string.editor_startDialog_CreateNew), gs(R.string.editor_startDialog_SelectFromMyLgs), gs(R.string.editor_startDialog_Continue) };
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        mpModeListener.createNew();
                    }
                    break;
                    case 1: {
                        openGallery();
                    }
                    break;
                }
            }
        });
        b.create().show();
    }

    @Override
    public void deactivate() {
        // Detaching touch stops new strokes during the saves that usually follow; the brush
        // settings are persisted.
        mView.setOnTouchListener(null);
        saveSharedPreferences();
    }

    @Override
    public boolean isModified() {
        // True once anything was modified or undone since open or the last createNew.
        return mpModeListener.wasModifiedSinceOpened;
    }

    @Override
    public View getMainView() {
        return mMainView;
    }

    @Override
    public long getLgId() {
        return mLgGuide.getLg().getLgId();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // wait rotation complete and show balloon on right cords
        mView.postDelayed(new Runnable() { public void run() {
            // Delayed 500 ms so layout after rotation settles; re-showing recomputes the balloon
            // arrow offsets from the buttons' new positions.
            if (mIsAlphaBalloonShown)
                showAlphaBalloon();
            if (mIsDiametrBalloonShown)
                showDiametrBalloon();
        }}, 500);
    }

    @Override
    public boolean onBackPressed(Listeners.IListenerVoid forwardListener) {
        // Handles back in three levels: close an open slider layer, else reset zoom/pan, else save
        // and leave. Only the last returns true, and forwardListener runs after the save
        // completes.
        boolean close = true;
        if (isSomeSurfaceVisible()) {
            hideSurfaces();
            close = false;
        }
        else {
            // A zoomed or panned canvas is reset first instead of closing.
            if (mDrawController.isMovedScaled()) {
                mpModeListener.onZoomOut(null);
                close = false;
            }
            else {
                deactivate();
                waitUntilSave(forwardListener);
            }
        }
        return close;
    }

    @Override
    public void onPause() {
        deactivate();
    }
    
    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // After destroy the flag makes late async results, menu creation and menu selection do
        // nothing.
        mLgGuide.destroy();
        mLgGuide.removeListener(mUndoEnablingListener);
        mIsDestroyed = true;
    }

    /**
     * Runs background tasks; used here to count the internal and external galleries.
     */
    @Nonnull
    private IBcConnector mBcConnector;
    /**
     * Call bc task to get number of available internal or external galleries
     * and change items visibility in async mode.
     */
    private void updateInternalExternalMenuItemsVisibility() {
        // The result Bundle carries the two counts; a menu item is shown only when its count is
        // above zero, for example internal 3 and external 0 shows only the internal item.
        Intent intent = GetGallerisCountTask.createIntent();
        mBcConnector.startTypicalTask(GetGallerisCountTask.class, intent, new Listeners.IListener<Bundle>() { public void handle(@Nullable Bundle event) {
            // A null result or a destroyed editor leaves the menu as it is.
            if (event == null || mIsDestroyed) return;
            int internal = event.getInt("numInternalLgs", 0);
            int external = event.getInt("numExternalLgs", 0);
            if (mInternalMenuItem != null) mInternalMenuItem.setVisible(internal > 0);
            if (mExternalMenuItem != null) mExternalMenuItem.setVisible(external > 0);
        }});
    }

    /**
     * Set once in onDestroy and never cleared.
     */
    private boolean mIsDestroyed;

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        // After destroy the menu is not inflated, but true is still returned.
        if (!mIsDestroyed) {
            inflater.inflate(R.menu.menu_editor, menu);
            mInternalMenuItem = menu.findItem(R.id.menu_internal);
            mExternalMenuItem = menu.findItem(R.id.menu_external);
            mClearMenuItem = menu.findItem(R.id.menu_clear);
            // INIT COLOR DRAWABLE
            updateColorMenuIcon();
            updateInternalExternalMenuItemsVisibility();
            refreshPanels();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // After destroy every selection is reported as handled without running a command.
        return mIsDestroyed ? true : mCommandItems.handleMenuItem(item);
    }

    @Override
    public void onMenuOpened() {
    }

    /**
     * Result from brush select activity {@link BrushSettingsActivity} or {@link ColorPickerActivity}
     */
    @Nonnull
    private Listeners.IListener<Intent> mpOnActivityResultListener = new Listeners.IListener<Intent>() { public void handle(@Nullable Intent event) {
        // Shared by the settings screens and the share dialog. A missing intent or one without
        // brush settings is ignored; otherwise the settings are applied, the color icon retinted
        // and the settings stored.
        if (event != null) {
            BrushSettings apply = BrushSettings.getFromIntent(event);
            if (apply != null && mToolController != null) {
                mToolController.setSettings(apply);
                updateColorMenuIcon();
                saveSharedPreferences();
            }
        }
    }};


    private void loadSharedPreferences() {
        // Skipped if the tool controller is not built yet.
        SharedPreferences p = mActivity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        if (mToolController != null) {
            BrushSettings settings = BrushSettings.getFromPref(p);
            mToolController.setSettings(settings);
        }
    }

    /** Pref save
     */
    private void saveSharedPreferences() {
        // The brush settings write themselves into the preferences through addToPref.
        SharedPreferences p = mActivity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        if (mToolController != null) {
            // SAVE TOOL CONTROLLER
            BrushSettings brushSettings = mToolController.getSettings();
            brushSettings.addToPref(p);
            SharedPreferences.Editor editor = p.edit();
            editor.commit();
        }
    }

    // -------------------------------- Helpers ------------------------------
    /** Is zoom or tool slider surface shown
     */
    private boolean isSomeSurfaceVisible() {
        // True if either the zoom slider or the brush balloon layer is showing.
        return mZoomSlideSurface.getVisibility() == View.VISIBLE
        ||     mToolSlideSurface.getVisibility() == View.VISIBLE;
    }
    /** Called in onBackPressed() to hide slider surfaces
     */
    private void hideSurfaces() {
        // Both layers are hidden together and the panels return, since the zoom layer hid them.
        mZoomSlideSurface.setVisibility(View.GONE);
        mToolSlideSurface.setVisibility(View.GONE);
        showPanels();
    }

    /**
     * mIsFullScreen records the current mode; the long press and the menu both go through these
     * switches.
     */
    private void changeFullScreen() {
        if (mIsFullScreen)
            switchFullScreenOff();
        else
            switchFullScreenOn();
    }

    private void switchFullScreenOff() {
        mIsFullScreen = false;
        hideFullScreenPanels();
        showPanels();
    }

    private void switchFullScreenOn() {
        mIsFullScreen = true;
        hidePanels();
        showFullScreenPanels();
    }
    private void hideFullScreenPanels() {
        // Previous animations are cleared so a quick toggle restarts the fade instead of mixing
        // with it.
        View panels = mActivity.findViewById(R.id.editorPanelsFullscreen);
        panels.clearAnimation();
        Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.editor_panels_disappear);
        panels.startAnimation(a);
        panels.setVisibility(View.GONE);
    }

    private void showFullScreenPanels() {
        View panels = mActivity.findViewById(R.id.editorPanelsFullscreen);
        panels.clearAnimation();
        Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.editor_panels_appear);
        panels.startAnimation(a);
        panels.setVisibility(View.VISIBLE);
    }

    private void showPanels() {
        mActivity.getSupportActionBar().show();
        updateActionBarHeight(true);
        View panels = mActivity.findViewById(R.id.editorPanelsBottom);
        // Animates only when the bottom panel is not already visible, so repeated calls do not
        // replay the appear animation.
        if (panels.getVisibility() != View.VISIBLE) {
            panels.clearAnimation();
            Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.editor_panels_appear);
            panels.startAnimation(a);
            panels.setVisibility(View.VISIBLE);
        }
    }

    private void hidePanels() {
        mActivity.getSupportActionBar().hide();
        updateActionBarHeight(false);
        View panels = mActivity.findViewById(R.id.editorPanelsBottom);
        // Unlike showPanels this always animates. It also closes the balloon and persists brush
        // settings.
        panels.clearAnimation();
        Animation a = AnimationUtils.loadAnimation(mActivity, R.anim.editor_panels_disappear);
        panels.startAnimation(a);
        panels.setVisibility(View.GONE);
        hideToolBalloon();
        saveSharedPreferences();
    }

    /**
     * Hide balloon and listener
     */
    private void hideToolBalloon() {
        // Both flags are cleared and the seek bar listener removed, so later slider changes no
        // longer edit the brush.
        mIsAlphaBalloonShown = false;
        mIsDiametrBalloonShown = false;
        mToolSlideSurface.setVisibility(View.GONE);
        SeekBar seekBar = (SeekBar)mToolSlideSurface.findViewById(R.id.editor_sliderToast_slider);
        seekBar.setOnSeekBarChangeListener(null);
    }
    // IS SOME BALLOON SHOWN
    private boolean mIsDiametrBalloonShown;
    /**
     * At most one of these two flags is true; the show methods set one and clear the other, and
     * hideToolBalloon clears both.
     */
    private boolean mIsAlphaBalloonShown;
    /**
     * Show diametr balloon, set listener
     */
    private void showDiametrBalloon() {
        // The balloon has two layouts: a small one with a downward arrow under the bottom-panel
        // button and a large one with an upward arrow under the action bar button. Whichever
        // exists gets its arrow moved to the button's screen x.
        mIsAlphaBalloonShown = false;
        mIsDiametrBalloonShown = true;
        // Sets the balloon width before it is shown.
        verifyBalloonWidth();
        BalloonViewArrowDown balloon = (BalloonViewArrowDown)mToolSlideSurface.findViewById(R.id.editor_sliderToastBalloon);
        if (balloon != null) {
            View button = mActivity.findViewById(R.id.editor_toolDiametrButton);
            Point screenCords = new Point();
            Rect outCords = new Rect();
            button.getGlobalVisibleRect(outCords, screenCords);
            balloon.setPxArrowOffsetX(screenCords.x);
        }
        BalloonViewArrowUp balloonLarge = (BalloonViewArrowUp)mToolSlideSurface.findViewById(R.id.editor_sliderToastBalloon_large);
        View abCustom = mActivity.getSupportActionBar().getCustomView();
        if (balloonLarge != null && abCustom != null) {
            View button = abCustom.findViewById(R.id.editor_toolDiametrButton);
            Point screenCords = new Point();
            Rect outCords = new Rect();
            button.getGlobalVisibleRect(outCords, screenCords);
            balloonLarge.setPxArrowOffsetX(screenCords.x);
        }
        mToolSlideSurface.setVisibility(View.VISIBLE);
        mToolSlidePreview.postInvalidate();
        SeekBar seekBar = (SeekBar)mToolSlideSurface.findViewById(R.id.editor_sliderToast_slider);
        // The listener is removed before setMax/setProgress so the programmatic progress change
        // does not write back into the brush.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mActivity.getResources().getInteger(R.integer.editor_brush_maxDiametr));
        seekBar.setProgress(mToolController.getSettings().getDiametr());

        seekBar.setOnSeekBarChangeListener(new EmptySeekBarChangeListener() { @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            BrushSettings settings = mToolController.getSettings();
            // Progress 0 is stored as diameter 1, so the brush never has zero size.
            settings.setDiametr(Math.max(progress, 1));
            mToolController.setSettings(settings);
            mToolSlidePreview.postInvalidate();
        }});
    }

    /**
     * Show alpha balloon, set listener
     */
    private void showAlphaBalloon() {
        // Same layout as the diameter balloon but for alpha, with range 0 to Values.MAX_J_ALPHA.
        mIsAlphaBalloonShown = true;
        mIsDiametrBalloonShown = false;
        verifyBalloonWidth();
        BalloonViewArrowDown balloon = (BalloonViewArrowDown)mToolSlideSurface.findViewById(R.id.editor_sliderToastBalloon);
        if (balloon != null) {
            View button = mActivity.findViewById(R.id.editor_toolAlphaButton);
            Point screenCords = new Point();
            Rect outCords = new Rect();
            button.getGlobalVisibleRect(outCords, screenCords);
            balloon.setPxArrowOffsetX(screenCords.x);
        }
        BalloonViewArrowUp balloonLarge = (BalloonViewArrowUp)mToolSlideSurface.findViewById(R.id.editor_sliderToastBalloon_large);
        View abCustom = mActivity.getSupportActionBar().getCustomView();
        if (balloonLarge != null && abCustom != null) {
            View button = abCustom.findViewById(R.id.editor_toolAlphaButton);
            Point screenCords = new Point();
            Rect outCords = new Rect();
            button.getGlobalVisibleRect(outCords, screenCords);
            balloonLarge.setPxArrowOffsetX(screenCords.x);
        }
        mToolSlideSurface.setVisibility(View.VISIBLE);
        mToolSlidePreview.postInvalidate();
        SeekBar seekBar = (SeekBar)mToolSlideSurface.findViewById(R.id.editor_sliderToast_slider);
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(Values.MAX_J_ALPHA);
        seekBar.setProgress(mToolController.getSettings().getJAlpha());
        seekBar.setOnSeekBarChangeListener(new EmptySeekBarChangeListener() { @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            BrushSettings settings = mToolController.getSettings();
            // Alpha is kept at least 1; the color icon is retinted because it shows the brush
            // alpha.
            settings.setJAlpha(Math.max(progress, 1));
            mToolController.setSettings(settings);
            updateColorMenuIcon();
            mToolSlidePreview.postInvalidate();
        }});
    }
    // workaround balloon view width - 80%
    private void verifyBalloonWidth() {
        DisplayMetrics metrix = mActivity.getResources().getDisplayMetrics();
        // The slider balloon is 80% of the smaller screen side, so it is the same in both
        // orientations; for example 1080 by 1920 gives 864 px.
        int width = (int)(Math.min(metrix.widthPixels, metrix.heightPixels) * 0.8f);
        View toast = mActivity.findViewById(R.id.editor_sliderToast);
        toast.getLayoutParams().width = width;
    }

    /**
     * Called from refreshUndoRedo
     */
    private void setEnabledForActionButton(MenuItem view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);

            Drawable currentIcon = view.getIcon();
            // Disabled icons are dimmed to alpha 100 of 255; the icon is set again so the change
            // shows.
            currentIcon.setAlpha(enabled ? 255 : 100);
            view.setIcon(currentIcon);
        }
    }

    /**
     * Called from refreshUndoRedo
     */
    private void setEnabledForImageButton(ImageButton view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
    
            // Same dimming as for menu items, applied to the button's image drawable.
            Drawable currentIcon = view.getDrawable();
            currentIcon.setAlpha(enabled ? 255 : 100);
    
            view.setImageDrawable(currentIcon);
        }
    }

    private void refreshPanels() {
        refreshUndoRedo();
        if (mZoomIn2MenuItem != null) {
            // The zoom icon shows zoom-out whenever the user scale differs from exactly 1.0, and
            // zoom-in otherwise.
            boolean isZoomed = mDrawController.getUserScale() != 1.0f;
            Drawable icon = isZoomed ? mZoomOutIcon : mZoomInIcon;
            mZoomIn2MenuItem.setIcon(icon);
        }
        mActivity.setAbTitle(0);
    }

    private void openGallery() {
        // Touch is detached and the Lg saved before the gallery opens; this activity then
        // finishes, so the editor is not kept behind the gallery.
        deactivate();
        waitUntilSave(new Listeners.IListenerVoid() { public void handle() {
            Intent intent = new Intent(mActivity, GalleryActivity.class);
            // The first flag selects the gallery kind: false here, true in openExternalGallery.
            GalleryActivity.addParamsToIntent(intent, false, true);
            mActivity.startActivity(intent);
            mActivity.finish();
        }});
    }

    private void openExternalGallery() {
        deactivate();
        waitUntilSave(new Listeners.IListenerVoid() { public void handle() {
            Intent intent = new Intent(mActivity, GalleryActivity.class);
            GalleryActivity.addParamsToIntent(intent, true, true);
            mActivity.startActivity(intent);
            mActivity.finish();
        }});
    }
    /**
     * Refreshes undo/redo on save start and end; assigned in the constructor and removed in
     * onDestroy.
     */
    @Nonnull
    private Listeners.INistener<EvVoid> mUndoEnablingListener;
}
