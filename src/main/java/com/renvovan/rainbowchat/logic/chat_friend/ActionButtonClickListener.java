/*
 * Forwards clicks on the action button to the friend chat screen, which decides what the button
 * does. The click method carries the throttle annotation.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;

class ActionButtonClickListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	ActionButtonClickListener(FriendChattingActivity fca){
		this.activity = fca;
	}
	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		activity.onActionButtonClick();
	}
}
