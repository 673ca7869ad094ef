/*
 * Loads offline messages by running one private-chat loader and one loader per group in parallel
 * on a thread pool. After every loader finishes, it writes cached red-packet log updates, shows
 * the cached offline messages, refreshes the chat list and sends the server a type-79 notice. Back
 * on the main thread it marks loading done and posts refresh events. The running flag stops
 * overlapping runs and is cleared on success or failure so a later call can try again.
 */
package com.renvovan.rainbowchat.kt

import android.app.Activity
import com.selsatec.epc.common.util.RestHashMap
import com.google.gson.Gson
import com.renvovan.rainbowchat.MyApplication
import com.renvovan.rainbowchat.bean.GroupEntity2
import com.renvovan.rainbowchat.bean.OfflineMsgSqlBean
import com.renvovan.rainbowchat.global.RedPakLogCache
import com.renvovan.rainbowchat.logic.main.MainActivity
import com.renvovan.rainbowchat.room.service.DBService
import ea.OfflineMsgLoader
import fa.PacketSender
import fa.RosterManager
import ja.LogUtil
import ja.PrefsUtil
import aa.AppServices
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.x52im.mobileimsdk.server.protocal.Protocal
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 拉取离线消息管理类
 */
object OfflineTaskManager {
    /**
     * Read and written inside MainScope coroutines, so the check and set happen on the main
     * thread; true from start until the run ends or fails.
     */
    private var running = false

    fun launchMainTask(activity: Activity?) {
        // Any uncaught failure, including a loader exception rethrown by Future.get, ends up here
        // and clears running without calling onOfflineLoadEnd.
        MainScope().launch(CoroutineExceptionHandler { _, e -> //拉取失败时不崩溃，允许再次拉取
            LogUtil.log("TRACE", "OfflineTaskManager failed: $e")
            running = false
        }) { //协程1  用于拉取离线消息
            // A second call while a run is active returns at once instead of starting a duplicate
            // load.
            if (running)
                return@launch
            LogUtil.log("TRACE", "OfflineTaskManager start")
            running = true

            withContext(Dispatchers.Main) { //主线程
                if (activity is MainActivity) {
                    activity.onOfflineLoadStart()
                }
                // Groups are read on the main thread before switching to IO; their count sizes the
                // pool.
                val groups: List<GroupEntity2> =
                    AppServices.getAppServices().roster().loadGroups(null, false).groupEntities
                // Set before loading and removed only near the end of the IO block, so it stays
                // set if any earlier step throws.
                PrefsUtil.setBoolean(activity, "isLoadingOfflineMsg", true)
                LogUtil.log("TRACE", "" + Thread.currentThread().id)
                val start = System.currentTimeMillis()
                withContext(Dispatchers.IO) { // 子线程
                    LogUtil.log("TEST", "start getOffLine")
                    val service: ExecutorService =
                        Executors.newFixedThreadPool(groups.size + 1)   //开线程池（1个私聊的线程，剩余的群聊的线程）
                    val futures: MutableList<Future<*>> = ArrayList()
                    futures.add(service.submit(Callable {
                        OfflineMsgLoader(activity).load()
                    }))
                    for (ge in groups) {
                        futures.add(service.submit<Any>(Callable {
                            OfflineMsgLoader(
                                activity,
                                ge.g_id,
                                ge.g_name
                            ).load()
                        }))
                    }
                    try {
                        // Waits for each future in order; the first failure throws out of the loop
                        // and skips all later steps.
                        for (ft in futures) {
                            ft.get()
                        }
                    } finally {
                        // Stops new submissions; tasks already running are not interrupted.
                        service.shutdown() //关闭线程池
                    }
                    val sqls: MutableList<OfflineMsgSqlBean> = ArrayList()
                    // Each cached entry appends its statements to sqls, and the whole list runs as
                    // one batch only if it is non-empty.
                    for ((key, value) in RedPakLogCache.map.entries) {
                        DBService.updateRedPakLogSql(key, value!!, sqls)
                    }
                    if (sqls.isNotEmpty()) {
                        DBService.execute(sqls)
                    }
                    val cacheBack: List<OfflineMsgSqlBean>? = MyApplication.getOfflineMsgCache()
                    if (cacheBack != null && cacheBack.size > 0) {
                        AppServices.getAppServices().messageService().showOfflineMsgs(activity, cacheBack)
                    }
                    AppServices.getAppServices().messageService().refreshChatList(activity)
                    PrefsUtil.remove(AppServices.getContext(), "isLoadingOfflineMsg")
                    // Sent only after the messages and red-packet logs are stored.
                    sendOfflineSaveNotice(activity) //---- 通知服务器 握手消息79
                    AppServices.getAppServices().messageService().finishOfflineLoad()
                }
                // The IO block has returned, so the steps below run on the main thread.
                LogUtil.log("TEST", "after withContext")

                MyApplication.onOfflineMsgsLoaded()
                LogUtil.log(
                    "TRACE",
                    "离线拉取总耗时:" + (System.currentTimeMillis() - start) + ""
                )
                EventBus.getDefault().post("refreshAllMsg")
                EventBus.getDefault().post("reLoadChatMsg")
                if (activity is MainActivity) {
                    activity.onOfflineLoadEnd()
                }
            }
            running = false
            LogUtil.log("TRACE", "OfflineTaskManager end")

        }
    }

    /**
     * 离线消息存储完成后通知服务器（类型79）
     */
    private fun sendOfflineSaveNotice(activity: Activity?) {
        // A failure here is printed and swallowed, so the load still counts as finished.
        try {
            val localUserInfo = RosterManager.self()
            LogUtil.log(
                "send_offline_msg",
                "发送了存储离线消息成功通知 79---offlineMsgSaveSuc----最后一条消息的时间：" + MyApplication.lastMsgTime
            )
            // Payload is JSON with the own uid, the last message time and a fresh fingerprint,
            // sent as type 79.
            PacketSender.send(
                activity,
                "",
                Gson().toJson(
                    RestHashMap.create()
                        .add("userId", localUserInfo.user_uid)
                        .add("time", MyApplication.lastMsgTime)
                        .add("fingerprint", Protocal.genFingerPrint())
                ),
                true,
                79
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
