package com.selsatec.android.widget;

import static com.renvovan.rainbowchat.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.*;
import android.view.View;
import android.webkit.*;
import com.renvovan.rainbowchat.*;
import com.sun.net.httpserver.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import stubserver.*;
import utils.*;

@RunWith(RobolectricTestRunner.class)
public class CommonWebActivity2Test
{
	String b = ServerConfig.getBaseUrl();
	List<Runnable> cs = new ArrayList<>();
	CommonWebActivity2 a;
	WebView w;
	CustomeTitleBar t;
	WebViewClient wc;
	WebChromeClient cc;

	@Before
	@After
	public void reset()
	{
		cs.forEach(Runnable::run);
		MyApplication.applets.clear();
		MyApplication.appletWebViews.clear();
		stopServer();
	}

	void open(String u, boolean min, String id, boolean red)
	{
		var i = new Intent();
		IntentParams.setParams(i, u, "T", null, min, "", id, red);
		var c = Robolectric.buildActivity(CommonWebActivity2.class, i).setup();
		cs.add(() -> c.pause().stop().destroy());
		a = c.get();
		w = a.webView;
		t = a.getCustomeTitleBar();
		wc = shadowOf(w).getWebViewClient();
		cc = shadowOf(w).getWebChromeClient();
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(View v)
	{
		ClickThrottle.Companion.setLastClickTime(0);
		v.performClick();
		idle();
	}

	String last()
	{
		return shadowOf(w).getLastLoadedUrl();
	}

	String load() throws Exception
	{
		idleUntil(() -> last() != null);
		return last();
	}

	int reloads()
	{
		return shadowOf(w).getReloadInvocations();
	}

	Intent started()
	{
		return shadowOf(a).getNextStartedActivity();
	}

	WebResourceRequest req(String u, Map<?, ?> h)
	{
		return (WebResourceRequest) Proxy.newProxyInstance(a.getClassLoader(), new Class[] {WebResourceRequest.class}, (p, m, x) -> {
			var r = m.getReturnType();
			return r == Uri.class ? Uri.parse(u) : r == String.class ? "GET" : r == Map.class ? h : true;
		});
	}

	// W2 applet mode, W3 domain refresh
	@Test
	public void applet() throws Exception
	{
		startServer();
		open(b, true, "203", false);
		assertTrue(a.findViewById(R.id.bt_webview_layout).isShown());
		assertEquals(b + "page/203?v=2", load());
		var f = "?refreshUrl=" + Uri.encode(b + "refresh");
		open(b + f, true, "7", false);
		assertEquals(b + f, load());
		idleUntil(() -> server.reports.toString().contains("\"7\""));
		var s = Files.writeString(Files.createTempFile(null, null), "{applets:[{appletId:9,currentUrl:'" + b + "page/9" + f + "'},{appletId:8,currentUrl:'" + b + "no" + f + "'}]}");
		stopServer();
		server = StubServer.start(Uri.parse(b).getPort(), s.toFile());
		open(b + f, true, "9", false);
		assertEquals(b + "page/9" + f, load());
		open(b + f, true, "8", false);
		assertEquals(b + "no" + f, load());
		idleUntil(() -> server.reports.toString().contains("\"8\""));
	}

	void item(View more, int id)
	{
		click(more);
		assertTrue(a.morePopup.isShowing());
		click(a.morePopup.getContentView().findViewById(id));
	}

	// W1, W4, W8, W10, W11, W14 plain page
	@Test
	public void openPage()
	{
		open(b, false, "1", false);
		assertEquals(b, last());
		assertEquals("T", a.getTitle());
		View m = t.getRightGeneralButton();
		assertTrue(m.isShown());
		item(m, R.id.common_web_activity_more_choice_dialog_btn_reload);
		assertEquals(1, reloads());
		item(m, R.id.common_web_activity_more_dialog_btn_pick_copy);
		assertEquals(b, a.getSystemService(ClipboardManager.class).getText());
		item(m, R.id.common_web_activity_more_dialog_btn_pick_openwith);
		assertEquals(Uri.parse(b), started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
		var got = new ArrayList<Uri[]>();
		var p = new WebChromeClient.FileChooserParams()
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
		var d = new Intent().setData(Uri.parse(b));
		for (int r = -1; r < 1; r++)
		{
			cc.onShowFileChooser(w, got::add, p);
			shadowOf(a).receiveResult(started(), r, d);
		}
		assertEquals(d.getData(), got.get(0)[0]);
		assertNull(got.get(1));
		var j = (CommonWebActivity2.JsBridge) shadowOf(w).getJavascriptInterface("android");
		j.openSelect("{type:2,data:getWallet}");
		assertTrue(last().startsWith(b + "wallet.html?userId=10001"));
		j.openSelect("{type:4,data:' getCustomer'}");
		assertEquals("401462", started().getStringExtra("friendUID"));
		j.openSelect("{type:100,data:go-talk}");
		assertEquals("20001", started().getStringExtra("gid"));
		var h = new SslErrorHandler();
		wc.onReceivedSslError(w, h, null);
		assertTrue(shadowOf(h).wasCancelCalled());
		var n = w.new WebViewTransport();
		cc.onCreateWindow(w, false, true, Message.obtain(new Handler(), 0, n));
		shadowOf(n.getWebView()).getWebViewClient().shouldOverrideUrlLoading(n.getWebView(), b + "n");
		assertEquals(b + "n", last());
		open(b + "?u=", false, "212", false);
		assertEquals(b + "?u=10001", last());
		open(b, false, "254", false);
		assertEquals(b + "?uid=10001&nickname=Tom", last());
		open(b + "?u=", false, "196", true);
		assertEquals(b + "?u=10001", last());
		click(t.getLeftGeneralButton());
		assertTrue(last().startsWith(b + "wallet.html?userId=10001"));
		click(t.getRightGeneralButton());
		assertTrue(last().startsWith(b + "redPacketRecord.html?userId=10001"));
	}

	// W5 back, W6 minimise, W4 close
	@Test
	public void backAndMinimise()
	{
		open(b, false, "1", false);
		wc.shouldOverrideUrlLoading(w, b);
		assertTrue(t.getChildAt(1).isShown());
		click(t.getChildAt(1));
		assertTrue(a.isFinishing());
		open(b, true, "5", false);
		var k = w;
		shadowOf(k).pushEntryToHistory(b);
		shadowOf(k).pushEntryToHistory(b);
		click(a.findViewById(R.id.bt_webview_back));
		click(a.findViewById(R.id.bt_webview_back_right));
		click(a.findViewById(R.id.bt_webview_refresh));
		assertEquals(1, shadowOf(k).getGoForwardInvocations());
		assertEquals(1, reloads());
		click(t.getLeftBackButton2());
		click(t.getLeftBackButton2());
		assertEquals(2, shadowOf(k).getGoBackInvocations());
		assertEquals("5", MyApplication.applets.get(0).appletId);
		open(b, true, "5", false);
		assertSame(k, w);
		click(t.getChildAt(4));
		assertTrue(a.isFinishing());
		item(a.findViewById(R.id.bt_webview_more), R.id.common_web_activity_more_dialog_btn_close);
		assertTrue(MyApplication.applets.isEmpty());
	}

	void err()
	{
		wc.onReceivedError(w, req(b, null), new WebResourceError()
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

	// W7 errors, W14 progress, C10 throttle
	@Test
	public void loadErrors()
	{
		open(b, true, "5", false);
		View e = a.findViewById(R.id.common_web_view_activity_errorLL);
		err();
		assertTrue(e.isShown());
		err();
		assertEquals(1, reloads());
		cc.onProgressChanged(w, 100);
		assertFalse(a.progressBar.isShown());
		wc.onPageStarted(w, b, null);
		assertFalse(e.isShown());
		err();
		assertEquals(2, reloads());
		click(e);
		e.performClick();
		assertEquals(3, reloads());
	}

	void dl(String u)
	{
		shadowOf(w).getDownloadListener().onDownloadStart(u, "", "", "", 0);
		var d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null)
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// W9 download, W13 name, W12 interception
	@Test
	public void network() throws Exception
	{
		assertEquals("n", CommonWebActivity2.fileNameFromUrl("http://h/n?q"));
		startServer();
		open(b, false, "1", false);
		dl(b + "files/a.txt");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		dl(b + "files/a.apk?x=/y");
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		var f = started().getData().getPath();
		assertEquals(AppConfig.getDownloadDir() + "/a.apk", f);
		assertEquals("file:a.apk", Files.readString(Path.of(f)));
		dl(b + "x/b.apk");
		idleUntil(() -> ShadowToast.getTextOfLatestToast().contains("错误"));
		var s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			x.getResponseHeaders().add("Location", b + "page/2");
			x.sendResponseHeaders(302, -1);
		});
		s.start();
		var r = "http://localhost:" + s.getAddress().getPort() + "/";
		var p = wc.shouldInterceptRequest(w, req(r, Map.of()));
		assertEquals("text/html", p.getMimeType());
		assertEquals("utf-8", p.getEncoding());
		assertTrue(new String(p.getData().readAllBytes()).contains("/page/2"));
		assertNull(wc.shouldInterceptRequest(w, req(r, Map.of("Cookie", ""))));
		s.stop(0);
	}
}
