/*
 * Drives the playback screen for one LG. The constructor binds the view and the progress bar,
 * builds a Player whose params start at the LG's stored default speed, and sets up an
 * LGDrawController that draws from that player. activate wires the tap handler, shows or hides the
 * panels, starts play on the first activation only and syncs the buttons. deactivate, which back,
 * pause, edit and gallery all reach, pauses play and stores the speed. PlayerListener redraws
 * dirty areas and moves the progress bar, and CommandItems routes clicks to CommandListener.
 */
package com.veltania.lg.play;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltania.lg.R;
import com.veltania.lg.activities.base.IMode;
import com.veltania.lg.activities.base.LgFragmentActivity;
import com.veltania.lg.activities.gallery.GalleryActivity;
import com.veltania.lg.app.Values;
import com.veltania.lg.app.graphics.LGDrawController;
import com.veltania.lg.app.progress.Progress;
import com.veltania.lg.app.tools.CommandItems;
import com.veltania.lg.share.IShareEnv;
import com.veltania.tools.CustomView;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.events.Listeners;

/**
 * Player mode: plays a stored LG on player_lgView, with play/pause, speed and full screen,
 * and the end variants edit, play again and share. Twin of DailyModePlayer for stored LGs.
 */
public class ModePlayer implements IMode {

    /**
     * The progress bar runs from 0 to this value, so the played length over the total length is
     * scaled to thousandths.
     */
    private static final int LG_PROGRESS_MAX = 1000;

    @Nonnull
    private final LgFragmentActivity mActivity;
    @Nonnull
    private final IPlayerLgGuide mLgGuide;
    @Nonnull
    private final Listeners.IListenerLong mForwardListener;
    private final View mMainView;
    @Nonnull
    private final IShareEnv mShareCreator;
    @Nonnull
    private final Progress.IProgressHandler mPh;

    @Nonnull
    private final CustomView mView;
    @Nonnull
    private final ProgressBar mProgressBar;

    @Nonnull
    private final Player.PlayerParams mPlayerParams;
    @Nonnull
    private final Player mPlayer;
    @Nonnull
    private final LGDrawController mDrawController;

    /**
     * Only the first activate starts play; later activations bring the screen back paused.
     */
    private boolean mIsFirstTimeActivating = true;
    /**
     * True while the action bar and bottom panel are hidden; the end variants show only when this
     * is false and play has stopped.
     */
    private boolean mFullScreen;

    private CommandListener mCommandListener;
    private CommandItems mCommandItems;

    public ModePlayer(@Nonnull LgFragmentActivity activity, @Nonnull IPlayerLgGuide lgGuide,
                      @Nonnull Listeners.IListenerLong forwardListener, View mainView, boolean fullScreenAtStart,
                      @Nonnull IShareEnv shareCreator, @Nonnull Progress.IProgressHandler ph) {
        mActivity = activity;
        mLgGuide = lgGuide;
        mForwardListener = forwardListener;
        mMainView = mainView;
        mShareCreator = shareCreator;
        mPh = ph;
        mFullScreen = fullScreenAtStart;

        mView = (CustomView) activity.findViewById(R.id.player_lgView);
        mProgressBar = (ProgressBar) activity.findViewById(R.id.player_progressBar);
        mProgressBar.setMax(LG_PROGRESS_MAX);

        // The params begin at the speed saved in the LG, so a speed set during an earlier opening
        // carries over.
        mPlayerParams = new Player.PlayerParams(lgGuide.getLg().getSpeedDefault());
        mPlayer = new Player(lgGuide, new PlayerListener(), mPlayerParams);
        mDrawController = new LGDrawController(lgGuide.getLg(), mView);
        mDrawController.setLgCanvasSource(mPlayer);

        // The command items must be set up here because activate uses mCommandListener.
        initCommandItems();
        updateSpeedButtonText();
    }

    /* IMode */

    @Override
    public void activate() {
        // Starting with deactivate pauses any running play and saves the speed before the panels
        // are set up again.
        deactivate();
        mView.setOnClickListener(mpTouchController);

        if (mFullScreen)
            mCommandListener.hidePanels();
        else
            showPanels();

        if (mIsFirstTimeActivating) {
            mPlayer.play();
            mIsFirstTimeActivating = false;
        }

        refreshPanels();
    }

    @Override
    public void deactivate() {
        mView.setOnClickListener(null);
        // pauseResume toggles the player, so it is called only while playing; otherwise it would
        // start play.
        if (mPlayer.isPlaying())
            mPlayer.pauseResume();
        // The speed is saved on every deactivate, so leaving by back, pause, edit or gallery keeps
        // it.
        saveSpeed(mPlayerParams.getSpeed());
    }

    @Override
    public boolean isModified() {
        // Playback does not change the LG, so this mode never reports unsaved changes.
        return false;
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
    }

    @Override
    public boolean onBackPressed(Listeners.IListenerVoid forwardListener) {
        deactivate();
        if (forwardListener != null)
            forwardListener.handle();
        return true;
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
        // The player is closed before the guide it was built on is recycled.
        mPlayer.close();
        mLgGuide.recycle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // External LGs get menu_player and internal ones get menu_player_internal.
        inflater.inflate(mLgGuide.isExternal() ? R.menu.menu_player : R.menu.menu_player_internal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mCommandItems.handleMenuItem(item);
    }

    @Override
    public void onMenuOpened() {
        showPanels();
    }

    /* privates */

    /** The speed is kept in the LG's addons, so the next opening plays at it. */
    private void saveSpeed(int speed) {
        IPlayerLg lg = mLgGuide.getLg();
        // The addons are committed only when the speed differs, so an unchanged speed causes no
        // write.
        if (lg.getSpeedDefault() != speed) {
            lg.setSpeedDefault(speed);
            mLgGuide.commitAddons();
        }
    }

    private void showPanels() {
        // The action bar and panel are shown only when hidden, so a repeated call does not replay
        // the appear animation.
        if (!mActivity.getSupportActionBar().isShowing())
            mActivity.getSupportActionBar().show();

        final View playerBottomPanel = mActivity.findViewById(R.id.player_bottomPanel);
        if (playerBottomPanel.getVisibility() != View.VISIBLE) {
            playerBottomPanel.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.editor_panels_appear);
            playerBottomPanel.startAnimation(anim);
            playerBottomPanel.setVisibility(View.VISIBLE);
        }

        // Clearing full screen before refreshEndVariants lets the end variants appear if play has
        // stopped.
        mFullScreen = false;
        refreshEndVariants();
    }

    private void refreshEndVariants() {
        View endVariants = mActivity.findViewById(R.id.player_endVariantsLayer);
        // The end variants show only when play is stopped and the panels are visible. For example,
        // after onFinish calls showPanels they fade in, while in full screen they stay gone.
        if (!mPlayer.isPlaying() && !mFullScreen) {
            if (endVariants.getVisibility() != View.VISIBLE) {
                final Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.player_endvariants_appear);
                endVariants.startAnimation(anim);
                endVariants.setVisibility(View.VISIBLE);
            }
        } else {
            // Clearing the animation also stops any appear animation still running on the layer.
            endVariants.setVisibility(View.GONE);
            endVariants.clearAnimation();
        }
    }

    private void refreshPanels() {
        final View playButton = mActivity.findViewById(R.id.player_playButton);
        final View pauseButton = mActivity.findViewById(R.id.player_pauseButton);
        if (mPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }

        updateSpeedButtonText();
        ((SeekBar) mActivity.findViewById(R.id.player_speedBar)).setProgress(mPlayerParams.getSpeed());

        refreshEndVariants();
    }

    private void pauseResume() {
        // Every toggle goes through here, so the play/pause buttons and the end variants follow
        // the new state.
        mPlayer.pauseResume();
        refreshPanels();
    }

    private void updateSpeedButtonText() {
        TextView speedButton = (TextView) mActivity.findViewById(R.id.player_speedButton);
        // The speed button may be absent from the layout, so a null lookup is skipped; at speed 4
        // the label reads "x4".
        if (speedButton != null)
            speedButton.setText("x" + mPlayerParams.getSpeed());
    }

    private void initCommandItems() {
        CommandListener target = new CommandListener();
        // Each item maps one view or menu id, or two, to a CommandListener method whose name is
        // given as a string. These strings must match the method names. onEdit is reached from
        // three ids, and the speed button has both a click item and a long-click item.
        mCommandItems = new CommandItems(new CommandItems.IItem[]{
                new CommandItems.ClickItem(R.id.menu_share, R.id.player_endVariant_share, target, "onShare"),
                new CommandItems.ClickItem(R.id.player_fullScreenButton, target, "hidePanels"),
                new CommandItems.ClickItem(R.id.menu_edit, target, "onEdit"),
                new CommandItems.ClickItem(R.id.menu_createNew, target, "onEdit"),
                new CommandItems.ClickItem(R.id.player_playButton, R.id.player_endVariant_play, target, "onPlay"),
                new CommandItems.ClickItem(R.id.player_pauseButton, target, "onPause"),
                new CommandItems.ClickItem(R.id.player_speedButton, target, "onSpeedButtonClick"),
                new CommandItems.LongClickItem(R.id.player_speedButton, target, "onSpeedButtonLongClick"),
                new CommandItems.ClickItem(R.id.player_speedLayer, target, "hideSpeedLayer"),
                new CommandItems.ClickItem(R.id.menu_internal, target, "onInternalGallery"),
                new CommandItems.ClickItem(R.id.menu_external, target, "onExternalGallery"),
                new CommandItems.ClickItem(R.id.player_endVariant_edit, target, "onEdit"),
                new CommandItems.ControllerItem(R.id.player_speedBar, new SpeedSliderController())
        });
        // mCommandListener is assigned after subscribing, and activate relies on it being set.
        mCommandItems.subscribe(mActivity);
        mCommandListener = target;
    }

    private void openGallery(boolean external) {
        // Deactivating first stores the speed before this activity finishes.
        deactivate();
        final Intent intent = new Intent(mActivity, GalleryActivity.class);
        GalleryActivity.addParamsToIntent(intent, external, true);
        mActivity.startActivity(intent);
        // The activity that started this one receives RESULT_OK with "finishActivity" set to true.
        final Intent res = new Intent();
        res.putExtra("finishActivity", true);
        mActivity.setResult(Activity.RESULT_OK, res);
        mActivity.finish();
    }

    private View.OnClickListener mpTouchController = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap on the LG view toggles between full screen and the shown panels.
            if (mFullScreen)
                showPanels();
            else
                mCommandListener.hidePanels();
        }
    };

    /** Result of the share dialog: a turned picture is read again and played from the start. */
    @Nonnull
    private Listeners.IListener<Intent> mpOnShareResultListener = new Listeners.IListener<Intent>() {
        @Override
        public void handle(@Nullable Intent data) {
            // A null result, or one without "GuideActivity.wasModified", leaves playback as it
            // was.
            if (data != null && data.getBooleanExtra("GuideActivity.wasModified", false)) {
                mLgGuide.reset(getLgId());
                mDrawController.setSize(mLgGuide.getLg());
                mPlayer.play();
                refreshPanels();
            }
        }
    };

    private class PlayerListener extends Player.PlayerListener {

        @Override
        public void onPostDelay(Runnable runnable, long delay) {
            // Player delays are posted on the LG view, so they run on the UI thread.
            mView.postDelayed(runnable, delay);
        }

        @Override
        public void onFinish(int speedValue) {
            // At the end, the final speed is stored and the panels come back, which also brings up
            // the end variants once the player reports that it is not playing.
            saveSpeed(speedValue);
            showPanels();
            refreshPanels();
        }

        /** The rect is in LG coordinates; an empty one redraws the whole view. */
        @Override
        public void callInvalidate(Rect rect) {
            if (!rect.isEmpty()) {
                // The rect's two corners are mapped to pixels one at a time. r starts as the point
                // for the top-left corner, and union grows it to include the point for the
                // bottom-right corner, so it covers the dirty area on screen.
                Point start = new Point(rect.left, rect.top);
                mDrawController.getPxCoordsByLgCoords(start);
                Rect r = new Rect(start.x, start.y, start.x, start.y);
                start.set(rect.right, rect.bottom);
                mDrawController.getPxCoordsByLgCoords(start);
                r.union(start.x, start.y);
                mView.invalidate(r);
            } else {
                mView.invalidate();
            }
            // The float cast keeps the division from truncating to 0. For example, 250 played out
            // of 1000 total gives 0.25 × 1000 = 250.
            mProgressBar.setProgress((int) ((float) mPlayer.getLength() / mLgGuide.getLength() * LG_PROGRESS_MAX));
        }

        @Override
        public void notifyProgress() {
            mPh.showProgressDialog(null, mActivity.getResources().getString(R.string.dialogProgress_Opening), true);
        }

        @Override
        public void notifyProgressHidden() {
            mPh.hideProgressDialog();
        }
    }

    private class CommandListener {

        public void onShare() {
            // pauseResume is used rather than the player directly, so the buttons and end variants
            // update too; play is not resumed after the dialog.
            if (mPlayer.isPlaying())
                pauseResume();
            mShareCreator.createShareDialog(mActivity, mActivity, mpOnShareResultListener, getLgId()).show();
        }

        public void onInternalGallery() {
            openGallery(false);
        }

        public void onExternalGallery() {
            openGallery(true);
        }

        public void hidePanels() {
            // Hiding always replays the disappear animation and also closes the speed layer.
            mActivity.getSupportActionBar().hide();

            final View playerBottomPanel = mActivity.findViewById(R.id.player_bottomPanel);
            playerBottomPanel.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.editor_panels_disappear);
            playerBottomPanel.startAnimation(anim);
            playerBottomPanel.setVisibility(View.GONE);

            mActivity.findViewById(R.id.player_speedLayer).setVisibility(View.GONE);

            // Setting full screen before refreshEndVariants makes the end variants hide.
            mFullScreen = true;
            refreshEndVariants();
        }

        /** The editor is opened through the activity's forward, on a copy of this LG. */
        public void onEdit() {
            // deactivate saves the speed before the forward listener receives this LG's id.
            deactivate();
            mForwardListener.handle(getLgId());
        }

        public void onPlay() {
            // A tap on play while playing only resyncs the buttons; otherwise play resumes and the
            // screen goes full screen.
            if (mPlayer.isPlaying())
                refreshPanels();
            else {
                pauseResume();
                hidePanels();
            }
        }

        public void onPause() {
            if (!mPlayer.isPlaying())
                refreshPanels();
            else
                pauseResume();
        }

        public void onSpeedButtonLongClick() {
            DisplayMetrics metrix = mActivity.getResources().getDisplayMetrics();
            // The speed toast is sized to 80 percent of the shorter screen side; a 720x1280
            // display gives 576 px.
            int containerWidth = (int) (Math.min(metrix.widthPixels, metrix.heightPixels) * 0.80f);
            mActivity.findViewById(R.id.player_speedToast).getLayoutParams().width = containerWidth;

            mActivity.findViewById(R.id.player_speedLayer).setVisibility(View.VISIBLE);
            ((SeekBar) mActivity.findViewById(R.id.player_speedBar)).setProgress(mPlayerParams.getSpeed());
        }

        /** Next power of two above the current speed, wrapping to 1 after the maximum. */
        public void onSpeedButtonClick() {
            // Taking a maximum of 16 as an example: speed 3 gives 4, speed 4 gives 8, speed 12
            // gives 16 after the min cap, and speed 16 wraps to 1.
            int maxSpeed = Player.PlayerParams.getMaxSpeed();
            int speed = mPlayerParams.getSpeed();
            int nextSpeed = 1;
            while (nextSpeed <= speed) nextSpeed <<= 1;
            if (speed == maxSpeed)
                nextSpeed = 1;
            else
                nextSpeed = Math.min(nextSpeed, maxSpeed);

            mPlayerParams.setSpeed(nextSpeed);
            updateSpeedButtonText();
        }

        public void hideSpeedLayer() {
            mActivity.findViewById(R.id.player_speedLayer).setVisibility(View.GONE);
        }
    }

    private class SpeedSliderController implements CommandItems.IController {
        /**
         * Changes arrive only through the seek bar listener, so handle does nothing.
         */
        @Override
        public void handle() {
        }

        @Override
        public void subscribe(View view) {
            if (view instanceof SeekBar) {
                final SeekBar speedSlider = (SeekBar) view;
                // The slider spans 0 to the maximum speed, so its progress is the speed itself.
                speedSlider.setMax(Player.PlayerParams.getMaxSpeed());
                speedSlider.setProgress(mPlayerParams.getSpeed());
                speedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Speed starts at 1: the slider's left end is taken as 1.
                        mPlayerParams.setSpeed(Math.max(progress, Values.MIN_SPEED));
                        updateSpeedButtonText();
                    }
                });
            }
        }
    }
}
