/*
 * Replays a stored sequence of drawing actions on a custom view and runs the player screen around
 * it: the top bar, the bottom panel, the speed controls and the end-of-play layer. The constructor
 * builds a guide from the action bytes, a player that steps through it, and a draw controller that
 * maps drawing coordinates to view pixels, then binds buttons and menu items to handler methods by
 * name. The host activity calls activate and deactivate around showing the player; only the first
 * activation starts playback. Player callbacks redraw the view and update progress, and the shared
 * full-screen flag decides whether the panels and the end layer are shown.
 */
package com.veltania.lg.daily;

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
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltania.lg.R;
import com.veltania.lg.activities.gallery.GalleryActivity;
import com.veltania.lg.app.activity.AppSherlockActivity;
import com.veltania.lg.app.graphics.DrawController;
import com.veltania.lg.app.tools.CommandItems;
import com.veltania.lg.daily.helpers.InAppDataJava;
import com.veltania.lg.daily.play.DailyPlayer;
import com.veltania.lg.daily.play.DailyPlayerGuide;
import com.veltania.lg.play.Player;
import com.veltania.tools.CustomView;
import com.veltania.tools.errors.OutOfMemoryException;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerVoid;

public class DailyModePlayer {

    /**
     * Scale of the progress bar, so a player progress of 0.25 is shown as 250 out of 1000.
     */
    private static final int LG_PROGRESS_MAX = 1000;

    @Nonnull
    private final AppSherlockActivity  activity;
    /**
     * Receives the progress dialog text while the player is busy, and null when that dialog should
     * go away.
     */
    @Nonnull
    private final IListener<String>    ph;
    @Nonnull
    private final InAppDataJava.LgInfo lgInfo;
    @Nonnull
    private final IListenerVoid mEditListener;
    @Nonnull
    private final IListenerVoid mShareListener;
    /**
     * Chooses which options menu gets inflated.
     */
    private final boolean       isExternal;

    @Nonnull
    private final CustomView       mView;
    @Nonnull
    private final ProgressBar      mProgressBar;

    @Nonnull
    private final DailyPlayerGuide mLgGuide;
    @Nonnull
    private final DailyPlayer      mPlayer;
    @Nonnull
    private final DrawController   mDrawController;

    /**
     * Playback starts only on the first activate; later activations leave the player paused, since
     * deactivate paused it.
     */
    private boolean         mIsFirstTimeActivating = true;
    /**
     * True while the panels are hidden. The view click toggle and the end-layer logic both read
     * it, and showPanels and hidePanels are the only places it changes after construction.
     */
    private boolean         mFullScreen;

    /**
     * Assigned inside initCommandItems during construction; activate and the view click toggle
     * both call it.
     */
    private CommandListener mCommandListener;
    private CommandItems    mCommandItems;

    /**
     * Both views must already exist in the activity's layout when this runs. The assert is checked
     * only when assertions are enabled, and the guide can throw OutOfMemoryException while it is
     * built.
     */
    @SuppressWarnings("ConstantConditions")
    public DailyModePlayer(@Nonnull AppSherlockActivity activity,
                           @Nonnull IListener<String> ph,
                           @Nonnull InAppDataJava.LgInfo lgInfo,
                           @Nonnull IListenerVoid editListener,
                           @Nonnull IListenerVoid shareListener,
                           boolean isExternal,
                           @Nonnull byte[] actionsBytes,
                           boolean fullScreenAtStart) throws OutOfMemoryException {
        this.activity = activity;
        this.ph = ph;
        this.lgInfo = lgInfo;
        this.mEditListener = editListener;
        this.mShareListener = shareListener;
        this.isExternal = isExternal;

        final View view = activity.findViewById(R.id.player_lgView);
        final View progressBar = activity.findViewById(R.id.player_progressBar);
        assert view != null && progressBar != null;
        mView = (CustomView)view;
        mProgressBar = (ProgressBar)progressBar;
        mProgressBar.setMax(LG_PROGRESS_MAX);

        // Has to run after mView is assigned, because createGuide reads the view size.
        mLgGuide = createGuide(actionsBytes);

        this.mPlayer = new DailyPlayer(mLgGuide, new PlayerListener(), this.lgInfo.speed);
        this.mDrawController = new DrawController(this.lgInfo.size, this.lgInfo.rotationIndex, mView);
        this.mFullScreen = fullScreenAtStart;

        // Points the draw controller at the guide, which is what it draws from.
        mDrawController.setLgCanvasSource(mLgGuide);

        // Besides binding the commands, this sets mCommandListener, which activate needs.
        initCommandItems();
        ((Button)activity.findViewById(R.id.player_endVariant_edit)).setText(R.string.player_draw);
        updateSpeedButtonText();
    }

    /**
     * Calls deactivate first so the click listener is reset and a playing player is paused. If
     * activate runs twice in a row, the second call leaves playback paused.
     */
    public void activate() {
        deactivate();
        mView.setOnClickListener(mpTouchController);

        // Applies the stored mode. showPanels also clears the full-screen flag and refreshes the
        // end layer.
        if(mFullScreen)
            mCommandListener.hidePanels();
        else
            showPanels();

        if(mIsFirstTimeActivating){
            this.mPlayer.play();
            mIsFirstTimeActivating = false;
        }

        // Updates the play/pause buttons, the speed controls and the end layer for the state after
        // any play call above.
        refreshPanels();
    }

    /**
     * pauseResume toggles, so it is called only while playing; otherwise it would resume a paused
     * player.
     */
    public void deactivate() {
        mView.setOnClickListener(null);
        if(this.mPlayer.isPlaying())
            this.mPlayer.pauseResume();
    }

    public void close(){
        mLgGuide.close();
    }

    /* activities callbacks */

    public void onConfigurationChanged(Configuration newConfig){
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        this.mLgGuide.close();
    }

    /**
     * Always reports the back press as consumed; the handler is optional.
     */
    public boolean onBackPressed(IListenerVoid handler){
        deactivate();
        if(handler != null)
            handler.handle();
        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(isExternal ? R.menu.menu_player : R.menu.menu_player_internal, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item){
        // Dispatches by item id to the CommandListener method bound in initCommandItems.
        return mCommandItems.handleMenuItem(item);
    }

    /**
     * Opening the menu leaves full-screen mode so the panels are visible with it.
     */
    public void onMenuOpened(){
        showPanels();
    }

    /* privates */

    @Nonnull
    private DailyPlayerGuide createGuide(@Nonnull byte[] actionsBytes) throws OutOfMemoryException {
        // Before layout the view reports a size of 0, for example when this runs during activity
        // creation. The display size is used instead.
        int w = mView.getWidth();
        int h = mView.getHeight();
        if(w == 0 || h == 0){
            // Screen size
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        return new DailyPlayerGuide(lgInfo, actionsBytes, w, h);
    }

    private void showPanels(){
        // Показать action bar
        if (!activity.getSupportActionBar().isShowing())
            activity.getSupportActionBar().show();

        // Показать нижнюю панель
        final View playerBottomPanel = activity.findViewById(R.id.player_bottomPanel);
        // Starts the appear animation only when the panel is hidden, so an open panel is not
        // animated again.
        if(playerBottomPanel.getVisibility() != View.VISIBLE){
            playerBottomPanel.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.editor_panels_appear);
            playerBottomPanel.startAnimation(anim);
            playerBottomPanel.setVisibility(View.VISIBLE);
        }

        // Cleared before refreshEndVariants so the end layer can appear if playback is stopped.
        mFullScreen = false;
        refreshEndVariants();
    }

    /**
     * The end layer is visible only while the player is not playing and the screen is not in
     * full-screen mode. In every other case it is removed and any running animation is cleared.
     */
    private void refreshEndVariants(){
        View endVariants = activity.findViewById(R.id.player_endVariantsLayer);
        if(!mPlayer.isPlaying() && !mFullScreen){
            // Animates only when the layer was not already visible, so repeated refreshes don't
            // restart the animation.
            if(endVariants.getVisibility() != View.VISIBLE){
                final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.player_endvariants_appear);
                endVariants.startAnimation(anim);
                endVariants.setVisibility(View.VISIBLE);
            }
        }
        else{
            endVariants.setVisibility(View.GONE);
            endVariants.clearAnimation();
        }
    }

    private void refreshPanels(){
        final View playButton = activity.findViewById(R.id.player_playButton);
        final View pauseButton = activity.findViewById(R.id.player_pauseButton);

        // показать play или pause
        if(mPlayer.isPlaying()){
            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);
        }
        else{
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }

        // раставить speed
        final TextView speedButton = (TextView) activity.findViewById(R.id.player_speedButton);
        // The speed button may be missing from the layout, so it is null-checked; the speed slider
        // is expected to exist.
        if(speedButton != null)
            speedButton.setText("x" + mPlayer.getSpeed());
        final SeekBar speedSlider = ((SeekBar) activity.findViewById(R.id.player_speedBar));
        // This SeekBar change also reaches the slider's change listener, which sets the same speed
        // again.
        speedSlider.setProgress(mPlayer.getSpeed());

        refreshEndVariants();
    }

    /**
     * Toggles playback and then brings the buttons into line with the new state.
     */
    private void pauseResume(){
        this.mPlayer.pauseResume();
        refreshPanels();
    }

    private void updateSpeedButtonText(){
        TextView speedButton = (TextView)activity.findViewById(R.id.player_speedButton);
        if(speedButton != null)
            speedButton.setText("x" + mPlayer.getSpeed());
    }

    /**
     * Each handler string must match a public method name of CommandListener. Share and play each
     * bind a toolbar id and an end-layer id, and the speed button gets both a click and a
     * long-click handler.
     */
    private void initCommandItems(){
        CommandListener target = new CommandListener();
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
        mCommandItems.subscribe(activity);
        mCommandListener = target;
    }

    /**
     * Starts the gallery, then returns RESULT_OK with a finishActivity flag to the caller and
     * finishes this activity. openExternalGallery differs only in passing true as the first
     * gallery flag.
     */
    private void openGallery(){
        // Открыть галерею
        final Intent intent = new Intent(activity, GalleryActivity.class);
        GalleryActivity.addParamsToIntent(intent, false, true);
        activity.startActivity(intent);
        // Закрыть текущую активити
        final Intent res = new Intent();
        res.putExtra("finishActivity", true);
        activity.setResult(Activity.RESULT_OK, res);
        activity.finish();
    }

    private void openExternalGallery(){
        // Открыть галерею
        final Intent intent = new Intent(activity, GalleryActivity.class);
        GalleryActivity.addParamsToIntent(intent, true, true);
        activity.startActivity(intent);
        // Закрыть текущую активити
        final Intent res = new Intent();
        res.putExtra("finishActivity", true);
        activity.setResult(Activity.RESULT_OK, res);
        activity.finish();
    }

    /**
     * A tap on the drawing toggles between full-screen and shown panels.
     */
    private View.OnClickListener mpTouchController = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Полноэкранный режим
            if(mFullScreen)
                showPanels();
            else
                mCommandListener.hidePanels();
        }
    };

    private class PlayerListener extends DailyPlayer.PlayerListener {

        /**
         * Read once when the listener is created, which happens in the constructor after activity
         * is set.
         */
        private final String mProgressMessage = activity.getResources().getString(R.string.dialogProgress_Opening);

        @Override
        public void onPostDelay(@Nonnull Runnable showRunnable, long delay) {
            // Both branches queue the runnable on the view's thread; a delay of zero or less just
            // posts it.
            if(delay > 0)
                mView.postDelayed(showRunnable, delay);
            else
                mView.post(showRunnable);
        }

        @Override
        public void onFinish(int speedValue) {
            // When playback ends, this leaves full-screen mode, shows the play button and shows
            // the end layer.
            showPanels();
            refreshPanels();
        }

        @Override
        public void callInvalidate(@Nonnull Rect rect) {
            // Maps both corners of the dirty rectangle from drawing coordinates to pixels, reusing
            // one Point. The mapped corners can come out in any order, so a point rectangle plus
            // union orders them: corners (300,50) and (100,200) give (100,50,300,200).
            if(!rect.isEmpty()){
                Point start = new Point(rect.left, rect.top);
                mDrawController.getPxCoordsByLgCoords(start);
                int x1 = start.x;
                int y1 = start.y;
                start.x = rect.right;
                start.y = rect.bottom;
                mDrawController.getPxCoordsByLgCoords(start);
                int x2 = start.x;
                int y2 = start.y;
                Rect r = new Rect(x1,y1,x1,y1);
                r.union(x2,y2);
                mView.invalidate(r);
            }
            else{
                // An empty rectangle redraws the whole view.
                mView.invalidate();
            }

            // Progress is refreshed on every redraw request.
            mProgressBar.setProgress((int) (mPlayer.getProgress() * LG_PROGRESS_MAX));
        }

        @Override
        public void notifyProgress() {
            ph.handle(mProgressMessage);
        }

        @Override
        public void notifyProgressHidden() {
            ph.handle(null);
        }

    }

    /**
     * Its methods are reached through the handler names given in initCommandItems, so renaming one
     * breaks that binding.
     */
    private class CommandListener{

        /**
         * Pauses first so sharing happens on a still frame.
         */
        public void onShare(){
            if(mPlayer.isPlaying())
                pauseResume();
            mShareListener.handle();
        }

        public void onInternalGallery(){
            openGallery();
        }

        public void onExternalGallery(){
            openExternalGallery();
        }

        /**
         * Runs the hide animation each time, even if the panel is already hidden. It also closes
         * the speed layer.
         */
        public void hidePanels(){
            // Прятать action bar
            activity.getSupportActionBar().hide();

            // Прятать нижнюю панель
            final View playerBottomPanel = activity.findViewById(R.id.player_bottomPanel);
            playerBottomPanel.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.editor_panels_disappear);
            playerBottomPanel.startAnimation(anim);
            playerBottomPanel.setVisibility(View.GONE);

            // Прятать cлой со скоростью
            View speedLayer = activity.findViewById(R.id.player_speedLayer);
            speedLayer.setVisibility(View.GONE);

            // Set before refreshEndVariants so the end layer is removed in full-screen mode.
            mFullScreen = true;
            refreshEndVariants();
        }

        public void onEdit(){
            mEditListener.handle();
        }

        /**
         * If already playing, this only resyncs the buttons. Otherwise it starts playback and goes
         * full-screen.
         */
        public void onPlay(){
            if(mPlayer.isPlaying())
                refreshPanels();
            else {
                pauseResume();
                hidePanels();
            }
        }

        /**
         * If nothing is playing, this only resyncs the buttons, so a stray tap cannot restart
         * playback.
         */
        public void onPause(){
            if(!mPlayer.isPlaying()){
                refreshPanels();
            }
            else
                pauseResume();
        }

        public void onSpeedButtonLongClick(){
            // Sizes the speed popup to 80% of the shorter screen side, e.g. 1080x1920 gives 864
            // px, and syncs the slider to the current speed.
            DisplayMetrics metrix = activity.getResources().getDisplayMetrics();
            int containerWidth = (int)((float)Math.min(metrix.widthPixels, metrix.heightPixels) * 0.80f);
            View speedLayer = activity.findViewById(R.id.player_speedToast);
            speedLayer.getLayoutParams().width = containerWidth;

            activity.findViewById(R.id.player_speedLayer).setVisibility(View.VISIBLE);
            final SeekBar bar = (SeekBar) activity.findViewById(R.id.player_speedBar);
            bar.setProgress(mPlayer.getSpeed());
        }

        public void onSpeedButtonClick(){
            int maxSpeed = Player.PlayerParams.getMaxSpeed();
            int speed = mPlayer.getSpeed();
            // Next power of two above the current speed, wrapping to 1 at max
            int nextSpeed = 1;
            while(nextSpeed <= speed) nextSpeed <<= 1;
            // With a top speed of 16: speed 3 steps to 4, speed 8 to 16, and speed 16 wraps to 1.
            // A top speed of 10 clamps speed 8's next step of 16 down to 10, and any speed above
            // the top speed is brought down to the top speed instead of wrapping.
            if(speed == maxSpeed)
                nextSpeed = 1;
            else
                nextSpeed = Math.min(nextSpeed, maxSpeed);

            mPlayer.setSpeed(nextSpeed);
            updateSpeedButtonText();
        }

        /**
         * Bound to a click on the speed layer itself, which closes it.
         */
        public void hideSpeedLayer(){
            activity.findViewById(R.id.player_speedLayer).setVisibility(View.GONE);
        }

    }

    /**
     * Binds the speed slider to the player. handle does nothing, so all the work is done in
     * subscribe.
     */
    private class SpeedSliderController implements CommandItems.IController {
        @Override
        public void handle() {
        }

        @Override
        public void subscribe(View view) {
            final DailyPlayer player=mPlayer;
            // Any view that is not a SeekBar, or a null view, is left alone.
            if(view != null && view instanceof SeekBar) {
                final SeekBar speedSlider = (SeekBar) view;
                // The slider's range is the daily player's top speed, not
                // Player.PlayerParams.getMaxSpeed() that the speed button steps up to.
                speedSlider.setMax(player.getMaxSpeed());
                speedSlider.setProgress(player.getSpeed());
                speedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Position 0 is treated as speed 1, so the player never gets speed 0.
                        // Programmatic setProgress calls also arrive here.
                        if (progress <= 0) progress = 1;
                        player.setSpeed(progress);
                        updateSpeedButtonText();
                    }
                });
            }
        }
    }

}
