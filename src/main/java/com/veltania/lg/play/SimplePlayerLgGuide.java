/*
 * Plays back a stored list of drawing actions one at a time onto a bitmap canvas, keeping at most
 * two consecutive blocks of actions in memory: the current block and a prefetched next block. The
 * constructor loads both blocks synchronously. After that, each time playback crosses a block
 * boundary, the next block becomes current and a background task fetches the block that follows
 * it. Committed actions are drawn onto the main canvas, while setFrameIndex draws part of the
 * current action as an overlay; getCurrentView exposes both layers through one combined canvas.
 * recycle releases blocks, canvases and drawers and cancels any pending load, and reset reloads
 * the metadata and rewinds to the first action.
 */
package com.veltania.lg.play;

import android.graphics.Rect;

import com.veltania.lg.app.AppKiller;
import com.veltania.lg.app.drawers.DrawersManager;
import com.veltania.lg.app.drawers.IDrawer;
import com.veltania.lg.app.graphics.BitmapCanvas;
import com.veltania.lg.app.graphics.CombyCanvas;
import com.veltania.lg.app.graphics.DrawerCanvas;
import com.veltania.lg.app.graphics.IBitmapCanvas;
import com.veltania.lg.app.graphics.ILGCanvas;
import com.veltania.lg.app.graphics.ScaleCanvasTool;
import com.veltania.lg.app.progress.CancelledException;
import com.veltania.lg.app.progress.ProgressAsyncTask;
import com.veltania.lg.app.storage.ActionsBlock;
import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.DbLg;
import com.veltania.lg.app.storage.IBlockGuideStorage;
import com.veltania.lg.app.storage.model.IAction;
import com.veltania.tools.errors.OutOfMemoryException;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.log.Log;

public class SimplePlayerLgGuide implements IPlayerLgGuide{
    private IBlockGuideStorage mStorage;
    
    /**
     * Number of actions requested per block. A block can end earlier, so the next request always
     * starts at getIndexAfterLast rather than at a multiple of this size.
     */
    private int mBlockSize;
    private int mDeviceWidth, mDeviceHeight;
    
    /**
     * mActionsNumber is the total action count that isAfterLastAction and isTheLastBlock compare
     * against; mLength is only stored and returned.
     */
    private int mActionsNumber, mLength;
    private boolean mIsExternal;
    
    /**
     * Index of the next action to commit, from 0 up to mActionsNumber; every action before it is
     * already drawn on mMainCanvas.
     */
    private int mCurInd;
    /**
     * While playing, mCurBlock must contain mCurInd. Either block may be null while a background
     * load is pending, and then isReady reports false.
     */
    private ActionsBlock mCurBlock, mNextBlock;
    /**
     * Set while an Async task runs, so that no second load starts alongside it.
     */
    private boolean mIsNextBlockLoading = false;
    
    private DbLg mLg;
    private BitmapCanvas mMainCanvas;
    
    private DrawersManager mDrawersManager;
    /**
     * Drawer for the action at mCurInd. setFrameIndex creates and caches it, and moveToNextAction
     * reuses it; it is cleared once the action is committed or the main canvas is replaced.
     */
    private IDrawer mLastActionDrawer;
    
    /**
     * Returned by getCurrentView, so callers keep one object while the main and partial layers
     * inside it are swapped.
     */
    private CombyCanvas mCombyCanvas = new CombyCanvas(); 
    private DrawerCanvas mDrawerCanvas = new DrawerCanvas();
    
    private Async mAsyncTask;
    private AppKiller mKiller;
    
    private Rect mInvalidateRect;
    
    
    public SimplePlayerLgGuide(IBlockGuideStorage storage, long lgId, int blockSize, int deviceWidth, int deviceHeight,
                                                AppKiller killer, ICancelledInfo ci) throws CancelledException, OutOfMemoryException{
        mStorage = storage;
        mBlockSize = blockSize; 
        
        mDeviceWidth = deviceWidth;
        mDeviceHeight = deviceHeight;
        mKiller = killer;
        // Metadata is fetched before the first cancellation check, so a cancelled constructor
        // still pays for this read.
        IBlockGuideStorage.LgData data = mStorage.getLgDataByLgId(lgId);
        
        if (ci.isCancelled())
            throw new CancelledException("Constructor was cancelled: ", getClass());
       
        mLg = new DbLg(lgId, new String(data.internalAddons));
        mDrawersManager = DrawersManager.createDrawersManager(mLg.getWidth(), mLg.getHeight(), mDeviceWidth, mDeviceHeight); 
        mActionsNumber = data.actionsNumber;
        mLength = data.length;
        mIsExternal = data.isExternal;
        
        int inInd = 0;
        mCurInd = 0;
        
        // The current block is requested with the first flag set to true, unlike every later block
        // request.
        mCurBlock = mStorage.getActionBlock(lgId, inInd, inInd + mBlockSize,
                                                                      true, false, false, ci);
        if (ci.isCancelled()){
            // recycle destroys the block that was already loaded before the exception leaves the
            // half-built object.
            recycle();
            throw new CancelledException("Constructor was cancelled: ", getClass());
        }
        
        // The next block starts where the current one actually ended; with mBlockSize 50 and a
        // current block covering 0 to 50, it requests 50 to 100.
        inInd = mCurBlock .getIndexAfterLast();
        mNextBlock = mStorage.getActionBlock(lgId, inInd, inInd + mBlockSize,
                                                                       false, false, false, ci);
        
        if (ci.isCancelled()){
            recycle();
            throw new CancelledException("Constructor was cancelled: ", getClass());
        }
        
        
        Log.i(getClass(), "Guide created: cur from " + mCurBlock.getIndexOfFirst() + " to " + mCurBlock.getIndexAfterLast()
                                               +  " next from " + mNextBlock.getIndexOfFirst() + " to " + mNextBlock.getIndexAfterLast());
        
        // The main canvas begins as a copy of the block's start canvas when the block has one,
        // otherwise as an empty canvas.
        setMainCanvasByBlock(mCurBlock);
        
    }
    
    @Override
    public int getActionsNumber(){
        return mActionsNumber;
    }
    
    @Override
    public ILGCanvas getCurrentView(){
        return mCombyCanvas;
    }
    
    @Override
    public int getLength(){
        return mLength;
    }
    
    @Override
    public IPlayerLg getLg(){
        return mLg;
    }
    
    @Override
    public boolean isExternal(){
        return mIsExternal;
    }
    
    @Override
    public int getCurInd(){
        return mCurInd;
    }
    
    @Override
    public boolean isReady(){
        return mCurBlock != null;
    }

    
    @Override
    public Rect getInvalidateRect(){
        return mInvalidateRect;
    }
    
    @Override
    public void recycle(){
        if (mAsyncTask != null)
            mAsyncTask.cancel(false);
        // The cancelled load posts no result, so a load started after this one must not wait for it.
        mIsNextBlockLoading = false;
        
        if (mCurBlock != null){
            mCurBlock.destroy();
            mCurBlock = null;
        }
        
        if (mNextBlock != null){
            mNextBlock.destroy();
            mNextBlock = null;
        }
        
        if (mMainCanvas != null){
            mMainCanvas.recycle();
            mMainCanvas = null;
            mCombyCanvas.setMain(null);
        }
        
        if (mDrawersManager != null){
            mDrawersManager.destroy();
            mDrawersManager = null;
        }
        
        mLastActionDrawer = null;
    }
    
    @Override
    public void reset(long lgId){
        recycle();
        
        mCombyCanvas.setMain(null);
        // recycle clears only the main layer, so the partial overlay of an unfinished action is
        // dropped here.
        mCombyCanvas.setPartial(null);
        
        // A DbLg is built with the old dimensions only to carry the new id into the metadata
        // lookup below, which then replaces it.
        if (mLg.getLgId() != lgId)
            mLg = new DbLg(lgId, mLg.getWidth(), mLg.getHeight());
        
        IBlockGuideStorage.LgData data = mStorage.getLgDataByLgId(mLg.getLgId());
        mLg = new DbLg(mLg.getLgId(), new String(data.internalAddons));
        mDrawersManager = DrawersManager.createDrawersManager(mLg.getWidth(), mLg.getHeight(), mDeviceWidth, mDeviceHeight); 
        mActionsNumber = data.actionsNumber;
        mLength = data.length;
        mIsExternal = data.isExternal;
        
        // After recycle mMainCanvas is null, so moveToFirstAction rebuilds the canvas and blocks
        // even when mCurInd is already 0.
        moveToFirstAction();
    }
    
    @Override
    public boolean moveToFirstAction(){
        boolean result = true;
        try{
            // When already at the first action, this does nothing and the current canvas and
            // blocks are kept, unless recycle has released them.
            if(mCurInd != 0 || mMainCanvas == null){
                
                mCurInd = 0;
                // Restarting at index 0 uses an empty canvas, not a block's start canvas.
                resetMainCanvas();
                if (mCurBlock == null || !mCurBlock.contains(mCurInd)){
                    if (mCurBlock != null){
                        mCurBlock.destroy();
                        mCurBlock = null;
                    }
                    // With no current block, the load starts at mCurInd (0), and onPostExecute
                    // installs the result as the current block. With zero actions nothing is
                    // loaded.
                    loadNextBlock();
                }
            }
        }catch (OutOfMemoryException e){
            // Running out of memory asks the killer to end the app and releases everything, so
            // isReady then reports false.
            mKiller.requireKilling();
            recycle();
            result = false;
        }
        
        return result;
    }
    
    @Override
    public void moveToNextAction(){
        // Does nothing once all actions are committed or while the current block is still loading.
        if (!isAfterLastAction() && mCurBlock != null){
            IAction action = mCurBlock.getActionByIndex(mCurInd);
            if (mLastActionDrawer == null)
                mLastActionDrawer = mDrawersManager.getActionDrawer(action);
            mDrawerCanvas.setDrawer(mLastActionDrawer);
            // Commits the action to the main canvas, so it stays visible for the rest of playback.
            mMainCanvas.appendLGCanvas(mDrawerCanvas);
            mInvalidateRect = mLastActionDrawer.getInvalidateRect();
            action.resetCache();
            mLastActionDrawer = null;
            
            // The overlay is cleared because the action is now part of the main canvas.
            mCombyCanvas.setPartial(null);
            
            mCurInd++;
            
            // If the prefetched block has not arrived, switchToNextBlock leaves mCurBlock null and
            // playback waits until onPostExecute installs the block.
            if (!isAfterLastAction() && !mCurBlock.contains(mCurInd))
                switchToNextBlock();
        }
    }
    
    @Override
    public boolean isAfterLastAction(){
        return mCurInd >= mActionsNumber;
    }
    
    @Override
    public int getCurrentActionLength(){
        // Reports 0 while no current block is loaded.
        int result = 0;
        if (mCurBlock != null){
            IAction action = mCurBlock.getActionByIndex(mCurInd);
            result = action.getLength();
        }
        return result;
    }

    @Override
    public void setFrameIndex(int frameIndex){
        if (mCurBlock != null){
            IAction action = mCurBlock.getActionByIndex(mCurInd);
            if (mLastActionDrawer == null)
                mLastActionDrawer = mDrawersManager.getActionDrawer(action);

            // Only the overlay is redrawn up to frameIndex; the main canvas is left unchanged
            // until moveToNextAction.
            mLastActionDrawer.setEndFrameNumber(frameIndex);
            mDrawerCanvas.setDrawer(mLastActionDrawer);
            mCombyCanvas.setPartial(mDrawerCanvas);
            mInvalidateRect = mLastActionDrawer.getInvalidateRect();
        }
    }
    
    @Override
    public void commitAddons(){
        // Serializes the addons back into the byte form that the constructor and reset read as a
        // string.
        ByteBuffer bb = new ByteBuffer();
        mLg.appendInternalAddons(bb);
        mStorage.setInternalAddons(mLg.getLgId(), bb.getBytes());
    }

    private void switchToNextBlock(){
        if (mCurBlock != null)
            mCurBlock.destroy();
        mCurBlock = mNextBlock;
        mNextBlock = null;
        
        Log.i(getClass(), "Switch blocks");
        loadNextBlock();
    }
    
    /**
     * True when the block reaches the total count. With 120 actions and mBlockSize 50, the block
     * covering 100 to 120 is the last one, and nothing is prefetched after it.
     */
    private boolean isTheLastBlock(ActionsBlock block){
        return block != null && block.getIndexAfterLast() == mActionsNumber;
    }
    
    
    private void resetMainCanvas() throws OutOfMemoryException{
        setMainCanvasByBlock(null);
    }
    
    private void setMainCanvasByBlock(ActionsBlock block) throws OutOfMemoryException{
        
        // The old canvas is detached from the combined canvas before it is recycled, so the view
        // never draws a recycled bitmap.
        if (mMainCanvas != null){
            mMainCanvas.recycle();
            mMainCanvas = null;
            mCombyCanvas.setMain(null);
        }
        
        IBitmapCanvas bc = block == null ? null : block.getStartCanvas();
        // A mutable copy keeps drawing from changing the block's own start canvas.
        if (bc != null)
            mMainCanvas = bc.getMutableCopy();
        else
            mMainCanvas = ScaleCanvasTool.createEmptyCanvas(mLg.getWidth(), mLg.getHeight(), mDeviceWidth, mDeviceHeight);
            
        mCombyCanvas.setMain(mMainCanvas);
        mLastActionDrawer = null;
    }

    private void loadNextBlock(){
        // Skips loading when a load is already running, playback has finished, or the current
        // block already reaches the end.
        if (!mIsNextBlockLoading && !isAfterLastAction() && !isTheLastBlock(mCurBlock)){
            mIsNextBlockLoading = true;
            if (mNextBlock != null){
                mNextBlock.destroy();
                mNextBlock = null;
            }
            
            long lgId = mLg.getLgId();
            
            // Start where the current block ends, so the loaded block follows it; with no current
            // block, start at the play position so the block that contains it is fetched.
            int start = mCurBlock == null ? mCurInd : mCurBlock.getIndexAfterLast();
            int end = start + mBlockSize;
            Log.i(getClass(), "Start load block from " + start  + " to " + end);
            // The task is kept so that recycle can cancel it.
            mAsyncTask = new Async();
            mAsyncTask.execute(lgId, (long) start, (long) end);
        }
    }
    
    private class Async extends ProgressAsyncTask<Long, ActionsBlock>{

        @Override
        protected ActionsBlock doInBackground(Long ... params){
            ActionsBlock actionBlock;
            // The work is registered with the killer for the duration of the storage read, and the
            // task passes itself as the cancellation info for that read.
            String workId = mKiller.registerWork();
            try{
                long lgId = params[0];
                
                int inInd = params[1].intValue();
                int endInd = params[2].intValue();
                actionBlock = mStorage.getActionBlock(lgId, inInd, endInd,
                                                                              false, false, false, this);
                mKiller.unregisterWork(workId);
            }catch (NullPointerException e) {
                mKiller.unregisterWork(workId);
                // A null result makes onPostExecute install nothing and start no further load.
                actionBlock = null;
            }
          
            
            return actionBlock;
        }        

        @Override
        protected void onCancelled(ActionsBlock result){
            // Neither the flag nor a newer task is cleared here: recycle, which cancels, has cleared
            // the flag, and a load started since then may hold both.
            if (mAsyncTask == this)
                mAsyncTask = null;
            super.onCancelled();        
        }

        @Override
        protected void onPostExecute(ActionsBlock result){
            mAsyncTask = null;
            // The flag is cleared first so that the loadNextBlock calls below can start another
            // load.
            mIsNextBlockLoading = false;
            
            if (result != null){
                Log.i(getClass(), "End Load Blocks from " + result.getIndexOfFirst() + " to " + result.getIndexAfterLast());
                if (mCurBlock == null){
                    // A result that does not cover the play position is discarded, and a new load
                    // starts from mCurInd.
                    if (result.contains(mCurInd))
                        mCurBlock = result;
                    else
                        result.destroy();
                    loadNextBlock();
                }else if (isTheLastBlock(mCurBlock)){
                    // The current block already reaches the end, so there is nothing to hold as a
                    // next block.
                    result.destroy();
                }else{
                    int ind = mCurBlock.getIndexAfterLast();
                    // The result must begin right after the current block. If it does not, for
                    // example because playback rewound during the load, it is discarded and the
                    // correct range is requested.
                    if (!result.contains(ind)){
                        result.destroy();
                        loadNextBlock();
                    }else
                        mNextBlock = result;
                }
            }
        }
    }
    

}
