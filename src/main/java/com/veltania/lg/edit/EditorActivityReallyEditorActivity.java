/*
 * Runs the guide editor screen, building the editor model in the background and wrapping it in an
 * editing mode. Before building, it may copy the chosen guide through a bound operation service.
 * The background build sets the opened id, the copied id and the delete-if-unmodified flag. finish
 * later reads these to remove an untouched copy or new guide and to record which guide was last
 * edited. Copying and cancelling share the bound-service state under the activity's lock, so a
 * cancel either unbinds a running copy or stops a later one from binding.
 */
package com.veltania.lg.edit;

import android.content.Intent;
import android.os.Bundle;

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
import com.veltania.tools.errors.OutOfMemoryException;

import javax.annotation.Nullable;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.bcops.BcConnector;
import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.events.Listeners.IListener;
import org.valterio.tool.events.Listeners.IListenerLong;
import org.valterio.tool.log.Log;

public class EditorActivityReallyEditorActivity extends GuideActivity {

  /**
   * 6 * 3,600,000 ms is 21,600,000 ms, which is six hours.
   */
  private static final long APIOPENAPP_INTERVAL = 6 * 3600000;

  private final static String IL_MUSTCOPY = "mustCopy";
  private final static String IL_SHOWVARIANTS = "showVariants";

  private IMode mMode;

  private BcConnector mBcConnector;

  private long mOpenedLgId;
  /**
   * -1 until a copy has been attempted; after that, the copy's id, or the original id if the copy
   * failed.
   */
  private long mCopiedLgId = -1;

  private boolean mShowVariants;
  private boolean mMustCopy;

  /**
   * True when the edited guide is a fresh copy or a new guide; finish deletes it if nothing was
   * changed.
   */
  private boolean mDeleteIfNotModified;

  private boolean mIsDestroyed;

  public static void addParamsToIntent(Intent intent, boolean mustCopy, boolean showVariants){
    intent.putExtra(IL_MUSTCOPY, mustCopy);
    intent.putExtra(IL_SHOWVARIANTS,showVariants);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initActionBar(true, true, false, true);
    final Intent intent = getIntent();
    // With no extras at all, the editor copies by default and hides variants; with extras, absent
    // keys mean no copy and no variants.
    if ((intent != null) && (intent.getExtras() != null)) {
      mMustCopy = intent.getExtras().getBoolean(IL_MUSTCOPY, false);
      mShowVariants = intent.getExtras().getBoolean(IL_SHOWVARIANTS, false);
    } else {
      mMustCopy = true;
      mShowVariants = false;
    }

    mBcConnector = new BcConnector(this);
  }

  @Override
  protected void onDestroy() {
    if (mBcConnector != null) {
      mBcConnector.destroy();
      mBcConnector = null;
    }

    mIsDestroyed = true;

    super.onDestroy();

    mMode = null;
  }

  @Override
  public void finish() {
    final long lgId;
    // An untouched copy or new guide is deleted in the background with an empty result listener,
    // and the originally opened id is recorded as last edited. When there is no mode yet, the
    // copy's id is the one deleted.
    if (mDeleteIfNotModified && ((mMode == null) || !mMode.isModified())) {
      final long lgIdToDelete;
      if (mMode == null) {
        lgIdToDelete = mCopiedLgId;
      } else {
        lgIdToDelete = mMode.getLgId();
      }

      final Intent intent = DeleteTask.createIntent(lgIdToDelete);

      mBcConnector.startTypicalTask(DeleteTask.class,
              intent,
              new IListener<Bundle>() {
                @Override
                public void handle(@Nullable Bundle data) {
                }
              });
      lgId = mOpenedLgId;
    } else {
      // Otherwise the last-edited id is the mode's guide, or else a copy id above 0, or else the
      // opened id.
      if (mMode != null) {
        lgId = mMode.getLgId();
      } else {
        if (mCopiedLgId > 0) {
          lgId = mCopiedLgId;
        } else {
          lgId = mOpenedLgId;
        }
      }
    }

    super.finish();

    saveLastOpened(lgId);
  }

  @Override
  protected void onForward(long lgId) {
    final Intent newIntent = new Intent(this,PlayerActivity.class);
    GuideActivity.addParamsToIntent(newIntent,lgId,false);
    PlayerActivity.addParamsToIntent(newIntent,false);
    // Opens the player on the given guide with request code 1.
    startActivityForResult(newIntent, 1);
  }

/*
Creating guide
 */

  private boolean mIsCreatingLgGuideCancelled;
  private boolean mIsBound;
  private OpServiceConnection mSc;

  @Override
  protected void cancelCreatingLgGuide() {
    // Uses the same lock as copyLg's binding: a running copy is cancelled and unbound, and the
    // flag stops copyLg from binding if it has not bound yet.
    synchronized (this){
      if (mIsBound){
        mSc.cancelOp();
        mSc.release();
        unbindService(mSc);
        mIsBound = false;
      }
      mIsCreatingLgGuideCancelled = true;
    }
  }

  @Override
  protected Object createGuideInBg(long lgId, ICancelledInfo ci)
          throws OutOfMemoryException{
    final int width = getResources().getDisplayMetrics().widthPixels;
    final int height = getResources().getDisplayMetrics().heightPixels;
    final IBlockGuideStorage db = getAppAgent().getDbStorage();
    if (lgId > 0){
      // An id that is no longer in storage becomes -1 and is treated like a new guide.
      if (!db.isLgExists(lgId)){
        lgId = -1;
      }
    }

    mOpenedLgId = lgId;
    // Example: opening guide 7 with copying on, a copy returning 12 sets lgId to 12, sets the
    // delete flag, and sets mCopiedLgId to 12. A failed copy leaves 7, no flag, and mCopiedLgId 7.
    // Without copying, only a new guide (id at or below 0) is marked for deletion.
    if (mMustCopy && (lgId > 0)) {
      final Long copiedLgId = copyLg(lgId);
      if ((copiedLgId != null) && (copiedLgId > 0)){
        lgId = copiedLgId;
      }
      // After copying, lgId is the copy's id, or the original if the copy failed; only a copy is
      // marked for deletion.
      mDeleteIfNotModified = lgId != mOpenedLgId;
      mCopiedLgId = lgId;
    } else {
      mDeleteIfNotModified = lgId <= 0;
    }

    // The guide about to be edited is recorded as last edited before building starts.
    saveLastOpened(lgId);

    final IEditorLgGuide result;
    // A cancel before building returns null, and one during building surfaces as
    // CancelledException and also returns null. A low-memory error is rethrown as the checked
    // OutOfMemoryException.
    if (ci.isCancelled()) {
      result = null;
    } else {
      try {
        result = new EditorLgGuide(getAppAgent().getDbStorage(),
                getAppAgent(),
                mBcConnector,
                lgId, AppValues.BLOCK_SIZE_EDIT, width, height, ci);
      } catch (CancelledException e) {
        return null; //check cancelled
      } catch (OutOfMemoryError e){
        throw new OutOfMemoryException("Cant create EditorLgGuide",e);
      }
    }

    return result;
  }

  @Override
  protected IMode createMode(Object lgGuide, IListenerLong forwardListener) {
    final IBcConnector connector = mBcConnector;
    // A mode is made only for an editor guide while the connector exists, that is, before
    // onDestroy. Variants are offered only when an existing guide was opened.
    if ((lgGuide instanceof IEditorLgGuide) &&
            (connector != null)) {
      mMode = new ModeEditor(this,
              (IEditorLgGuide) lgGuide,
              getAppAgent(),
              forwardListener,
              findViewById(R.id.screen_editor),
              getAppAgent(),
              mShowVariants && (mOpenedLgId > 0),
              mDeleteIfNotModified,
              connector);

      return mMode;
    } else {
      return null;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.screen_editor);
  }

  private void saveLastOpened(long lgId) {
    getAppAgent().setLastEditedLgId(lgId);
  }

  /*
  Copying
   */
  private Long copyLg(long lgId) {
    // The copy operation is started first; the lock then checks for a cancel before binding to the
    // service that reports the result.
    final String opId = getAppAgent().callCopyLgTask(lgId);

    synchronized (this){
      if (mIsCreatingLgGuideCancelled) {
        return null;
      }

      mSc = new OpServiceConnection(opId,null);

      final Intent bindIntent = new Intent(this, LgOpService.class);
      bindService(bindIntent, mSc, BIND_AUTO_CREATE);
      mIsBound = true;
    }

    // Polls every 500 ms, waiting on the current thread's monitor, until the connection has a
    // result or is cancelled. An interrupt is logged and the result is read anyway.
    final Thread t = Thread.currentThread();
    try {
      while (!mSc.hasResult() && !mSc.isCancelled()) {
        synchronized (t) {
          t.wait(500);
        }
      }
    } catch (InterruptedException e) {
      Log.w("Copying was interrupted");
    }

    // The operation's result is cast to Long; createGuideInBg treats null or a non-positive id as
    // a failed copy.
    final Long result = (Long) mSc.getResult();

    synchronized (this) {

      // Unbinds only if cancelCreatingLgGuide has not already done so.
      if (mIsBound){
        mSc.release();
        unbindService(mSc);
        mIsBound = false;
      }
    }

    mSc = null;

    return result;
  }
}
