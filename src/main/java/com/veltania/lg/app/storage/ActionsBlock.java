/*
 * Holds a run of drawing actions that have consecutive global indices starting at mIndOfFirst,
 * together with an optional bitmap of the canvas as it was before the first action.
 * createEndCanvas replays the actions on top of that bitmap to get the state after the last
 * action. extractBeginning splits off leading actions and moves this block's starting point
 * forward by rendering them. encode and decode turn the actions into ';'-terminated text and back
 * through ActionTypes.
 */
package com.veltania.lg.app.storage;

import com.veltania.lg.app.drawers.DrawersManager;
import com.veltania.lg.app.graphics.BitmapCanvas;
import com.veltania.lg.app.graphics.DrawerCanvas;
import com.veltania.lg.app.graphics.IBitmapCanvas;
import com.veltania.lg.app.graphics.ScaleCanvasTool;
import com.veltania.lg.app.storage.model.ActionTypes;
import com.veltania.lg.app.storage.model.IAction;
import com.veltania.tools.errors.OutOfMemoryException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.ICancelledInfo;

public class ActionsBlock {
    /**
     * The action at list position p has global index mIndOfFirst + p.
     */
    @Nonnull private List<IAction> mActions = new ArrayList<>();
    /**
     * Global index of the first action; it still marks the block's start when the list is empty.
     */
    private int mIndOfFirst;
    /**
     * Null means replay starts from an empty canvas; destroy recycles it.
     */
    @Nullable private IBitmapCanvas mStartCanvas;
    
    public ActionsBlock(int indOfFirst, @Nullable IBitmapCanvas startCanvas) {
        mIndOfFirst = indOfFirst;
        mStartCanvas = startCanvas;
    }

    public int getActionsNumber() {
        return mActions.size();
    }
    
    public int getIndexOfFirst() {
        return mIndOfFirst;
    }
    
    /**
     * Exclusive end: first index 10 with 5 actions gives 15.
     */
    public int getIndexAfterLast() {
        return mIndOfFirst + mActions.size();
    }

    @Nullable
    public IBitmapCanvas getStartCanvas() {
        return mStartCanvas;
    }
    
    /**
     * Keeps the first index and start canvas, so getIndexAfterLast falls back to getIndexOfFirst.
     */
    public void removeAll() {
        mActions.clear();
    }
    
    public void addAction(@Nonnull IAction action) {
        assert action != null;
        mActions.add(action);
    }
    
    @Nonnull
    public IAction removeLast() throws IndexOutOfBoundsException {
        // On an empty list the position is -1 and List.remove throws IndexOutOfBoundsException.
        IAction action = mActions.remove(mActions.size() - 1);
        assert action != null;
        return action;
    }

    /**
     * With first index 10 and three actions, 12 is contained but 9 and 13 are not.
     */
    public boolean contains(int index) {
        int pos = index - mIndOfFirst;
        return pos >= 0 && pos < mActions.size();
    }

    @Nonnull
    public IAction getActionByIndex(int index) throws IndexOutOfBoundsException {
        // Out-of-range indices are not checked here; List.get throws.
        int pos = index - mIndOfFirst;
        IAction action = mActions.get(pos);
        assert action != null;
        return action;
    }
    
    public void destroy() {
        if (mStartCanvas != null) {
            mStartCanvas.recycle();
            mStartCanvas = null;
        }

        mActions.clear();
    }

    /**
     * Builds the bitmap at lgWidth x lgHeight from the scaled start canvas or an empty canvas,
     * then draws every action in order; the block itself is not changed.
     */
    @Nonnull
    public static BitmapCanvas createEndCanvas(@Nonnull ActionsBlock ab, int lgWidth, int lgHeight,
        int deviceWidth, int deviceHeight) throws OutOfMemoryException {
        DrawersManager drawersManager = DrawersManager.createDrawersManager(lgWidth, lgHeight, deviceWidth,
            deviceHeight);

        DrawerCanvas drawerCanvas = new DrawerCanvas();

        BitmapCanvas bc;
        try {
            if (ab.mStartCanvas != null) {
                bc = ScaleCanvasTool.createCanvasByBitmapCanvas(ab.mStartCanvas, lgWidth, lgHeight);
            } else {
                bc = ScaleCanvasTool.createEmptyCanvas(lgWidth, lgHeight, deviceWidth, deviceHeight);
            }

            for (IAction action : ab.mActions) {
                assert action != null;
                // A single DrawerCanvas is reused, so each action's drawer must be set before its
                // append.
                drawerCanvas.setDrawer(drawersManager.getActionDrawer(action));
                bc.appendLGCanvas(drawerCanvas);

            }
        } finally {
            // The drawers are only needed during replay, so they are released before returning,
            // and when the replay fails.
            drawersManager.destroy();
        }
        
        return bc;
    }

    /**
     * Actions at or past block's first index are dropped before block's actions are appended, so
     * the incoming block overrides the overlap: this covering 0..9, block starting at 7 with 5
     * actions gives 0..11. block's first index must not be below this block's, or the list empties
     * and removeLast throws.
     */
    public void appendBlock(@Nonnull ActionsBlock block) {
        while (getIndexAfterLast() > block.mIndOfFirst) {
            removeLast();
        }

        for (IAction action : block.mActions) {
            assert action != null;
            addAction(action);
        }
        
    }

    /**
     * Moves up to blockSize leading actions into a new block that takes over the old start canvas.
     * This block's start canvas then becomes the rendered end of that part, so it still replays to
     * the same picture: 250 actions from 0 with blockSize 100 leaves this block starting at 100
     * with 150 actions.
     */
    @Nonnull
    public ActionsBlock extractBeginning(int blockSize, int lgWidth, int lgHeight,
        int deviceWidth, int deviceHeight) throws OutOfMemoryException {
        ActionsBlock part = new ActionsBlock(mIndOfFirst, mStartCanvas);
        // Stops early when the list runs out, so an oversized blockSize moves every action.
        for (int i = 0; i < blockSize && !mActions.isEmpty(); i++) {
            IAction action = mActions.remove(0);
            assert action != null;
            part.addAction(action);
        }
        
        mStartCanvas = createEndCanvas(part, lgWidth, lgHeight, deviceWidth, deviceHeight);
        
        mIndOfFirst = part.getIndexAfterLast();

        return part;
    }
    
    /**
     * Sum of each action's own length; an empty block gives 0.
     */
    public int getLength() {
        int sum = 0;
        for (IAction a : mActions) {
            sum += a.getLength();
        }
        
        return sum;
    }
    
    @Nonnull
    public ByteBuffer encode() {
        ByteBuffer bb = new ByteBuffer();
        for (IAction action : mActions) {
            action.appendEncode(bb, null);
            bb.append(";");
        }
        
        return bb;
    }

    /**
     * Splits s at ';' and appends each decoded action after the existing ones. A final piece
     * without ';' is still decoded, and a trailing ';' adds no empty piece: for "a;b;", cur goes
     * 0, 2, 4 and stops at the length. Cancellation is checked before each piece, and actions
     * already added stay when it is cancelled.
     */
    public void decode(@Nonnull String s, boolean saveEncoded, @Nullable ICancelledInfo ci) {
        int length = s.length();
        int cur = 0;

        while (cur < length && (ci == null || !ci.isCancelled())) {
            int next = s.indexOf(';', cur);
            if (next < 0) {
                next = length;
            }
            String actStr = s.substring(cur, next);

            IAction action = ActionTypes.decode(actStr, saveEncoded);
            // Pieces the decoder rejects with null are skipped.
            if (action != null) {
                addAction(action);
            }

            cur = next + 1;
        }
    }
}
