/*
 * Robolectric tests that drive the friend and group chat screens end to end. Messages are written
 * straight into the local database through DBService, the chat is opened the way the app opens it,
 * and assertions read the list view, adapter, badges, toasts and dialogs. Before each click, the
 * helpers reset the click-throttle clocks so deliberate repeats are not dropped, then idle the
 * main looper so posted work finishes before asserting. Every activity opened through
 * startedActivity is remembered so tearDown can unregister it from the default EventBus; tearDown
 * also clears RosterManager's groups and stops any stub server, since both are static and would
 * leak into the next test.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renvovan.rainbowchat.ClickThrottle;
import com.renvovan.rainbowchat.Host;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.chat_root.TopMsgListActivity;
import com.renvovan.rainbowchat.room.service.DBService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.TalkLauncher;
import common.ClickUtils;
import fa.RosterManager;
import storage.PreferencesUtils;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest
{
	/**
	 * The uid the sent messages must carry, both as the adapter row's sender and as "from" in the
	 * JSON the server receives.
	 */
	static final String LOCAL_UID = "10001";
	static final String FRIEND_UID = "10002";
	/**
	 * Preference key for the time up to which mentions count as seen; the badge test seeds it at
	 * 1000 so that only later mentions are counted.
	 */
	static final String LAST_SEE_AT_KEY = "friend_chat_lastSeeAtMsgTime";
	final List<Object> subscribers = new ArrayList<>();
	Activity home;

	@Before
	public void setUp()
	{
		// ClickUtils keeps its own static click clock, separate from ClickThrottle, so it is reset
		// here to stop the previous test's clicks from throttling this one.
		resetFastClickTime();
		home = Robolectric.buildActivity(Activity.class).get();
	}

	@After
	public void tearDown()
	{
		subscribers.forEach(EventBus.getDefault()::unregister);
		RosterManager.getInstance().groupEntities.clear();
		Host.stopServer();
	}

	void resetFastClickTime()
	{
		// Zero puts the last click at the epoch, so the next click checked by ClickUtils is always
		// far outside its interval.
		ReflectionHelpers.setStaticField(ClickUtils.class, "lastClickTime", 0L);
	}

	void storeMessage(String chatId, String text, long time, boolean pinned)
	{
		// The message id is the chat id joined to the time, e.g. "10002" and 5 give "100025", so
		// each test uses distinct times within a chat; every stored message has FRIEND_UID as its
		// sender.
		DBService.execute(List.of(DBService.insertMsgSql(chatId + time, chatId, false, FRIEND_UID, text, time, pinned)));
	}

	void setLastClickTime(long time)
	{
		ClickThrottle.Companion.setLastClickTime(time);
	}

	void clickUnthrottled(View view)
	{
		// Only ClickThrottle's clock is cleared here, not ClickUtils', which the send test relies
		// on.
		setLastClickTime(0);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	void assertAlert(String title, String message)
	{
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(title, dialog.getTitle());
		assertEquals(message, dialog.getMessage());
	}

	void postReloadEvent()
	{
		// Tests post this string after writing rows directly to the database, so that an open chat
		// screen reloads and sees them.
		EventBus.getDefault().post("reLoadChatMsg");
		ShadowLooper.idleMainLooper();
	}

	<T extends Activity> T startedActivity(Class<T> expectedClass, Activity from)
	{
		// getNextStartedActivity consumes the recorded intent, so each started activity can be
		// claimed once; the activity is then built from that same intent and run through setup,
		// which takes it to the resumed state.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expectedClass.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expectedClass, intent).setup().get();
		subscribers.add(activity);
		return activity;
	}

	void sendText(FriendChattingActivity chat, String text)
	{
		chat.messageInput.setText(text);
		clickUnthrottled(chat.findViewById(R.id.chat_send));
	}

	FriendChattingActivity openFriendChat()
	{
		// Opens the chat from a bare host activity with the name "Jerry", which the menu test
		// later expects as the dialog title.
		AlarmsFragment.openChat(home, FRIEND_UID, "Jerry", "");
		return startedActivity(FriendChattingActivity.class, home);
	}

	FriendChattingActivity openChatScrolledUpWithNewMessage()
	{
		// Forty rows at times 0 to 39 are enough to scroll; after jumping to the top, a row at
		// time 50 plus a reload event arrives while the user is scrolled up, which is the state
		// the back-to-latest and new-message tests start from.
		for (int time = 0; time < 40; time++)
			storeMessage(FRIEND_UID, "m", time, false);
		FriendChattingActivity chat = openFriendChat();
		chat.listView.setSelection(0);
		ShadowLooper.idleMainLooper();
		storeMessage(FRIEND_UID, "new", 50, false);
		postReloadEvent();
		return chat;
	}

	// C1 send
	@Test
	public void sendStoresShowsAndPostsMessage() throws Exception
	{
		// The server must be up so that the sent message can be posted over HTTP.
		Host.startServer();
		for (int time = 0; time < 30; time++)
			storeMessage(FRIEND_UID, "m", time, false);
		FriendChattingActivity chat = openFriendChat();
		// Thirty stored rows occupy positions 0 to 29, and the chat opens scrolled to the bottom.
		assertEquals(29, chat.listView.getLastVisiblePosition());
		int serverMessageCount = Host.server.messages.size();
		sendText(chat, "hi");
		// The sent message is appended as position 30 with the local uid as sender, and the input
		// is cleared.
		assertEquals(30, chat.listView.getLastVisiblePosition());
		ContentValues shown = chat.listAdapter.messages.get(30);
		assertEquals(LOCAL_UID, shown.getAsString("sender"));
		assertEquals("hi", shown.getAsString("text"));
		assertEquals(0, chat.messageInput.length());
		// The immediate repeat is expected to be dropped, leaving 31 rows; resetting the
		// ClickUtils clock before the next send lets it through again.
		sendText(chat, "hi");
		assertEquals(31, chat.listAdapter.getCount());
		// Posting happens off the main thread, so the test waits until the server's list grows;
		// the first new entry sits at the old size as its index.
		Host.idleUntil(() -> Host.server.messages.size() > serverMessageCount);
		JsonObject posted = Host.server.messages.get(serverMessageCount);
		assertEquals(LOCAL_UID, posted.get("from").getAsString());
		assertEquals(FRIEND_UID, posted.get("to").getAsString());
		assertEquals("hi", posted.get("data").getAsString());
		resetFastClickTime();
		sendText(chat, " ");
		// Whitespace-only text only raises the toast; the database still holds 31 rows, the 30
		// seeded plus the one accepted "hi".
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		assertEquals(31, DBService.messages(FRIEND_UID).size());
	}

	// C2 @-badge
	@Test
	public void atBadgeCountsJumpsAndHides()
	{
		// With last-seen at 1000, the "@Tom old" row at 500 is already seen and "@Bob" at 2000
		// names someone else, so only the 100 "@Tom n" rows at times 3000 to 3099 count, and 100
		// is shown as "99+".
		PreferencesUtils.putLong(null, LAST_SEE_AT_KEY, 1000);
		storeMessage(FRIEND_UID, "@Tom old", 500, false);
		storeMessage(FRIEND_UID, "@Bob", 2000, false);
		for (int index = 0; index < 100; index++)
			storeMessage(FRIEND_UID, "@Tom " + index, 3000 + index, false);
		FriendChattingActivity chat = openFriendChat();
		assertEquals("99+", chat.tvAtCount.getText().toString());
		clickUnthrottled(chat.flAtCount);
		// The first click jumps to the oldest unseen mention at position 2, after the rows at 500
		// and 2000, and highlights it; the counter drops to 99 and the saved last-seen time moves
		// past 1000.
		assertEquals(2, chat.listView.getFirstVisiblePosition());
		assertEquals(0xFFFFF59D, ((ColorDrawable) chat.listView.getChildAt(0).getBackground()).getColor());
		assertEquals("99", chat.tvAtCount.getText().toString());
		assertTrue(PreferencesUtils.getLong(null, LAST_SEE_AT_KEY, 0) > 1000);
		// The 99 further clicks use up the remaining mentions, after which the badge is hidden.
		for (int click = 0; click < 99; click++)
			clickUnthrottled(chat.flAtCount);
		assertFalse(chat.flAtCount.isShown());
	}

	// C3 back to latest
	@Test
	public void backToLatestReloadsOrScrolls()
	{
		// While a reload is pending, the button reloads the chat: all 41 rows are shown, with the
		// last at position 40, and the flag and button are cleared.
		FriendChattingActivity chat = openChatScrolledUpWithNewMessage();
		clickUnthrottled(chat.llBackLastMsg);
		assertFalse(chat.needReload || chat.llBackLastMsg.isShown());
		assertEquals(40, chat.listView.getLastVisiblePosition());
		// With nothing pending, the same button scrolls instead; the jump is not immediate and is
		// seen only after the looper advances 300 ms.
		chat.listView.setSelection(0);
		clickUnthrottled(chat.llBackLastMsg);
		assertEquals(0, chat.listView.getFirstVisiblePosition());
		ShadowLooper.idleMainLooper(300);
		assertEquals(40, chat.listView.getLastVisiblePosition());
	}

	// C4 more layout
	@Test
	public void moreLayoutTogglesAndInputHidesIt()
	{
		FriendChattingActivity chat = openFriendChat();
		View moreButton = chat.findViewById(R.id.chat_more);
		View moreLayout = chat.findViewById(R.id.chat_more_layout);
		InputMethodManager inputMethodManager = chat.getSystemService(InputMethodManager.class);
		// The emoji panel is opened first so that the test can check that opening the more layout
		// hides both the panel and the soft keyboard.
		clickUnthrottled(chat.findViewById(R.id.chat_action));
		inputMethodManager.showSoftInput(chat.messageInput, 0);
		clickUnthrottled(moreButton);
		assertFalse(shadowOf(inputMethodManager).isSoftInputVisible() || chat.findViewById(R.id.chat_emoji_panel).isShown());
		assertTrue(moreLayout.isShown());
		clickUnthrottled(moreButton);
		assertFalse(moreLayout.isShown());
		clickUnthrottled(moreButton);
		// Tapping the text input must close an open more layout.
		clickUnthrottled(chat.messageInput);
		assertFalse(moreLayout.isShown());
	}

	// C5 menu, emoji panel
	@Test
	public void menuAlertAndEmojiPanel()
	{
		FriendChattingActivity chat = openFriendChat();
		// The title bar's right button shows an alert with the friend's name and uid.
		clickUnthrottled(chat.getCustomeTitleBar().getRightGeneralButton());
		assertAlert("Jerry", "UID：" + FRIEND_UID);
		View actionButton = chat.findViewById(R.id.chat_action);
		ViewGroup emojiPanel = chat.findViewById(R.id.chat_emoji_panel);
		clickUnthrottled(actionButton);
		assertTrue(emojiPanel.isShown());
		emojiPanel.getChildAt(0).performClick();
		assertEquals("😀", chat.messageInput.getText().toString());
		clickUnthrottled(actionButton);
		assertFalse(emojiPanel.isShown());
	}

	// C6 pinned messages
	@Test
	public void pinnedMessagesListThisChat()
	{
		// Three rows: pinned in this chat, unpinned in this chat, and pinned in chat 10003; only
		// "pin" may be listed.
		storeMessage(FRIEND_UID, "pin", 1, true);
		storeMessage(FRIEND_UID, "plain", 2, false);
		storeMessage("10003", "other", 3, true);
		FriendChattingActivity chat = openFriendChat();
		clickUnthrottled(chat.findViewById(R.id.chat_more));
		clickUnthrottled(chat.findViewById(R.id.chat_more_top_msg));
		// The pinned-message screen's content view is the list itself.
		ListView pinnedList = (ListView) shadowOf(startedActivity(TopMsgListActivity.class, chat)).getContentView();
		assertEquals(1, pinnedList.getCount());
		assertEquals("pin", ((ContentValues) pinnedList.getItemAtPosition(0)).get("text"));
	}

	// C7 complain
	@Test
	public void complainToast()
	{
		FriendChattingActivity chat = openFriendChat();
		clickUnthrottled(chat.findViewById(R.id.chat_more));
		clickUnthrottled(chat.findViewById(R.id.chat_more_complain));
		assertEquals("点击投诉", ShadowToast.getTextOfLatestToast());
	}

	// C8 group back and more
	@Test
	public void groupBackClosesAndMoreShowsIdentity() throws Exception
	{
		Host.startServer();
		// Groups are loaded from the server and the launcher is expected to open
		// Group2ChattingActivity for group 20001, which the message and alert below rely on.
		RosterManager.getInstance().loadGroups(home, true);
		TalkLauncher.getInstance().launch(home);
		Group2ChattingActivity group = startedActivity(Group2ChattingActivity.class, home);
		// A row stored under the group id plus a reload event yields exactly one list row.
		storeMessage("20001", "ho", 2, false);
		postReloadEvent();
		assertEquals(1, ((ListView) group.findViewById(R.id.group_list)).getCount());
		clickUnthrottled(group.getCustomeTitleBar().getRightGeneralButton());
		assertAlert("闲聊群", "群号：" + "20001");
		clickUnthrottled(group.getCustomeTitleBar().getLeftBackButton2());
		assertTrue(group.isFinishing());
	}

	// C9 new messages
	@Test
	public void newMessagesWhileScrolledUp()
	{
		FriendChattingActivity chat = openChatScrolledUpWithNewMessage();
		// While scrolled up, the new row at time 50 is not appended: the list keeps 40 rows,
		// needReload is set and the back-to-latest button shows.
		assertTrue(chat.needReload && chat.llBackLastMsg.isShown());
		assertEquals(40, chat.listView.getCount());
		// Once at the bottom, a further row at 60 and a reload bring in both pending rows, 40 plus
		// 2 giving 42.
		chat.listView.setSelection(39);
		ShadowLooper.idleMainLooper();
		storeMessage(FRIEND_UID, "new", 60, false);
		postReloadEvent();
		assertEquals(42, chat.listView.getCount());
	}

	// C10 click throttle; C8 friend back
	@Test
	public void secondClickWithinIntervalIsDropped()
	{
		FriendChattingActivity chat = openFriendChat();
		View backButton = chat.getCustomeTitleBar().getLeftBackButton2();
		// A click at the same moment as the last one is dropped; one 500 ms later passes, so the
		// throttle interval is no longer than 500 ms.
		setLastClickTime(System.currentTimeMillis());
		backButton.performClick();
		assertFalse(chat.isFinishing());
		setLastClickTime(System.currentTimeMillis() - 500);
		backButton.performClick();
		assertTrue(chat.isFinishing());
	}
}
