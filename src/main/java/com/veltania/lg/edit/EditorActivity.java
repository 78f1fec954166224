/*
 * Opens a guide for editing. In the background it validates the requested id, optionally copies
 * the guide through an operation service, then builds an EditorLgGuide that createMode wraps in a
 * ModeEditor. On finish, an unmodified copy or new guide is deleted and the last edited id is
 * saved. At creation it may call the open-app API, when the last successful call is older than six
 * hours, and show the server's message in a dialog. mBcConnector is created in onCreate, runs the
 * background tasks and is destroyed in onDestroy.
 */
package com.veltania.lg.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.veltania.lg.R;
import com.veltania.lg.activities.base.GuideActivity;
import com.veltania.lg.activities.base.IMode;
import com.veltania.lg.app.AppValues;
import com.veltania.lg.app.progress.CancelledException;
import com.veltania.lg.app.services2.OpServiceConnection;
import com.veltania.lg.app.storage.IBlockGuideStorage;
import com.veltania.lg.download.DeleteTask;
import com.veltania.lg.play.PlayerActivity;
import com.veltania.lg.services.LgOpService;
import com.veltania.lg.services.PrepareDefaultGraffitiesService;
import com.veltania.lg.welcome.ApiCallOpenAppTask;
import com.veltania.lg.welcome.IMessageController;
import com.veltania.lg.welcome.MessageControllers;
import com.veltania.tools.errors.OutOfMemoryException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.BcConnector;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class EditorActivity extends GuideActivity {
	/**
	 * Six hours in milliseconds: 6 * 3600 * 1000 = 21,600,000.
	 */
	private static final long APIOPENAPP_INTERVAL = 6 * 3600 * 1000;
	private static final String IL_MUSTCOPY = "mustCopy";
	private static final String IL_SHOWVARIANTS = "showVariants";
	private long mOpenedLgId;
	private IMode mMode;
	private OpServiceConnection mSc;
	private boolean mIsBound;
	private boolean mIsCreatingLgGuideCancelled;
	private boolean mMustCopy;
	private boolean mShowVariants;
	private boolean mDeleteIfNotModified;
	/**
	 * Stays -1 unless createGuideInBg took the copy branch.
	 */
	private long mCopiedLgId = -1;
	/** Connector to bgCsontrollers*/
	private BcConnector mBcConnector;
	private boolean mIsDestroyed;
	@Nullable
	private String mApiCallOpenOpId;
	/**
	 * Writes the two extras that onCreate reads back.
	 */
	public static void addParamsToIntent(Intent intent, boolean mustCopy, boolean showVariants) {
		intent.putExtra(IL_MUSTCOPY, mustCopy);
		intent.putExtra(IL_SHOWVARIANTS, showVariants);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// With no extras at all the editor copies by default. When extras exist, a missing key
		// reads as false.
		if (null == intent || null == intent.getExtras()) {
			mMustCopy = true;
			mShowVariants = false;
		} else {
			mMustCopy = intent.getExtras().getBoolean(IL_MUSTCOPY, false);
			mShowVariants = intent.getExtras().getBoolean(IL_SHOWVARIANTS, false);
		}
		if (!wereDefaultGraffitiesLoaded())
			loadDefaultGraffities();
        // The connector must exist before checkApiOpenApp, which starts its task through it.
        mBcConnector = new BcConnector(this);
        checkApiOpenApp(new Listeners.IListenerVoid() {
            @Override
            public void handle() {
                checkActionShowing();
            }
        });
	}

    @Override
    protected void onDestroy() {
        // The pending open-app call is unsubscribed and cancelled while the connector still
        // exists, before it is destroyed below.
        if (null != mApiCallOpenOpId) {
            mBcConnector.unsubscribeTask(mApiCallOpenOpId);
            mBcConnector.cancelTask(mApiCallOpenOpId);
            mApiCallOpenOpId = null;
        }
        if (null != mBcConnector) {
            mBcConnector.destroy();
            mBcConnector = null;
        }
        // Read by the open-app result listener so it does nothing once the activity is gone.
        mIsDestroyed = true;
        super.onDestroy();//muse be last
        mMode = null;
    }

	@Override
	public void finish() {
		long lastAlive = -1;
		// A copy or new guide that was never modified is deleted, and the originally opened id is
		// remembered instead. Without a mode, the copied id is the one deleted.
		if (mDeleteIfNotModified && (mMode == null || !mMode.isModified())) {
            long toBeDeleted = mMode == null ? mCopiedLgId : mMode.getLgId();
            mBcConnector.startTypicalTask(DeleteTask.class, DeleteTask.createIntent(toBeDeleted), null);
			lastAlive = mOpenedLgId;
		} else {
			// Otherwise the last edited id prefers the mode's guide, then a copy, then the opened
			// id.
			if (mMode != null)
				lastAlive = mMode.getLgId();
			else if (mCopiedLgId > 0)
				lastAlive = mCopiedLgId;
			else
				lastAlive = mOpenedLgId;
		}
		super.finish();
		saveLastOpened(lastAlive);
	}

	@Override
	protected void onForward(long lgId) {
		Intent intent = new Intent(this, PlayerActivity.class);
		GuideActivity.addParamsToIntent(intent, lgId, false);
		PlayerActivity.addParamsToIntent(intent, false);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void cancelCreatingLgGuide() {
		// Locks the same monitor as copyLg, so binding and cancelling cannot interleave. The flag
		// makes a later copyLg return null without binding.
		synchronized (this) {
			if (mIsBound) {
				mSc.cancelOp();
				mSc.release();
				unbindService(mSc);
				mIsBound = false;
			}
			mIsCreatingLgGuideCancelled = true;
		}
	}

	@Override
	protected Object createGuideInBg(long lgId0, ICancelledInfo ci) throws OutOfMemoryException {
		int width = getResources().getDisplayMetrics().widthPixels;
		int height = getResources().getDisplayMetrics().heightPixels;
		IBlockGuideStorage dbStorage = getAppAgent().getDbStorage();
		long lgId = lgId0;
		if (lgId > 0) { // If we have an id, it bust be actual.
			// Check here to avoid serious errors
			if (!dbStorage.isLgExists(lgId))
				lgId = -1;
		}
		
		// Holds the validated id, which is -1 when the requested guide no longer exists.
		mOpenedLgId = lgId;
		if (mMustCopy && lgId > 0) {
			Long copiedId = copyLg(lgId);
			// A failed or cancelled copy keeps the source id, which is then not deleted.
			if (copiedId != null && copiedId > 0)
				lgId = copiedId;
			// Example: opening 5 and copying to 9 marks 9 for deletion if unmodified. A failed
			// copy leaves 5, which is not marked. Without a copy request, only a new guide (id <=
			// 0) is marked.
			mDeleteIfNotModified = lgId != mOpenedLgId;
			mCopiedLgId = lgId;
		}
		else
			mDeleteIfNotModified = lgId <= 0;
		
		// Saved before building the guide, so the id is recorded even if construction fails.
		saveLastOpened(lgId);
		
		EditorLgGuide guide = null;
		// A cancelled creation returns null, whether cancellation is seen here or thrown as
		// CancelledException during construction.
		if (!ci.isCancelled()) {
			try {
				guide = new EditorLgGuide(getAppAgent().getDbStorage(), getAppAgent(), mBcConnector, lgId, AppValues.BLOCK_SIZE_EDIT, width, height, ci);
			} catch (CancelledException ignored) {
			} catch (OutOfMemoryError err) {
				throw new OutOfMemoryException("Cant create EditorLgGuide", err);
			}
		}
		return guide;
	}

	@Override
	protected IMode createMode(Object guide, Listeners.IListenerLong forwardListener) {
        IMode result = null;
        IBcConnector connector = mBcConnector;
        // Returns null for any other guide object, or when the connector is already null after
        // onDestroy. Variants are offered only when an existing guide was opened.
        if (guide instanceof IEditorLgGuide && null != connector) {
			mMode = new ModeEditor(this, (IEditorLgGuide) guide, getAppAgent(), forwardListener,
					findViewById(R.id.screen_editor), getAppAgent(), mShowVariants && mOpenedLgId > 0, mDeleteIfNotModified, connector);
			result = mMode;
		}
		return result;
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.screen_editor);
	}
	
	private boolean wereDefaultGraffitiesLoaded() {
		return getAppAgent().wereDefaultGraffitiesLoaded();
	}
	
	private void loadDefaultGraffities() {
		Intent intent = new Intent(this, PrepareDefaultGraffitiesService.class);
		startService(intent);
	}

	private void saveLastOpened(long lgId) {
		getAppAgent().setLastEditedLgId(lgId);
	}
	
	/**
	 * Starts the copy task through the app agent, binds to the operation service under the lock,
	 * and blocks this background thread until a result or a cancellation arrives. It then unbinds
	 * if cancelCreatingLgGuide has not already done so. Returns null if creation was cancelled
	 * before binding.
	 */
	private Long copyLg(long lgId) {
		String copyOpId = getAppAgent().callCopyLgTask(lgId);
		synchronized (this) {
			if (mIsCreatingLgGuideCancelled)
				return null;
			mSc = new OpServiceConnection(copyOpId, null);
			bindService(new Intent(this, LgOpService.class), mSc, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
		// Waiting on the current thread's own monitor with a timeout acts as a 500 ms poll of the
		// connection state.
		Thread mt = Thread.currentThread();
		try {
			while (!mSc.hasResult() && !mSc.isCancelled())
				synchronized (mt) {
					mt.wait(500);
				}
		} catch (InterruptedException ignored) {
			// An interruption ends the polling, so the result read next may be missing.
			Log.w(getClass(), "Copying was interrupted");
		}
		Long copiedId = (Long) mSc.getResult();
		
		synchronized (this) {
			if (mIsBound) {
				mSc.release();
				unbindService(mSc);
				mIsBound = false;
			}
		}
		mSc = null;
		return copiedId;
	}

	/**
	 * Check avaliability of performing ApiCallOpenAppTask
	 * Performs this task if needed and calls the handler when it is done.
	 * If not needed, calls the handler at once.
	 */
    private void checkApiOpenApp(@Nonnull final Listeners.IListenerVoid handler) {
		long last = getAppAgent().getLastTimeApiOpenAppCalled();
		final long curTime = System.currentTimeMillis();
		// Example: a last call seven hours ago exceeds the six-hour interval, so the API is
		// called; a call one hour ago runs the handler at once.
		if (curTime - last > APIOPENAPP_INTERVAL) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			Intent intent = ApiCallOpenAppTask.createIntent(metrics.widthPixels, metrics.heightPixels, metrics.density);
			mApiCallOpenOpId = mBcConnector.startTypicalTask(ApiCallOpenAppTask.class, intent, new Listeners.IListener<Bundle>() {
				@Override
				public void handle(@Nullable Bundle result) {
					// Cleared first so onDestroy does not cancel a task that has already finished.
					mApiCallOpenOpId = null;
					if (mIsDestroyed) {
						return;
					}
					// A null result skips the handler, so checkActionShowing is not run.
					if (result == null)
						return; // ignore
					boolean apiCallSuccess = result.getBoolean("apiCallSuccess", false);
					// Only a successful call moves the timestamp, so a failure is retried at the
					// next creation. The message is saved either way.
					if (apiCallSuccess)
                        getAppAgent().setLastTimeApiOpenAppCalled(curTime);
					String message = result.getString("message");
					String action = result.getString("action");
					String href = result.getString("href");
                    getAppAgent().saveServerMessage(message, action, href);
                    handler.handle();
				}
			});
		} else
            handler.handle();
	}

    // //////////////////////////
    // Service contact us stuff
    // /////////////////////////
    private Listeners.IListenerVoid mBottomTextClickHandler;
    private boolean mIsBottomTextShown;

    /**
     * Shows the stored server message at most once while it stays displayed. The controller fills
     * a detached TextView, whose text becomes the dialog message, and may return a handler for the
     * OK button.
     */
    private void checkActionShowing() {
        if (!mIsBottomTextShown) {
            final String message = getAppAgent().getServerMessageMessage();
            String action = getAppAgent().getServerMessageAction();
            String href = getAppAgent().getServerMessageHref();
            if (message != null && !"".equals(message)) {
                TextView bottomText = new TextView(this);
                IMessageController messageController = getMessageControllerByAction(action, href);
                if (null != messageController) {
                    mBottomTextClickHandler = messageController.fillBottomArea(bottomText, this, message, getAppAgent());
                    mIsBottomTextShown = messageController.isDisplayed();
                } else {
                    mIsBottomTextShown = false; // unknown action is like "none"
                }
                if (mIsBottomTextShown) {
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setMessage(bottomText.getText());
                    b.setPositiveButton(R.string.dialog_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mBottomTextClickHandler != null)
                                mBottomTextClickHandler.handle();
                        }
                    });
                    b.setNegativeButton(R.string.dialog_Cancel, null);
                    b.show();
                }
            }
        }
    }

    @Nullable
    private IMessageController getMessageControllerByAction(@Nullable String action, @Nullable String href) {
        // "update" gives the market controller. "link" and "link_close" need an href, else a
        // no-action controller; "link_close" also clears the message when used. "none" gives no
        // action, and any other value returns null.
        return ("update".equals(action))? new MessageControllers.MessageControllerMarket()
                : ("link".equals(action)) ? href != null? new MessageControllers.MessageControllerLink(href)
                                                        : new MessageControllers.MessageControllerNoAction()
                : ("link_close".equals(action)) ? href != null
                ? new MessageControllers.MessageControllerLinkAndCallback(href, new Listeners.IListenerVoid() {
                @Override
                public void handle() {
                    hideBottomAndClearAction();
                }
            }) : new MessageControllers.MessageControllerNoAction()
                : ("none".equals(action)) ? new MessageControllers.MessageControllerNoAction() : null;
    }




    /**
     * Clears the saved server message so it is not shown again, hides the contact view if the
     * layout has one, and drops the OK handler.
     */
    private void hideBottomAndClearAction() {
        getAppAgent().saveServerMessage(null, null, null);
        View bottomText = findViewById(R.id.main_contactUs);
        if(null != bottomText) {
            bottomText.setVisibility(View.GONE);
        }
        mIsBottomTextShown = false;
        mBottomTextClickHandler = null;
    }
}
