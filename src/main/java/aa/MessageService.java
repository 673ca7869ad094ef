/*
 * Glue for offline loading: it writes fetched SQL batches in one transaction, redraws the main
 * chat list on the UI thread, and empties RedPakLogCache once loading ends.
 */
package aa;

import android.app.Activity;

import com.renvovan.rainbowchat.bean.OfflineMsgSqlBean;
import com.renvovan.rainbowchat.global.RedPakLogCache;
import com.renvovan.rainbowchat.logic.main.MainActivity;
import com.renvovan.rainbowchat.room.service.DBService;

import java.util.List;

public class MessageService
{
	/** 把离线消息写入数据库 */
	public void showOfflineMsgs(Activity activity, List<OfflineMsgSqlBean> beans)
	{
		DBService.execute(beans);
	}

	/** 重新加载主界面的会话列表 */
	public void refreshChatList(Activity activity)
	{
		// Only MainActivity has a chat list, so for any other activity this call does nothing.
		if (activity instanceof MainActivity)
			activity.runOnUiThread(((MainActivity) activity)::refreshChatList);
	}

	/** 红包日志此时已写入数据库 */
	public void finishOfflineLoad()
	{
		RedPakLogCache.map.clear();
	}
}
