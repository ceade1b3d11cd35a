/*
 * Keeps a history of string entries, grouped by an integer type, in a local SQLite table. One
 * process-wide manager is created lazily and passes reads and writes to an inner open helper,
 * which opens the database for each call and closes it afterwards. Saving updates a row with the
 * same data or inserts a new one, then trims that type to its 20 newest rows. Reading returns the
 * type's rows, newest first, as HistoryEntry objects.
 */
package com.fennotro.worldtroll.h;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryManager {

	private static volatile HistoryManager instance;

	/**
	 * Double-checked locking on a volatile field builds the manager once. Only the first caller's
	 * context is used, and later contexts are ignored.
	 */
	public static HistoryManager getInstance(Context context) {
		if (instance == null) {
			synchronized (HistoryManager.class) {
				if (instance == null) {
					instance = new HistoryManager(context);
				}
			}
		}
		return instance;
	}

	private HistoryDbHelper dbHelper;

	private HistoryManager(Context context) {
		dbHelper = new HistoryDbHelper(context, "iTroll_db", null, 1);
	}

	/**
	 * The list holds HistoryEntry objects even though its element type is Object, so callers cast
	 * each item.
	 */
	public List<Object> getHistory(int type) {
		return dbHelper.queryHistory(type);
	}

	public void addHistory(int type, String data, String description) {
		dbHelper.saveEntry(type, data, description);
	}

	private class HistoryDbHelper extends SQLiteOpenHelper {

		public HistoryDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Returns entries of one type, newest first; on any query error it logs and returns what
		 * was read so far, possibly empty. Synchronized, as saveEntry is, because each closes the
		 * one database that this helper hands to every caller.
		 */
		public synchronized List<Object> queryHistory(int type) {
			List<Object> historyList = new ArrayList<Object>();
			SQLiteDatabase db = getReadableDatabase();
			String SELECT_HISTORY_QUERY = "SELECT * FROM HistoryTable WHERE type = "
					+ type + " ORDER BY time DESC";

			try {
				Cursor cursor = db
						.rawQuery(SELECT_HISTORY_QUERY, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(cursor
								.getColumnIndex("_id"));
						String data = cursor.getString(cursor
								.getColumnIndex("data"));
						String description = cursor.getString(cursor
								.getColumnIndex("description"));
						long time = cursor.getLong(cursor
								.getColumnIndex("time"));
						historyList.add(new HistoryEntry(id, type, data,
								description, time));
					} while (cursor.moveToNext());
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The database is closed after every query; no other call holds it meanwhile.
				db.close();
			}
			return historyList;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The schema is built only when the database file is first created; onUpgrade drops
			// the table and rebuilds it, losing every stored entry.
			db.execSQL("CREATE TABLE HistoryTable("
					+ "_id INTEGER PRIMARY KEY,"
					+ "type INTEGER,"
					+ "data TEXT,"
					+ "time INTEGER,"
					+ "description TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS HistoryTable");
			onCreate(db);
		}

		public synchronized void saveEntry(int type, String data, String description) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues newEntry = new ContentValues();
			newEntry.put("type", type);
			newEntry.put("data", data);
			newEntry.put("description", description);
			newEntry.put("time", System.currentTimeMillis());

			try {
				// The match is on data alone, so an existing row with the same text, whatever its
				// type, is overwritten with the new type, description and time. A new row is
				// inserted only when no row matches.
				if (db.update("HistoryTable", newEntry,
						"data=?",
						new String[] { data }) == 0) {
					db.insert("HistoryTable", null, newEntry);
				}

				// keep only the 20 newest entries of this type
				Cursor idCursor = db
						.rawQuery("SELECT _id FROM HistoryTable WHERE type=" + type
								+ " ORDER BY time DESC", null);
				if (idCursor != null) {
					if (idCursor.getCount() > 20) {
						// Rows from position 20 onward are the oldest ones. With 23 rows of this
						// type, positions 20, 21 and 22 fill a three-slot id array, and the single
						// DELETE removes those rows.
						if (idCursor.moveToPosition(20)) {
							String[] outRecordId = new String[idCursor
									.getCount() - 20];
							int numberOfRecordId = 0;
							do {
								outRecordId[numberOfRecordId++] = (String
										.valueOf(idCursor.getInt(idCursor
												.getColumnIndex("_id"))));
							} while (idCursor.moveToNext());
							db.execSQL("DELETE  FROM HistoryTable WHERE _id IN ("
									+ TextUtils.join(", ", outRecordId) + ")");
						}
					}
					idCursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}

	}

	public static class HistoryEntry {
		public int recordId;
		public int type;
		public String data;
		public String description;
		public long time;

		public HistoryEntry(int recordId, int type, String data, String description,
				long time) {
			this.recordId = recordId;
			this.type = type;
			this.data = data;
			this.description = description;
			this.time = time;
		}

		/**
		 * Copies each field, giving a separate entry whose string references are shared with the
		 * original.
		 */
		public HistoryEntry(HistoryEntry clone) {
			this.recordId = clone.recordId;
			this.type = clone.type;
			this.data = clone.data;
			this.description = clone.description;
			this.time = clone.time;
		}
	}
}
