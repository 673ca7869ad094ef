/*
 * Holds the roster. The local user is rebuilt from string resources on every call. Groups are
 * fetched from the server into a list that later name lookups read.
 */
package fa;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.GroupEntity2;
import com.renvovan.rainbowchat.bean.RosterElementEntity2;
import com.renvovan.rainbowchat.http.HttpClient;

import java.util.ArrayList;
import java.util.List;

import app.AppRuntime;
import utils.LogUtils;

public class RosterManager
{
	private static final RosterManager INSTANCE = new RosterManager();

	/** 最近一次从服务器加载的群组 */
	public volatile List<GroupEntity2> groupEntities = new ArrayList<>();

	public static RosterManager getInstance()
	{
		return INSTANCE;
	}

	/** 本地用户：登录不在此重建，取自设置 */
	public static RosterElementEntity2 self()
	{
		Context ctx = AppRuntime.getContext();
		// A new entity comes back on every call, so changes to it are not seen by later calls.
		return new RosterElementEntity2(ctx.getString(R.string.local_uid), ctx.getString(R.string.local_nickname));
	}

	public RosterElementEntity2 getRosterElement()
	{
		return self();
	}

	/** fromServer为false时不访问网络，返回上次加载的群组 */
	public RosterManager loadGroups(Context ctx, boolean fromServer)
	{
		if (fromServer)
		{
			try
			{
				String json = HttpClient.get("groups?uid=" + self().getUser_uid());
				// The list is replaced whole into a volatile field, so a loop in groupName keeps
				// the list it started with.
				groupEntities = new Gson().fromJson(json, new TypeToken<List<GroupEntity2>>(){}.getType());
			}
			catch (Exception e)
			{
				// On failure, the previously loaded groups stay in place.
				LogUtils.error("RosterManager", "loadGroups: " + e);
			}
		}
		return this;
	}

	public String groupName(String gid)
	{
		for (GroupEntity2 g : groupEntities)
		{
			if (g.g_id.equals(gid))
				return g.g_name;
		}
		// Unknown ids fall back to the id itself: with group 20001 named 闲聊群 loaded,
		// groupName("20001") gives 闲聊群 and groupName("9") gives "9".
		return gid;
	}
}
