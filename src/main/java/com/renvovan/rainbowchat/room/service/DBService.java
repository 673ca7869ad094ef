/*
 * Static SQLite wrapper over two tables: msg holds chat messages keyed by fingerprint, and
 * redpak_log holds logs keyed by id. Writers build OfflineMsgSqlBean statements with insertMsgSql
 * or updateRedPakLogSql and run a batch through execute. Readers use query-based helpers that
 * return each row as ContentValues. init must run first, as MyApplication.onCreate does.
 */
package com.renvovan.rainbowchat.room.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvovan.rainbowchat.bean.OfflineMsgSqlBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：聊天消息与红包日志。
 */
public class DBService
{
	/**
	 * Null until init runs; every other method uses it.
	 */
	private static SQLiteOpenHelper helper;

	public static synchronized void init(Context ctx)
	{
		// Version 1; raising the version runs onUpgrade, which drops both tables and all their
		// data.
		helper = new SQLiteOpenHelper(ctx, "rainbowchat.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE msg(fingerprint TEXT PRIMARY KEY, chat_id TEXT, is_group INTEGER, sender TEXT, text TEXT, time INTEGER, pinned INTEGER)");
				db.execSQL("CREATE TABLE redpak_log(id TEXT PRIMARY KEY, log TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
				db.execSQL("DROP TABLE IF EXISTS msg");
				db.execSQL("DROP TABLE IF EXISTS redpak_log");
				onCreate(db);
			}
		};
	}

	public static OfflineMsgSqlBean insertMsgSql(String fingerprint, String chatId, boolean group, String sender, String text, long time, boolean pinned)
	{
		// INSERT OR REPLACE on the fingerprint key overwrites a repeated message instead of adding
		// a row. Booleans become 0 or 1 to match the INTEGER columns, and the values follow the
		// column order.
		return new OfflineMsgSqlBean("INSERT OR REPLACE INTO msg VALUES(?,?,?,?,?,?,?)", fingerprint, chatId, group ? 1 : 0, sender, text, time, pinned ? 1 : 0);
	}

	public static void updateRedPakLogSql(String id, String log, List<OfflineMsgSqlBean> sqls)
	{
		// Appends to the caller's batch instead of running it, so the log can commit in the same
		// transaction as the messages.
		sqls.add(new OfflineMsgSqlBean("INSERT OR REPLACE INTO redpak_log VALUES(?,?)", id, log));
	}

	/** 在一个事务中执行全部语句 */
	public static void execute(List<OfflineMsgSqlBean> sqls)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		// If any statement throws, endTransaction runs without setTransactionSuccessful, which
		// rolls back the whole batch, and the exception propagates; an empty list commits nothing.
		db.beginTransaction();
		try
		{
			for (OfflineMsgSqlBean s : sqls)
				db.execSQL(s.sql, s.args);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/** 一个会话的消息，按时间先后 */
	public static List<ContentValues> messages(String chatId)
	{
		return query("SELECT * FROM msg WHERE chat_id = ? ORDER BY time", chatId);
	}

	public static List<ContentValues> pinnedMessages(String chatId)
	{
		return query("SELECT * FROM msg WHERE chat_id = ? AND pinned = 1 ORDER BY time", chatId);
	}

	/** 每个会话一行：它的最新消息，最新的会话在前 */
	public static List<ContentValues> chatList()
	{
		// The correlated subquery keeps rows whose time equals their chat's latest time, and GROUP
		// BY leaves one of them when two share it. For example, chat A at 5 and 9 and chat B at 7
		// give A(9), then B(7).
		return query("SELECT * FROM msg m WHERE time = (SELECT MAX(time) FROM msg WHERE chat_id = m.chat_id) GROUP BY chat_id ORDER BY time DESC");
	}

	public static List<ContentValues> query(String sql, String... args)
	{
		List<ContentValues> rows = new ArrayList<>();
		try (Cursor c = helper.getReadableDatabase().rawQuery(sql, args))
		{
			while (c.moveToNext())
			{
				ContentValues row = new ContentValues();
				// Each row is copied into ContentValues, so the results outlive the cursor that
				// try-with-resources closes.
				DatabaseUtils.cursorRowToContentValues(c, row);
				rows.add(row);
			}
		}
		return rows;
	}
}
