/*
 * Sends the text currently in the input box to the current friend when the send view is clicked.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import common.ClickUtils;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;

class SendMsgClickListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	SendMsgClickListener(FriendChattingActivity fca){
		this.activity = fca;
	}
	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		// Returns early when ClickUtils reports a fast click, so a rapid repeat tap sends nothing.
		if(ClickUtils.isFastClick()) return;

		// 发送文本信息
		FriendChattingActivity.sendTextMessage(this.activity.self(), this.activity.friendUID, this.activity.messageInput.getText().toString());
	}
}
