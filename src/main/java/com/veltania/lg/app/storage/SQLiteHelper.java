/*
 * Builds the SQLite schema through Android's SQLiteOpenHelper. Table lgs holds one row per
 * graffiti, and table actions holds encoded actions, each row pointing to its graffiti through
 * lgId. onCreate runs only when the database has no schema yet and creates both tables with their
 * indexes. Only version 1 exists, and onUpgrade only logs. Table and column names are public
 * constants in LgsCols and ActCols, so queries can use the same strings.
 */
package com.veltania.lg.app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import javax.annotation.Nonnull;

import org.valterio.tool.log.Log;

public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * The one-argument constructor passes this version; SQLiteOpenHelper calls onUpgrade when a
     * database file carries a lower stored version.
     */
    private static final int DATABASE_VERSION = 1;

    @Nonnull
    private static final String DATABASE_NAME = "lg.db";

    /**
     * Lets the caller choose a file name and version other than lg.db and 1; null selects the
     * default cursor factory.
     */
    public SQLiteHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * LGS_NAME, ACT_NAME and the column names are compile-time constants, so they can be used here
     * even though they are declared further down.
     */
    private static final String LGS_CREATE_QUERY = "create table " + SQLiteHelper.LGS_NAME + "(" 
                                                       + LgsCols.ID           + " integer not null primary key autoincrement, " 
                                                       + LgsCols.IS_EXTERNAL  + " integer not null, "
                                                       + LgsCols.MODIFY_TIME  + " integer not null, " // time of last modification
                                                       + LgsCols.SERVER_ID    + " text, "
                                                       + LgsCols.INTERNAL_ADDONS + " text)";
    
    /**
     * %1$s appears twice, so one argument names both the index and the column: formatting with
     * "serverId" and "lgs" gives "create index serverId_index on lgs (serverId)".
     */
    private static final String CREATE_INDEX_TEMPLATE = "create index %1$s_index on %2$s (%1$s)";

    private static final String ACT_CREATE_QUERY = "create table " + SQLiteHelper.ACT_NAME + "(" 
                                                       + ActCols.ID                  + " integer not null primary key autoincrement, " 
                                                       + ActCols.LG_ID               + " integer not null, "
                                                       + ActCols.IND                 + " integer not null, " 
                                                       + ActCols.HAS_SNAPSHOT        + " integer not null, " 
                                                       + ActCols.LENGTH              + " integer not null, " // length of encoded action
                                                       + ActCols.ACTIONS_NUMBER      + " integer not null, " // number of created action
                                                       + ActCols.IND_AFTER_LAST      + " integer not null, " // index of the last action + 1
                                                       + ActCols.ENCODED             + " text not null, "
                                                       + "foreign key (" + ActCols.LG_ID + ") references " + SQLiteHelper.LGS_NAME + "(" + LgsCols.ID + ") on delete cascade)";
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LGS_CREATE_QUERY);
        db.execSQL(String.format(CREATE_INDEX_TEMPLATE, LgsCols.SERVER_ID, LGS_NAME));
        db.execSQL(String.format(CREATE_INDEX_TEMPLATE, LgsCols.IS_EXTERNAL, LGS_NAME));
        db.execSQL(ACT_CREATE_QUERY);
        // In the actions table only ind gets an index of its own.
        db.execSQL(String.format(CREATE_INDEX_TEMPLATE, ActCols.IND, ACT_NAME));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change only logs, so the tables keep their version 1 shape.
        Log.wtf(getClass(), "Should never try to upgrade in this version!oldV: " + oldVersion + ", newV: " + newVersion, null);
    }


    @Nonnull
    public static final String LGS_NAME = "lgs";
    public static final class LgsCols {
        @Nonnull
        public static final String ID = "_id";
        @Nonnull
        public static final String IS_EXTERNAL = "isExternal";
        @Nonnull
        public static final String MODIFY_TIME = "modifyTime";
        @Nonnull
        public static final String SERVER_ID = "serverId";
        @Nonnull
        public static final String INTERNAL_ADDONS = "internalAddons";
    }

    @Nonnull
    public static final String ACT_NAME = "actions";
    public static final class ActCols {
        @Nonnull
        public static final String ID = "_id";
        @Nonnull
        public static final String LG_ID = "lgId";
        @Nonnull
        public static final String IND = "ind";
        @Nonnull
        public static final String HAS_SNAPSHOT = "hasSnapshot";
        @Nonnull
        public static final String LENGTH = "length";
        @Nonnull
        public static final String ACTIONS_NUMBER = "actionsNumber";
        @Nonnull
        public static final String IND_AFTER_LAST = "indAfterLast";
        @Nonnull
        public static final String ENCODED = "encoded";
    }
}
