/*
 * Screen for one group conversation. open passes the group id and name as extras, initViews builds
 * the list, and init loads the rows whose chat_id is the group id. Unlike the friend screen, every
 * reLoadChatMsg event reloads and scrolls to the end, whatever the scroll position. It is
 * subscribed only between onStart and onStop.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.room.service.DBService;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 群聊界面：一个群的消息。
 */
public class Group2ChattingActivity extends ActivityRoot
{
	private String gid;
	private String gname;
	private MsgListAdapter listAdapter;

	public static void open(Context ctx, String gid, String gname)
	{
		// These extra keys must match the ones initDataFromIntent reads: gid and gname.
		ctx.startActivity(new Intent(ctx, Group2ChattingActivity.class).putExtra("gid", gid).putExtra("gname", gname));
	}

	@Override
	protected void initDataFromIntent()
	{
		gid = getIntent().getStringExtra("gid");
		gname = getIntent().getStringExtra("gname");
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.group_titleBar;
		setContentView(R.layout.chat_group);
		setTitle(gname);
		getCustomeTitleBar().getRightGeneralButton().setText("更多");
		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		ListView listView = findViewById(R.id.group_list);
		listAdapter = new MsgListAdapter(listView);
		listView.setAdapter(listAdapter);
	}

	@Override
	protected void initListeners()
	{
		getCustomeTitleBar().getLeftBackButton2().setOnClickListener(new Group2FinishClickListener(this));
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new Group2MoreClickListener(this));
	}

	@Override
	protected void init(Bundle savedInstanceState)
	{
		super.init(savedInstanceState);
		// Runs in init, after initViews has created listAdapter.
		reloadMessages();
	}

	private void reloadMessages()
	{
		// Replaces all rows, then scrolls to the newest after layout.
		listAdapter.setMessages(DBService.messages(gid));
		listAdapter.showLastItem();
	}

	void onMoreButtonClick()
	{
		// The more button only shows the group name and id in a dialog.
		WidgetUtils.showAlert(this, gname, "群号：" + gid);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String event)
	{
		// Reloads the whole list and jumps to the end, even when the user has scrolled up.
		if ("reLoadChatMsg".equals(event))
			reloadMessages();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
}
