/*
 * Base activity that creates a ForResultStarter and a BcConnector in onCreate. It offers activity
 * results to the starter before default handling, and destroys both objects in onDestroy before
 * calling super. Subclasses reach them through protected getters, which return null after
 * onDestroy.
 */
package com.veltania.lg.app2.activity;

import android.content.Intent;
import android.os.Bundle;

import android.support.v7.app.AppCompatActivity;

import org.valterio.tool.activity.ForResultStarter;
import org.valterio.tool.activity.IForResultStarter;
import org.valterio.tool.bcops.BcConnector;
import org.valterio.tool.bcops.IBcConnector;

public class AppActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mForResultStarter = new ForResultStarter(this);
		mBcConnector = new BcConnector(this);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The starter claims a result by returning true; otherwise, or once the starter is gone,
		// the default handling runs.
		if (mForResultStarter != null && mForResultStarter.onActivityResult(requestCode, data)) {			
			return;	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {		
		// This assumes onCreate ran. Nulling the fields makes the getters return null afterwards.
		mBcConnector.destroy();
		mBcConnector = null;
		
		mForResultStarter.destroy();
		mForResultStarter = null;
		
		super.onDestroy();
	}
	
	protected IBcConnector getBcConnector() {
		return mBcConnector;
	}
	
	protected IForResultStarter getForResultStarter() {
		return mForResultStarter;
	}
	
	private BcConnector mBcConnector;
	private ForResultStarter mForResultStarter;
}
