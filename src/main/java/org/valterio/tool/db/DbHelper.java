package org.valterio.tool.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import javax.annotation.Nonnull;

public final class DbHelper {
	/**
	 * Called for each row; terminate() stops the iteration after the current row.
	 */
	public static abstract class CursorIterator {
		private boolean mIsTerminated;

		public abstract void handle(@Nonnull Cursor cursor);

		protected void terminate() {
			mIsTerminated = true;
		}
	}

	/**
	 * The cursor is closed even when handle throws. An empty cursor never calls handle.
	 * terminate() is checked before each move, so the current row always finishes.
	 */
	public static void iterateCursorAndClose(@Nonnull Cursor cursor, @Nonnull CursorIterator iterator) {
		try {
			for (cursor.moveToFirst(); !cursor.isAfterLast() && !iterator.mIsTerminated; cursor.moveToNext()) {
				iterator.handle(cursor);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Rows of the table whose column equals the value (passed as a parameter).
	 */
	@Nonnull
	public static Cursor queryBySingleColumn(@Nonnull SQLiteDatabase db, @Nonnull String table,
			@Nonnull String[] columns, @Nonnull String column, @Nonnull String value) {
		// The value is bound as an argument, but the column name is pasted into the SQL, so it
		// must be a real column name.
		return db.query(table, columns, column + " = ?", new String[] {value}, null, null, null);
	}

	private DbHelper() {}
}
