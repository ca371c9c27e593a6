/*
 * The start: launches MainActivity in its host, Robolectric (the stand-in for an Android device),
 * against the AppService stand-in, which names the page for the app id in url.properties
 * (-Dpage=URL, or http://shop.example/). Run: mvn test -Dtest=Launcher
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import appservice.AppService;

import com.pellelin.app100007721.MainActivity;
import com.pellelin.app100007721.R;

import java.util.Collections;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Properties prop = new Properties();
		prop.load(MainActivity.class.getResourceAsStream("/url.properties"));
		String page = System.getProperty("page", "http://shop.example/");
		AppService service = AppService.start(Collections.singletonMap(prop.getProperty("url").trim(), page));
		try {
			System.out.println("MainActivity opened " + shadowOf(webView(startApp(new Intent()))).getLastLoadedUrl());
		} finally {
			service.stop();
		}
	}

	/* Starts MainActivity as Android does and waits (10 s at most) until its WebView loads a page. */
	public static MainActivity startApp(Intent intent) throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		for (int i = 0; i < 500 && shadowOf(webView(activity)).getLastLoadedUrl() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	public static WebView webView(MainActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}
}
