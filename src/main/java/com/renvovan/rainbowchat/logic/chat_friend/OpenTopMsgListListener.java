/*
 * Opens the top message list screen for the current friend. It passes the friend's UID as the
 * extra that the screen uses to initialise itself.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.content.Intent;
import android.view.View;

import com.renvovan.rainbowchat.ClickThrottle;
import com.renvovan.rainbowchat.logic.chat_root.TopMsgListActivity;

class OpenTopMsgListListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	OpenTopMsgListListener(FriendChattingActivity fca){
		this.activity = fca;
	}
	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		Intent i = new Intent(this.activity, TopMsgListActivity.class);
		i.putExtra("friendUIDForInit", this.activity.friendUID);
		// SINGLE_TOP reuses an instance already at the top of the task instead of stacking a
		// second copy.
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.activity.startActivity(i);
	}
}
