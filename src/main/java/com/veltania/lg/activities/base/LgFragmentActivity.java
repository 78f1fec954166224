package com.veltania.lg.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.veltania.lg.app.activity.AbHelper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.activity.ForResultStarter;
import org.valterio.tool.activity.IForResultStarter;
import org.valterio.tool.events.Listeners;

/**
 * AppCompat activity of the drawing screens: starts activities for a result through a
 * ForResultStarter and sets the action bar title.
 */
public class LgFragmentActivity extends AppCompatActivity implements IForResultStarter {
	private ForResultStarter mForResultStarter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mForResultStarter = new ForResultStarter(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mForResultStarter == null || !mForResultStarter.onActivityResult(requestCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		mForResultStarter.destroy();
		mForResultStarter = null;
		super.onDestroy();
	}

	@Override
	public void startForResult(@Nonnull Intent intent, @Nullable Listeners.IListener<Intent> handler) {
		mForResultStarter.startForResult(intent, handler);
	}

	/**
	 * Id 0 means an empty title.
	 */
	public void setAbTitle(int titleId) {
		AbHelper.setAbTitle(this, titleId);
	}
}
