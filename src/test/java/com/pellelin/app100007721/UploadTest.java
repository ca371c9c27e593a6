/*
 * Robolectric tests of the page's image upload path. A reflective call to openFileChooser on the
 * WebView's chrome client opens a dialog, and the tapped item starts the camera or an image
 * picker. The result the test feeds back reaches the page through the recorded ValueCallback. A
 * ContentProvider under the media authority answers path lookups and records inserts, so the tests
 * can check that camera shots are registered, pictures are compressed into the activity's PATH
 * folder, a GIF is refused and a cancel yields null.
 */
package com.pellelin.app100007721;

import static host.Launcher.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* Plays the host: the Android 4.1-4.3 WebView's file chooser call, the camera and the media store. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	private MainActivity activity;
	/**
	 * Every Uri the activity hands the page, in order, including the nulls for refusals and
	 * cancels.
	 */
	private final List<Uri> received = new ArrayList<>();

	public static class Media extends ContentProvider {
		/**
		 * path is what every query returns as the picked file; added keeps the values of the last
		 * insert.
		 */
		static String path;
		static ContentValues added;
		public boolean onCreate() { return true; }
		/**
		 * Returns one row with only the DATA column, whatever the Uri, so a data lookup of any
		 * picked Uri yields path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { added = values; return null; }
		/* Android scans the camera's file Uri (targetSdk < 30); this media store keeps it as it is. */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void start() throws Exception {
		activity = PageTest.start(new Intent());
		// Registering Media under the media authority sends the activity's MediaStore queries and
		// inserts to it.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	/* The page's file field asks for a file; the person taps item of the dialog; returns the request made. */
	private Intent choose(int item) throws Exception {
		WebChromeClient client = shadowOf(webView(activity)).getWebChromeClient();
		// The three-argument openFileChooser is found by reflection, and setAccessible lets the
		// call go through even if the client class is not public.
		Method open = client.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
		open.setAccessible(true);
		open.invoke(client, (ValueCallback<Uri>) received::add, "image/*", "");
		ShadowDialog.getLatestDialog().findViewById(item).performClick();
		// Cancel starts no activity, so there is no request to return.
		return item == R.id.quxiao ? null : shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private static void writeJpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	private static void assertJpegWidth(int width, File file) throws Exception {
		// Checks the JPEG start-of-image bytes, then decodes bounds only to read the width.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(Files.readAllBytes(file.toPath()), 2));
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		assertEquals(width, opts.outWidth);
	}

	@Test
	public void cameraPhotoIsAddedToMediaCompressedAndHandedToPageTempRemovedOnDestroy() throws Exception {
		Intent camera = choose(R.id.paizhao);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 2000x1500 shot has a longer side over 1280, so it is halved: compress_0.jpg is 1000
		// wide, while the page still gets the camera's own Uri.
		writeJpeg(new File(photo.getPath()), 2000, 1500);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList(photo), received);
		assertEquals(photo.getPath(), Media.added.getAsString(MediaStore.Images.Media.DATA));
		assertJpegWidth(1000, new File(activity.PATH, "compress_0.jpg"));
		// onDestroy removes the whole PATH folder, together with the compressed copies.
		activity.onDestroy();
		assertFalse(new File(activity.PATH).exists());
	}

	@Test
	public void albumJpgIsCompressedOtherFilesAreRefused() throws Exception {
		Intent chooser = choose(R.id.xiangce);
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		Media.path = new File(Environment.getExternalStorageDirectory(), "DCIM/pick.jpg").getPath();
		// 600x400 already fits within 1280, so width 600 is kept, and the page gets the compressed
		// file's Uri, not the picked one.
		writeJpeg(new File(Media.path), 600, 400);
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
		File compressed = new File(activity.PATH, "compress_0.jpg");
		assertEquals(Arrays.asList(Uri.fromFile(compressed)), received);
		assertJpegWidth(600, compressed);

		received.clear();
		// A .gif path is refused: the page gets null and a toast says only png or jpg is
		// supported.
		Media.path = "/sdcard/anim.gif";
		shadowOf(activity).receiveResult(choose(R.id.xiangce), Activity.RESULT_OK, picked);
		assertEquals(Arrays.asList((Uri) null), received);
		assertEquals("上传的图片仅支持png或jpg格式", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelHandsPageNull() throws Exception {
		// A cancel in the dialog and a cancelled camera result each hand the page one null.
		choose(R.id.quxiao);
		shadowOf(activity).receiveResult(choose(R.id.paizhao), Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(null, null), received);
	}
}
