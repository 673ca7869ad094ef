/*
 * Runs the app against a stub server under Robolectric and prints what the main screen shows once
 * the offline pull is over. The main looper is stepped by hand so the receiving hint can be caught
 * while it is visible. The test then prints the chat rows and applet buttons and stops the server.
 */
package com.renvovan.rainbowchat;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
import org.robolectric.shadows.ShadowLooper;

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
		// task by task, so that the hint is seen while the pull runs
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
		boolean hintSeen = false;
		// The loop ends only after the hint has been visible once and has then left VISIBLE.
		// Testing visibility alone would stop at once, before the pull shows the hint.
		while (!hintSeen || hint.getVisibility() == View.VISIBLE)
		{
			// Work on other threads posts to the main looper later, so an idle looper means a
			// short wait rather than the end.
			if (mainLooper.isIdle())
				Thread.sleep(10);
			else
				mainLooper.runOneTask();
			if (!hintSeen && hint.getVisibility() == View.VISIBLE)
			{
				hintSeen = true;
				System.out.println("hint: " + hint.getText());
			}
		}
		System.out.println("hint hidden: offline pull ended");
		ListView chats = main.findViewById(android.R.id.list);
		for (int i = 0; i < chats.getAdapter().getCount(); i++)
			System.out.println("chat: " + chats.getAdapter().getItem(i));
		ViewGroup applets = main.findViewById(R.id.main_applets);
		// Each applet child is cast to Button to read its label.
		for (int i = 0; i < applets.getChildCount(); i++)
			System.out.println("applet: " + ((Button) applets.getChildAt(i)).getText());
		Host.stopServer();
	}
}
