/*
 * Opens the more-options panel. It hides the soft keyboard, prepares the panel, calls auto() on
 * its wrapper, hides the panel layout and scrolls to the latest message.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;

import com.selsatec.android.InputMethodUtils;

import com.renvovan.rainbowchat.ClickThrottle;

class ShowMoreLayoutListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	ShowMoreLayoutListener(FriendChattingActivity fca)
	{
		this.activity = fca;
	}
	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		// 收起输入法
		InputMethodUtils.hideSoftInput(this.activity, this.activity.messageInput);

		// The panel content is prepared before the wrapper is toggled.
		this.activity.prepareMoreLayout();
		this.activity.moreUIWrapper.auto();
		this.activity.panelLayout.hideLayout();
		this.activity.listAdapter.showLastItem();
	}
}
