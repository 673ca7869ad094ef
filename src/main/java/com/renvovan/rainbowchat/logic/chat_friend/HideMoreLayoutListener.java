/*
 * When the bound view is clicked, scrolls the chat list to the last message and then collapses the
 * more-options panel, in that order.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;

class HideMoreLayoutListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	HideMoreLayoutListener(final FriendChattingActivity fca)
	{
		this.activity = fca;
	}
	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		this.activity.listAdapter.showLastItem();
		this.activity.moreUIWrapper.hide();
	}
}
