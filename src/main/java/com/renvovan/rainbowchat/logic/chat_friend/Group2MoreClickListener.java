/*
 * Passes clicks on the group chat's more button to the screen's own handler. It keeps no state
 * apart from that screen.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;

class Group2MoreClickListener implements View.OnClickListener {
	final Group2ChattingActivity activity;
	Group2MoreClickListener(Group2ChattingActivity activity){
		this.activity = activity;
	}

	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		this.activity.onMoreButtonClick();
	}
}
