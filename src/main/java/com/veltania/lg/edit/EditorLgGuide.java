/*
 * Edits one stored picture as a history of drawing actions, keeping a rendered main canvas plus up
 * to three in-memory blocks of that history: the newest actions in the work block, the range just
 * before it in the saving block, and an earlier range in the previous block. startAction shows an
 * action live through a drawer on the combined view, and commitLastAction draws it into the main
 * canvas. undo and redo move actions between the blocks and a redo stack. save folds the work
 * block into the saving block and writes it out in an AsyncTask, after which earlier ranges are
 * loaded in the background and merged as undo reaches them. The mIsSavingLoading flag guards this
 * shared state while a task runs, and START_SAVING and END_SAVING events bracket each task.
 */
package com.veltania.lg.edit;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.veltania.lg.app.AppAgent;
import com.veltania.lg.app.drawers.DrawersManager;
import com.veltania.lg.app.drawers.IDrawer;
import com.veltania.lg.app.graphics.ActionCombyCanvas;
import com.veltania.lg.app.graphics.BitmapCanvas;
import com.veltania.lg.app.graphics.DrawerCanvas;
import com.veltania.lg.app.graphics.IBitmapCanvas;
import com.veltania.lg.app.graphics.ILGCanvas;
import com.veltania.lg.app.graphics.ScaleCanvasTool;
import com.veltania.lg.app.progress.CancelledException;
import com.veltania.lg.app.storage.ActionsBlock;
import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.DbLg;
import com.veltania.lg.app.storage.IBlockGuideStorage;
import com.veltania.lg.app.storage.ILg;
import com.veltania.lg.app.storage.model.IAction;
import com.veltania.lg.download.DeleteTask;
import com.veltania.tools.errors.OutOfMemoryException;
import com.veltania.tools.events.Dispatchers;
import com.veltania.tools.events.EvVoid;
import com.veltania.tools.events.EventDispatcherNL;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.IBcConnector;
import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.log.Log;

public class EditorLgGuide extends EventDispatcherNL<EvVoid> implements IEditorLgGuide {

    /**
     * Combined view returned by getCurrentView: the main canvas with the drawer of the uncommitted
     * action on top.
     */
    private final @Nonnull ActionCombyCanvas mCombyCanvas = new ActionCombyCanvas();

    private BitmapCanvas mMainCanvas;
    private int mDefWidth;
    private int mDefHeight;

    /**
     * Maximum number of actions per loaded block; every range read from storage spans at most this
     * many, ending where the following block begins.
     */
    private int mBlockSize;

    private DbLg mLg;
    private IBlockGuideStorage mStorage;
    private AppAgent mAgent;
    private IBcConnector mBcConnector;

    /**
     * Newest actions, ending at mActionsNumber; undo takes from here first.
     */
    private @Nullable ActionsBlock mWorkBlock;
    /**
     * Range just before the work block; save appends the work block into it and writes it to
     * storage, and undo falls back to it when the work block is empty.
     */
    private ActionsBlock mSavingBlock;
    /**
     * Range just before the saving block, loaded in the background; switchBlocks merges it into
     * the saving block.
     */
    private ActionsBlock mPrevBlock;

    /**
     * Started but not yet committed action: it is already in the work block but is drawn only by
     * mLastDrawer, not on the main canvas.
     */
    private IAction mLastAction;
    /**
     * Count of all actions in the history, including the uncommitted one, so it is also the index
     * after the newest action.
     */
    private int mActionsNumber;

    /**
     * Redo stack; redo takes from the end and any new startAction clears it.
     */
    private List<IAction> mCancelledActions;

    private DrawersManager mDrawersManager;
    private IDrawer mLastDrawer;

    private DrawerCanvas mDrawerCanvas = new DrawerCanvas();

    private String mWorkId;

    private AsyncTask<?, ?, ?> mAsyncTask;
    /**
     * Set by commit and undo and cleared by save; save does nothing while it is false.
     */
    private boolean mIsModified;
    /**
     * True while a save or previous-block load task owns the blocks; undo from the saving block
     * and new saves wait until it is cleared.
     */
    private boolean mIsSavingLoading;
    /**
     * Set when destroy runs during a task, so the saving block is destroyed in cleanUpAfterWork
     * rather than while the task still uses it.
     */
    private boolean mShouldRecycleSavingBlockAfterSaving;

    /**
     * Creates a new stored record when lgId is zero or negative, then loads it; ci is checked
     * before and after loading, and a cancel after loading destroys what was built before
     * CancelledException is thrown.
     */
    public EditorLgGuide(IBlockGuideStorage storage,
                         AppAgent agent,
                         IBcConnector bcConnector,
                         long lgId,
                         int blockSize,
                         int defWidth,
                         int defHeight,
                         ICancelledInfo ci) throws CancelledException, OutOfMemoryException {

        mCancelledActions = new ArrayList<IAction>();
        mStorage = storage;
        mAgent = agent;
        mBcConnector = bcConnector;

        mDefWidth = defWidth;
        mDefHeight = defHeight;

        mBlockSize = blockSize;

        if (lgId <= 0) {
            lgId = create();
        }

        if (ci != null && ci.isCancelled()) {
            throw new CancelledException("Constructor was cancelled: ", getClass());
        }
        reset(lgId, ci);
        if (ci != null && ci.isCancelled()) {
            destroy();
            throw new CancelledException("Constructor was cancelled: ", getClass());
        }
    }

    @Override
    protected Class<?> getParamClass() {
        return EvVoid.class;
    }

    /**
     * Releases blocks, canvas, task and drawers. While a task is using the saving block, only the
     * deferral flag is set, and cleanUpAfterWork destroys that block later.
     */
    @Override
    public void destroy() {
        if (mWorkBlock != null) {
            mWorkBlock.destroy();
        }
        if (mSavingBlock != null) {
            if (mIsSavingLoading) {
                mShouldRecycleSavingBlockAfterSaving = true;
            } else {
                mSavingBlock.destroy();
            }
        }
        if (mPrevBlock != null) {
            mPrevBlock.destroy();
        }
        if (mMainCanvas != null) {
            mMainCanvas.recycle();
            mMainCanvas = null;
        }
        if (mAsyncTask != null) {
            // cancel(false) does not interrupt the worker thread; the task's isCancelled turns
            // true and onCancelled runs instead of onPostExecute.
            mAsyncTask.cancel(false);
        }
        if (mDrawersManager != null) {
            mDrawersManager.destroy();
            mDrawersManager = null;
        }
    }

    /**
     * The old id is read before reset replaces mLg, so DeleteTask removes the previous record and
     * not the new one. If loading runs out of memory, the editor is destroyed and requireKilling
     * is called on the app killer.
     */
    @Override
    public void createNew(boolean deleteOld, int newDefWidth, int newDefHeight, ICancelledInfo ci) {
        mDefWidth = newDefWidth;
        mDefHeight = newDefHeight;
        long oldId = mLg.getLgId();
        long lgId = create();
        try {
            reset(lgId, ci);
        } catch (OutOfMemoryException e) {
            destroy();
            mAgent.getAppKiller().requireKilling();
        }
        if (deleteOld) {
            mBcConnector.startTypicalTask(DeleteTask.class, DeleteTask.createIntent(oldId), null);
        }
    }

    @Override
    public ILg getLg() {
        return mLg;
    }

    @Override
    public ILGCanvas getCurrentView() {
        return mCombyCanvas;
    }

    @Override
    public void startAction(@Nonnull IAction action) {
        startAction(action, true);
    }

    /**
     * Draws the pending action into the main canvas through its drawer, then removes the live
     * drawer from the combined view. The drawer is looked up again only when mLastDrawer has been
     * cleared. Does nothing when no action is pending.
     */
    @Override
    public void commitLastAction() {
        if (mLastAction != null) {
            mLastDrawer = mLastDrawer == null ? mDrawersManager.getActionDrawer(mLastAction) : mLastDrawer;
            mDrawerCanvas.setDrawer(mLastDrawer);

            mMainCanvas.appendLGCanvas(mDrawerCanvas);
            mCombyCanvas.setActionDrawer(null);

            mLastAction.resetCache();
            mLastAction = null;
            mIsModified = true;
        }
    }

    @Override
    public void clearRedo() {
        mCancelledActions.clear();
    }

    /**
     * Counts every action, including those held only in storage; compare isUndoableImmediately.
     */
    @Override
    public boolean isUndoable() {
        return mActionsNumber > 0;
    }

    @Override
    public boolean isRedoable() {
        return mCancelledActions.size() > 0;
    }

    /**
     * True when undo can act right now: the work block has an action, or the saving block has one
     * and no task is using it. Example: empty work block, saving block with 3 actions and a save
     * running gives false.
     */
    @Override
    public boolean isUndoableImmediately() {
        return mWorkBlock != null && (mWorkBlock.getActionsNumber() > 0 ||
                (!mIsSavingLoading && mSavingBlock != null && mSavingBlock.getActionsNumber() > 0));
    }

    /**
     * Replays the most recently undone action without clearing the rest of the redo stack, and
     * commits it at once so it lands on the main canvas.
     */
    @Override
    public void redo() {
        if (isRedoable() ) {
            IAction action = mCancelledActions.remove(mCancelledActions.size() - 1);
            assert action != null;
            startAction(action, false);
            commitLastAction();
        }
    }

    /**
     * Removes the newest in-memory action and rebuilds the main canvas from the work block,
     * because a drawn bitmap cannot be reversed. Does nothing when isUndoableImmediately is false;
     * running out of memory destroys the editor.
     */
    @Override
    public void undo(boolean withRedo) {
        if (isUndoableImmediately()) {
            ActionsBlock workBlock = mWorkBlock;
            assert workBlock != null;
            IAction action;
            try {
                mIsModified = true;
                if (workBlock.getActionsNumber() > 0) {
                    action = workBlock.removeLast();
                } else {
                    ActionsBlock savingBlock = mSavingBlock;
                    assert savingBlock != null;
                    action = savingBlock.removeLast();
                    // Example: an empty work block starting at 150 and a saving block [50,150).
                    // Action 149 is removed, leaving [50,149), and the new empty work block starts
                    // at 149 on that block's end canvas.
                    int ind = workBlock.getIndexOfFirst() - 1;
                    workBlock.destroy();
                    workBlock = new ActionsBlock(ind, ActionsBlock.createEndCanvas(
                            savingBlock, mLg.getWidth(), mLg.getHeight(), mDefWidth, mDefHeight));
                    mWorkBlock = workBlock;
                    // Once the saving block is drained, the previous block is merged in and an
                    // earlier range is requested.
                    if (savingBlock.getActionsNumber() == 0) {
                        switchBlocks();
                    }
                }
            } catch (OutOfMemoryException e) {
                destroy();
                return;
            }
            try {
                // With withRedo false, the undone action is dropped for good.
                if (withRedo) {
                    mCancelledActions.add(action);
                }
                mMainCanvas.recycle();
                mMainCanvas = ActionsBlock.createEndCanvas(workBlock, mLg.getWidth(), mLg.getHeight(),
                        mDefWidth, mDefHeight);
                mCombyCanvas.setMain(mMainCanvas);
                mLastAction = null;
                mLastDrawer = null;
                mCombyCanvas.setActionDrawer(null);
                // mLastAction is cleared even when it was the undone action, so a later commit
                // will not draw it.
                mActionsNumber--;
            } catch (OutOfMemoryException e) {
                destroy();
            }
        }
    }

    /**
     * Runs only when there are changes, no task is active and both blocks exist. The work block is
     * appended to the saving block on this thread, a fresh work block takes over, and the saving
     * block is written in the background. END_SAVING follows either way, and a successful result
     * becomes the new saving block before the previous block is checked.
     */
    @Override
    public void save() {
        final ActionsBlock fWorkBlock = mWorkBlock;
        final ActionsBlock fSavingBlock = mSavingBlock;
        if (!mIsSavingLoading && mIsModified && fSavingBlock != null && fWorkBlock != null) {
            try {
                mIsSavingLoading = true;
                // Cleared up front so that edits made during the save mark the editor modified
                // again.
                mIsModified = false;
                dispatchEvent(Dispatchers.castToNonnull(Events.START_SAVING), EvVoid.VOID);
                fSavingBlock.appendBlock(fWorkBlock);
                fWorkBlock.destroy();
                final IAction fLastAction = mLastAction;
                ActionsBlock newWorkBlock;
                // The uncommitted action must stay editable, so it moves out of the saving block
                // into a new work block. That block starts one index earlier on a copy of the main
                // canvas, which does not contain the action yet. Example: mActionsNumber 120 gives
                // a work block starting at 119 that holds just that action.
                if (fLastAction != null) {
                    newWorkBlock = new ActionsBlock(mActionsNumber - 1,
                            createStartCanvasForLastAction(mLg.getWidth(), mLg.getHeight(), mDefWidth, mDefHeight));
                    mWorkBlock = newWorkBlock;
                    fSavingBlock.removeLast();
                    newWorkBlock.addAction(fLastAction);
                } else {
                    // Otherwise the new empty work block starts at mActionsNumber, on the saving
                    // block's end canvas.
                    newWorkBlock = new ActionsBlock(mActionsNumber,
                            ActionsBlock.createEndCanvas(fSavingBlock, mLg.getWidth(), mLg.getHeight(), mDefWidth, mDefHeight));
                    mWorkBlock = newWorkBlock;
                }
            } catch (OutOfMemoryException e) {
                destroy();
                mIsSavingLoading = false;
                return;
            }
            // Registers the background work with the app killer; cleanUpAfterWork unregisters it
            // by this id.
            mWorkId = mAgent.getAppKiller().registerWork();

            Async<ActionsBlock, Void, ActionsBlock> task = new Async<ActionsBlock, Void, ActionsBlock>() {
                @Override
                protected ActionsBlock doInBackground(ActionsBlock... params) {
                    ActionsBlock block = params[0];
                    if (block == null) {
                        Log.w(getClass(), "Saving block must not be null");
                        block = null;
                    } else {
                        // If the storage cannot be opened, the task returns null and the saving
                        // block is left as it is.
                        try {
                            mStorage.open();
                        } catch (Throwable e) {
                            Log.w(getClass(), "Can't open storage for saving block", e);
                            return null;
                        }
                        try {
                            mStorage.saveLastActions(mLg.getLgId(), block, mBlockSize,
                                    mLg.getWidth(), mLg.getHeight(), mDefWidth, mDefHeight);
                            // If the task was cancelled during the write, the result is discarded;
                            // onCancelled then runs instead of onPostExecute.
                            if (isCancelled()) {
                                block = null;
                                mStorage.close();
                            } else {
                                // A block left with no actions after saving is replaced by up to
                                // mBlockSize actions read back from storage, ending at its index
                                // after last. Example: index 250 and block size 100 read
                                // [150,250); index 40 reads [0,40).
                                if (block.getActionsNumber() == 0) {
                                    int inAfterLast = block.getIndexAfterLast();
                                    int inInd = Math.max(inAfterLast - mBlockSize, 0);
                                    block.destroy();
                                    block = getActionBlock(mLg.getLgId(), inInd, inAfterLast, this);
                                }
                                mStorage.close();
                            }
                        } catch (Throwable e) {
                            mStorage.close();
                            Log.w(getClass(), "Can't save block", e);
                            block = null;
                        }
                    }
                    return block;
                }

                @Override
                protected void onCancelled(ActionsBlock param) {
                    cleanUpAfterWork();
                    super.onCancelled(param);
                }

                @Override
                protected void onPostExecute(ActionsBlock param) {
                    cleanUpAfterWork();

                    // Skipped if the flag has been cleared elsewhere, such as by reset. A null
                    // result keeps the current saving block.
                    if (mIsSavingLoading) {
                        mIsSavingLoading = false;
                        if (param == null) {
                            dispatchEvent(Dispatchers.castToNonnull(Events.END_SAVING), EvVoid.VOID);
                        } else {
                            mSavingBlock = param;
                            dispatchEvent(Dispatchers.castToNonnull(Events.END_SAVING), EvVoid.VOID);
                            loadPrevBlock();
                        }
                    }
                }
            };
            mAsyncTask = task;
            task.execute(mSavingBlock);
        }
    }

    @Override
    public boolean isSaving() {
        return mIsSavingLoading;
    }

    private void startAction(@Nonnull IAction action, boolean clearRedo) {

        final ActionsBlock workBlock = mWorkBlock;
        if (workBlock != null) {
            commitLastAction();
            mLastAction = action;
            mLastDrawer = mDrawersManager.getActionDrawer(action);
            workBlock.addAction(action);
            mCombyCanvas.setActionDrawer(mLastDrawer);
            mActionsNumber++;
            if (clearRedo) {
                clearRedo();
            }
        }
    }

    /**
     * Starts a background load of the range just before the saving block, unless the previous
     * block already ends where the saving block begins or the saving block starts at index 0. A
     * stale previous block is destroyed first. When the load finishes and nothing can be undone
     * immediately, switchBlocks merges the result and asks for the next earlier range.
     */
    private void loadPrevBlock() {
        if ((mPrevBlock == null || mPrevBlock.getIndexAfterLast() != mSavingBlock.getIndexOfFirst())
                && mSavingBlock.getIndexOfFirst() != 0) {

            if (mPrevBlock != null) {
                mPrevBlock.destroy();
                mPrevBlock = null;
            }

            if (mSavingBlock.getIndexOfFirst() == 0) {
                mPrevBlock = new ActionsBlock(0, null);
            } else {
                mIsSavingLoading = true;
                dispatchEvent(Dispatchers.castToNonnull(Events.START_SAVING), EvVoid.VOID);

                int indAfterLast = mSavingBlock.getIndexOfFirst();
                // Example: a saving block starting at 150 with block size 100 loads [50,150).
                final int inInd = Math.max(indAfterLast - mBlockSize, 0);
                mWorkId = mAgent.getAppKiller().registerWork();

                Async<Integer, Void, ActionsBlock> task = new Async<Integer, Void, ActionsBlock>() {
                    @Override
                    protected ActionsBlock doInBackground(Integer... params) {
                        ActionsBlock block;
                        try {
                            int inInd = params[0];
                            int indAfterLast = params[1];
                            block = getActionBlock(mLg.getLgId(), inInd, indAfterLast, this);
                        } catch (Throwable e) {
                            Log.w(getClass(), "Can't load Prev block", e);
                            block = null;
                        }
                        return block;
                    }

                    @Override
                    protected void onCancelled(ActionsBlock param) {
                        cleanUpAfterWork();
                        super.onCancelled(param);
                    }

                    @Override
                    protected void onPostExecute(ActionsBlock param) {
                        cleanUpAfterWork();

                        if (mIsSavingLoading) {
                            mIsSavingLoading = false;
                            if (mShouldRecycleSavingBlockAfterSaving) {
                                mSavingBlock.destroy();
                                mShouldRecycleSavingBlockAfterSaving = false;
                            }
                            if (param == null) {
                                dispatchEvent(Dispatchers.castToNonnull(Events.END_SAVING), EvVoid.VOID);
                            } else {
                                mPrevBlock = param;
                                dispatchEvent(Dispatchers.castToNonnull(Events.END_SAVING), EvVoid.VOID);
                                if (!isUndoableImmediately()) {
                                    switchBlocks();
                                }
                            }
                        }
                    }
                };
                mAsyncTask = task;
                task.execute(inInd, indAfterLast);
            }
        }
    }

    /**
     * Copies the current main canvas onto a new empty canvas sized from the picture and device
     * dimensions. save uses it as the start state of a work block that holds the uncommitted
     * action.
     */
    @Nonnull
    public IBitmapCanvas createStartCanvasForLastAction(int lgWidth, int lgHeight,
                                       int deviceWidth, int deviceHeight) throws OutOfMemoryException {
        BitmapCanvas bc = ScaleCanvasTool.createEmptyCanvas(lgWidth, lgHeight, deviceWidth, deviceHeight);
        bc.appendLGCanvas(mMainCanvas);
        return bc;
    }

    /**
     * Merges the previous block in front of the saving block so undo can continue into it, then
     * requests the next earlier range. Without a previous block, it only makes the request.
     */
    private void switchBlocks() {
        if (mPrevBlock != null && mSavingBlock != null ) {
            mPrevBlock.appendBlock(mSavingBlock);
            mSavingBlock.destroy();
            mSavingBlock = mPrevBlock;
            mPrevBlock = null;
        }
        loadPrevBlock();
    }

    /**
     * Stores a new record whose internal addons are serialized from a DbLg built with id 0 and the
     * default size, and returns the id that storage assigns.
     */
    private long create() {
        ByteBuffer bb = new ByteBuffer();
        DbLg lg = new DbLg(0, mDefWidth, mDefHeight);
        lg.appendInternalAddons(bb);
        long lgId = mStorage.createLg(bb.getBytes());
        mStorage.setLgParams(lgId, null, false);
        return lgId;
    }

    /**
     * Rebuilds all state for lgId. The picture size comes from stored internal addons, or from the
     * defaults when there are none, and the main canvas comes from the stored bitmap or starts
     * empty. Blocks load synchronously. Example: 250 actions with block size 100 give work
     * [150,250), saving [50,150) and previous [0,50).
     */
    private void reset(long lgId, ICancelledInfo ci) throws OutOfMemoryException {
        // destroy leaves the block fields set, hence the explicit nulling below.
        destroy();
        mWorkBlock = null;
        mSavingBlock = null;
        mPrevBlock = null;
        IBlockGuideStorage.LgData data = mStorage.getLgDataByLgId(lgId);
        mLg = data.internalAddons != null ? new DbLg(lgId, new String(data.internalAddons)) :
                new DbLg(lgId, mDefWidth, mDefHeight);

        mDrawersManager = DrawersManager.createDrawersManager(
                mLg.getWidth(), mLg.getHeight(), mDefWidth, mDefHeight);

        mActionsNumber = data.actionsNumber;
        int inInd = Math.max(mActionsNumber - mBlockSize, 0);
        ActionsBlock workBlock = getActionBlock(lgId, inInd, mActionsNumber, ci);
        mWorkBlock = workBlock;
        Bitmap bitmap = mStorage.getBitmapByLgId(lgId);
        if (bitmap == null) {
            mMainCanvas = ScaleCanvasTool.createEmptyCanvas(mLg.getWidth(), mLg.getHeight(), mDefWidth, mDefHeight);
        } else {
            mMainCanvas = ScaleCanvasTool.createCanvasByBitmap(bitmap, mLg);
        }
        mCombyCanvas.setMain(mMainCanvas);
        if (workBlock.getIndexOfFirst() > 0) {
            mSavingBlock = getActionBlock(lgId, Math.max(workBlock.getIndexOfFirst() - mBlockSize, 0), workBlock.getIndexOfFirst(), ci);
        } else {
            // With no earlier actions, the saving block is an empty block at index 0 with no
            // canvas, and there is no previous block.
            mSavingBlock = new ActionsBlock(0, null);
        }
        if (mSavingBlock.getIndexOfFirst() > 0) {
            mPrevBlock = getActionBlock(lgId, Math.max(mSavingBlock.getIndexOfFirst() - mBlockSize, 0), mSavingBlock.getIndexOfFirst(), ci);
        } else {
            mPrevBlock = null;
        }
        mIsModified = false;
        mIsSavingLoading = false;
    }

    /**
     * Every block read goes through here with the same fixed storage flags; ci lets the read
     * observe cancellation.
     */
    private ActionsBlock getActionBlock(long lgId, int inInd, int endInd, ICancelledInfo ci) {
        return mStorage.getActionBlock(lgId, inInd, endInd, true, true, false, ci);
    }

    /**
     * Base class for both background tasks. Each task implements ICancelledInfo through
     * AsyncTask.isCancelled, so it passes itself to getActionBlock.
     */
    abstract private class Async<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> implements ICancelledInfo {

        /**
         * Called from both onPostExecute and onCancelled: unregisters the work, forgets the task,
         * and performs any saving-block destroy that destroy deferred.
         */
        protected void cleanUpAfterWork() {
            mAgent.getAppKiller().unregisterWork(mWorkId);
            mWorkId = null;
            mAsyncTask = null;
            if (mShouldRecycleSavingBlockAfterSaving) {
                mSavingBlock.destroy();
                mShouldRecycleSavingBlockAfterSaving = false;
            }
        }
    }
}
