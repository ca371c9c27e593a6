/*
 * Hosts a full-screen WebView showing a web app whose address comes from UserStore or, when none
 * is saved, from a server lookup run on myThread and handed to the main-thread handler as message
 * 3. Latitude and longitude from the launching intent are added to loaded URLs as leading query
 * parameters, or posted as form data for the looked-up URL. A file input in the page opens a
 * bottom dialog that starts the camera or a gallery chooser, and onActivityResult answers
 * mUploadMessage with the result. Handler messages 1 and 2, posted from onProgressChanged, update
 * and then dismiss the progress dialog.
 */
package com.pellelin.app100007721;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * onActivityResult matches this code to answer the upload callback with cameraUri.
	 */
	private static final int REQ_CAMERA = 2;
	/**
	 * Set by openCamera before the capture starts; after a successful shot this file URI, not the
	 * compressed copy, is what the page receives.
	 */
	Uri cameraUri;
	/*
	 * 返回码
	 */
	private static final int REQ_CHOOSE = 3;
	/*
	 * 网络请求 client
	 */
	private NetUtil mNetUtil;
	
	/**
	 * Filled by myThread; also the fallback home address in the geolocation origin check when the
	 * store holds no "url".
	 */
	private String myUrl;
	private UserStore store;

	/*
	 * webview
	 */
	WebView mWebView;
	
	CustomProgressDialog progressDialog;
	
	private TextView te_title;
	private ImageView top_backs;
	
	public final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Held from openFileChooser until a result arrives; it is set to null only after a successful
	 * camera or gallery result.
	 */
	protected ValueCallback<Uri> mUploadMessage;
	String imagePaths;
	/**
	 * Temp folder for compressed images, created in onCreate and deleted in onDestroy and on a
	 * double back press.
	 */
	String PATH ;
	
	/**
	 * Together with index, lets progress updates through only from the third onProgressChanged
	 * call until progress first passes 85.
	 */
	boolean isfirstAdd = true;
	int index = 0;
	
	/**
	 * 0.0 in either coordinate means no location, and no parameters are added to URLs.
	 */
	private double  latitude = 0.0d;
	private double longitude = 0.0d;
	
	/**
	 * 包名：com.pellelin.app100007721
	 * 
	 * @param savedInstanceState
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "DefaultLocale" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers this activity so MyApplication.finishAllActivity can finish it.
		MyApplication.aliveActivitys.add(this);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
			actionBar.setDisplayShowCustomEnabled(false);
		}
		
		PATH = Environment.getExternalStorageDirectory().getPath() + "/cloudpackage/temp";
		
		File filePath = new File(PATH);
		filePath.mkdirs();
		
		setContentView(R.layout.activity_main);
		te_title = (TextView) findViewById(R.id.title);
		
		top_backs = (ImageView) findViewById(R.id.top_backs);
		top_backs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				}
			}
		});
		
		store = new UserStore(this);
		mNetUtil = new NetUtil(this);
		progressDialog = new CustomProgressDialog(this);
		// Dismissed later by handler message 1, once page progress passes 85.
		showProgressDialog("正在进入系统...", false);
		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings s = mWebView.getSettings();
		String ua = s.getUserAgentString();
		s.setBuiltInZoomControls(true);
		// Every request from this WebView carries the default user agent plus this fixed suffix.
		s.setUserAgentString(ua+";pigcmso2owebapp 1.0");
		s.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		s.setSaveFormData(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setJavaScriptEnabled(true);
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setSupportZoom(true);
		s.setGeolocationEnabled(true);
		
		//支持h5,确保原生支持h5如localstore的读取
		s.setDomStorageEnabled(true);
		
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setVerticalScrollBarEnabled(false);  
		mWebView.setHorizontalScrollbarOverlay(false);
		mWebView.setHorizontalScrollBarEnabled(false);  
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) {
				
				super.onReceivedIcon(view, icon);
			}
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				
				// Example with progress calls 10, 30, 60, 90: the first two are skipped; 60 posts
				// message 2 after 200 ms; 90 posts message 2, then message 1 after 100 ms, and
				// clears isfirstAdd so later calls only refresh the text.
				index ++;
				
				if(isfirstAdd && index > 2)
				{
					mProgress = progress;
					handler.sendEmptyMessageDelayed(2, 200);
				}
				
				if (progress > 85) {
					updateProgressContent("正在加载...("+progress+"%)");
					handler.sendEmptyMessageDelayed(1, 100);
					isfirstAdd = false;
				}
			}
			
			public void onGeolocationPermissionsShowPrompt(String origin, Callback callback) {
				//只允许起始页所在的站点获取位置
				Uri home = Uri.parse(String.valueOf(store.getString("url", myUrl))), asking = Uri.parse(origin);
				callback.invoke(origin, asking.getAuthority() != null && asking.getAuthority().equals(home.getAuthority())
						&& asking.getScheme().equals(home.getScheme()), false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
			
			// These overloads are not part of the public WebChromeClient API, so they carry no
			// @Override; older WebView versions call them by these signatures.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}
			
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				// Stored before the dialog opens so onActivityResult or the cancel button can
				// answer it.
				mUploadMessage = uploadMsg;
				selectImage();
			}
			
			public void openFileChooser(ValueCallback uploadMsg,
					String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}
		});
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// A tel link dials through ACTION_CALL with dashes removed: "tel:010-1234" dials
				// "0101234"; ACTION_CALL needs the CALL_PHONE permission.
				if(url != null && !url.equals("") && url.startsWith("tel:"))
				{
					
					String tel = url.substring(url.indexOf(":") + 1,url.length());
					
					  if(tel != null && !tel.equals("")){
						  if(tel.contains("-"))
						  {
							  tel = tel.replaceAll("-","");
						  }
						  Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
						  startActivity(intent);
					  }
				}
				else 
				{
					// With a location, coordinates go in front of any existing query: "a?x=1"
					// becomes "a?latitude=1.5&longitude=2.5&x=1" and "a" becomes
					// "a?latitude=1.5&longitude=2.5".
					if(latitude != 0.0 && longitude != 0.0)
					{
						if(url.contains("?"))
						{
							String u1 = url.substring(0,url.indexOf("?") + 1);
							String u2 = "latitude="+ latitude+ "&longitude="+ longitude+ "&";
							String u3 = url.substring(url.indexOf("?") + 1,url.length());
							url = u1 + u2 +u3;
						}
						else 
						{
							url = url+"?latitude="+ latitude +"&longitude="+ longitude;
						}
						
						
						mWebView.loadUrl(url);
					}
					else
					{
						view.loadUrl(url);
					}
				}
				// Returning true stops the WebView's own navigation; the loadUrl calls above do
				// the loading, so links always stay in this view.
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// A null or empty title leaves the previous header text.
				String str = view.getTitle();
				if(str != null && !str.equals(""))
				{
					te_title.setText(str);
				}
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Cancelling makes any page with a certificate error fail to load.
				handler.cancel();  
			};
		} );
		
		// Only "1" in url.properties shows the nav bar; any other value, or a read failure where
		// getNav returns "0", leaves the layout's visibility as it is.
		String nav = getNav();
		
		if(nav != null && !nav.equals("") && nav.equals("1"))
		{
			RelativeLayout reLayout = (RelativeLayout) findViewById(R.id.nav);
			reLayout.setVisibility(View.VISIBLE);
		}
		
		
		latitude = getIntent().getDoubleExtra("latitude", 0.0d);
		longitude = getIntent().getDoubleExtra("longitude", 0.0d);
		
		// A saved URL skips the network lookup; handler case 3 saves one when err_code is 2.
		String url = store.getString("url", null);
		
		if(url != null && !url.equals(""))
		{
			if(latitude != 0.0 && longitude != 0.0)
			{
				if(url.contains("?"))
				{
					String u1 = url.substring(0,url.indexOf("?") + 1);
					String u2 = "latitude="+ latitude+ "&longitude="+ longitude+ "&";
					String u3 = url.substring(url.indexOf("?") + 1,url.length());
					url = u1 + u2 +u3;
				}
				else 
				{
					url = url+"?latitude="+ latitude +"&longitude="+ longitude;
				}
				
				mWebView.loadUrl(url);
			}
			else
			{
				mWebView.loadUrl(url);
			}
		}
		else
		{
			// The lookup runs off the main thread and reports back through handler message 3.
			new myThread().start();
		}
		
	}
	
	/*
	 * 拍照或选图后返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// On success the callback gets a URI and is cleared; on cancel it gets null so the page's
		// file input is not left waiting.
		if (requestCode == REQ_CAMERA) 
		{
			if(mUploadMessage != null && resultCode == Activity.RESULT_OK)
			{
			
				// Registers the photo in the gallery and writes a compressed copy under PATH
				// before the URI is sent.
				afterOpenCamera();
				
				mUploadMessage.onReceiveValue(cameraUri);
				mUploadMessage = null;
			}
			else
			{
				if(mUploadMessage != null)
				{
					mUploadMessage.onReceiveValue(null);
				}
				// Handled request codes return here without reaching super.
				return;
			}
		}
		else if(requestCode == REQ_CHOOSE)
		{
			if(mUploadMessage != null && resultCode == Activity.RESULT_OK)
			{
				
				// afterChosePic returns null when the picked file is not png or jpg.
				mUploadMessage.onReceiveValue(afterChosePic(intent));
				mUploadMessage = null;
			}
			else
			{
				if(mUploadMessage != null)
				{
					mUploadMessage.onReceiveValue(null);
				}
				return;
			}
		}
		
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/*
	 * 选择图片方式：拍照或者选择已有图片
	 */
	public void selectImage()
	{
		// Not cancelable, so only the three buttons close it, each ending in the camera, the
		// chooser, or a null answer.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.show();
		Window window = dialog.getWindow();
		// AlertDialog builds its own layout when first shown, so the content is replaced after
		// show() to keep it from being overwritten.
		window.setContentView(R.layout.selectimg);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.mystyle);
		window.setGravity(Gravity.BOTTOM);
		LinearLayout paizhao = (LinearLayout) window
				.findViewById(R.id.paizhao);
		LinearLayout xiangce = (LinearLayout) window
				.findViewById(R.id.xiangce);
		LinearLayout quxiao = (LinearLayout) window
				.findViewById(R.id.quxiao);
		
		paizhao.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				openCamera();
			}
		});
		
		xiangce.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				chosePic();
			}
		});
		quxiao.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				
				mUploadMessage.onReceiveValue(null);
			}
		});
	}
	
	/*
	 * 打开相机拍照
	 */
	private void openCamera()
	{
		final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		
		// A timestamped name gives each capture a new file; this folder is outside PATH, so the
		// cleanup of PATH leaves these photos.
		imagePaths = Environment.getExternalStorageDirectory().getPath() + "/fuiou_wmp/temp/" + System.currentTimeMillis() + ".jpg";
		
		File file = new File(imagePaths);
		
		// The parent folders are created so the camera app can write the file; an existing file of
		// the same name is deleted first.
		if (!file.exists())
		{
			File parentFile = file.getParentFile();
			parentFile.mkdirs();
		}
		else if(file.exists())
		{
			file.delete();
		}
		
		cameraUri = Uri.fromFile(file);
		
		// With EXTRA_OUTPUT the camera writes the full image to that file, so the result intent's
		// data is not read.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		
		startActivityForResult(intent, REQ_CAMERA);
	}
	
	/*
	 * 检测用户手机是否有内存卡
	 */
	public final boolean checkSDcard() {
		// True only when external storage is MEDIA_MOUNTED; any other state shows a toast.
		final boolean SdcardCheck = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (!SdcardCheck)
			Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
		return SdcardCheck;
	}
	
	/*
	 * 拍照后作处理:压缩图片
	 */
	String compressPath = "";
	/**
	 * Shared counter that gives each compressed copy its own name, compress_0.jpg, compress_1.jpg
	 * and so on, across camera and gallery picks.
	 */
	int i = 0;
	private void afterOpenCamera() 
	{
		compressPath = PATH + File.separator + "compress_" + i + ".jpg";
		i ++;
		File f = new File(imagePaths);
		addImageGallery(f);
		FileUtils.compressFile(f.getPath(), compressPath);
	}

	/* 
	 * 使照片出现在系统相册内
	 */
	private void addImageGallery(File file) 
	{
		ContentValues values = new ContentValues();
		values.put(Images.Media.DATA, file.getAbsolutePath());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		// Adds a MediaStore row pointing at the existing file path, so the gallery lists it
		// without a copy.
		getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	/*
	 * 选择系统相册图片
	 */
	private void chosePic() 
	{
		Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// 筛选，只显示图片
		String IMAGE_UNSPECIFIED = "image/*";
		innerIntent.setType(IMAGE_UNSPECIFIED);

		Intent wrapperIntent = Intent.createChooser(innerIntent, null);

		startActivityForResult(wrapperIntent, REQ_CHOOSE);
	}
	
	private Uri afterChosePic(Intent data)
	{
		Uri uri = null;
	    compressPath = PATH + File.separator + "compress_" + i + ".jpg";
	    i++;
		String[] proj = { MediaStore.Images.Media.DATA };
		// Resolves the picked content URI to a file path through the DATA column. Only names
		// ending in .png, .PNG, .jpg or .JPG are accepted, so "a.Jpg" gets the toast and null.
		Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
		if (cursor == null) {
			Toast.makeText(this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
		} else {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String path = cursor.getString(column_index);
			if (path != null && (path.endsWith(".png") || path.endsWith(".PNG")
					|| path.endsWith(".jpg") || path.endsWith(".JPG"))) {
				File file = FileUtils.compressFile(path,
						compressPath);
				uri = Uri.fromFile(file);
			} else {
				Toast.makeText(this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
			}
		}
		
		return uri;
	}
	
	class myThread extends Thread
	{

		@Override
		public void run() 
		{
			// The id sent is the trimmed "url" property from url.properties.
			String base64 = getUrl();
			String requestUrl = "https://app-service.example/api/getAppUrl.php?id="+base64;
			String result = mNetUtil.executePost(requestUrl);
			try 
			{
				JSONObject jsonObject = new JSONObject(result);
				// optInt and optString give 0 and "" for missing keys instead of throwing.
				err_code = jsonObject.optInt("err_code");
				myUrl = jsonObject.optString("url");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				myUrl = "http:\\www.vendor.example";
			}
			finally
			{
				// The finally block posts message 3 on success and after a JSON failure alike.
				handler.sendEmptyMessage(3);
			}
		}
		
	}

	/**
	 * Written by myThread and read by handler case 3; only the value 2 gets myUrl saved.
	 */
	private int err_code;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{		
			case 1:
				hideProgressDialog();
				break;
			case 2:
				updateProgressContent("正在加载...("+mProgress+"%)");
				break;
			case 3:
				
				if(latitude != 0.0 && longitude != 0.0)
				{
					// With a location, the looked-up URL receives the coordinates as a POST body;
					// once saved with err_code 2, later launches use the GET path in onCreate
					// instead.
					String postdata = "latitude="+ latitude +"&longitude="+ longitude;
					
					mWebView.postUrl(myUrl, EncodingUtils.getBytes(postdata, "BASE64"));
				}
				else
				{
					mWebView.loadUrl(myUrl);
				}
				
				if(myUrl != null && !myUrl.equals("") && err_code == 2)
				{
					store.putString("url", myUrl);
					store.commit();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Reads url.properties from the classpath root, the same file getNav reads.
	 */
	private String getUrl()
	{
		Properties prop = new Properties();// 属性集合对象  
		InputStream in = MainActivity.class.getResourceAsStream("/url.properties");//读取url.properties  
        try {  
            prop.load(in);// 将属性文件流装载到Properties对象中  
            in.close();
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        return prop.getProperty("url").trim();  
	}
	
	/**
	 * Latest progress value, copied in onProgressChanged for message 2.
	 */
	int mProgress;
	
	/**
	 * Neither super nor any state is saved here, so the view hierarchy's state is not stored in
	 * the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	}
	
	/*
	 * 设置是否显示导航栏    0：隐藏      1：显示
	 */
	private String getNav()
	{
		String str = "0";
		Properties prop = new Properties();// 属性集合对象  
		InputStream in = MainActivity.class.getResourceAsStream("/url.properties");//读取url.properties  
        try {  
            prop.load(in);// 将属性文件流装载到Properties对象中  
            in.close();
            // The broad catch means a missing key or file leaves str at "0".
            str = prop.getProperty("isNavVisible").trim(); 
        } catch (Exception e) {  
            e.printStackTrace();  
        }
		return str;
	}
	
	private static long 	firstTime	= 0;
	@SuppressLint("DefaultLocale")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back first walks the WebView history; only with no history does the exit check run.
		// Presses at 1000 and 1500 ms are 500 apart, not over 800, so the app exits; at 1000 and
		// 2000 the toast shows again and firstTime becomes 2000.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) 
		{
			mWebView.goBackOrForward(-1);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK) 
		{  
			long secondTime = System.currentTimeMillis(); // 第二次按时的时间  
	        if (secondTime - firstTime > 800) { // 如果两次按键时间间隔大于800毫秒，则不退出   
	            Toast.makeText(this, "再按一次退出程序...", Toast.LENGTH_SHORT).show();  
	             firstTime = secondTime; // 更新firstTime  
	             return true;  
	        } else { // 两次按键小于800毫秒则退出应用   
	             FileUtils.DeleteFile(new File(PATH));
	             System.exit(0);
	             MyApplication.finishAllActivity();
	        }  
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 等待提示框
	 * 
	 * @param content
	 * @param cancelable
	 */
	public void showProgressDialog(String content, boolean cancelable) {
		
		progressDialog.setMessage(content);
		progressDialog.setCancelable(cancelable);
		progressDialog.show();
	}
	
	public void updateProgressContent(String content)
	{
		// Null check lets handler messages arrive at any time without a crash.
		if(progressDialog != null)
		progressDialog.setMessage(content);
	}
	public void hideProgressDialog() {
		
		// Dismisses only a showing dialog, so a repeated message 1 does nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		setProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Removes the compressed copies under PATH; camera originals in their separate folder
		// remain.
		FileUtils.DeleteFile(new File(PATH));
	}
}
