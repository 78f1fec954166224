/*
 * Drives one upload from a hidden activity. onCreate reads the item id, shows progress and starts
 * a background task through the connector, keeping the task id. An answer holding a server id goes
 * to the subclass hooks; anything else hides progress and shows an error alert whose dismissal
 * finishes the activity. onDestroy cancels and unsubscribes a task still running and marks the
 * activity destroyed, so a late answer is ignored.
 */
package com.veltania.lg.share;

import android.content.Intent;
import android.os.Bundle;

import com.veltania.lg.R;
import com.veltania.lg.app2.activity.AlertMessage;
import com.veltania.lg.app2.activity.DialogsSupportActivity;
import com.veltania.lg.app2.activity.ProgressManager;
import com.veltania.lg.app2.activity.TypicalAlertMessages;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.ErrorParcelable;
import org.valterio.tool.bcops.IBcTask;
import org.valterio.tool.events.Listeners;

public abstract class UploadBaseActivity extends DialogsSupportActivity {
	private boolean mIsDestroyed;

	private long mLgId;

	private String mUploadLgTaskId;

	/**
	 * Writes the only extra onCreate reads; without it the id reads as -1 and the activity
	 * finishes at once.
	 */
	protected static void fillIntent(Intent intent, long lgId) {
		intent.putExtra("lgId", lgId);
	}
	
	protected long getLgId() {
		return mLgId;
	}
	
	protected abstract void shareUploadedLg(String lgServerId);

	/** Hook for subclasses reading more of a successful upload's result. */
	protected void doSomethingMoreWithUploadResult(@Nullable Bundle result) {
	}
	
    /**
     * Subclasses overriding this should keep the intent in step with the task class from
     * getUploadTaskClass, whose init reads these extras.
     */
    @Nonnull
	protected Intent createUploadIntent(long lgId) {
		return UploadTask.createIntent(lgId);
	}

	@Nonnull
	protected Class<? extends IBcTask> getUploadTaskClass() {
		return UploadTask.class;
	}

	protected void prepareToUpload() { 
		upload() ;
	}

	protected void upload() {
		getPm().setCloseType(ProgressManager.CloseType.CLOSE_ACTIVITY);
		getPm().setMessage(R.string.dialogProgress_Uploading);
		getPm().showProgress();
		Intent intent = createUploadIntent(mLgId);

		// The returned id is the handle onDestroy uses to cancel and unsubscribe;
		// handleUploadFinish clears it once the task has answered.
		mUploadLgTaskId = getBcConnector().startTypicalTask(//
				getUploadTaskClass(), //
				intent, //
				new Listeners.IListener<Bundle>() {
					@Override
					public void handle(@Nullable Bundle result) {
						if (!mIsDestroyed) handleUploadFinish(result);
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the progress dialog and alerts are meant to show; the activity's own window stays
		// hidden.
		setVisible(false);
		initProgressManager();
		mLgId = getIntent().getExtras().getLong("lgId", -1);

		if (mLgId < 0) {
			finish();
		} else {
            prepareToUpload();
		}
	}

	@Override
	protected void onDestroy() {
		String uploatLgTaskId = mUploadLgTaskId;

		if (uploatLgTaskId != null) {
			getBcConnector().cancelTask(uploatLgTaskId);
			getBcConnector().unsubscribeTask(uploatLgTaskId);
			mUploadLgTaskId = null;
		}

		// Set after cancelling, so a callback that still arrives is dropped by the listener in
		// upload.
		mIsDestroyed = true;

		super.onDestroy();
	}



	private void handleUploadFinish(Bundle result) {
		mUploadLgTaskId = null;
		// No result reads as an empty one: no server id, so the error is handled.
		if (result == null)
			result = new Bundle();
		String lgServerId = result.getString("lgServerId");
		
		// Only a non-null server id counts as success; the subclass hook runs before sharing so it
		// can read more of the bundle first.
		if (lgServerId != null) {
			doSomethingMoreWithUploadResult(result);
			shareUploadedLg(lgServerId);
		} else {
			getPm().hideProgress();
			ErrorParcelable err = result.getParcelable("BcService.error");

			handleUploadError(err, new Listeners.IListenerVoid() {
				@Override
				public void handle() {
					UploadBaseActivity.this.finish();
				}
			});
		}
	}

	private void handleUploadError(ErrorParcelable err, Listeners.IListenerVoid dismissHandler) {
		getPm().hideProgress();
		AlertMessage message;

		// The error type picks the alert: no-internet and network failures get their own messages,
		// and any other or missing type falls back to the internal-error message.
		if (err == null || err.type == null) {
			message = TypicalAlertMessages.INTERNAL;
		} else {
			if ("BcTaskException.noInternet".equals(err.type)) {
				message = TypicalAlertMessages.NO_INTERNET;
			} else if ("BcTaskException.network".equals(err.type)) {
				message = TypicalAlertMessages.CONNECTION_ERROR;
			} else {
				message = TypicalAlertMessages.INTERNAL;
			}
		}

		showErrorAlert(message.getTitleId(), message.getMessageId(), dismissHandler);
	}
}
