package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;
import com.renvovan.rainbowchat.bean.GroupMemberEntity2;

import storage.PreferencesUtils;

import java.util.List;

class AtMsgClickListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	final List atMsgList;
	AtMsgClickListener(FriendChattingActivity fca, List atMsgList)
	{
		this.activity = fca;
		this.atMsgList = atMsgList;
	}
	@ClickThrottle
	@Override
	public void onClick(View v)
	{
		if(this.atMsgList == null)
			return;

		// Records when the mentions were last viewed, under a fixed preference key.
		PreferencesUtils.putLong(activity, "friend_chat_lastSeeAtMsgTime", System.currentTimeMillis());

		// The list must not be empty here, because only null is checked above.
		GroupMemberEntity2 entity = (GroupMemberEntity2)atMsgList.get(0);
		// Posted to the list view, so the selection is applied on a later pass of the UI thread.
		activity.listView.post(new ScrollToAtMsgRunnable(this, entity));
		activity.listAdapter.setAtSeePos(entity.getAtMsgPos());
		activity.listAdapter.notifyDataSetChanged(activity.listView, entity.getAtMsgPos());
		// Dropping the head means the next click goes to the following mention.
		atMsgList.remove(0);

		// Counts above 99 show as "99+", so 120 left shows "99+" and 5 left shows "5".
		String s = (atMsgList.size() > 99)?"99+":String.valueOf(atMsgList.size());
		activity.tvAtCount.setText(s);
		if(atMsgList.size() <= 0)
			activity.flAtCount.setVisibility(View.GONE);
		else
			activity.flAtCount.setVisibility(View.VISIBLE);
	}
}
