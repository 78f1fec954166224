/*
 * Keeps lgs and their action history in an SQLite database, with PNG snapshots in app-private
 * files named from action row ids. Each lgs row owns actions rows that hold one encoded block
 * each, with its start index (ind) and end index (indAfterLast). open() and close() are
 * reference-counted, and every method except getLgIdByServerId uses the open handle directly, so
 * callers must call open() first. saveLastActions writes history as fixed-size blocks, each with a
 * snapshot, and getActionBlock rebuilds actions from the nearest earlier snapshot. Calls are
 * serialized by the instance monitor plus the shared DbMutex.
 */
package com.veltania.lg.app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.veltania.lg.app.graphics.ConstBitmapCanvas;
import com.veltania.lg.app.graphics.IBitmapCanvas;
import com.veltania.lg.app.graphics.IStorableCanvas;
import com.veltania.lg.app.storage.model.LGBase;
import com.veltania.lg.app.tools.IWriteable;
import com.veltania.lg.share.IShareStorage;
import com.veltania.tools.errors.OutOfMemoryException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.valterio.tool.bcops.ICancelledInfo;
import org.valterio.tool.cast.NonnullableCasts;
import org.valterio.tool.db.DbHelper;
import org.valterio.tool.events.Listeners;
import org.valterio.tool.log.Log;

public class AsDbStorage implements IGalleryStorage, IDecoderStorage, IBlockGuideStorage, IShareStorage, IDeleteStorage {

    /**
     * Name template for snapshot files; its single argument is the id of the actions row that owns
     * the snapshot, so a file must be renamed or copied whenever a row gets a new id.
     */
    private static final String FILE_PNG_TEMPLATE = "gr_%1$s.png";

    /**
     * Null whenever the storage is closed; set only by open() and cleared by close().
     */
    private SQLiteDatabase mAsDb;

    @Nonnull
    private Context mContext;

    @Nonnull
    private SQLiteOpenHelper mDbHelper;

    /**
     * Guards mOpenCounter and the decision whether to open or close the handle, so a concurrent
     * open and close cannot interleave.
     */
    private Object mOpenCounterMutex = new Object();

    /**
     * Shared lock held around database operations.
     */
    private DbMutex mDbMutex;

    /**
     * Number of open() calls not yet matched by close(); the handle stays open while it is
     * positive.
     */
    private int mOpenCounter;

    /**
     * Only keeps references; no database work happens until open().
     */
    public AsDbStorage(@Nonnull Context context, @Nonnull SQLiteOpenHelper writeableDatabaseHelper) {
        mDbHelper = writeableDatabaseHelper;
        mContext = context;

        mDbMutex = DbMutex.getInstance();
    }

    @Override
    public void open() throws StorageException {
        // Both branches run under the counter lock, so the inner check on the handle repeats the
        // outer one under the instance monitor as well.
        synchronized (mOpenCounterMutex) {
            // If storage has been opened, just increase counter
            if (mAsDb != null && mAsDb.isOpen()) {
                // Example: two open() calls and one close() leave the counter at 1 and the handle
                // open.
                mOpenCounter++;
            } else {
                // If database wasn't opened - we should create it and update counter
                synchronized (AsDbStorage.this) {
                    try {
                        if (mAsDb == null || !mAsDb.isOpen()) {
                            mAsDb = mDbHelper.getWritableDatabase();
                            // SQLite foreign-key enforcement is a per-connection setting that is
                            // off by default, so it has to be turned on each time a new handle is
                            // obtained.
                            mAsDb.execSQL("PRAGMA foreign_keys=ON;");
                            // Set to 1 rather than incremented, because a closed handle means no
                            // caller still holds it.
                            mOpenCounter = 1;
                        }
                    } catch (SQLiteException e) {
                        Log.w(getClass(), "Can't create writeable storage", e);
                        // On failure the handle stays null and the counter is not changed.
                        throw new StorageException(StorageException.CANT_CREATE_WRITABLE);
                    }
                }
            }
        }
    }

    @Override
    public void close() {

        synchronized (mOpenCounterMutex) {
            mOpenCounter--;
            // An unmatched close() drives the counter to zero or below; it is reset to 0 below, so
            // the next open() starts cleanly.
            if (mOpenCounter <= 0) { // And we can close it only if nobody opened it for read/write 

                synchronized (AsDbStorage.this) {
                    if (mAsDb != null) {
                        mAsDb.close();
                        mAsDb = null;
                    }
                    mOpenCounter = 0;
                }
            }
        }
    }


    /**
     * count(*) runs over the joined rows, so it counts one per actions row with a snapshot in lgs
     * of the requested kind; lgs whose isExternal is -1 match neither 0 nor 1.
     */
    public int getCountOfLgsInGallery(boolean isExternal) {
        String isExtQ;
        if (isExternal) {
            isExtQ = " = 1";
        } else {
            isExtQ = " = 0";
        }

        String query =
                "SELECT count(*) FROM lgs, actions" +
                        " WHERE lgs._id = actions.lgId AND isExternal" + isExtQ +
                        " AND hasSnapshot = 1";

        Cursor cursor = mAsDb.rawQuery(query, null);
        // An aggregate query without GROUP BY always returns exactly one row, so moveToFirst
        // always lands on a row.
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    @Override
    public String publicPng(long lgId) {
        final String fileName = getPngNameByLgId(lgId);

        String answer;
        try {
            if (fileName != null) {
                FileInputStream input = mContext.openFileInput(fileName);
                if (input == null) {
                    answer = null;
                } else {
                    answer = FileTool.publicFile(mContext, fileName, input);
                    input.close();
                }
            } else {
                answer = null;
            }
        } catch (FileNotFoundException e) {
            answer = null;
        } catch (IOException e) {
            answer = null;
        }
        return answer;
    }

    @Override
    public String publicLgr(@Nonnull String fileName, @Nonnull final ByteBuffer encoded) {
        ByteArrayInputStream in = new ByteArrayInputStream(encoded.getBytes());
        return FileTool.publicFile(mContext, fileName, in);
    }

    @Override
    public synchronized ByteBuffer encodeActions(long lgId, Listeners.IListenerInt progressListener) {
        Cursor cursor;
        synchronized (mDbMutex) {
            cursor = mAsDb.query("actions", new String[]{"encoded"}, "lgId" + " = " + lgId,
                    null, null, null, "ind");
        }

        final ByteBuffer bb = new ByteBuffer();
        if (cursor != null) {
            DbHelper.iterateCursorAndClose(cursor, new DbHelper.CursorIterator() {
                @Override
                public void handle(@Nonnull final Cursor c) {
                    bb.append(c.getString(0));
                }
            });
        }
        return bb;
    }

    @Override
    public synchronized void setServerId(long lgId, String serverId) {
        ContentValues cv = new ContentValues();
        cv.put("serverId", serverId);
        synchronized (mDbMutex) {
            mAsDb.update("lgs", cv, "_id = " + lgId, null);
        }
    }

    @Nonnull
    @Override
    public List<ILgInfo> getListOfExternalLgs() {
        return getListOfLgs(true);
    }

    @Nonnull
    @Override
    public List<IGalleryStorage.ILgInfo> getListOfInternalLgs() {
        return getListOfLgs(false);
    }

    @Nullable
    @Override
    public Bitmap getBitmapByActId(long actId, BitmapFactory.Options options) {
        String fileName = formatPngName(actId);
        return FileTool.getBitmapByFileName(mContext, fileName, options);
    }

    @Override
    public byte[] getBitmapBytesByActId(long actId) {
        String fileName = formatPngName(actId);
        return FileTool.readFile(mContext, fileName);
    }

    @Override
    @Deprecated
    public Bitmap getBitmapByLgId(String lgId, BitmapFactory.Options options) {
        Bitmap answer = null;
        try {
            long id = Long.valueOf(lgId);
            answer = getBitmapByLgId(id, options);

            if (answer == null && !options.inJustDecodeBounds) {
                answer = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                answer.setPixel(0, 0, 0xFFFFFFFF);
            }
        } catch (NumberFormatException e) {
            Log.e(getClass(), "App shouldn't post incorrect ids", e);
        }

        return answer;
    }

    @Override
    public Bitmap getBitmapByLgId(long lgId) {
        return getBitmapByLgId(lgId, null);
    }

    @Override
    public void setLgRotation(String lgId, int rotationIndex) {
        // Long.valueOf throws NumberFormatException for a non-numeric id, and it is not caught
        // here.
        long lLgId = Long.valueOf(lgId);
        setLgRotation(lLgId, rotationIndex);
    }

    /**
     * Loads the internalAddons blob, parses it into LGBase, and writes it back only when the
     * rotation differs; serverId is cleared in the same update.
     */
    public void setLgRotation(long lgId, int rotationIndex) {
        Cursor cursor;
        synchronized (mDbMutex) {
            cursor = mAsDb.query("lgs", new String[]{"internalAddons"}, "_id" + "=" + lgId, null, null, null, null);
        }
        // With no matching lgs row the cursor is after last, and the method only closes it.
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            String addons = new String(cursor.getBlob(0));
            cursor.close();

            LGBase lg = new LGBase(addons);
            // Normalizes into 0..3 even for negative input: -1 gives ((-1 % 4) + 4) % 4 = 3, and 5
            // gives 1.
            int ri = (rotationIndex % 4 + 4) % 4;

            if (lg.getRotationIndex() != ri) {
                lg.setRotationIndex(rotationIndex);

                ByteBuffer sb = new ByteBuffer();
                lg.appendInternalAddons(sb);

                ContentValues cv = new ContentValues();
                cv.put("internalAddons", sb.getBytes());
                cv.put("serverId", (String) null);
                synchronized (mDbMutex) {
                    mAsDb.update("lgs", cv, "_id = " + lgId, null);
                }
            }
        } else {
            cursor.close();
        }
    }

    @Override
    public synchronized long getLgIdByServerId(String serverId) {
        long answer = -1;

        SQLiteDatabase db = mAsDb;
        if (db != null) {
            Cursor cursor;
            synchronized (mDbMutex) {
                cursor = DbHelper.queryBySingleColumn(db, "lgs", new String[]{"_id"}, "serverId", serverId);
            }
            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                answer = cursor.getLong(0);
            }
            cursor.close();
        }
        return answer;
    }

    @Override
    public synchronized long copyLg(long lgId, final ICancelledInfo ci) {
        long newId;

        LgData data = getLgDataByLgId(lgId);

        if (data == null || data.lgId <= 0) {
            newId = -1;
        } else {
            ContentValues cv = new ContentValues();
            cv.put("internalAddons", data.internalAddons);
            cv.put("modifyTime", System.currentTimeMillis());
            cv.put("isExternal", 0);
            Cursor cursor;

            synchronized (mDbMutex) {
                newId = mAsDb.insert("lgs", null, cv);
                cursor = mAsDb.rawQuery("SELECT * FROM actions WHERE lgId = " + lgId, null);
            }

            if (cursor == null) {
                newId = -1;
            } else {
                // Numeric columns copied verbatim, so the copy keeps the same ind ranges and
                // snapshot flags.
                final String[] cols = new String[]{"actionsNumber", "hasSnapshot", "ind", "indAfterLast", "length"};
                final long l = newId;

                DbHelper.iterateCursorAndClose(cursor, new DbHelper.CursorIterator() {
                    private int gi(String col) {
                        return cursor.getColumnIndex(col);
                    } // Just short form

                    // Uses the same ContentValues for every row; handle() clears it first so
                    // values from the previous row cannot leak into the next insert.
                    private void putArray() {
                        for (String col : cols) {
                            cv.put(col, cursor.getLong(cursor.getColumnIndex(col)));
                        }
                    }

                    @Override
                    public void handle(@Nonnull Cursor cursor) {
                        cv.clear();
                        putArray();
                        cv.put("lgId", l);
                        cv.put("encoded", cursor.getString(gi("encoded")));

                        final boolean hasSnapshot = cursor.getInt(gi("hasSnapshot")) != 0;
                        final long oldActId = cursor.getLong(gi("_id")), actId;

                        synchronized (mDbMutex) {
                            actId = mAsDb.insert("actions", null, cv);
                        }

                        // The new row is already inserted with hasSnapshot copied from the source,
                        // so a failed file copy is only logged and the row still claims a
                        // snapshot.
                        if (hasSnapshot) {
                            final String oldFileName = formatPngName(oldActId);
                            final String newFileName = formatPngName(actId);

                            try {
                                FileTool.copyFiles(mContext, oldFileName, newFileName);
                            } catch (Exception e) {
                                Log.e(getClass(), "Can't copy files during duplicating Lgs. (Source has more info)", e);
                            }
                        }

                        // Cancellation is checked after each row is fully copied; rows copied so
                        // far and the new lgs row remain, and the new id is still returned.
                        if (ci.isCancelled()) {
                            terminate();
                        }
                    }
                });
            }
        }
        return newId;
    }

    @Override
    public long createLg() {
        return createLg(null);
    }

    @Override
    synchronized public long createLg(byte[] internalAddons) {
        ContentValues cv = new ContentValues();
        cv.put("isExternal", -1);
        cv.put("internalAddons", internalAddons);
        cv.put("modifyTime", System.currentTimeMillis());

        long id;
        synchronized (mDbMutex) {
            id = mAsDb.insert("lgs", null, cv);
            // Asks SQLite to free as much non-essential memory as it can, here after each insert.
            SQLiteDatabase.releaseMemory();
        }

        return id;
    }

    @Override
    public synchronized void deleteLg(long lgId) {
        Cursor cursor = mAsDb.query("actions",
                new String[]{"_id"},
                "lgId = " + lgId +
                        " AND hasSnapshot = 1",
                null, null, null, null);
        if (cursor != null) {
            deleteSnapshotsAndCloseCursor(cursor);
        }

        synchronized (mDbMutex) {
            mAsDb.delete("lgs", "_id = " + lgId, null);
        }
    }

    @Override
    synchronized public void setLgParams(long lgId, String serverId, boolean isExternal) {
        ContentValues cv = new ContentValues();
        cv.put("isExternal", isExternal ? 1 : 0);
        cv.put("serverId", serverId);

        synchronized (mDbMutex) {
            mAsDb.update("lgs", cv, "_id = " + lgId, null);
        }
    }

    @Override
    public synchronized void makeLgInvisible(long lgId) {
        ContentValues cv = new ContentValues();
        cv.put("isExternal", -1);
        cv.put("serverId", (String) null);

        synchronized (mDbMutex) {
            mAsDb.update("lgs", cv, "_id = " + lgId, null);
        }
    }

    @Override
    public synchronized long addActionsBlock(long lgId, ActionsBlock block) {
        ContentValues cv = new ContentValues();
        int actionInd = block.getIndexOfFirst();
        int actionsNumber = block.getActionsNumber();

        cv.put("encoded", block.encode().toString());
        cv.put("lgId", lgId);
        cv.put("ind", actionInd);
        cv.put("hasSnapshot", 0);
        cv.put("length", block.getLength());
        cv.put("actionsNumber", actionsNumber);
        cv.put("indAfterLast", actionInd + actionsNumber);

        long actId;
        synchronized (mDbMutex) {
            actId = mAsDb.insert("actions", null, cv);
            SQLiteDatabase.releaseMemory();
        }
        return actId;
    }

    @Override
    public synchronized boolean addSnapshot(long actId, @Nonnull final IWriteable png) {
        boolean answer = true;
        ContentValues cv = new ContentValues();
        cv.put("hasSnapshot", 1);

        // The hasSnapshot flag is set before the file is written. If writing fails, the flag is
        // cleared again and false is returned, so no row claims a snapshot file that does not
        // exist; the row keeps its actions.
        String where = "_id= " + actId;

        synchronized (mDbMutex) {
            mAsDb.update("actions", cv, where, null);
            SQLiteDatabase.releaseMemory();
        }

        String fileName = formatPngName(actId);

        try {
            FileTool.saveWriteable(mContext, fileName, png);
        } catch (IOException e) {
            // Take back the snapshot flag
            cv.put("hasSnapshot", 0);
            synchronized (mDbMutex) {
                mAsDb.update("actions", cv, where, null);
                answer = false;
            }
        }
        return answer;
    }

    @Override
    public synchronized void setInternalAddons(long lgId, byte[] internalAddons) {
        ContentValues cv = new ContentValues();
        cv.put("internalAddons", internalAddons);

        synchronized (mDbMutex) {
            mAsDb.update("lgs", cv, "_id = " + lgId, null);
            SQLiteDatabase.releaseMemory();
        }
    }

    @Override
    public synchronized boolean isLgExists(long lgId) {
        Cursor cursor;
        synchronized (mDbMutex) {
            final String query = "SELECT COUNT(_id) FROM lgs WHERE _id = " + lgId;
            cursor = mAsDb.rawQuery(query, null);
        }

        cursor.moveToFirst();

        boolean answer;

        if (!cursor.isAfterLast()) {
            answer = cursor.getInt(0) == 1;
        } else {
            answer = false;
        }
        cursor.close();

        return answer;
    }

    @Override
    public synchronized LgData getLgDataByLgId(long lgId) {
        Cursor cursor;
        String query = "SELECT internalAddons, isExternal, serverId, " +
                "SUM(act.actionsNumber), SUM(length) " +
                "FROM lgs lgs " +
                "LEFT OUTER JOIN actions act ON lgs._id = act.lgId " +
                "WHERE lgs._id = " + lgId;

        synchronized (mDbMutex) {
            cursor = mAsDb.rawQuery(query, null);
        }
        cursor.moveToFirst();
        LgData data = null;

        if (!cursor.isAfterLast()) {
            data = new LgData();
            data.lgId = lgId;
            data.internalAddons = cursor.getBlob(0);
            data.isExternal = cursor.getInt(1) != 0;
            data.serverId = cursor.getString(2);
            // Total number of actions across all of the lg's blocks.
            data.actionsNumber = cursor.getInt(3);
            data.length = cursor.getInt(4);
        }

        cursor.close();
        return data;
    }

    @Override
    public synchronized void saveLastActions(long lgId,
                                             @Nonnull ActionsBlock actions, int blocksSize,
                                             int lgWidth, int lgHeight,
                                             int snapWidth, int snapHeight) throws OutOfMemoryException {
        // 0. Remove all blocks starting from the first index of the given actions.
        removeBlocksAndSnapthotsAfterCurrentBlock(lgId, actions);

        // Strictly greater, so a tail of exactly blocksSize actions is stored as the final block
        // rather than split again.
        while (actions.getActionsNumber() > blocksSize) {
            ActionsBlock block = actions.extractBeginning(blocksSize, lgWidth, lgHeight, snapWidth, snapHeight);
            final long actId = addActionsBlock(lgId, block);
            // After extraction, the start canvas of the remaining actions is the state at the end
            // of the extracted block, which matches that block's indAfterLast.
            final IStorableCanvas sc = actions.getStartCanvas();

            if (sc != null) {
                addSnapshot(actId, new IWriteable() {
                    @Override
                    public void writeTo(OutputStream out) throws IOException {
                        sc.savePNG(out);
                    }
                });
            } else {
                Log.wtf(getClass(), "var 'sc' must not be null after calling ActionsBlock.extractBeginning() method");
            }

            // The extracted block is already stored with its snapshot, so its resources can be
            // released.
            block.destroy();
        }

        long actId = addActionsBlock(lgId, actions);
        // The last block's snapshot is the canvas after all remaining actions, at its
        // indAfterLast.
        final IBitmapCanvas sc = ActionsBlock.createEndCanvas(actions, lgWidth, lgHeight, snapWidth, snapHeight);

        addSnapshot(actId, new IWriteable() {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                sc.savePNG(out);
            }
        });

        // Safe to recycle here because addSnapshot writes the PNG synchronously before returning.
        sc.recycle();
    }

    /**
     * <p>It's pretty complex method, short description: flow for withBitmap == true:</p>
     * <p>1. we are searching for latest snapshot with indAfterLast <= inInd</p>
     *
     * @param lgId             id of lg
     * @param inInd            Current action Index
     * @param endInd           Search range expander. It's needed for search/navigation screen when
     *                         you need to search also forward.
     * @param withBitmap       Do we need actual bitmap on canvas
     * @param saveEncoded      Need saving encoded actions after decoding
     * @param onlyOneBlock     Do we need only one actionBlock.
     * @param ci               Cancelled info
     */
    @Override
    public synchronized ActionsBlock getActionBlock(final long lgId,
                                                    final int inInd, final int endInd,
                                                    final boolean withBitmap,
                                                    final boolean saveEncoded,
                                                    final boolean onlyOneBlock,
                                                    final ICancelledInfo ci) {
        // When no earlier snapshot is found, decoding starts at index 0 with no base canvas.
        int startInd = 0;

        // 1. find last actId with indAfterLast <= needed_ind
        String query = "SELECT _id, actionsNumber, MAX(indAfterLast) FROM actions " +
                "WHERE lgId = " + lgId + " AND indAfterLast <= " + inInd;

        if (withBitmap) {
            query += " AND hasSnapshot = 1";
        }
        Cursor cursor;
        synchronized (mDbMutex) {
            cursor = mAsDb.rawQuery(query, null);
        }
        cursor.moveToFirst();

        ActionsBlock ab;

        // A cancellation seen here returns null before any bitmap is loaded.
        if (ci != null && ci.isCancelled()) {
            cursor.close();
            ab = null;
        } else {
            ConstBitmapCanvas bc = null;

            if (!cursor.isAfterLast()) {
                long actId = cursor.getLong(0);

                // A NULL _id reads as 0, which marks the case where nothing matched, so startInd
                // stays 0.
                if (actId != 0) {
                    startInd = cursor.getInt(2);

                    // Without withBitmap the chosen row need not have a snapshot; only startInd is
                    // taken from it and the canvas stays null.
                    if (withBitmap) {
                        String fileName = formatPngName(actId);
                        Bitmap b = FileTool.getBitmapByFileName(mContext, fileName, null);
                        bc = new ConstBitmapCanvas(b);
                    }
                }
            }
            cursor.close();

            ab = new ActionsBlock(startInd, bc);
            synchronized (mDbMutex) {
                // Continuing the example, with endInd 400 this selects the blocks with ind 200 and
                // 300 in order, or only the first when onlyOneBlock limits the query to one row.
                String s = onlyOneBlock ? "1" : null;
                cursor = mAsDb.query("actions", new String[]{"encoded", "ind"},
                        "lgId" + " = " + lgId + " AND ind" +
                                " >= " + startInd + " AND ind < " + endInd, null, null, null, "ind", s);
            }

            if (cursor != null) {
                final ActionsBlock block = ab;
                DbHelper.iterateCursorAndClose(cursor, new DbHelper.CursorIterator() {
                    @Override
                    public void handle(@Nonnull Cursor cursor) {
                        String encoded = cursor.getString(0);
                        if (encoded != null) {
                            block.decode(encoded, saveEncoded, ci);
                        }

                        // Stop iterating once cancelled.
                        if (ci != null && ci.isCancelled()) {
                            terminate();
                        }
                    }
                });

            }
        }
        return ab;
    }

    /**
     * Deletes snapshot files first, while their rows still identify them, then deletes every block
     * whose ind is at or after the first index of actions.
     */
    private void removeBlocksAndSnapthotsAfterCurrentBlock(long lgId, @Nonnull ActionsBlock actions) {
        Cursor cursor;

        synchronized (mDbMutex) {
            cursor = mAsDb.query("actions",
                    new String[]{"_id"},
                    "lgId = " + lgId +
                            " AND hasSnapshot = 1" +
                            " AND ind >= " + actions.getIndexOfFirst(),
                    null, null, null, null);
        }
        if (cursor != null) {
            deleteSnapshotsAndCloseCursor(cursor);
        }

        synchronized (mDbMutex) {
            mAsDb.delete("actions",
                    "lgId = " + lgId + " AND ind >= " + actions.getIndexOfFirst(), null);
        }
    }

    private Bitmap getBitmapByLgId(long lgId, BitmapFactory.Options options) {
        Bitmap answer = null;

        String fileName = getPngNameByLgId(lgId);
        if (fileName != null) {
            answer = FileTool.getBitmapByFileName(mContext, fileName, options);
        }

        return answer;
    }

    /**
     * Returns the snapshot file name of the lg's snapshot row with the highest ind, or null when
     * the lg has none.
     */
    private synchronized String getPngNameByLgId(long lgId) {
        String answer = null;

        // 1. find act_id for last canvas in lg
        String query = "SELECT _id, MAX(ind) FROM actions" +
                " WHERE lgId = " + lgId +
                " AND hasSnapshot = 1";

        Cursor cursor;
        synchronized (mDbMutex) {
            cursor = mAsDb.rawQuery(query, null);
        }

        cursor.moveToFirst();
        // With no snapshot rows the aggregate's _id is NULL and reads as 0, so the check below
        // yields null.
        long actId = cursor.getLong(0);

        cursor.close();

        if (actId > 0) {
            answer = formatPngName(actId);
        }

        return answer;
    }

    @Nonnull
    private String formatPngName(long actId) {
        return NonnullableCasts.stringFormat(FILE_PNG_TEMPLATE, actId);
    }

    /**
     * Expects the actions row id in column 0 and deletes each matching snapshot file; the cursor
     * is closed by the iterator.
     */
    private void deleteSnapshotsAndCloseCursor(@Nonnull Cursor cursor) {
        DbHelper.iterateCursorAndClose(cursor, new DbHelper.CursorIterator() {
            @Override
            public void handle(@Nonnull Cursor cursor) {
                String fileName = formatPngName(cursor.getLong(0));
                mContext.deleteFile(fileName);
            }
        });
    }

    @Nonnull
    synchronized private List<ILgInfo> getListOfLgs(boolean isExternal) {
        String isExtQ;
        if (isExternal) {
            isExtQ = " = 1";
        } else {
            isExtQ = " = 0";
        }

        String query =
                "SELECT lgs._id as lgId, modifyTime, actions._id as actId, MAX(ind), internalAddons " +
                        "FROM lgs, actions " +
                        "WHERE lgs._id = actions.lgId AND isExternal" + isExtQ + " AND hasSnapshot = 1 " +
                        "GROUP BY lgs._id " +
                        "ORDER BY modifyTime desc";

        Cursor cursor;
        synchronized (mDbMutex) {
            cursor = mAsDb.rawQuery(query, null);
        }

        final List<ILgInfo> lgs = new ArrayList<ILgInfo>();

        if (cursor != null) {
            DbHelper.iterateCursorAndClose(cursor, new DbHelper.CursorIterator() {
                @Override
                public void handle(@Nonnull Cursor cursor) {
                    long modified = cursor.getLong(1);
                    // The lg id is reported as text, which is the form the String overloads such
                    // as setLgRotation parse.
                    String lgId = cursor.getString(0);
                    long abId = cursor.getLong(2);

                    String internalAddons = new String(cursor.getBlob(4));
                    LGBase lg = new LGBase(internalAddons);

                    ILgInfo lgInfo = new LgInfo(modified, lgId, abId, lg.getRotationIndex());
                    lgs.add(lgInfo);
                }
            });
        }
        return lgs;
    }

    /**
     * Parcelable summary of one gallery entry; writeToParcel and the Parcel constructor must read
     * and write the fields in the same order.
     */
    public static final class LgInfo implements ILgInfo {

        private long mModified;
        private String mLgId;
        private long mAbId;
        private int mRotationIndex;

        public LgInfo(long modified, String lgId, long abId, int rotationIndex) {
            mModified = modified;
            mLgId = lgId;
            mAbId = abId;
            mRotationIndex = rotationIndex;
        }

        public LgInfo(Parcel source) {
            mModified = source.readLong();
            mLgId = source.readString();
            mAbId = source.readLong();
            mRotationIndex = source.readInt();
        }

        @Override
        public long getModified() {
            return mModified;
        }

        @Override
        public String getLgId() {
            return mLgId;
        }

        @Override
        public long getAbId() {
            return mAbId;
        }

        @Override
        public int getRotationIndex() {
            return mRotationIndex;
        }

        @Override
        public void setRotationIndex(int ri) {
            // Only this setter normalizes; the constructors store the rotation as given.
            mRotationIndex = (ri % 4 + 4) % 4;
        }

        @Override
        public int compareTo(ILgInfo another) {
            // Orders newest first: a modified time of 200 compared with 100 gives -1.
            return mModified > another.getModified() ? -1 : mModified == another.getModified() ? 0 : 1;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written into the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mModified);
            dest.writeString(mLgId);
            dest.writeLong(mAbId);
            dest.writeInt(mRotationIndex);
        }

        public static final Parcelable.Creator<LgInfo> CREATOR = new Parcelable.Creator<LgInfo>() {
            public LgInfo createFromParcel(Parcel source) {
                return new LgInfo(source);
            }

            public LgInfo[] newArray(int size) {
                return new LgInfo[size];
            }
        };
    }
}
