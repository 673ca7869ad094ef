/*
 * Pulls offline messages from the server for the local user, or for one group when a group id is
 * given. Red-packet logs go into RedPakLogCache.map, and every other message becomes an insert
 * statement in the application's offline cache. Each message, of either kind, advances the last
 * message time.
 */
package ea;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.global.RedPakLogCache;
import com.renvovan.rainbowchat.http.HttpClient;
import com.renvovan.rainbowchat.room.service.DBService;

import fa.RosterManager;
import ja.LogUtil;

/**
 * 拉取本地用户的私聊离线消息，或某个群的离线消息，放入离线缓存。
 */
public class OfflineMsgLoader
{
	public static final int TYPE_TEXT = 0;
	/** data为 {"id":红包id,"log":日志} */
	public static final int TYPE_RED_PAK_LOG = 88;

	private final String gid;
	private final String gname;

	public OfflineMsgLoader(Context ctx)
	{
		this(ctx, null, null);
	}

	public OfflineMsgLoader(Context ctx, String gid, String gname)
	{
		this.gid = gid;
		this.gname = gname;
	}

	public void load()
	{
		// Without a group the query carries only uid. With gid 20001 it becomes offline?uid=<local
		// uid>&gid=20001.
		String path = "offline?uid=" + RosterManager.self().getUser_uid() + (gid == null ? "" : "&gid=" + gid);
		try
		{
			int count = 0;
			for (JsonElement e : JsonParser.parseString(HttpClient.get(path)).getAsJsonArray())
			{
				JsonObject m = e.getAsJsonObject();
				long time = m.get("time").getAsLong();
				String data = m.get("data").getAsString();
				// A log's data field is itself JSON text, so it is parsed a second time to get the
				// packet id and the log line.
				if (m.get("type").getAsInt() == TYPE_RED_PAK_LOG)
				{
					JsonObject log = JsonParser.parseString(data).getAsJsonObject();
					RedPakLogCache.map.put(log.get("id").getAsString(), log.get("log").getAsString());
				}
				else
				{
					String from = m.get("from").getAsString();
					boolean pinned = m.has("pinned") && m.get("pinned").getAsBoolean();
					// For private messages the chat id is the sender. For group messages it is the
					// group id, with the group flag set and the sender kept apart. A missing
					// pinned field counts as false.
					MyApplication.getOfflineMsgCache().add(DBService.insertMsgSql(m.get("fingerprint").getAsString(),
							gid == null ? from : gid, gid != null, from, data, time, pinned));
				}
				MyApplication.updateLastMsgTime(time);
				count++;
			}
			LogUtil.log("OfflineMsgLoader", (gid == null ? "私聊" : gname) + " 离线消息 " + count);
		}
		catch (Exception ex)
		{
			// Any failure, from the network or from a missing field, stops the loop. Messages read
			// before it stay in the caches, and the time stays advanced.
			LogUtil.log("OfflineMsgLoader", "load failed: " + ex);
		}
	}
}
