/*
 * Turns an encoded drawing string into a stored drawing: it checks a short hash, inflates the
 * data, saves the trailing addons section as a new drawing record, then replays the actions onto
 * an offscreen canvas. Actions are stored in blocks of mBlockSize, each followed by a PNG snapshot
 * of the canvas as it stands after that block. The listener receives 1 to 4 for the setup steps
 * and 10 to 100 during replay. decodeAddons must run before decodeActions because it creates mLg,
 * whose id and size the replay uses.
 */
package com.veltania.lg.download;

import com.veltania.lg.app.drawers.DrawersManager;
import com.veltania.lg.app.drawers.IDrawer;
import com.veltania.lg.app.graphics.BitmapCanvas;
import com.veltania.lg.app.graphics.DrawerCanvas;
import com.veltania.lg.app.graphics.ScaleCanvasTool;
import com.veltania.lg.app.storage.ActionsBlock;
import com.veltania.lg.app.storage.ByteBuffer;
import com.veltania.lg.app.storage.DbLg;
import com.veltania.lg.app.storage.EncodingUtils;
import com.veltania.lg.app.storage.IDecoderStorage;
import com.veltania.lg.app.storage.model.ActionTypes;
import com.veltania.lg.app.storage.model.DecodeException;
import com.veltania.lg.app.storage.model.IAction;
import com.veltania.lg.app.tools.IWriteable;
import com.veltania.tools.errors.OutOfMemoryException;
import com.veltania.tools.events.Dispatchers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;

import javax.annotation.Nonnull;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.events.Listeners.IListenerInt;
import org.valterio.tool.log.Log;

public class Decoder05 implements IDecoder {
    private IDecoderStorage mStorage;
    private int mBlockSize;
    /**
     * Set by decodeAddons for the drawing being decoded and read afterwards, so it is only valid
     * inside one decodeAndSave run.
     */
    private DbLg mLg;

    public Decoder05(IDecoderStorage storage, int blockSize) {
        mStorage = storage;
        mBlockSize = blockSize;
    }


    @Override
    @Nonnull
    public Long decodeAndSave(int deviceWidth, int deviceHeight, String encoded, ICancelledInfo cancelledInfo, IListenerInt progressListener)
            throws DecodeException, OutOfMemoryException {
        // Decoders that share this storage object run one at a time here, which also keeps mLg
        // from being replaced mid-run.
        synchronized(mStorage) {
            // Characters 13 to 19 hold a seven-character hash prefix and everything from index 20
            // on is the Base64 payload; a string shorter than 20 characters makes substring throw.
            String hash = encoded.substring(13, 20);
            encoded = encoded.substring(20);
            byte[] bytes = EncodingUtils.decodeByBase64(encoded);
            // Hints the VM to collect the previous large buffer before the next large allocation.
            System.gc();
            notifyProgress(progressListener, 1);
            try {
                bytes = EncodingUtils.uncompress(bytes);
            } catch (DataFormatException e) {
                throw new DecodeException("Encoded string is packed to zip incorrectly", e);
            }
            Log.i(getClass(), "uncompressed");
            System.gc();
            notifyProgress(progressListener, 2);
            final String myHash = EncodingUtils.getMD5Sum(bytes);
            notifyProgress(progressListener, 3);
            // Only the first seven characters of the MD5 of the inflated bytes are compared; on a
            // mismatch no record is created and NO_RESULT is returned.
            if (myHash.substring(0, 7).equals(hash)) {
                // A cancel seen here returns before any drawing record exists, so nothing has to
                // be deleted.
                if(isCancelled(cancelledInfo)) return IDecoder.NO_RESULT;
                final int addonsPos = decodeAddons(bytes);
                notifyProgress(progressListener, 4);
                // Actions occupy bytes 0 up to the first '.', and the addons the rest, so the view
                // ends exactly at addonsPos.
                decodeActions(deviceWidth, deviceHeight, new ByteStringEmu(bytes, 0, addonsPos), cancelledInfo, progressListener);
                // A cancel during replay has already deleted the new record inside decodeActions,
                // so NO_RESULT is returned instead of its id.
                if(isCancelled(cancelledInfo)) return IDecoder.NO_RESULT;
            } else {
                return IDecoder.NO_RESULT;
            }
            return Dispatchers.getNonnulLong(mLg.getLgId());
        }
    }

    /**
     * Takes the text after the first '.' as addons, creates the drawing record, has DbLg write its
     * internal addons into a buffer stored for that id, and returns the position of the '.'.
     */
    private int decodeAddons(byte[] bytes) {
        final int addonsPos = ByteStringEmu.findIndexOf('.', bytes, 0);
        String encodedAddons = EncodingUtils.convertBytesToString(bytes, addonsPos + 1, bytes.length);
        long lgId = mStorage.createLg();
        mLg = new DbLg(lgId, encodedAddons);
        ByteBuffer buffer = new ByteBuffer();
        mLg.appendInternalAddons(buffer);
        mStorage.setInternalAddons(lgId, buffer.getBytes());
        return addonsPos;
    }

    private void decodeActions(int deviceWidth, int deviceHeight, IStringEmu actionsContainer, ICancelledInfo cancelledInfo,
            IListenerInt progressListener) throws OutOfMemoryException {

        decodeActions(actionsContainer, cancelledInfo, progressListener,
                mLg.getLgId(), mLg.getWidth(), mLg.getHeight(), deviceWidth, deviceHeight, mStorage, mBlockSize);

    }

    /**
     * Replays the action list on a blank canvas scaled from the drawing size to the device size.
     * Each segment ending in ';' is decoded, drawn, added to the current block and counted;
     * segments that decode to null are skipped uncounted, and text after the last ';' is ignored.
     */
    public static void decodeActions(IStringEmu actionsContainer, ICancelledInfo cancelledInfo, IListenerInt progressListener,
                                     long lgId, int width, int height, int deviceWidth, int deviceHeight,
                                     IDecoderStorage storage, int blockSize) throws OutOfMemoryException {
        final BitmapCanvas canvas = ScaleCanvasTool.createEmptyCanvas(width, height, deviceWidth, deviceHeight);
        DrawersManager drawersManager = null;
        try {
            drawersManager = DrawersManager.createDrawersManager(width, height, deviceWidth, deviceHeight);
            final DrawerCanvas drawerCanvas = new DrawerCanvas();

            BitmapCounter bitmapCounter = new BitmapCounter(canvas, lgId, blockSize, storage);

            bitmapCounter.actionsBlock = new ActionsBlock(0, null);

            int position = 0;
            int actionNumber = 0;
            int max = actionsContainer.getLength();
            ProgressCounter progressCounter = new ProgressCounter(progressListener);
            LogCounter logCounter = new LogCounter();
            while(true) {
                // Both progress counters below are driven by this character position, not by the
                // action count.
                int positionNext = actionsContainer.indexOf(';', position);
                if(positionNext == -1 || isCancelled(cancelledInfo)) break;
                progressCounter.check(max, position);
                logCounter.check(max, position);
                IAction action = ActionTypes.decode(actionsContainer.subString(position, positionNext), true);
                if (action != null) {
                    bitmapCounter.actionsBlock.addAction(action);

                    IDrawer drawer = drawersManager.getActionDrawer(action);
                    drawerCanvas.setDrawer(drawer);
                    canvas.appendLGCanvas(drawerCanvas);

                    action.resetCache();
                    actionNumber++;
                    // With blockSize 100 a block is stored at the 100th, 200th and later actions;
                    // BitmapCounter ignores total.
                    bitmapCounter.check(-1, actionNumber);
                }
                position = positionNext + 1;
            }
            // A cancelled replay removes the partly built drawing record.
            if(isCancelled(cancelledInfo)) {
                storage.deleteLg(lgId);
            } else {
                // Stores the last partial block and its snapshot; doOnCount does nothing when that
                // block is empty, e.g. when the count is an exact multiple of blockSize.
                bitmapCounter.doOnCount(-1, actionNumber - 1);
            }
        } finally {
            // Runs on every exit, including OutOfMemoryException, so the drawers are destroyed and
            // the canvas bitmap recycled.
            if (drawersManager != null) drawersManager.destroy();
            canvas.recycle();
        }
    }

    private static boolean isCancelled(ICancelledInfo cancelledInfo) {
        return (cancelledInfo != null) && (cancelledInfo.isCancelled());
    }

    private static void notifyProgress(IListenerInt progressListener, int value) {
        if(progressListener != null) progressListener.handle(value);
    }



    /**
     * Fires doOnCount each time the value passed to check has grown by at least mDiff since the
     * last firing; mLast starts at 0.
     */
    private static abstract class Counter {
        private int mLast;
        private int mDiff;

        protected Counter(int diff) {
            super();
            mDiff = diff;
        }

        void check(int total, int current) {
            if(current - mLast >= mDiff) {
                doOnCount(total, current);
                mLast = current;
            }
        }

        protected abstract void doOnCount(int total, int current);
    }

    /**
     * Gathers decoded actions in actionsBlock and, when fired, writes them to storage followed by
     * a PNG snapshot of the shared canvas.
     */
    static class BitmapCounter extends Counter {
        private IDecoderStorage mStorage;
        private long mLgId;
        @Nonnull
        private IWriteable mPng;
        /**
         * Id returned for the last stored piece of the current block; the snapshot is attached to
         * it.
         */
        public long actId;
        public ActionsBlock actionsBlock;

        public BitmapCounter(final BitmapCanvas canvas, long lgId, int blockSize, IDecoderStorage storage) {
            super(blockSize);
            mStorage = storage;
            mLgId = lgId;
            mPng = new IWriteable() {
                @Override
                public void writeTo(OutputStream out) throws IOException {
                    canvas.savePNG(out);
                }
            };
        }

        @Override
        protected void doOnCount(int total, int current) {
            if (actionsBlock.getActionsNumber() != 0) {
                boolean isSaved = false;
                int saveBlockSize = actionsBlock.getActionsNumber();
                ActionsBlock blockToSave = actionsBlock;
                int savedActions = 0;
                // On OutOfMemoryError the piece size is halved and the rest is sent in pieces
                // copied from actionsBlock. Example: 100 actions from index 200 fail as one, the
                // size becomes 50, and pieces 200 to 249 and 250 to 299 are stored in turn.
                while (!isSaved) {
                    try {
                        actId = mStorage.addActionsBlock(mLgId, blockToSave);
                        savedActions += blockToSave.getActionsNumber();
                    } catch (OutOfMemoryError e) {

                        saveBlockSize /= 2;
                        Log.w(getClass(), "Reduce block size to " + saveBlockSize, e);
                    }
                    // Only the copied pieces are destroyed after each attempt; the original block
                    // stays because later pieces are copied from it.
                    if (blockToSave != actionsBlock) blockToSave.destroy();
                    // savedActions counts only pieces that were stored, so a failed piece is
                    // rebuilt at the same start with the smaller size.
                    if (savedActions < actionsBlock.getActionsNumber()) {
                        int firstInd = actionsBlock.getIndexOfFirst() + savedActions;
                        int indAfterLast = Math.min(firstInd + saveBlockSize, actionsBlock.getIndexAfterLast());
                        blockToSave = new ActionsBlock(firstInd, null);
                        for (int i = firstInd; i < indAfterLast; i++) {
                            IAction action = actionsBlock.getActionByIndex(i);
                            blockToSave.addAction(action);
                        }
                    } else {
                        isSaved = true;
                    }
                }
                mStorage.addSnapshot(actId, mPng);
                int indAfterLast = actionsBlock.getIndexAfterLast();
                actionsBlock.destroy();
                System.gc();
                // The next block continues the action numbering after the stored one.
                actionsBlock = new ActionsBlock(indAfterLast, null);
            }
        }
    }

    /**
     * Sends progress every 10000 characters, mapping position onto 10 to 100: position 50000 of
     * 100000 gives 10 + 45 = 55.
     */
    private static class ProgressCounter extends Counter {
        private IListenerInt mPl;

        public ProgressCounter(IListenerInt pl) {
            super(10000);
            mPl = pl;
        }

        @Override
        protected void doOnCount(int total, int current) {
            int perc = 10 + ((90 * current) / total);
            notifyProgress(mPl, perc);
        }
    }

    /**
     * Logs the position every million characters.
     */
    private static class LogCounter extends Counter {
        public LogCounter() {
            super(1000000);
        }

        protected void doOnCount(int total, int current) {
            Log.i(getClass(), Integer.toString(current) + " of " + total);
        }
    }
}
