/*
 * Robolectric tests that drive MainActivity through the entry points Android itself uses: the
 * navigation bar, the WebView's client callbacks, key events, the progress dialog, geolocation and
 * SSL prompts, the storage-card check, and MyApplication's activity list. Each test commits a
 * start URL before launch, so the activity opens that page.
 */
package com.pellelin.app100007721;

import static host.Launcher.startApp;
import static host.Launcher.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/* Calls MainActivity as its host does: the WebView's clients, the key events, the views. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

	/**
	 * Commits the url key before launch, since the activity reads the stored page while it starts,
	 * as LaunchTest's second start shows.
	 */
	static MainActivity start(Intent intent) throws Exception {
		UserStore store = new UserStore(RuntimeEnvironment.getApplication());
		store.putString("url", "http://shop.example/");
		store.commit();
		return startApp(intent);
	}

	@Test
	public void navBarShowsTitleAndGoesBack() throws Exception {
		MainActivity activity = start(new Intent());
		WebView webView = webView(activity);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nav).getVisibility());
		activity.findViewById(R.id.top_backs).performClick();
		// While canGoBack is false the back button does nothing, so goBack is counted only after
		// history is faked.
		assertEquals(0, shadow.getGoBackInvocations());
		shadow.setCanGoBack(true);
		activity.findViewById(R.id.top_backs).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		// Makes the next loadUrl fire the client's page-load callbacks. Once the main looper
		// idles, the title view holds the loaded URL.
		shadow.performSuccessfulPageLoadClientCallbacks();
		webView.loadUrl("http://shop.example/item");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://shop.example/item", ((TextView) activity.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void telLinksCallOtherLinksLoadWithLocation() throws Exception {
		MainActivity activity = start(new Intent().putExtra("latitude", 30.5).putExtra("longitude", 114.25));
		WebView webView = webView(activity);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// tel: links are consumed and turned into a call intent whose number has its hyphens
		// stripped, so 400-123-456 becomes 400123456.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:400-123-456"));
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400123456", call.getDataString());
		// Other links are reloaded with the launch intent's coordinates added as the query. The
		// second start has no coordinates, so its link loads unchanged.
		client.shouldOverrideUrlLoading(webView, "http://shop.example/list");
		assertEquals("http://shop.example/list?latitude=30.5&longitude=114.25", shadowOf(webView).getLastLoadedUrl());

		webView = webView(start(new Intent()));
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://shop.example/list?p=2");
		assertEquals("http://shop.example/list?p=2", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void progressIsShownAndDialogDismissedPast85() throws Exception {
		MainActivity activity = start(new Intent());
		WebChromeClient client = shadowOf(webView(activity)).getWebChromeClient();
		// Three reports at 40 percent, then 300 ms of main-looper time, leave the dialog showing
		// with the percentage in its message.
		for (int i = 0; i < 3; i++) {
			client.onProgressChanged(webView(activity), 40);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("正在加载...(40%)", shadowOf(activity.progressDialog).getMessage());
		assertTrue(activity.progressDialog.isShowing());
		// At 90, which is past 85, the message still updates, but the dialog is gone once the
		// looper runs another 300 ms.
		client.onProgressChanged(webView(activity), 90);
		assertEquals("正在加载...(90%)", shadowOf(activity.progressDialog).getMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(activity.progressDialog.isShowing());
	}

	@Test
	public void backKeyGoesBackThenAsksForSecondPress() throws Exception {
		MainActivity activity = start(new Intent());
		ShadowWebView shadow = shadowOf(webView(activity));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// While the WebView can go back, the back key is consumed and calls goBack once.
		shadow.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadow.getGoBackInvocations());
		// With no history, the next press is also consumed, but it only shows a toast asking for a
		// second press; the activity keeps running.
		shadow.setCanGoBack(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序...", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void geolocationIsGrantedToStartSiteOnlyAndSslErrorsCancel() throws Exception {
		WebView webView = webView(start(new Intent()));
		// One flag per check: [0] the start site is allowed geolocation, [1] the SSL handler is
		// cancelled, [2] another origin is refused.
		boolean[] done = new boolean[3];
		WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
		chrome.onGeolocationPermissionsShowPrompt("http://shop.example/",
				(origin, allow, retain) -> done[0] = allow && origin.equals("http://shop.example/"));
		chrome.onGeolocationPermissionsShowPrompt("http://other.example/", (origin, allow, retain) -> done[2] = !allow);
		// The SslError passed is null; the test only needs the handler's cancel to be called.
		shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
			@Override
			public void cancel() {
				done[1] = true;
			}
		}, null);
		assertTrue(done[0] && done[1] && done[2]);
	}

	@Test
	public void checkSDcardNeedsMountedCard() throws Exception {
		MainActivity activity = start(new Intent());
		// checkSDcard is true only for the mounted state. Otherwise it returns false and toasts a
		// request to insert a storage card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(activity.checkSDcard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(activity.checkSDcard());
		assertEquals("请插入手机存储卡再使用本功能", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void applicationFinishesActivitiesAndTellsNetwork() throws Exception {
		MainActivity activity = start(new Intent());
		// Adding a plain activity to aliveActivitys by hand shows that finishTarget finishes only
		// activities of the given class, while finishAllActivity finishes the rest of the list.
		Activity other = Robolectric.buildActivity(Activity.class).create().get();
		MyApplication.aliveActivitys.add(other);
		MyApplication.finishTarget(MainActivity.class);
		assertTrue(activity.isFinishing());
		assertFalse(other.isFinishing());
		MyApplication.finishAllActivity();
		assertTrue(other.isFinishing());

		assertTrue(MyApplication.isNetworkConnected());
		Context app = RuntimeEnvironment.getApplication();
		// Robolectric reports a connection by default; clearing the active network info makes
		// isNetworkConnected false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(MyApplication.isNetworkConnected());
	}
}
