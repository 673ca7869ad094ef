/*
 * Two fixed launchers each hold a string resource id for a group id. launch reads that id from
 * resources, looks up the group name through the roster, and opens the group chat screen.
 */
package app;

import android.content.Context;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.Group2ChattingActivity;

import fa.RosterManager;

/**
 * 打开"聊天"或"下注"群（群号见设置）。
 */
public class TalkLauncher
{
	private static final TalkLauncher TALK = new TalkLauncher(R.string.talk_group_id);
	private static final TalkLauncher BET = new TalkLauncher(R.string.bet_group_id);
	private final int groupIdResId;

	private TalkLauncher(int groupIdResId)
	{
		this.groupIdResId = groupIdResId;
	}

	public static TalkLauncher getInstance()
	{
		return TALK;
	}

	public static TalkLauncher getBetInstance()
	{
		return BET;
	}

	public void launch(Context ctx)
	{
		String gid = ctx.getString(groupIdResId);
		Group2ChattingActivity.open(ctx, gid, RosterManager.getInstance().groupName(gid));
	}
}
