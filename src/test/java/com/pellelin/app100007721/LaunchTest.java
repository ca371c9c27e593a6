/*
 * Robolectric tests of the first page loaded at launch. When the service is reachable, the URL it
 * returns for the app id is loaded and stored, and a later start loads the stored URL without the
 * service. An unknown id loads an empty URL and stores nothing, and an unreachable service loads a
 * fixed fallback.
 */
package com.pellelin.app100007721;

import static host.Launcher.startApp;
import static host.Launcher.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import appservice.AppService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private static String loaded(Intent intent) throws Exception {
		return shadowOf(webView(startApp(intent))).getLastLoadedUrl();
	}

	@Test
	public void firstStartLoadsAndStoresServiceUrlSecondStartLoadsStoredUrlWithLocation() throws Exception {
		AppService service = AppService.start(Collections.singletonMap("MTAwMDA3NzIx", "http://shop.example/wap.php?g=1"));
		try {
			assertEquals("http://shop.example/wap.php?g=1", loaded(new Intent()));
		} finally {
			service.stop();
		}
		Intent located = new Intent().putExtra("latitude", 31.5).putExtra("longitude", 121.25);
		// The service has stopped by now, so this URL can only come from storage. The latitude and
		// longitude extras are placed right after the question mark, ahead of the stored g=1.
		assertEquals("http://shop.example/wap.php?latitude=31.5&longitude=121.25&g=1", loaded(located));
	}

	@Test
	public void unknownIdStoresNothing() throws Exception {
		AppService service = AppService.start(Collections.<String, String>emptyMap());
		try {
			assertEquals("", loaded(new Intent()));
		} finally {
			service.stop();
		}
		assertNull(new UserStore(RuntimeEnvironment.getApplication()).getString("url", null));
	}

	@Test
	public void noServiceLoadsFallback() throws Exception {
		AppService.start(Collections.<String, String>emptyMap()).stop();
		assertEquals("http:\\www.vendor.example", loaded(new Intent()));
	}
}
