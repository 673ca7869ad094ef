/*
 * List fragment of conversations. reload takes one row per chat from DBService.chatList and shows
 * each as title and text in a simple adapter; it runs again whenever the refreshAllMsg event
 * arrives while the fragment is started. Tapping a row opens the group screen or the friend
 * screen, depending on is_group.
 */
package com.renvovan.rainbowchat.logic.alarm;

import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_friend.Group2ChattingActivity;
import com.renvovan.rainbowchat.room.service.DBService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import fa.RosterManager;

/**
 * 会话列表：每个会话一行，显示它的最新消息。
 */
public class AlarmsFragment extends ListFragment
{
	/**
	 * Kept in the same order as the adapter's strings, so a list position indexes both.
	 */
	private final List<ContentValues> chats = new ArrayList<>();

	/** 打开与好友的聊天；草稿非空时放入输入框 */
	public static void openChat(Context ctx, String friendUid, String title, String draft)
	{
		// The draft extra is sent even when empty; FriendChattingActivity fills the input only
		// when the draft is non-empty.
		Intent i = new Intent(ctx, FriendChattingActivity.class);
		i.putExtra("friendUID", friendUid);
		i.putExtra("title", title);
		i.putExtra("draft", draft);
		ctx.startActivity(i);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		reload();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Events posted while the fragment is stopped are not delivered here.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String event)
	{
		if ("refreshAllMsg".equals(event))
			reload();
	}

	public void reload()
	{
		// Guards calls that arrive while the fragment is detached, such as refreshChatList before
		// the add transaction has run, because the adapter needs an activity context.
		if (getActivity() == null)
			return;
		chats.clear();
		chats.addAll(DBService.chatList());
		List<String> rows = new ArrayList<>();
		for (ContentValues c : chats)
			rows.add(title(c) + "：" + c.getAsString("text"));
		setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
	}

	private static boolean isGroup(ContentValues chat)
	{
		// Rows written by insertMsgSql always store 0 or 1 here.
		return chat.getAsInteger("is_group") == 1;
	}

	private static String title(ContentValues chat)
	{
		String id = chat.getAsString("chat_id");
		// Groups show their roster name; friends show the raw chat id, which sendTextMessage sets
		// to the friend's uid.
		return isGroup(chat) ? RosterManager.getInstance().groupName(id) : id;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		ContentValues chat = chats.get(position);
		// The title computed here becomes the chat screen's title extra.
		if (isGroup(chat))
			Group2ChattingActivity.open(getActivity(), chat.getAsString("chat_id"), title(chat));
		else
			openChat(getActivity(), chat.getAsString("chat_id"), title(chat), "");
	}
}
