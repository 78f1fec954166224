package com.veltania.lg.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.veltania.lg.R;
import com.veltania.lg.activities.base.GuideActivity;
import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.MainActivityStarter;
import com.veltania.lg.app.progress.Progress;
import com.veltania.lg.app.progress.ProgressListener;
import com.veltania.lg.play.PlayerActivity;
import com.veltania.tools.events.EvVoid;

import javax.annotation.Nonnull;

import org.valterio.tool.events.Listeners;

/**
 * The launcher. A plain start opens the main screen; a shared .lgr file or drawing link is
 * imported and opened in the player. What can't be opened ends on the main screen.
 */
public class LoadLgActivity extends Activity {
	private InboxLGPreparator mPreparator;
	private ProgressListener mProgressListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.getData() == null) {
			MainActivityStarter.startMainActivity(this);
			finish();
			return;
		}
		AppAgent agent = new AppAgent(this);
		Progress.ProgressDispatcher pd = new Progress.ProgressDispatcher();
		agent.setProgressDispatcher(pd);
		mProgressListener = new ProgressListener(this, pd);
		mProgressListener.addListener(Progress.ListenerEvent.CANCEL, new Listeners.INistener<EvVoid>() {
			@Override
			public void handle(@Nonnull EvVoid p) {
				mPreparator.cancel();
			}
		});
		mPreparator = new InboxLGPreparator(agent, this);
		mPreparator.prepare(intent, new Listeners.INistener<Long>() {
			@Override
			public void handle(@Nonnull Long lgId) {
				onPrepared(lgId);
			}
		});
	}

	private void onPrepared(long lgId) {
		if (lgId == IDecoder.NO_RESULT) {
			Toast.makeText(this, R.string.dialogError_OpeningError, Toast.LENGTH_LONG).show();
			MainActivityStarter.startMainActivity(this);
		} else {
			Intent intent = new Intent(this, PlayerActivity.class);
			GuideActivity.addParamsToIntent(intent, lgId, true);
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mPreparator != null) {
			mPreparator.cancel();
			mProgressListener.onHideProgressDialog(Progress.ProgressParam.EMPTY);
		}
		super.onDestroy();
	}
}
