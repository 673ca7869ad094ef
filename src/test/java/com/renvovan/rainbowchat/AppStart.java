package com.renvovan.rainbowchat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.rainbowchat.logic.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: stub server with the example seed, then the app as Android starts it; prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Host.startServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView hint = main.findViewById(R.id.main_receiving_hint);
		Host.idleUntil(() -> hint.getVisibility() == View.VISIBLE);
		System.out.println("hint: " + hint.getText());
		Host.idleUntil(() -> hint.getVisibility() == View.GONE);
		System.out.println("hint hidden: offline pull ended");
		ListView chats = main.findViewById(android.R.id.list);
		for (int i = 0; i < chats.getAdapter().getCount(); i++)
			System.out.println("chat: " + chats.getAdapter().getItem(i));
		ViewGroup applets = main.findViewById(R.id.main_applets);
		for (int i = 0; i < applets.getChildCount(); i++)
			System.out.println("applet: " + ((Button) applets.getChildAt(i)).getText());
		Host.stopServer();
	}
}
