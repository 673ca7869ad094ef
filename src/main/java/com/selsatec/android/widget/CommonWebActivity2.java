/*
 * Shows a web page or mini-app in a WebView, with a title bar, an optional bottom navigation bar,
 * a "more" popup menu, an error layer and a progress bar. initDataFromIntent reads the launch
 * parameters and initViews builds the views and WebView settings. init then picks how the first
 * URL is loaded: directly, through InitUrlTask, or through a fetch-and-rewrite path that can swap
 * the domain. When showMin is set, the page can be minimised: the live WebView is stored in
 * MyApplication.appletWebViews under appletId and reattached on the next launch instead of being
 * destroyed. MyWebViewClient sends plain GET requests through its own HttpURLConnection, resolving
 * hosts with DNSResolver and following redirects itself. Pages call back through JsBridge and
 * through String events on EventBus.
 */
package com.selsatec.android.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.alibaba.pdns.DNSResolver;
import com.selsatec.android.FileOpener;
import com.selsatec.android.widget.alert.builder.AlertBuilder;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.ServerConfig;
import com.renvovan.rainbowchat.bean.AppletListBean;
import com.renvovan.rainbowchat.bean.RosterElementEntity2;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.kt.UrlRewriter;
import com.renvovan.rainbowchat.logic.alarm.AlarmsFragment;

import app.AppRuntime;
import app.TalkLauncher;

import applet.InitUrlTask;
import applet.UrlFetchTask;
import applet.UrlRules;
import applet.WebRequestTask;

import utils.AppConfig;
import utils.DeviceInfo;
import utils.IntentParams;
import utils.LogUtils;
import utils.UrlTools;

import thread.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * init reads fields that initDataFromIntent and initViews assign (appletId, url, cachedWebView,
 * context), so those hooks must have run before it.
 */
public class CommonWebActivity2 extends ActivityRoot
{
	/**
	 * Tracks the URL most recently given to loadUrl. It starts as the final intent URL from
	 * initDataFromIntent; initDatas and direct webView.loadUrl calls do not update it.
	 */
	private String currentUrl;
	static final String TAG = CommonWebActivity2.class.getSimpleName();
	protected WebView webView;
	/**
	 * Starts as intent parameter 0. It may get a uid or query appended in initDataFromIntent or
	 * init, or be replaced by the InitUrlTask result before the first load.
	 */
	protected String url;
	private String title;
	/**
	 * When true the page acts as a minimisable mini-app: the bottom bar is shown, back at the
	 * start of history minimises, the WebView outlives onDestroy, and page titles do not overwrite
	 * the title bar.
	 */
	private boolean showMin;
	private String image;
	/**
	 * Key for MyApplication.appletWebViews and the applet list; specific values also pick special
	 * URL handling in initDataFromIntent and init.
	 */
	private String appletId;
	private boolean isRedPak;//红包


	private LinearLayout parentLayout;//webview的父布局
	/**
	 * WebView left behind by an earlier minimise under the same appletId. When it is non-null,
	 * init skips the first load because the cached view already holds its page.
	 */
	private WebView cachedWebView;


	/**
	 * Activity右上角的 "更多 "按钮（点击后显示更多小应用功能菜单）。
	 */
	private Button rightButton;
	private ImageView backButton;
	private ImageView forwardButton;
	private ImageView refreshButton;
	private ImageView moreButton;
	private Context context;


	private LinearLayout bottomLayout;
	private View divideLine;


	/**
	 * Created on the first showMoreMenu call and reused after that.
	 */
	MorePopupWindow morePopup = null;


	/**
	 * 网页 "加载中 "进度条。
	 */
	protected ProgressBar progressBar;
	/**
	 * "网页加载错误 "界面。
	 */
	private View errorLayout;

	/**
	 * Ties the chooser started in onShowFileChooser to its result in onActivityResult.
	 */
	private final static int		INPUT_FILE_REQUEST_CODE = 1;
	/**
	 * Pending callback from the page's file input. It is cleared after each delivery, or when the
	 * chooser cannot start, so one result is never sent twice.
	 */
	private ValueCallback<Uri[]>	filePathCallback;
	private boolean firstIn = false;
	private boolean needClearHistory = false;

	private boolean isPendingFlag = false;

	// 加载出错时已自动刷新的次数
	private int refreshCount = 0;

	/**
	 * Gives one automatic reload per successful load. On the first main-frame error refreshCount
	 * goes 0→1 and the page reloads. If that reload fails too, the count is 1 and the error layer
	 * is shown. onProgressChanged resets the count to 0 at 100%.
	 */
	private void checkToRefresh()
	{
		if(refreshCount==0)
		{
			refreshCount++;

			LogUtils.debug(TAG, "checkToRefresh:"+refreshCount);
			reloadPage();
		}
		else
		{
			//不再刷新，直接显示错误界面
			setErrorVisible(true);
		}
	}

	public static String fileNameFromUrl(String url) {
		String fileName = null;

		if (url != null) {
			String url2 = Uri.decode(url);
			if (url2 != null) {
				// Only a '?' after index 0 is treated as the start of a query.
				int hasQs = url2.indexOf('?');
				if (hasQs > 0) {
					url2 = url2.substring(0, hasQs);
				}

				if (!url2.endsWith("/")) {
					int lastPartPos = url2.lastIndexOf('/') + 1;
					if (lastPartPos > 0)
						fileName = url2.substring(lastPartPos);
				}
			}
		}

		if (fileName == null) {
			fileName = "downloadfile";
		}

		String fileExt = null;
		// Splits at the first dot: "a.tar.gz" becomes name "a" and extension ".tar.gz", which are
		// joined back into "a.tar.gz".
		int dotPos = fileName.indexOf('.');
		if (dotPos > 0) {
			fileExt = fileName.substring(dotPos);
			fileName = fileName.substring(0, dotPos);
		}

		if (fileExt != null)
			fileName += fileExt;

		return fileName;
	}

	/**
	 * 后台启动下载动作。
	 */
	private void startBackgroundDownload(final String url,
										 final String fileName,
										 final DialogInterface dialog,
										 final int whichButton)
	{
		// The toast is shown on the calling UI thread before the worker thread starts.
		WidgetUtils.showInfo(self(), "正在后台下载...", WidgetUtils.ToastType.INFO);
		
		// Network and file I/O run on a new plain thread so the UI thread never blocks;
		// downloadFile sends failures back through runOnUiThread.
		new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				downloadFile(url, fileName);
			}
		}).start();
	}

	/**
	 * 取消下载。
	 */
	private static void onCancelDownload(DialogInterface dialog, int whichButton) {
		
		LogUtils.debug(TAG, "取消下载");

	}


	/**
	 * 文件下载处理逻辑。
	 */
	private void onDownloadRequested(final String url,
                                     final String userAgent,
                                     final String contentDisposition,
                                     final String mimetype,
                                     final long contentLength)
	{
		// 判断文件名称和文件类型
		final String fileName = fileNameFromUrl(url);
		// Only names ending in ".apk" get a confirmation prompt; any other download is dropped
		// silently.
		if(!fileName.endsWith(".apk"))
			return;
		
		LogUtils.debug(TAG, "提示下载");
		LogUtils.debug(TAG, url
				+ ";" + userAgent
				+ ";" + contentDisposition
				+ ";" + mimetype
				+ ";" + contentLength
				+ ";" + fileName);

		// The positive button starts the background download; the negative button only logs.
		new AlertBuilder(this)
			.setTitle(R.string.general_prompt)
			.setMessage("确认下载吗")
			.setPositiveButton(R.string.general_yes,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							startBackgroundDownload(url, fileName, dialog, whichButton);
						}
					})
			.setNegativeButton(R.string.general_no,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							onCancelDownload(dialog, whichButton);
						}
					})
			.show();
	}

	private void downloadFile(String url, String fileName) {
		LogUtils.debug(TAG,"开始下载,"+url);
		try {
			// Read timeout is 60 seconds; the connect timeout keeps its default.
			URLConnection conn = new URL(url).openConnection();
			conn.setReadTimeout(60*1000);
			conn.connect();
			try(InputStream is = conn.getInputStream()) {
				if (is == null) throw new RuntimeException("stream is null");

				// The target is AppConfig.getDownloadDir() plus fileName. FileOutputStream
				// truncates an existing file of the same name, so a repeated download replaces it.
				File file = new File(AppConfig.getDownloadDir(),fileName);
				LogUtils.debug(TAG, AppConfig.getDownloadDir().getAbsolutePath());
				if(!file.exists()){
					file.delete();
					file.createNewFile();
				}
				try (FileOutputStream fos = new FileOutputStream(file)) {
					byte[] buf = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = is.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
				}

				LogUtils.debug(TAG, "下载完成");

				// Called on the worker thread, and only after the whole body has been written and
				// the output stream closed.
				FileOpener.openFile(self(),file.getAbsolutePath());
			}
		} catch (final Exception e) {
			// 通知用户下载失败
			self().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDownloadError(e);
				}
			});
			LogUtils.debug(TAG, "下载遇到错误，" + e.getMessage());
		}
	}

	private void showDownloadError(Exception e) {
		WidgetUtils.showToast(self(), "下载遇到错误，" + e.getMessage(), WidgetUtils.ToastType.ERROR);
	}

	/**
	 * When UrlTools.extract finds a refresh key, each rule in UrlRules.rules is tried in order,
	 * and the first rewrite accepted by UrlTools.isValidUrl is loaded. If no rule works,
	 * WebRequestTask is sent the key and the original URL, and the original URL is loaded. Both
	 * branches clear history after loading, so back does not return to earlier pages.
	 */
	private void resolveRedirectedUrl(String url) {
		String refreshUrl = UrlTools.extract(url);
		if (refreshUrl != null) {// 需要刷新域名
			String	newUrl = null;
			boolean success = false;

			// 依次用各条规则改写网址，直到得到可用的网址
			for(int i=0; i< UrlRules.rules.size();i++)
			{
				String	rule = UrlRules.rules.get(i);
				newUrl = UrlRewriter.rewrite(url, rule);
				if(UrlTools.isValidUrl(newUrl)) {
					success = true;
					break;
				}
			}

			LogUtils.debug("newUrl", newUrl);

			// Effectively final copies are needed because the lambda below captures them.
			boolean	fSuccess = success;
			String	fNewUrl = success ? newUrl : url;
			ThreadUtils.runInBackground(() -> {
				if (!fSuccess) {
					new WebRequestTask(context,appletId, refreshUrl, AppConfig.getUid(), DeviceInfo.getDeviceId(),url).execute();
				}

				loadUrl(fNewUrl);

				webView.clearHistory();
			});
		}
		else {

			ThreadUtils.runInBackground(() -> {
				loadUrl(url);

				webView.clearHistory();
			});
		}
	}

	/**
	 * Runs with the result of UrlFetchTask. An empty result reports the failure through
	 * WebRequestTask and falls back to the intent URL. A non-empty result goes through the
	 * rule-based rewrite in resolveRedirectedUrl.
	 */
	private void onAppletUrlFetched(String refreshUrl, String fetchedUrl)
	{
		if (TextUtils.isEmpty(fetchedUrl)) {
			new WebRequestTask(context, appletId, refreshUrl, AppConfig.getUid(), DeviceInfo.getDeviceId(), this.url).execute();

			loadUrl(this.url);
		}
		else {
			ThreadUtils.runTask(() -> resolveRedirectedUrl(fetchedUrl));
		}
	}

	/**
	 * A null refreshUrl means the intent URL needs no domain refresh and is loaded as it is.
	 * Otherwise the mini-app URL is fetched first by appletId.
	 */
	private void doCommonUrlHandling(String refreshUrl)
	{
		if (refreshUrl == null) {
			initDatas();
		}
		else {
			new UrlFetchTask(context, (fetchedUrl) -> onAppletUrlFetched(refreshUrl, fetchedUrl)).execute(appletId);
		}
	}

	/**
	 * Entry for showMin mini-apps other than "203". The refresh key is taken from the intent URL
	 * before the work moves to a background thread.
	 */
	private void handleDirectUrl() {
		String refreshUrl = UrlTools.extract(this.url);
		ThreadUtils.runInBackground(() -> doCommonUrlHandling(refreshUrl));
	}

	/**
	 * Loads this.url without touching currentUrl.
	 */
	private void initDatas()
	{
		webView.loadUrl(url);
	}

	private void onRefreshClick(View v) {
		reloadPage();
	}

	private void onMoreClick(View v) {
		showMoreMenu();
	}

	/**
	 * With no local user, uid stays null and the query reads "userId=null". The t= millisecond
	 * stamp makes every wallet URL distinct.
	 */
	private void onWalletClick(View v) {
		String uid = null;
		if (localUser() != null) {
			uid = localUser().getUser_uid();
		}
		loadUrl(ServerConfig.getBaseUrl() + "wallet.html?userId=" + uid + "&pfont=43px&isWeb=0&t=" + System.currentTimeMillis());
	}

	private void onRedPacketRecordClick(View v) {
		String uid = null;
		if (localUser() != null) {
			uid = localUser().getUser_uid();
		}
		loadUrl(ServerConfig.getBaseUrl() + "redPacketRecord.html?userId=" + uid + "&pfont=43px&isWeb=0&t=" + System.currentTimeMillis());
	}

	/**
	 * Does nothing when there is no history in that direction; the dimmed alpha set by
	 * updateNavButtons shows this state.
	 */
	private void onBackClick(View v) {
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	private void onForwardClick(View v) {
		if (webView.canGoForward()) {
			webView.goForward();
		}
	}

	/**
	 * The only path that keeps currentUrl in step with what was loaded.
	 */
	private void loadUrl(String url) {
		webView.loadUrl(url);
		currentUrl = url;
	}

	private void onCloseClick(View v) {
		minimizeToApplets();
	}

	/**
	 * Drops the applet from MyApplication's list, and only for minimisable pages, since only those
	 * are ever added by minimizeToApplets.
	 */
	final void releaseApplet() {
		//如果已经是小程序状态，则移出小程序列表
		if (showMin) {
			MyApplication.removeApplet(appletId);
		}
	}

	/**
	 * 重新刷新网页。
	 */
	final void reloadPage() {
		// Reloads whatever page the WebView holds now, not currentUrl.
		LogUtils.debug(TAG, "reloadPage:"+webView.getUrl());
		this.webView.reload();
	}


	/**
	 * 按需更新界面"返回/前进"的按钮状态。
	 */
	private void updateNavButtons(WebView view)
	{
		// The back and forward buttons are only looked up in initViews when showMin or isRedPak is
		// set. This guard keeps them from being used when they are null. In red-packet-only mode
		// they exist but are never dimmed.
		if(showMin)
		{
			if (view.canGoBack())
			{
				backButton.setAlpha(1f);
			}
			else
			{
				backButton.setAlpha(0.3f);
			}

			if (view.canGoForward())
			{
				forwardButton.setAlpha(1f);
			}
			else
			{
				forwardButton.setAlpha(0.3f);
			}
		}


	}


	/**
	 * 控制网页错误界面的显示和隐藏。
	 *
	 * @param showError true显示错误界面，否则隐藏它
	 */
	private void setErrorVisible(boolean showError) {
		// Hiding always sets GONE; showing changes visibility only when the layer is not already
		// visible.
		if (showError) {
			if (this.errorLayout.getVisibility() != View.VISIBLE) {
				this.errorLayout.setVisibility(View.VISIBLE);
			}
		} else {
			this.errorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Records the current page and metadata in the applet list, then parks the live WebView in
	 * MyApplication.appletWebViews before finish(). onDestroy does not destroy it because showMin
	 * is true, so initViews can reattach it later. appletIndex is reset to 0.
	 */
	private void minimizeToApplets() {
		AppletListBean appletListBean = new AppletListBean();
		appletListBean.appletName = title;
		appletListBean.appletImage = image;
		appletListBean.appletId =  appletId;
		appletListBean.appletUrl = webView.getUrl();

		//同时缓存这个webViewCache以便恢复
		MyApplication.appletWebViews.put(appletId,webView);
		MyApplication.addApplet(appletListBean);
		MyApplication.appletIndex = 0;
		finish();
	}

	/**
	 * 更多按钮点击后显示的弹出式菜单。
	 */
	static class MorePopupWindow extends BasePopupWindow {

		// 控件
		private Button reloadButton;
		private Button copyButton;
		private Button openWithButton;

		private Button cancelButton;

		private Button closeButton;


		/**
		 * Needs input-method mode and adjust-resize so the popup can work with the soft keyboard.
		 */
		public MorePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
			super(context, itemsOnClick, R.layout.common_web_activity_more_choice_dialog, R.id.common_web_activity_more_choice_dialog_pop_layout);
			this.setInputMethodMode(INPUT_METHOD_NEEDED);
			this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		@Override
		protected void initContentViewComponents(View mMenuView) {
			reloadButton = mMenuView.findViewById(R.id.common_web_activity_more_choice_dialog_btn_reload);
			copyButton = mMenuView.findViewById(R.id.common_web_activity_more_dialog_btn_pick_copy);
			openWithButton = mMenuView.findViewById(R.id.common_web_activity_more_dialog_btn_pick_openwith);
			cancelButton = mMenuView.findViewById(R.id.common_web_activity_more_dialog_btn_cancel);
			closeButton = mMenuView.findViewById(R.id.common_web_activity_more_dialog_btn_close);

			// 设置按钮监听
			cancelButton.setOnClickListener(createCancelClickListener());

			// The four action buttons share one listener (a WebMoreChoiceClickListener from
			// showMoreMenu) that tells them apart. Cancel uses the base class's listener.
			reloadButton.setOnClickListener(mItemsOnClick);
			copyButton.setOnClickListener(mItemsOnClick);
			openWithButton.setOnClickListener(mItemsOnClick);
			closeButton.setOnClickListener(mItemsOnClick);
		}

	}

	/**
	 * 点击 "更多 "按钮后弹出菜单选项，当你点击窗口中的任何项目时，就会被激活。
	 */
	final void showMoreMenu() {
		// Reuses one popup so repeated taps do not build new views. It is anchored at the bottom
		// centre relative to rightButton's window.
		if (morePopup == null) {
			morePopup = new MorePopupWindow(this, new WebMoreChoiceClickListener(this));
		}
		// 显示窗口
		morePopup.showAtLocation(rightButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	/**
	 * 释放WebView内核并防止内存泄露。
	 */
	final void destroyWebView() {
		// Stops loading before destroy; a null webView is skipped.
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
		}
	}

	@Override
	protected void initDataFromIntent() {
		// 从onCreate的getIntent()中获取相关信息
		ArrayList<Object> rows = IntentParams.getParams(getIntent());
		// The intent parameters are positional: 0 url, 1 title, 3 showMin, 4 image, 5 appletId, 6
		// isRedPak; index 2 is not read. The boolean casts unbox, so those slots must hold Boolean
		// values.
		url = (String) rows.get(0);
		title = (String) rows.get(1);
		showMin = (boolean) rows.get(3);
		image = (String) rows.get(4);
		appletId = (String) rows.get(5);
		isRedPak = (boolean) rows.get(6);
		// Red-packet launches with appletId "196" get the local user's uid appended directly to
		// the URL.
		if (isRedPak && "196".equals(appletId) && localUser() != null) {//红包
			url = url + localUser().getUser_uid();
		}
		currentUrl = url;
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		customeTitleBarResId = R.id.common_web_view_activity_titleBar;
		setContentView(R.layout.common_web_view_activity);
		setTitle(this.title);

		this.context = this;

		getCustomeTitleBar().setShowMin(showMin);
		getCustomeTitleBar().setShowMinOnclick((v) -> {
			onCloseClick(v);
		});


		this.firstIn = true;

		LogUtils.debug(TAG, "isFirstIn:" + this.firstIn);

		rightButton = getCustomeTitleBar().getRightGeneralButton();

		bottomLayout = findViewById(R.id.bt_webview_layout);
		parentLayout = findViewById(R.id.webview_parent);
		divideLine = findViewById(R.id.bt_webview_divide_line);
		// The bottom bar appears only for minimisable or red-packet pages. Otherwise it is hidden
		// and the title bar's right button becomes a "more" icon.
		if (showMin || isRedPak) {
			backButton = findViewById(R.id.bt_webview_back);
			forwardButton = findViewById(R.id.bt_webview_back_right);
			refreshButton = findViewById(R.id.bt_webview_refresh);
			moreButton = findViewById(R.id.bt_webview_more);
			bottomLayout.setVisibility(View.VISIBLE);
			divideLine.setVisibility(View.VISIBLE);

			backButton.setOnClickListener((v) -> onBackClick(v));
			forwardButton.setOnClickListener((v) -> onForwardClick(v));
			refreshButton.setOnClickListener((v) -> onRefreshClick(v));
			moreButton.setOnClickListener((v) -> onMoreClick(v));

		} else {
			bottomLayout.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText("");
			rightButton.setBackgroundResource(R.drawable.webview_more);
		}


		// Red-packet mode reuses the title bar's left and right buttons for the wallet and record
		// pages. initListeners then skips the "more" listener so these handlers are not replaced.
		if (isRedPak) {
			getCustomeTitleBar().setIsRedPak(true);
			getCustomeTitleBar().getLeftGeneralButton().setOnClickListener((v) -> onWalletClick(v));
			getCustomeTitleBar().getRightGeneralButton().setOnClickListener((v) -> onRedPacketRecordClick(v));
		}

		// Looks up a WebView parked by an earlier minimise of the same appletId.
		cachedWebView = MyApplication.appletWebViews.get(appletId);
		LogUtils.debug("__a", "cacheWebView=" + (cachedWebView == null));

		// WebView控件
		webView = findViewById(R.id.common_web_view2_webview);

		//有缓存的webView，优先使用缓存
		if (cachedWebView != null) {
			//如果存在父view，去除关联
			LinearLayout viewParent = (LinearLayout) cachedWebView.getParent();
			if (viewParent != null) {
				viewParent.removeView(cachedWebView);
			}
			//先清除父view中存在的其他webview
			parentLayout.removeView(webView);
			webView = cachedWebView;
			parentLayout.addView(webView);

			//还原状态
			updateNavButtons(webView);
		} else {
			webView = findViewById(R.id.common_web_view2_webview);
		}

		// 仅在可调试的版本中启用 WebContentsDebugging。
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		progressBar = findViewById(R.id.common_web_view_activity_progressbar);
		errorLayout = findViewById(R.id.common_web_view_activity_errorLL);

		WebSettings setting = webView.getSettings();
		// 网页布局算法
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// 是否启用JavaScript。
		setting.setJavaScriptEnabled(true);

		// 开启WebView view支持缩放的开关
		setting.setSupportZoom(true);
		// 设置默认的缩放密度
		setting.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		// 不允许HTTPS页面加载HTTP内容
		setting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// 不允许文件方案网址的JS访问任意来源的内容。
		setting.setAllowUniversalAccessFromFileURLs(false);

		setting.setDomStorageEnabled(true);

		// JavaScript window opening together with multiple-window support makes WebView call
		// onCreateWindow below for window.open and target links.
		setting.setJavaScriptCanOpenWindowsAutomatically(true);

		setting.setSupportMultipleWindows(true);

		// 添加WebViewClient客户端
		webView.setWebViewClient(new MyWebViewClient());
		// Page scripts reach the JsBridge methods as window.android.
		webView.addJavascriptInterface(new JsBridge(this), "android");
		webView.setWebChromeClient(new WebChromeClient() {


			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				String webTitle = view.getTitle();
				// The page title replaces the bar title only when it is non-empty, does not look
				// like a URL, and the page is not minimisable.
				if (!TextUtils.isEmpty(webTitle)&&!webTitle.startsWith("http")&& !showMin) {
					setTitle(webTitle);
				}

				// Completion resets the auto-reload budget used by checkToRefresh and refreshes
				// the nav button state.
				if (newProgress == 100) // 进度完成
				{
					refreshCount = 0;

					updateNavButtons(view);
					// 隐藏进度条（加载中）
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
				LogUtils.debug(TAG, "onShowCustomView");
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// The popup WebView is never added to the layout. Its first navigation is caught
				// and loaded in this activity's main WebView, so new windows open in place.
				WebView newWebView = new WebView(context);
				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						LogUtils.debug(TAG, "WebView web2 shouldOverrideUrlLoading url:" + url);
						loadUrl(url);
						return true;
					}
				});
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public boolean onShowFileChooser(WebView webView,
											 ValueCallback<Uri[]> filePathCallback,
											 FileChooserParams fileChooserParams) {
				// The callback is kept until onActivityResult answers it. If the chooser intent
				// cannot start, it is cleared and false tells WebView no chooser is shown.
				CommonWebActivity2.this.filePathCallback = filePathCallback;

				Intent intent = fileChooserParams.createIntent();
				try {
					startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
				} catch (Exception e) {
					CommonWebActivity2.this.filePathCallback = null;
					return false;
				}
				return true;
			}
		});


		// 设置Web视图下载侦听器
		webView.setDownloadListener(
				(url, userAgent, contentDisposition, mimetype, contentLength) ->
						onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength));

		// The title bar's second back button gets its own listener, separate from onBackPressed.
		getCustomeTitleBar().getLeftBackButton2().setOnClickListener(new WebBackClickListener(this));
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		// Runs after intent parsing: appletId "212" appends the uid, and "254" appends uid and
		// Uri-encoded nickname. If reading the roster entry throws, the URL stays as it was.
		if ("212".equals(appletId) ) {
			url = url + AppConfig.getUid();
		}
		else if("254".equals(appletId))
		{
			try
			{
				RosterElementEntity re = AppConfig.getRosterEntity();
				if(re!=null)
				{
					url = url +  "?uid="+re.getUser_uid()+"&nickname=" + Uri.encode(re.getNickname()) ;

				}
			}
			catch(Exception e)
			{
				LogUtils.debug("大神预测榜单", e.toString());
			}
		}

		// The first load only happens without a cached WebView. Minimisable "203" pages get their
		// URL from InitUrlTask; other minimisable pages go through handleDirectUrl; plain pages
		// load at once.
		if (cachedWebView == null) {
			if (showMin) {
				if ("203".equals(appletId)) {
					new InitUrlTask(context, (url) -> {

						this.url = url;

						initDatas();
					}).execute();
				} else {
					ThreadUtils.runTask(this::handleDirectUrl);
				}
			} else {
				initDatas();
			}
		}
	}

	@Override
	protected void initListeners() {
		// "更多选项 "按钮的点击监听器
		if (!isRedPak) {
			// Skipped in red-packet mode so the wallet-record handler set in initViews stays on
			// the right button.
			rightButton.setOnClickListener(new WebMoreClickListener(this));
		}


		// 刷新本页的按钮（错误提示层）
		errorLayout.setOnClickListener(new WebRefreshClickListener(this));
	}

	/**
	 * Answers the pending file chooser. A cancelled result or a result with no data string
	 * delivers null, which means nothing was chosen. The callback is then cleared so it is used
	 * once.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case INPUT_FILE_REQUEST_CODE: {
				if (filePathCallback == null) {
					return;
				}
				Uri[] results = null;
				if (resultCode == Activity.RESULT_OK && intent != null) {
					String dataString = intent.getDataString();
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
				filePathCallback.onReceiveValue(results);
				filePathCallback = null;
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In-page back comes first; after going back, the title is reset to the wallet string when
		// the original URL contains "wallet.html".
		if (webView.canGoBack()) {
			webView.goBack();
			if (Objects.requireNonNull(webView.getOriginalUrl()).contains("wallet.html")) {
				setTitle(AppRuntime.getContext().getString(R.string.text_my_wallet));
			}
		} else {
			// At the start of history, minimisable pages are parked with minimizeToApplets instead
			// of being closed, so their WebView survives.
			if (showMin) {
				minimizeToApplets();
			} else
				super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {

		// Only non-minimisable pages destroy their WebView, since a minimised one stays in
		// MyApplication.appletWebViews for reuse.
		if (!showMin) {
			destroyWebView();
		}

		super.onDestroy();
	}


	/**
	 * Gets every String posted on EventBus, including the wallet URL from JsBridge.openSelect.
	 * JavascriptInterface methods run off the main thread, so MAIN mode moves the load onto it.
	 * Only URLs under ServerConfig.getBaseUrl() are loaded.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String pendingUrl) {
		if (!TextUtils.isEmpty(pendingUrl) && pendingUrl.startsWith(ServerConfig.getBaseUrl())) {
			webView.loadUrl(pendingUrl);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration lasts from onStart to onStop, so Strings posted while the activity is
		// stopped are not delivered to it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * A static nested class holding only a Context, so it keeps no hidden reference to the outer
	 * activity instance.
	 */
	public static class JsBridge {
		private Context context;

		public JsBridge(Context context) {
			this.context = context;
		}

		protected RosterElementEntity2 getRosterElement() {
			RosterElementEntity2 re = null;
			try {
				re = AppRuntime.getDataManager().getRosterElement();
			} catch (Exception e) {
				LogUtils.error(TAG, e.getMessage());
			}
			return re;
		}

		@JavascriptInterface
		public void callBack(String text) {
		}

		@JavascriptInterface
		public void nativeCall(int callId) {
		}


		/**
		 * Expects JSON like {"type":2,"data":"getWallet"}. Type 2 posts the wallet URL on EventBus
		 * for onMessageEvent. Type 4 with "getCustomer" opens a chat. Type 100 with "go-talk" or
		 * "go-xiazhu" starts the matching TalkLauncher instance. A missing type reads as 0 and
		 * matches nothing; malformed JSON is ignored.
		 */
		@JavascriptInterface
		public void openSelect(String p) {
			if (!TextUtils.isEmpty(p)) {
				try {
					JSONObject jsonObject = new JSONObject(p);

					int type = jsonObject.optInt("type");
					String data = jsonObject.optString("data");

					if (type == 2) {
						if ("getWallet".equals(data)) {

							RosterElementEntity2 re = getRosterElement();
							if (re != null) {
								String url = ServerConfig.getBaseUrl()
										+ "wallet.html?userId="
										+ re.getUser_uid()
										+ "&pfont="
										+ "40px"
										+ "&isWeb=0"
										+ "&t=" + System.currentTimeMillis();

								EventBus.getDefault().post(url);
							}
						}


					}
					else if(type==4)
					{
						if("getCustomer".equals(data.trim()))
						{
							String fuid = "401462";
							String ftitle = "星辰官方客服";
							AlarmsFragment.openChat(context,fuid, ftitle,  "");
						}
					}
					else if(type==100)//本地
					{
						if("go-talk".equals(data.trim()))
						{
							TalkLauncher.getInstance().launch(context);
						}
						else if("go-xiazhu".equals(data.trim()))
						{
							TalkLauncher.getBetInstance().launch(context);
						}
					}


				} catch (JSONException e) {

				}
			}
		}
	}


	/**
	 * Owns page lifecycle and error handling, and serves GET requests over a manually resolved
	 * connection.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			LogUtils.info(TAG, "WEB【onPageStarted】");

			// Every new page hides the error layer first, so a successful reload clears an earlier
			// error.
			setErrorVisible(false);
			updateNavButtons(view);
		}

		/**
		 * A case-sensitive substring test on header names, so both "Cookie" and "Set-Cookie"
		 * match.
		 */
		private boolean hasCookie(Map<String, String> header)
		{
			for (Map.Entry<String, String> entry : header.entrySet()) {
				String k = entry.getKey();
				if(k.contains("Cookie"))
				{
					return true;
				}
			}
			return false;
		}

        private boolean isRedirectCode(int code)
		{
			if (code >= 300 && code < 400 ) {
				return true;
			} else {
				return false;
			}

		}

        // 先把主机名解析为IP再直连请求，并手动跟随重定向
        private HttpURLConnection recursiveRequest(String path, Map<String, String> header, String lastUrl) {
			// Looks up the host's IPv4 address (cache first, then a blocking lookup) and requests
			// the IP directly. Each 3xx hop is followed by a recursive call, so every hop's host
			// is resolved again. Any failure returns null so the caller falls back to WebView's
			// own loading.
			try {
				URL url = new URL(path);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				// 阿里DNS解析获取IPv4地址
				String ip = null;
				String[] ips = DNSResolver.getInstance().getIpv4ByHostFromCache(url.getHost(), true);
				if (ips == null || ips.length < 1) {
					ip = DNSResolver.getInstance().getIPV4ByHost(url.getHost());//获取IPv4的IP地址
				}
				else
				{
					ip = ips[0];
				}
                if (ip == null) {
                    return null;
                }
				LogUtils.debug("DoH recursiveRequest","get IP: " + ip + " for host: " + url.getHost() + " from pdns resolver success!");
				String strUrl = path.replaceFirst(url.getHost(), ip);
                // Prepare for connection:
				urlConnection = (HttpURLConnection) new URL(strUrl).openConnection();
                if(header!=null) {
                    for (Map.Entry<String, String> entry : header.entrySet()) {
                        urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
				urlConnection.setRequestProperty("Host", url.getHost());
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                // Redirects are handled by hand so a new host from Location is also resolved
                // through DNSResolver.
                urlConnection.setInstanceFollowRedirects(false);
                int status = urlConnection.getResponseCode();
                if (isRedirectCode(status)) {
                    // Redirects on requests with a cookie header are not followed here, so WebView
                    // handles them itself.
                    if(hasCookie(header))
                    {
                        return null;
                    }
                    String location = urlConnection.getHeaderField("Location");
                    if(location==null)
                    {
                        location = urlConnection.getHeaderField("location");
                    }
                    if (location != null)
                    {
                        if (!location.startsWith("http://") && !location.startsWith("https://"))
                        {
                            location = url.getProtocol() + "://" + url.getHost() + location;
                        }
                        LogUtils.info(TAG, "code:" + status+ "; location:"+ location+"; path"+path);
                        urlConnection.disconnect();
                        return recursiveRequest(location, header, path);
                    }
					else {
						return null;
					}
                } else
				{
					LogUtils.info(TAG, "redirect finish");
					return urlConnection;
				}
			} catch (MalformedURLException e) {
				LogUtils.error(TAG, "recursiveRequest MalformedURLException");
			} catch (IOException e) {
				LogUtils.error(TAG, "recursiveRequest IOException");
			}
			catch(Exception e)
			{
				LogUtils.error(TAG,"unknown exception");
			}

			return null;
		}

        /**
		 * 从 Content-Type 中取出 MIME 类型。
		 *
		 * @param contentType Resource content-type from request's result
		 * @return The extracted MIME type
		 */
		private String extractMimeType(String contentType) {
			// Example: "text/html; charset=UTF-8" gives "text/html".
			if(contentType == null)
				return null;

			String[] mimeComponent = contentType.split(";");
			return mimeComponent[0];
		}

		/**
		 * If the response contains an image, audio or video then, there is no need to bother to extract
		 * the charset info from the content-type of the response.
		 * @param mimeType The specified mimeType
		 * @return answer
		 */
		private boolean isMediaType(String mimeType) {
			// Used to decide whether a missing charset should be filled in; media bodies are left
			// without one.
			return mimeType.startsWith("image") ||
					mimeType.startsWith("audio") ||
					mimeType.startsWith("video");
		}

		/**
		 * Extract response's charset info from the Content-Type value. Returns null if no charset can be extracted.
		 *
		 * @param contentType The Content-Type String value retrieved from connection performed manually
		 * @return responseCharset The extracted Charset
		 */
		private String extractCharset(String contentType) {
			if(contentType == null)
				return null;

			// Extract out the response's charset from content-type
			String[] mimeComponent = contentType.split(";");
			// Only the first parameter after ';' is checked. "text/html; charset=UTF-8" gives
			// "UTF-8", and "text/html" alone gives null.
			if (mimeComponent.length <= 1)
				return null;

			String charset = mimeComponent[1];
			if (!charset.contains("="))
				return null;

			// Extract out the response's charset after the "charset=" portion
			charset =  charset.substring(charset.indexOf("=") + 1);
			return charset;
		}

		@Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
		{
			// Only http or https GET requests are proxied; other schemes and methods, and every
			// failure below, fall back to default handling.
			String protocol = request.getUrl().getScheme().trim();
			String method = request.getMethod();
			Map<String, String> resourceRequestHeaders = request.getRequestHeaders();
			String url = request.getUrl().toString();
			LogUtils.info(TAG, "url:" + url);
			if ((protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
					&& method.equalsIgnoreCase("get")) {
				try {
					HttpURLConnection connection = recursiveRequest(url, resourceRequestHeaders, null);
					if(connection == null){
						LogUtils.info(TAG, "connection null");
						return super.shouldInterceptRequest(view, request);
					}
					String contentType = connection.getContentType();
					String mimeType = extractMimeType(contentType);
					String charset = extractCharset(contentType);

					int statusCode = connection.getResponseCode();
					String message = connection.getResponseMessage();
					if (message == null || message.isEmpty())
						message = "Empty";

					Set<String> headerFieldsSet = connection.getHeaderFields().keySet();
					LogUtils.info(TAG, "code:" + statusCode);
					LogUtils.info(TAG, "mime:" + mimeType + "; charset:" + charset);
					if (TextUtils.isEmpty(mimeType)) {
						LogUtils.info(TAG, "no MIME");
						return super.shouldInterceptRequest(view, request);
					}
					// Text responses with no declared charset get the platform default charset
					// name.
					if (!isMediaType(mimeType) && TextUtils.isEmpty(charset)) {
						charset = Charset.defaultCharset().displayName();
					}
					WebResourceResponse response = new WebResourceResponse(mimeType, charset, connection.getInputStream());
					response.setStatusCodeAndReasonPhrase(statusCode, message);
					Map<String,String> responseHeaders = new HashMap<>();
					// Every response header is copied onto the WebResourceResponse so the page
					// sees the server's headers.
					for (String field: headerFieldsSet) {
						responseHeaders.put(field, connection.getHeaderField(field));
					}
					response.setResponseHeaders(responseHeaders);
					return response;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return super.shouldInterceptRequest(view, request);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is loaded in this same WebView, and returning true stops WebView
			// from handling it again. Non-minimisable pages then show the title bar's close
			// button.
			view.loadUrl(url);
			if (!showMin)
				getCustomeTitleBar().setCloseIsShow(true);

			updateNavButtons(view);//浏览器的效果
			return true;
		}

		@RequiresApi(api = 23)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			LogUtils.info(TAG, "WEB【onReceivedError2】" + "getErrorCode=" + error.getErrorCode() + ",errMsg:" + error.getDescription());

			// Only main-frame failures in minimisable pages trigger the single automatic retry;
			// subresource errors are only logged.
			if (showMin && request.isForMainFrame()) {
				checkToRefresh();
			}
			super.onReceivedError(view, request, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogUtils.info(TAG, "WEB【onReceivedError1】" + "errorCode=" + errorCode + "， description=" + description);
			// This older callback shows the error layer at once, with no retry.
			setErrorVisible(true);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@RequiresApi(api = 21)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			LogUtils.info(TAG, "WEB【onReceivedHttpError】" + "getStatusCode=" + errorResponse.getStatusCode());
			super.onReceivedHttpError(view, request, errorResponse);
		}

		/**
		 * Certificate errors always cancel the load and never proceed.
		 */
		@SuppressLint("WebViewClientOnReceivedSslError")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        	// 证书校验失败时拒绝继续加载
            handler.cancel();

        }

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogUtils.info(TAG, "WEB【onPageFinished】:" + url);
			// Any finished page clears firstIn.
			CommonWebActivity2.this.firstIn = false;

			// Pending history clearing is done after the page finishes, then nav buttons are
			// refreshed for the new history.
			if(needClearHistory){
				needClearHistory = false;
				webView.clearHistory();
			}
			updateNavButtons(view);
		}
	}

}
