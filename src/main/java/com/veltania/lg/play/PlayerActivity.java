/*
 * Screen that loads a guide in the background for playback and shows it through a player mode. The
 * guide is built from the app's database storage, together with the play block size and the screen
 * size in pixels. createMode wraps the guide in ModePlayer, with the full-screen flag read from
 * the launching intent. Going forward opens the editor for the same guide and finishes this
 * screen.
 */
package com.veltania.lg.play;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.veltania.lg.R;
import com.veltania.lg.activities.base.GuideActivity;
import com.veltania.lg.activities.base.IMode;
import com.veltania.lg.app.AppValues;
import com.veltania.lg.app.progress.CancelledException;
import com.veltania.lg.edit.EditorActivity;
import com.veltania.tools.errors.OutOfMemoryException;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners;

public class PlayerActivity extends GuideActivity{
	private static final String IL_FULLSCREEN = "fullScreen";
	/**
	 * Tells the editor to copy the guide; only the first forward call passes true.
	 */
	private boolean mMustCopy = true;
	
	public static void addParamsToIntent(Intent out, boolean fullScreen){
		out.putExtra(IL_FULLSCREEN, fullScreen);
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		initAbCustom(0, 0);
		// Keeps the display on while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
	}

	

	@Override
	protected void onForward(long guideId) {
		Intent intent = new Intent(this, EditorActivity.class);
		GuideActivity.addParamsToIntent(intent, guideId, false);
		EditorActivity.addParamsToIntent(intent, mMustCopy, false);
		mMustCopy = false;
		startActivityForResult(intent, 1);

		// Before finishing, it returns RESULT_OK with a finishActivity flag to the activity that
		// started this one.
		Intent result = new Intent();
		result.putExtra("finishActivity", true);
		setResult(RESULT_OK, result);

		finish();
	}

	@Override
	protected Object createGuideInBg(long guideId, ICancelledInfo ci) throws OutOfMemoryException {
		IPlayerLgGuide playerGuide;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		try{
			// The play block size and the screen size in pixels are passed to the guide.
			// Cancellation during loading yields null instead of an exception.
			playerGuide = new SimplePlayerLgGuide(
				getAppAgent().getDbStorage(), 
				guideId, 
				AppValues.BLOCK_SIZE_PLAY, dm.widthPixels, dm.heightPixels, 
				getAppAgent().getAppKiller(),
				ci);
		}catch(CancelledException e){
			playerGuide = null;
		}
		return playerGuide;
	}

	@Override
	protected IMode createMode(Object guide, Listeners.IListenerLong forwardListener) {
		// Anything other than a player guide, including null from a cancelled load, yields no
		// mode.
		if (guide instanceof IPlayerLgGuide){
			// Full screen is the default when the extra is absent.
			boolean fullScreen = getIntent().getBooleanExtra(IL_FULLSCREEN, true);
			
			 return new ModePlayer(this, (IPlayerLgGuide)guide, 
			        forwardListener, findViewById(R.id.screen_player), fullScreen,
			        getAppAgent(),
			        getAppAgent()
			        );
		}else{
			return null;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.screen_player);
	}

}
