/*
 * Shows a short toast with a fixed complaint prompt when clicked, and does nothing else with the
 * chat screen.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.view.View;
import android.widget.Toast;

import com.renvovan.rainbowchat.ClickThrottle;

class ToastClickListener implements View.OnClickListener {
	final FriendChattingActivity activity;
	ToastClickListener(FriendChattingActivity fca){
		this.activity = fca;
	}
	@Override
	@ClickThrottle
	public void onClick(View v)
	{
		Toast.makeText(this.activity, "点击投诉", Toast.LENGTH_SHORT).show();
	}
}
