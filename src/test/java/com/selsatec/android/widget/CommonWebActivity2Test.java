/*
 * Robolectric tests for CommonWebActivity2, the in-app web page screen. Each test opens the
 * activity with an intent built by IntentParams, then drives its WebView directly through the
 * clients, download listener and JavaScript interface that the shadow recorded, and asserts on
 * loaded URLs, reload and navigation counts, started intents, toasts and dialogs. open may be
 * called several times in one test; each call registers a closer that pauses, stops and destroys
 * that activity, and reset runs the closers, clears MyApplication's static applet lists and stops
 * Host's server. Tests that need HTTP start that server themselves, and every URL is built from
 * ServerConfig's base URL so it reaches it.
 */
package com.selsatec.android.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.renvovan.rainbowchat.ClickThrottle;
import com.renvovan.rainbowchat.Host;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.ServerConfig;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;
import utils.AppConfig;
import utils.IntentParams;

@RunWith(RobolectricTestRunner.class)
public class CommonWebActivity2Test
{
	String baseUrl = ServerConfig.getBaseUrl();
	/**
	 * The refreshUrl parameter points at the server's /refresh path; it is encoded so the whole
	 * URL stays one query value, and reports posted there are checked in the applet test.
	 */
	String refreshQuery = "?refreshUrl=" + Uri.encode(baseUrl + "refresh");
	List<Runnable> closers = new ArrayList<>();
	CommonWebActivity2 activity;
	WebView webView;
	CustomeTitleBar titleBar;
	WebViewClient webViewClient;
	WebChromeClient chromeClient;

	@Before
	public void openPlainPage()
	{
		// Runs before the first page too, clearing static applet state and any server left by an
		// earlier test.
		reset();
		open(baseUrl, false, "1", false);
	}

	@After
	public void reset()
	{
		closers.forEach(Runnable::run);
		MyApplication.applets.clear();
		MyApplication.appletWebViews.clear();
		Host.stopServer();
	}

	void open(String url, boolean showMin, String appletId, boolean redPacket)
	{
		Intent intent = new Intent();
		IntentParams.setParams(intent, url, "T", null, showMin, "", appletId, redPacket);
		// setup takes the activity to resumed; the controller is kept so that the closer can tear
		// it down at the end.
		ActivityController<CommonWebActivity2> controller = Robolectric.buildActivity(CommonWebActivity2.class, intent).setup();
		closers.add(() -> controller.pause().stop().destroy());
		activity = controller.get();
		webView = activity.webView;
		titleBar = activity.getCustomeTitleBar();
		// The clients are read back from the shadow, so tests can call their callbacks directly,
		// as the WebView engine would.
		webViewClient = shadowOf(webView).getWebViewClient();
		chromeClient = shadowOf(webView).getWebChromeClient();
	}

	void click(View view)
	{
		// The ClickThrottle clock is cleared so the click is never dropped; unlike the chat tests,
		// the looper is not idled afterwards.
		ClickThrottle.Companion.setLastClickTime(0);
		view.performClick();
	}

	void chooseFromMoreMenu(View moreButton, int itemId)
	{
		click(moreButton);
		assertTrue(activity.morePopup.isShowing());
		click(activity.morePopup.getContentView().findViewById(itemId));
	}

	String lastLoadedUrl()
	{
		return shadowOf(webView).getLastLoadedUrl();
	}

	String awaitLoadedUrl() throws Exception
	{
		Host.idleUntil(() -> lastLoadedUrl() != null);
		return lastLoadedUrl();
	}

	int reloads()
	{
		return shadowOf(webView).getReloadInvocations();
	}

	Intent startedIntent()
	{
		return shadowOf(activity).getNextStartedActivity();
	}

	WebResourceRequest request(String url, Map<?, ?> headers)
	{
		// Fakes a WebResourceRequest by the return type of each method called: Uri gives the
		// parsed URL, String gives "GET", Map gives the headers, and every boolean is true unless
		// the URL ends in ".png". So "a.png" looks like a sub-resource request, not a main-frame
		// one.
		return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {WebResourceRequest.class}, (proxy, method, arguments) ->
		{
			Class<?> type = method.getReturnType();
			return type == Uri.class ? Uri.parse(url) : type == String.class ? "GET" : type == Map.class ? headers : !url.endsWith(".png");
		});
	}

	void loadError(String url)
	{
		// Reports a load error with code -2 and an empty description for the given URL.
		webViewClient.onReceivedError(webView, request(url, null), new WebResourceError()
		{
			public int getErrorCode()
			{
				return -2;
			}

			public CharSequence getDescription()
			{
				return "";
			}
		});
	}

	// W1 open a page, W8 red packet
	@Test
	public void openPageAndRedPacketButtons()
	{
		// A plain open loads the URL unchanged, never allows mixed content and disallows universal
		// access from file URLs.
		assertEquals(baseUrl, lastLoadedUrl());
		assertEquals("T", activity.getTitle());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
		assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
		// Applet ids 212, 254 and 196 rewrite the URL: an empty u= gets uid 10001, while 254 gets
		// a uid and nickname query; 196 with the red-packet flag also puts wallet and record
		// buttons in the title bar.
		open(baseUrl + "?u=", false, "212", false);
		assertEquals(baseUrl + "?u=10001", lastLoadedUrl());
		open(baseUrl, false, "254", false);
		assertEquals(baseUrl + "?uid=10001&nickname=Tom", lastLoadedUrl());
		open(baseUrl + "?u=", false, "196", true);
		assertEquals(baseUrl + "?u=10001", lastLoadedUrl());
		click(titleBar.getLeftGeneralButton());
		// startsWith is used because more parameters follow the user id.
		assertTrue(lastLoadedUrl().startsWith(baseUrl + "wallet.html?userId=10001"));
		click(titleBar.getRightGeneralButton());
		assertTrue(lastLoadedUrl().startsWith(baseUrl + "redPacketRecord.html?userId=10001"));
	}

	// W2 applet mode, W3 domain refresh
	@Test
	public void appletUrlAndDomainRefresh() throws Exception
	{
		String otherHostUrl = baseUrl.replace("127.0.0.1", "localhost") + "no" + refreshQuery;
		// The seed is lenient JSON, with unquoted keys and single quotes, which Gson's JsonParser
		// accepts; it stores applet 203 with a plain URL, applet 9 on the same host with the
		// refresh parameter, and applet 8 on the other host.
		Path seed = Files.writeString(Files.createTempFile(null, null), "{applets:[{appletId:203,currentUrl:'" + baseUrl + "page/203'},{appletId:9,currentUrl:'" + baseUrl + "page/9" + refreshQuery + "'},{appletId:8,currentUrl:'" + otherHostUrl + "'}]}");
		// Assigned to Host.server so that reset stops it.
		Host.server = StubServer.start(Uri.parse(baseUrl).getPort(), seed.toFile());
		open(baseUrl, true, "203", false);
		assertTrue(activity.findViewById(R.id.bt_webview_layout).isShown());
		// The stored URL for applet 203 replaces the one passed in; it is fetched over HTTP, so
		// the test waits until something has loaded.
		assertEquals(baseUrl + "page/203", awaitLoadedUrl());
		open(baseUrl + refreshQuery, true, "7", false);
		// Applet 7 has no stored URL, so the server answers with an empty one and the passed URL
		// is kept.
		assertEquals(baseUrl + refreshQuery, awaitLoadedUrl());
		open(baseUrl + refreshQuery, true, "9", false);
		assertEquals(baseUrl + "page/9" + refreshQuery, awaitLoadedUrl());
		open(baseUrl + refreshQuery, true, "8", false);
		// A stored URL on another host is still loaded as is.
		assertEquals(otherHostUrl, awaitLoadedUrl());
		// Both applet 7, with no stored URL, and applet 8, on another host, must end up reported
		// to the refresh URL.
		Host.idleUntil(() -> Host.server.reports.toString().contains("\"7\"") && Host.server.reports.toString().contains("\"8\""));
	}

	// W4 more menu
	@Test
	public void moreMenu()
	{
		View moreButton = titleBar.getRightGeneralButton();
		assertTrue(moreButton.isShown());
		// Each menu item is checked in turn: reload calls reload once, copy puts the URL on the
		// clipboard and toasts, open-with starts a chooser whose inner intent carries the URL, and
		// cancel closes the popup.
		chooseFromMoreMenu(moreButton, R.id.common_web_activity_more_choice_dialog_btn_reload);
		assertEquals(1, reloads());
		chooseFromMoreMenu(moreButton, R.id.common_web_activity_more_dialog_btn_pick_copy);
		assertEquals(baseUrl, activity.getSystemService(ClipboardManager.class).getText());
		assertEquals(activity.getString(R.string.common_web_activity_more_choice_copy_ok_hint), ShadowToast.getTextOfLatestToast());
		chooseFromMoreMenu(moreButton, R.id.common_web_activity_more_dialog_btn_pick_openwith);
		assertEquals(Uri.parse(baseUrl), startedIntent().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
		chooseFromMoreMenu(moreButton, R.id.common_web_activity_more_dialog_btn_cancel);
		assertFalse(activity.morePopup.isShowing());
	}

	// W5 back navigation
	@Test
	public void backNavigation()
	{
		// After an in-page navigation the title bar's second child appears, and clicking it
		// finishes the screen.
		webViewClient.shouldOverrideUrlLoading(webView, baseUrl);
		assertTrue(titleBar.getChildAt(1).isShown());
		click(titleBar.getChildAt(1));
		assertTrue(activity.isFinishing());
		open(baseUrl, true, "5", false);
		// Two history entries let both the back button and the forward button act.
		shadowOf(webView).pushEntryToHistory(baseUrl);
		shadowOf(webView).pushEntryToHistory(baseUrl);
		click(activity.findViewById(R.id.bt_webview_back));
		click(activity.findViewById(R.id.bt_webview_back_right));
		click(activity.findViewById(R.id.bt_webview_refresh));
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());
		assertEquals(1, reloads());
		click(titleBar.getLeftBackButton2());
		// The title bar's back button also goes back in history, which gives the second goBack
		// after the one from bt_webview_back.
		assertEquals(2, shadowOf(webView).getGoBackInvocations());
		click(titleBar.getLeftBackButton2());
		// The second press is expected to leave the applet recorded in MyApplication.applets.
		assertEquals("5", MyApplication.applets.get(0).appletId);
	}

	// W6 minimise, W4 close
	@Test
	public void minimiseKeepsWebView()
	{
		open(baseUrl, true, "6", false);
		WebView keptWebView = webView;
		// The title bar's fifth child minimises: the screen finishes but the applet stays listed,
		// and reopening the same id reuses the same WebView instance.
		click(titleBar.getChildAt(4));
		assertTrue(activity.isFinishing());
		assertEquals("6", MyApplication.applets.get(0).appletId);
		open(baseUrl, true, "6", false);
		assertSame(keptWebView, webView);
		// Close from the applet bar's more menu drops the applet from the list.
		chooseFromMoreMenu(activity.findViewById(R.id.bt_webview_more), R.id.common_web_activity_more_dialog_btn_close);
		assertTrue(MyApplication.applets.isEmpty());
	}

	// W7 load errors, C10 throttle
	@Test
	public void loadErrorsAndClickThrottle()
	{
		open(baseUrl, true, "5", false);
		View errorLayer = activity.findViewById(R.id.common_web_view_activity_errorLL);
		// The ".png" error is not for the main frame and causes no reload.
		loadError(baseUrl + "a.png");
		assertEquals(0, reloads());
		// The first main-frame error shows the error layer and reloads once; a repeat before the
		// page recovers does not reload again.
		loadError(baseUrl);
		assertTrue(errorLayer.isShown());
		assertEquals(1, reloads());
		loadError(baseUrl);
		assertEquals(1, reloads());
		// Full progress followed by a new page start hides the layer and re-arms the automatic
		// reload, giving the second reload.
		chromeClient.onProgressChanged(webView, 100);
		webViewClient.onPageStarted(webView, baseUrl, null);
		assertFalse(errorLayer.isShown());
		loadError(baseUrl);
		assertEquals(2, reloads());
		// Clicking the layer reloads a third time; the immediate second click, with the throttle
		// clock not reset, is dropped.
		click(errorLayer);
		errorLayer.performClick();
		assertEquals(3, reloads());
	}

	void downloadAndAnswer(String url, int button)
	{
		// A download is announced with empty user agent, content disposition and MIME type and
		// zero length; the chosen dialog button is then clicked, and the looper is idled to run
		// any posted result.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "", 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// W9 download, W12 interception, W13 file name
	@Test
	public void downloadAndRequestInterception() throws Exception
	{
		assertEquals("n", CommonWebActivity2.fileNameFromUrl("http://h/n?q"));
		Host.startServer();
		// A ".txt" download raises no dialog, and declining an ".apk" raises no toast either.
		shadowOf(webView).getDownloadListener().onDownloadStart(baseUrl + "files/a.txt", "", "", "", 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		downloadAndAnswer(baseUrl + "files/a.apk", AlertDialog.BUTTON_NEGATIVE);
		assertNull(ShadowToast.getLatestToast());
		// Accepting saves the body served for /files/a.apk into the download directory as a.apk,
		// ignoring the query, and then starts an intent on that file.
		downloadAndAnswer(baseUrl + "files/a.apk?x=/y", AlertDialog.BUTTON_POSITIVE);
		Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		String file = startedIntent().getData().getPath();
		assertEquals(AppConfig.getDownloadDir() + "/a.apk", file);
		assertEquals("file:a.apk", Files.readString(Path.of(file)));
		// The server answers 404 for x/b.apk, which is expected to end in a toast containing "错误".
		downloadAndAnswer(baseUrl + "x/b.apk", AlertDialog.BUTTON_POSITIVE);
		Host.idleUntil(() -> ShadowToast.getTextOfLatestToast().contains("错误"));
		// A second local server replies to every path with a 302 to page/2.
		HttpServer redirector = HttpServer.create(new InetSocketAddress(0), 0);
		redirector.createContext("/", exchange ->
		{
			exchange.getResponseHeaders().add("Location", baseUrl + "page/2");
			exchange.sendResponseHeaders(302, -1);
		});
		redirector.start();
		String url = "http://localhost:" + redirector.getAddress().getPort();
		// Without a Cookie header the activity follows the redirect itself and returns the target
		// page as UTF-8 HTML; the server's page body echoes its path, hence "/page/2".
		WebResourceResponse response = webViewClient.shouldInterceptRequest(webView, request(url, Map.of()));
		assertEquals("text/html", response.getMimeType());
		assertEquals("utf-8", response.getEncoding());
		assertTrue(new String(response.getData().readAllBytes()).contains("/page/2"));
		// With a Cookie header nothing is intercepted, and a null result leaves the request to the
		// WebView.
		assertNull(webViewClient.shouldInterceptRequest(webView, request(url, Map.of("Cookie", ""))));
		redirector.stop(0);
	}

	// W10 file chooser, W11 JS bridge
	@Test
	public void fileChooserAndJsBridge()
	{
		List<Uri[]> answers = new ArrayList<>();
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams()
		{
			public int getMode()
			{
				return 0;
			}

			public String[] getAcceptTypes()
			{
				return null;
			}

			public boolean isCaptureEnabled()
			{
				return false;
			}

			public CharSequence getTitle()
			{
				return null;
			}

			public String getFilenameHint()
			{
				return null;
			}

			public Intent createIntent()
			{
				return new Intent();
			}
		};
		// The chooser is opened twice: OK hands back an array holding the result URI, and cancel
		// hands back null.
		for (int resultCode : new int[] {CommonWebActivity2.RESULT_OK, CommonWebActivity2.RESULT_CANCELED})
		{
			chromeClient.onShowFileChooser(webView, answers::add, params);
			shadowOf(activity).receiveResult(startedIntent(), resultCode, new Intent().setData(Uri.parse(baseUrl)));
		}
		assertEquals(Uri.parse(baseUrl), answers.get(0)[0]);
		assertNull(answers.get(1));
		// The page reaches the activity through the interface named "android"; openSelect takes
		// lenient JSON with a type and data.
		CommonWebActivity2.JsBridge bridge = (CommonWebActivity2.JsBridge) shadowOf(webView).getJavascriptInterface("android");
		bridge.openSelect("{type:2,data:getWallet}");
		assertTrue(lastLoadedUrl().startsWith(baseUrl + "wallet.html?userId=10001"));
		// The leading space in the data is still accepted, and the started chat carries friend uid
		// 401462.
		bridge.openSelect("{type:4,data:' getCustomer'}");
		assertEquals("401462", startedIntent().getStringExtra("friendUID"));
		bridge.openSelect("{type:100,data:go-talk}");
		assertEquals("20001", startedIntent().getStringExtra("gid"));
		bridge.openSelect("{type:100,data:go-xiazhu}");
		assertEquals("20002", startedIntent().getStringExtra("gid"));
		// JSON missing its closing brace starts nothing.
		bridge.openSelect("{type:100,data:go-talk");
		assertNull(startedIntent());
	}

	// W14 SSL, new window, progress
	@Test
	public void sslNewWindowProgress()
	{
		SslErrorHandler handler = new SslErrorHandler();
		webViewClient.onReceivedSslError(webView, handler, null);
		// An SSL error is cancelled, not allowed to proceed.
		assertTrue(shadowOf(handler).wasCancelCalled());
		WebView.WebViewTransport transport = webView.new WebViewTransport();
		chromeClient.onCreateWindow(webView, false, true, Message.obtain(new Handler(), 0, transport));
		// A URL opened in a requested new window is loaded into the main WebView instead.
		shadowOf(transport.getWebView()).getWebViewClient().shouldOverrideUrlLoading(transport.getWebView(), baseUrl + "n");
		assertEquals(baseUrl + "n", lastLoadedUrl());
		chromeClient.onProgressChanged(webView, 100);
		// The progress bar hides at 100 and shows again at 50.
		assertFalse(activity.progressBar.isShown());
		chromeClient.onProgressChanged(webView, 50);
		assertTrue(activity.progressBar.isShown());
	}
}
