/*
 * Screen for one friend conversation. Intent extras supply the uid, title and draft. initViews
 * builds the list and the emoji and more panels, and init loads every message from DBService and
 * then counts unseen @ mentions. Sending stores the message first, then hands the packet to a task
 * and reloads. A reLoadChatMsg event reloads only when the list is already at the bottom;
 * otherwise it sets needReload and shows the back-to-latest bar.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.GroupMemberEntity2;
import com.renvovan.rainbowchat.kt.CoroutineManager;
import com.renvovan.rainbowchat.room.service.DBService;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;

import net.x52im.mobileimsdk.server.protocal.Protocal;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ea.OfflineMsgLoader;
import fa.PacketSender;
import fa.RosterManager;
import storage.PreferencesUtils;

/**
 * 与一个好友的聊天界面。
 */
public class FriendChattingActivity extends ActivityRoot
{
	/**
	 * Used both as the chat_id for queries and as the chat partner's uid.
	 */
	String friendUID;
	private String title;
	private String draft;

	ListView listView;
	MsgListAdapter listAdapter;
	FrameLayout flAtCount;
	TextView tvAtCount;
	LinearLayout llBackLastMsg;
	EditText messageInput;
	MoreUIWrapper moreUIWrapper;
	EmojiPanel panelLayout;
	/** 列表未在底部时收到了新消息 */
	boolean needReload;
	/**
	 * Built once in init from the messages loaded then; later reloads do not rebuild it, so its
	 * positions refer to that first list.
	 */
	List<GroupMemberEntity2> atMsgList;
	private boolean moreLayoutPrepared;

	@Override
	protected void initDataFromIntent()
	{
		friendUID = getIntent().getStringExtra("friendUID");
		title = getIntent().getStringExtra("title");
		draft = getIntent().getStringExtra("draft");
	}

	@Override
	protected void initViews(Bundle savedInstanceState)
	{
		customeTitleBarResId = R.id.chat_titleBar;
		setContentView(R.layout.chat_friend);
		setTitle(title);
		getCustomeTitleBar().getRightGeneralButton().setText("菜单");
		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);

		listView = findViewById(R.id.chat_list);
		listAdapter = new MsgListAdapter(listView);
		listView.setAdapter(listAdapter);
		flAtCount = findViewById(R.id.chat_at_count);
		tvAtCount = findViewById(R.id.chat_at_count_text);
		llBackLastMsg = findViewById(R.id.chat_back_last_msg);
		messageInput = findViewById(R.id.chat_input);
		moreUIWrapper = new MoreUIWrapper(findViewById(R.id.chat_more_layout));
		panelLayout = new EmojiPanel(findViewById(R.id.chat_emoji_panel), messageInput);
		// isEmpty treats both a missing extra (null) and the empty draft that AlarmsFragment
		// passes as no draft.
		if (!TextUtils.isEmpty(draft))
			messageInput.setText(draft);
	}

	@Override
	protected void initListeners()
	{
		getCustomeTitleBar().getLeftBackButton2().setOnClickListener(new FinishClickListener(this));
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new MenuButtonClickListener(this));
		llBackLastMsg.setOnClickListener(new BackToLastMsgListener(this));
		findViewById(R.id.chat_action).setOnClickListener(new ActionButtonClickListener(this));
		findViewById(R.id.chat_more).setOnClickListener(new ShowMoreLayoutListener(this));
		findViewById(R.id.chat_send).setOnClickListener(new SendMsgClickListener(this));
		messageInput.setOnClickListener(new HideMoreLayoutListener(this));
	}

	@Override
	protected void init(Bundle savedInstanceState)
	{
		super.init(savedInstanceState);
		// Messages must load first, because initAtMsgList scans listAdapter.messages by index.
		reloadMessages();
		initAtMsgList();
	}

	/** 本会话中@我、且比上次查看时间新的消息 */
	private void initAtMsgList()
	{
		// Only messages newer than this saved time count; the default of 0 means every matching
		// message counts until a time is saved.
		long lastSee = PreferencesUtils.getLong(this, "friend_chat_lastSeeAtMsgTime", 0);
		// A match is a plain substring test, so @Ann also matches inside @Anna.
		String at = "@" + localUser().getNickname();
		atMsgList = new ArrayList<>();
		for (int i = 0; i < listAdapter.messages.size(); i++)
		{
			ContentValues m = listAdapter.messages.get(i);
			if (m.getAsLong("time") > lastSee && m.getAsString("text").contains(at))
				atMsgList.add(new GroupMemberEntity2(i));
		}
		// The display is capped: 100 matches show 99+, and 5 show 5.
		tvAtCount.setText(atMsgList.size() > 99 ? "99+" : String.valueOf(atMsgList.size()));
		// With no matches the badge is hidden, but it still gets its listener.
		flAtCount.setVisibility(atMsgList.isEmpty() ? View.GONE : View.VISIBLE);
		flAtCount.setOnClickListener(new AtMsgClickListener(this, atMsgList));
	}

	void reloadMessages()
	{
		// Replaces the whole list with this chat's rows in time order; clearing needReload marks
		// nothing as pending.
		listAdapter.setMessages(DBService.messages(friendUID));
		needReload = false;
		listAdapter.showLastItem();
	}

	/** 只绑定一次"更多"面板的两项 */
	void prepareMoreLayout()
	{
		if (moreLayoutPrepared)
			return;
		moreLayoutPrepared = true;
		findViewById(R.id.chat_more_top_msg).setOnClickListener(new OpenTopMsgListListener(this));
		findViewById(R.id.chat_more_complain).setOnClickListener(new ToastClickListener(this));
	}

	void onActionButtonClick()
	{
		// A second tap hides the emoji panel; opening it hides the more panel first, so only one
		// panel shows.
		if (panelLayout.isShown())
		{
			panelLayout.hideLayout();
		}
		else
		{
			moreUIWrapper.hide();
			panelLayout.showLayout();
		}
	}

	void onMenuButtonClick()
	{
		WidgetUtils.showAlert(this, title, "UID：" + friendUID);
	}

	/**
	 * Static, so any activity can call it; the input is cleared and the list reloaded only when
	 * that activity is this screen.
	 */
	public static void sendTextMessage(Activity activity, String friendUid, String text)
	{
		// Whitespace-only text is refused with a toast before anything is stored.
		if (text.trim().isEmpty())
		{
			WidgetUtils.showToast(activity, "不能发送空消息", WidgetUtils.ToastType.INFO);
			return;
		}
		// The row is written with a fresh fingerprint as its key, as a friend message from the
		// local user, and before the send is queued, so the reload below already shows it.
		DBService.execute(Collections.singletonList(DBService.insertMsgSql(Protocal.genFingerPrint(), friendUid, false,
				RosterManager.self().getUser_uid(), text, System.currentTimeMillis(), false)));
		// PacketSender.send is wrapped in a lambda given to launchTask, so it runs when that task
		// runs, not inside this call.
		CoroutineManager.INSTANCE.launchTask(null, () -> PacketSender.send(activity, friendUid, text, true, OfflineMsgLoader.TYPE_TEXT));
		if (activity instanceof FriendChattingActivity)
		{
			((FriendChattingActivity) activity).messageInput.setText("");
			((FriendChattingActivity) activity).reloadMessages();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String event)
	{
		if (!"reLoadChatMsg".equals(event))
			return;
		// The list is at the bottom when the last visible index reaches the last item. With 20
		// messages, last visible 19 reloads at once and 12 defers; an empty list gives -1 >= -1
		// and reloads.
		if (listView.getLastVisiblePosition() >= listAdapter.getCount() - 1)
		{
			reloadMessages();
		}
		else
		{
			needReload = true;
			// The bar offers a jump to the newest message; reloadMessages later clears needReload.
			llBackLastMsg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// reLoadChatMsg events posted while the screen is stopped are not delivered to it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	/** "更多"面板 */
	static class MoreUIWrapper
	{
		private final View layout;

		MoreUIWrapper(View layout)
		{
			this.layout = layout;
		}

		void auto()
		{
			// Toggles the panel; INVISIBLE counts as not visible and becomes VISIBLE.
			layout.setVisibility(layout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}

		void hide()
		{
			layout.setVisibility(View.GONE);
		}
	}

	/** 表情面板：点一个表情即插入输入框 */
	static class EmojiPanel
	{
		/**
		 * One button per entry, in this order.
		 */
		private static final String[] EMOJI = {"😀", "😂", "😍", "👍", "🙏", "🎉"};
		private final LinearLayout layout;

		EmojiPanel(LinearLayout layout, EditText input)
		{
			this.layout = layout;
			for (String e : EMOJI)
			{
				Button b = new Button(layout.getContext());
				b.setText(e);
				// append adds the emoji at the end of the text, not at the cursor.
				b.setOnClickListener(v -> input.append(e));
				// Width 0 with weight 1 splits the row evenly among the buttons.
				layout.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
		}

		boolean isShown()
		{
			// Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
			return layout.getVisibility() == View.VISIBLE;
		}

		void showLayout()
		{
			layout.setVisibility(View.VISIBLE);
		}

		void hideLayout()
		{
			layout.setVisibility(View.GONE);
		}
	}
}
