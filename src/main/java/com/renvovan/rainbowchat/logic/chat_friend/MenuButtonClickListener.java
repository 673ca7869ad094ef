/*
 * Forwards menu button clicks to the friend chat screen's own handler. It holds only a reference
 * to that screen.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;

class MenuButtonClickListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	MenuButtonClickListener(FriendChattingActivity fca){
		this.activity = fca;
	}
	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		activity.onMenuButtonClick();
	}
}
