package com.renvovan.rainbowchat.logic.chat_friend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import com.renvovan.rainbowchat.*;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;
import com.renvovan.rainbowchat.logic.chat_root.TopMsgListActivity;
import com.renvovan.rainbowchat.room.service.DBService;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import storage.PreferencesUtils;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest
{
	static final String F = "10002", K = "friend_chat_lastSeeAtMsgTime";
	List<Object> cs = new ArrayList<>();
	Activity home;

	@Before
	public void reset()
	{
		ReflectionHelpers.setStaticField(common.ClickUtils.class, "lastClickTime", 0L);
		home = Robolectric.buildActivity(Activity.class).get();
	}

	@After
	public void end()
	{
		cs.forEach(EventBus.getDefault()::unregister);
		Host.stopServer();
	}

	static void msg(String chat, String text, long t, boolean pin)
	{
		DBService.execute(List.of(DBService.insertMsgSql(chat + t, chat, false, F, text, t, pin)));
	}

	static void last(long t)
	{
		ClickThrottle.Companion.setLastClickTime(t);
	}

	static void click(View v)
	{
		last(0);
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	static void alert(String t, String m)
	{
		var d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(t + m, d.getTitle() + "" + d.getMessage());
	}

	static void post()
	{
		EventBus.getDefault().post("reLoadChatMsg");
		ShadowLooper.idleMainLooper();
	}

	<T extends Activity> T run(Class<T> k, Activity from)
	{
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(k.getName(), i.getComponent().getClassName());
		T t = Robolectric.buildActivity(k, i).setup().get();
		cs.add(t);
		return t;
	}

	FriendChattingActivity open()
	{
		AlarmsFragment.openChat(home, F, "Jerry", "");
		return run(FriendChattingActivity.class, home);
	}

	// C1 send
	@Test
	public void send() throws Exception
	{
		Host.startServer();
		for (int i = 0; i < 30; i++)
			msg(F, "m", i, false);
		var a = open();
		int n = Host.server.messages.size();
		View b = a.findViewById(R.id.chat_send);
		a.messageInput.setText("hi");
		click(b);
		assertEquals(30, a.listView.getLastVisiblePosition());
		ContentValues m = a.listAdapter.messages.get(30);
		assertEquals("10001hi", m.getAsString("sender") + m.getAsString("text") + a.messageInput.getText());
		a.messageInput.setText("hi");
		click(b);
		assertEquals(31, a.listAdapter.getCount());
		Host.idleUntil(() -> Host.server.messages.size() > n);
		var s = Host.server.messages.get(n);
		assertEquals("10001" + F + "hi", s.get("from").getAsString() + s.get("to").getAsString() + s.get("data").getAsString());
		reset();
		a.messageInput.setText(" ");
		click(b);
		assertEquals("不能发送空消息", ShadowToast.getTextOfLatestToast());
		assertEquals(31, DBService.messages(F).size());
	}

	// C2 @-badge: only newer than the stored time, only @Tom, 99+ cap, hidden at zero
	@Test
	public void atBadge()
	{
		PreferencesUtils.putLong(null, K, 1000);
		msg(F, "@Tom old", 500, false);
		msg(F, "@Bob", 2000, false);
		for (int i = 0; i < 100; i++)
			msg(F, "@Tom " + i, 3000 + i, false);
		var a = open();
		assertEquals("99+", a.tvAtCount.getText() + "");
		click(a.flAtCount);
		ListView l = a.listView;
		assertEquals(2, l.getFirstVisiblePosition());
		assertEquals(0xFFFFF59D, ((ColorDrawable) l.getChildAt(0).getBackground()).getColor());
		assertEquals("99", a.tvAtCount.getText() + "");
		assertTrue(PreferencesUtils.getLong(null, K, 0) > 1000);
		for (int i = 0; i < 99; i++)
			click(a.flAtCount);
		assertFalse(a.flAtCount.isShown());
	}

	// C3 C9 new messages while scrolled up or at the bottom; back to latest reloads or scrolls
	@Test
	public void backToLatest()
	{
		for (int i = 0; i < 40; i++)
			msg(F, "m", i, false);
		var a = open();
		ListView l = a.listView;
		View b = a.llBackLastMsg;
		l.setSelection(0);
		ShadowLooper.idleMainLooper();
		msg(F, "new", 50, false);
		post();
		assertTrue(a.needReload && b.isShown());
		assertEquals(40, l.getCount());
		click(b);
		assertFalse(a.needReload || b.isShown());
		assertEquals(40, l.getLastVisiblePosition());
		l.setSelection(0);
		click(b);
		assertEquals(0, l.getFirstVisiblePosition());
		ShadowLooper.idleMainLooper(300);
		assertEquals(40, l.getLastVisiblePosition());
		msg(F, "new", 60, false);
		post();
		assertEquals(42, l.getCount());
	}

	// C4 C5 C6 C7 emoji panel, more layout, menu, pinned messages of this chat, complain
	@Test
	public void panels()
	{
		msg(F, "pin", 1, true);
		msg(F, "plain", 2, false);
		msg("10003", "other", 3, true);
		var a = open();
		ViewGroup p = a.findViewById(R.id.chat_emoji_panel);
		View m = a.findViewById(R.id.chat_more_layout), more = a.findViewById(R.id.chat_more), act = a.findViewById(R.id.chat_action);
		click(act);
		assertTrue(p.isShown());
		p.getChildAt(0).performClick();
		assertEquals("😀", a.messageInput.getText() + "");
		var imm = a.getSystemService(InputMethodManager.class);
		imm.showSoftInput(a.messageInput, 0);
		click(more);
		assertFalse(shadowOf(imm).isSoftInputVisible() || p.isShown());
		assertTrue(m.isShown());
		click(more);
		assertFalse(m.isShown());
		click(more);
		click(a.messageInput);
		assertFalse(m.isShown());
		click(act);
		click(act);
		assertFalse(p.isShown());
		click(a.getCustomeTitleBar().getRightGeneralButton());
		alert("Jerry", "UID：" + F);
		click(a.findViewById(R.id.chat_more_complain));
		assertEquals("点击投诉", ShadowToast.getTextOfLatestToast());
		click(a.findViewById(R.id.chat_more_top_msg));
		ListView l = (ListView) shadowOf(run(TopMsgListActivity.class, a)).getContentView();
		assertEquals(1, l.getCount());
		assertEquals("pin", ((ContentValues) l.getItemAtPosition(0)).get("text"));
	}

	// C8 C10 back closes the chats, throttled; group more, group reload
	@Test
	public void backAndThrottle()
	{
		var a = open();
		View b = a.getCustomeTitleBar().getLeftBackButton2();
		last(System.currentTimeMillis());
		b.performClick();
		assertFalse(a.isFinishing());
		last(System.currentTimeMillis() - 500);
		b.performClick();
		assertTrue(a.isFinishing());
		Group2ChattingActivity.open(home, "20001", "闲聊群");
		var g = run(Group2ChattingActivity.class, home);
		msg("20001", "ho", 2, false);
		post();
		assertEquals(1, ((ListView) g.findViewById(R.id.group_list)).getCount());
		click(g.getCustomeTitleBar().getRightGeneralButton());
		alert("闲聊群", "群号：20001");
		click(g.getCustomeTitleBar().getLeftBackButton2());
		assertTrue(g.isFinishing());
	}
}
