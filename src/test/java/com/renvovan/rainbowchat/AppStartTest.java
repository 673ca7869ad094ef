/*
 * Robolectric tests of app start against the stub server: the offline pull and its storage, the
 * chat list and its taps, the applet bar, delayed tasks and debug logging. start resets shared
 * static state, registers for EventBus strings and waits for the two events of the first pull. end
 * tears all of this down so the next test begins clean.
 */
package com.renvovan.rainbowchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renvovan.rainbowchat.bean.OfflineMsgSqlBean;
import com.renvovan.rainbowchat.global.RedPakLogCache;
import com.renvovan.rainbowchat.kt.CoroutineManager;
import com.renvovan.rainbowchat.kt.DebugLogKt;
import com.renvovan.rainbowchat.kt.OfflineTaskManager;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_friend.Group2ChattingActivity;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.room.service.DBService;
import com.selsatec.android.widget.CommonWebActivity2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fa.PacketSender;
import fa.RosterManager;
import storage.PreferencesUtils;
import utils.IntentParams;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	/**
	 * onEvent fills this list on the posting thread, and the tests assert on its order.
	 */
	private final List<String> events = new ArrayList<>();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Subscribe
	public void onEvent(String event)
	{
		events.add(event);
	}

	@After
	public void end()
	{
		// Null in tests that never call start, such as delayedTask and debugLog.
		if (controller != null)
			controller.pause().stop().destroy();
		EventBus.getDefault().unregister(this);
		Host.stopServer();
	}

	private void start() throws Exception
	{
		// The last message time and the group list are static and outlive a test, so both are
		// cleared before the server and the activity start.
		MyApplication.lastMsgTime = 0;
		RosterManager.getInstance().groupEntities = new ArrayList<>();
		EventBus.getDefault().register(this);
		Host.startServer();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Two events mark the end of the start-up pull, refreshAllMsg then reLoadChatMsg, as the
		// event list in the pull test shows.
		Host.idleUntil(() -> events.size() == 2);
	}

	/** O1: while a pull runs the hint shows, the flag is set and a second call does nothing; both go at its end. */
	private void pullTwiceAtOnce() throws Exception
	{
		View hint = activity.findViewById(R.id.main_receiving_hint);
		OfflineTaskManager.INSTANCE.launchMainTask(activity);
		OfflineTaskManager.INSTANCE.launchMainTask(activity);
		// One main-thread task is enough for the hint and the flag to show, while the second
		// launch has already returned without starting a pull.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(PreferencesUtils.prefs().getBoolean("isLoadingOfflineMsg", false));
		Host.idleUntil(() -> hint.getVisibility() == View.GONE);
		// At the end the flag is removed, not set to false.
		assertFalse(PreferencesUtils.prefs().contains("isLoadingOfflineMsg"));
	}

	/** Column x of a query, as text. */
	private static String column(String query)
	{
		List<String> values = new ArrayList<>();
		// The query must name its column x, and the rows join as "[a, b]".
		for (ContentValues row : DBService.query("SELECT " + query))
			values.add(row.getAsString("x"));
		return values.toString();
	}

	private Intent startedActivity(Class<?> expected)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// O1 O2 O3 start, offline pull, notice 79, list reload
	@Test
	public void pull() throws Exception
	{
		start();
		// Each value joins chat id, group flag, text and pinned flag, so "100020你好，Tom0" is chat
		// 10002, not a group, not pinned. Rows follow message time.
		assertEquals("[100020你好，Tom0, 100030@Tom 今晚开会0, 200011大家好0, 200021下注开始0, 100020周五聚餐1]",
				column("chat_id||is_group||text||pinned x FROM msg ORDER BY time"));
		assertEquals("[rp1:10003 发了红包 8元]", column("id||':'||log x FROM redpak_log"));
		// The red-packet log reached the redpak_log table, and the cache the loader filled is
		// empty again.
		assertTrue(RedPakLogCache.map.isEmpty());
		// lastMsgTime ends at the time of the sixth message on the server.
		assertEquals(Host.server.messages.get(5).get("time").getAsLong(), MyApplication.lastMsgTime);
		PacketSender.send(activity, "20001", "再见", true, 0);
		DBService.execute(Arrays.asList(new OfflineMsgSqlBean("DELETE FROM msg"), new OfflineMsgSqlBean("DELETE FROM redpak_log")));
		pullTwiceAtOnce();
		// After both tables are cleared, the second pull stores only the message sent above to
		// group 20001, and no red-packet log.
		assertEquals("[200011再见]", column("chat_id||is_group||text x FROM msg UNION ALL SELECT id FROM redpak_log"));
		assertEquals("闲聊群：再见", ((ListView) activity.findViewById(android.R.id.list)).getItemAtPosition(0));
		// Four events rather than six show that the two launches in pullTwiceAtOnce ran a single
		// pull.
		assertEquals("[refreshAllMsg, reLoadChatMsg, refreshAllMsg, reLoadChatMsg]", events.toString());
	}

	// O3 chat list and its taps
	@Test
	public void chatList() throws Exception
	{
		start();
		ListView chats = activity.findViewById(android.R.id.list);
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < chats.getCount(); i++)
			rows.add(chats.getItemAtPosition(i));
		// One row per chat, newest first, each with its latest text; groups show their name and
		// friends their id.
		assertEquals("[10002：周五聚餐, 下注群：下注开始, 闲聊群：大家好, 10003：@Tom 今晚开会]", rows.toString());
		chats.performItemClick(null, 0, 0);
		assertEquals("10002", startedActivity(FriendChattingActivity.class).getStringExtra("friendUID"));
		chats.performItemClick(null, 1, 1);
		assertEquals("20002", startedActivity(Group2ChattingActivity.class).getStringExtra("gid"));
	}

	// O4 applets
	@Test
	public void applets() throws Exception
	{
		start();
		ViewGroup appletBar = activity.findViewById(R.id.main_applets);
		assertEquals(2, appletBar.getChildCount());
		appletBar.getChildAt(1).performClick();
		List<Object> params = IntentParams.getParams(startedActivity(CommonWebActivity2.class));
		// The parameters are positional: indexes 0, 1, 3 and 5 hold the page address, the title, a
		// flag and the id also used in the address.
		assertEquals(Arrays.asList(ServerConfig.getBaseUrl() + "page/212?uid=", "钱包助手", true, "212"),
				Arrays.asList(params.get(0), params.get(1), params.get(3), params.get(5)));
	}

	// O5 delayed task
	@Test
	public void delayedTask() throws Exception
	{
		long start = System.currentTimeMillis();
		// Arrays hold the times because the lambdas may write only into effectively final
		// variables' contents.
		long[] ranAt = new long[2];
		CoroutineManager.INSTANCE.launchTask(300L, () -> ranAt[0] = System.currentTimeMillis());
		// A null delay runs without waiting, so this task finishes before the delayed first one.
		CoroutineManager.INSTANCE.launchTask(null, () -> ranAt[1] = System.currentTimeMillis());
		Host.idleUntil(() -> ranAt[0] > 0 && ranAt[1] > 0);
		assertTrue(ranAt[0] - start >= 300 && ranAt[1] < ranAt[0]);
	}

	// O6 debug log
	@Test
	public void debugLog()
	{
		DebugLogKt.debug("x");
		// The debug helper writes under the tag DEBUG_1, and ShadowLog keeps Robolectric's log
		// lines so they can be read back.
		assertEquals("x", ShadowLog.getLogsForTag("DEBUG_1").get(0).msg);
	}
}
