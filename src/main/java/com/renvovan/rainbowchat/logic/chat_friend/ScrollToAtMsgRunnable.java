/*
 * Posted task that moves the chat list selection to the message position stored in one mention
 * entry. It reaches the list through the listener's activity.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import com.renvovan.rainbowchat.bean.GroupMemberEntity2;

class ScrollToAtMsgRunnable implements Runnable {
	final AtMsgClickListener listener;
	final GroupMemberEntity2 entity;
	ScrollToAtMsgRunnable(AtMsgClickListener listener, GroupMemberEntity2 entity)
	{
		this.listener = listener;
		this.entity = entity;
	}
	@Override
	public void run() {
		listener.activity.listView.setSelection(entity.getAtMsgPos());
	}
}
