/*
 * Shows the pinned messages of the chat whose id arrives in the friendUIDForInit extra. It uses
 * MsgListAdapter in a bare ListView and loads once in onCreate, with no later refresh or
 * scrolling.
 */
package com.renvovan.rainbowchat.logic.chat_root;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.renvovan.rainbowchat.logic.chat_friend.MsgListAdapter;
import com.renvovan.rainbowchat.room.service.DBService;

/**
 * 一个会话的置顶消息。
 */
public class TopMsgListActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		MsgListAdapter adapter = new MsgListAdapter(listView);
		listView.setAdapter(adapter);
		setContentView(listView);
		adapter.setMessages(DBService.pinnedMessages(getIntent().getStringExtra("friendUIDForInit")));
	}
}
