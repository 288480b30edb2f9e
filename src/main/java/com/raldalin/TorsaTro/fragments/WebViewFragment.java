/*
 * Shows one section of a remote site in a WebView inside a pull-to-refresh layout, built either
 * from a DocumentType or from a raw URL, and switches to a bundled offline page when there is no
 * connection, when a main-frame host lookup fails, or when a page has not finished after 60
 * seconds. Links ending in media or document extensions are taken over for downloading.
 * downloadFile picks a per-file folder, continueDownload looks up the link's data-id (by script on
 * API 19 and up, by fetching and parsing the page below that), and startDownload writes metadata,
 * fetches a cover, checks free space and hands the file to MyDownloadManager on the main thread.
 * MyWebChromeClient moves fullscreen video into the activity's container, and it ends the refresh
 * spinner. webView is created in onCreateView, and setType is the only method that checks it for
 * null.
 */
package com.raldalin.TorsaTro.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.raldalin.TorsaTro.App;
import com.raldalin.TorsaTro.MainActivity;
import com.raldalin.TorsaTro.R;
import com.raldalin.utils.DocumentType;
import com.raldalin.utils.MetaData;
import com.raldalin.utils.MyDownloadManager;
import com.raldalin.utils.MySwipeRefreshLayout;
import com.raldalin.utils.UrlID;
import com.raldalin.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh listener and scroll callback, so a swipe refreshes only when the page is
 * scrolled to the top.
 */
public class WebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.CanChildScrollUpCallback {

	private MySwipeRefreshLayout refreshLayout;

	private WebView webView;
	/**
	 * Path relative to UrlID.baseUrl for the section being shown; hasPreviosPage also uses it as
	 * the prefix that limits going back.
	 */
	private String url;
	
	/**
	 * Taken from MainActivity.instance; it holds the fullscreen video view while one is shown.
	 */
	private FrameLayout customViewContainer;
	private MyWebChromeClient mWebChromeClient;
	/**
	 * Non-null exactly while a fullscreen custom view is shown; both the show and hide handlers
	 * test it.
	 */
	private View mCustomView;
	/**
	 * Handed over by the WebView in onShowCustomView and told when the view is hidden again.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;

	/**
	 * Null when the fragment was built from a raw URL; onSaveInstanceState writes state only when
	 * it is set.
	 */
	private DocumentType currentType;

	/**
	 * Sets fields directly rather than through an arguments Bundle, so after recreation they
	 * return only through the "type" key that onCreateView reads.
	 */
	public static WebViewFragment instance(DocumentType type) {
		WebViewFragment fragment = new WebViewFragment();
		fragment.currentType = type;
		fragment.url = type.getID();
		return fragment;
	}

	/**
	 * Leaves currentType null, which downloadFile reads.
	 */
	static WebViewFragment instance(String url) {
		WebViewFragment fragment = new WebViewFragment();
		fragment.url = url;
		return fragment;
	}

	/**
	 * Leaves fullscreen before stopping, so the activity's bars and window flags are restored.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if(inCustomView()){
			hideCustomView();
		}
	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	/**
	 * Goes through the chrome client so the same teardown runs as when the WebView ends the video;
	 * mWebChromeClient is set only in onCreateView.
	 */
	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}
	
	@SuppressLint({"AddJavascriptInterface", "JavascriptInterface"})
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.webview_fragment, container, false);

		// The saved value is the type's title, so it is mapped back by name and url is rebuilt
		// from the type's ID.
		if(savedInstanceState != null) {
			currentType = DocumentType.getDocumentTypeFromName(savedInstanceState.getString("type"));
			url = currentType.getID();
		}

		refreshLayout = (MySwipeRefreshLayout) v.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
		refreshLayout.setCanChildScrollUpCallback(this);

		webView = (WebView) v.findViewById(R.id.webView);
		webView.setWebViewClient(new Callback());
		
		// Example result: "TorsaTroApp 1.2 (12) Android v.21". If the package lookup fails,
		// only the prefix is kept.
		StringBuilder userAgent = new StringBuilder("TorsaTroApp ");
		// The version lookup needs the activity, so it runs only while the fragment is attached.
		if(isAdded()) {
			try {
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				String versionName = pInfo.versionName;
				int code = pInfo.versionCode;
				int androidVersion = Build.VERSION.SDK_INT;
				userAgent.append(versionName).append(" (").append(code).append(")").append(" Android v.").append(androidVersion);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// First load: the offline asset when there is no connection, otherwise the section's
		// absolute URL.
		if(!Utils.checkInternetConnection(App.appContext)) {
			webView.loadUrl("file:///android_asset/html/NoSignal.html");
		} else {
			webView.loadUrl(UrlID.baseUrl + url);
		}

		try {
			// Page script can call refresh.performClick() to reload the section; any exception
			// from registering is ignored.
			webView.addJavascriptInterface(new JavascriptInterface(), "refresh");
		} catch(Exception e) {}
		
		webView.getSettings().setUserAgentString(userAgent.toString());
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setSaveFormData(true);
		mWebChromeClient = new MyWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		
		// Depends on MainActivity.instance being set before this view is created.
		customViewContainer = MainActivity.instance.customViewContainer;
		
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			webView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			webView.onResume();
		}
	}

	/**
	 * Stores the title that onCreateView turns back into a DocumentType with
	 * getDocumentTypeFromName.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(currentType != null) {
			outState.putString("type", currentType.getTitle());
			super.onSaveInstanceState(outState);
		}
	}

	/**
	 * Turns the spinner on right away; onProgressChanged turns it off when progress reaches 100.
	 */
	public void reloadWebView() {
		refreshLayout.setRefreshing(true);
		webView.reload();
	}

	/**
	 * Example: with url "/books", a previous entry under base + "/news" returns false even though
	 * the WebView could go back, while base + "/books/2" defers to canGoBack. At index 0 there is
	 * no previous entry to test.
	 */
	public boolean hasPreviosPage() {
		WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
		if(mWebBackForwardList.getCurrentIndex() > 0) {
			String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
			// Going back is allowed only while the previous entry stays under the current
			// section's URL.
			if(!historyUrl.startsWith(UrlID.baseUrl + url)) return false;
		}
		return webView.canGoBack();
	}

	/**
	 * May be called before the view exists; the stored type and url are then used by
	 * onCreateView's first load.
	 */
	public void setType(DocumentType type) {
		currentType = type;
		url = type.getID();

		if(webView == null) {
			return;
		}
		if(!Utils.checkInternetConnection(App.appContext)) {
			webView.loadUrl("file:///android_asset/html/NoSignal.html");
		} else {
			webView.loadUrl(UrlID.baseUrl + url);
		}
	}

	/**
	 * Reloading the offline page would only reload the asset, so when it is shown and a connection
	 * is back, the section URL is loaded instead.
	 */
	@Override
	public void onRefresh() {
		if(!Utils.checkInternetConnection(App.appContext)) {
			webView.loadUrl("file:///android_asset/html/NoSignal.html");
		} else if(webView.getOriginalUrl().equals("file:///android_asset/html/NoSignal.html")) {
			webView.loadUrl(UrlID.baseUrl + url);
		} else {
			webView.reload();
		}
	}

	/**
	 * Without a connection the offline page is loaded instead of stepping back.
	 */
	public void goToPreviousPage() {
		if(!Utils.checkInternetConnection(App.appContext)) {
			webView.loadUrl("file:///android_asset/html/NoSignal.html");
		} else {
			webView.goBack();
		}
	}

	@Override
	public boolean canSwipeRefreshChildScrollUp() {
		// True once the page is scrolled down, so the gesture scrolls the page instead of starting
		// a refresh.
		return webView.getScrollY() > 0;
	}

	/**
	 * Loads the given URL as is, unlike setType, which prefixes UrlID.baseUrl.
	 */
	public void setUrl(String url) {
		webView.loadUrl(url);
	}

	/**
	 * starttime and isFinished are shared between the UI-thread callbacks and the watchdog threads
	 * started in onPageStarted, hence volatile.
	 */
	private class Callback extends WebViewClient {
		
		private volatile long starttime = 0;
		private volatile boolean isFinished = false;
		private Thread thread;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean overridden = false;

			// Below API 17, a navigation to the offline page itself is treated as a retry: the
			// offline page again without a connection, else the section URL.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && url.equals("file:///android_asset/html/NoSignal.html")) {
				if(!Utils.checkInternetConnection(App.appContext)) {
					webView.loadUrl("file:///android_asset/html/NoSignal.html");
				} else {
					webView.loadUrl(UrlID.baseUrl + WebViewFragment.this.url);
				}
			} else {
				Log.e("loglog", "original: " + view.getOriginalUrl() + ", new: " + url + "\n\n");
				if (!Utils.checkInternetConnection(App.appContext)) {
					view.loadUrl("file:///android_asset/html/NoSignal.html");
				} else {
					// Only the mp3 check includes the dot, so any URL ending in "pdf", "epub" or
					// "mp4" matches; a URL with a query string after the extension does not.
					if (url.endsWith(".mp3") || url.endsWith("mp4") || url.endsWith("epub") || url.endsWith("pdf")) {
						downloadFile(view, url);
						overridden = true;
					}
				}
			}
			// Returning false lets the WebView load the url itself; a file link is taken over by the
			// download, so the WebView stays on the page.
			return overridden;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// On API 23 and up the overload below handles host-lookup errors, so this one acts
			// only on older versions.
			if(errorCode == WebViewClient.ERROR_HOST_LOOKUP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				webView.loadUrl("file:///android_asset/html/NoSignal.html");
			}
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			// An image's or a script's failing host leaves the page as it is.
			if (request.isForMainFrame() && error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
				webView.loadUrl("file:///android_asset/html/NoSignal.html");
			}
		}

		@Override
		public void onPageStarted(final WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			starttime = System.currentTimeMillis();
			isFinished = false;
			// Shows the offline page if loading has not finished within 60 seconds
			new Thread(new Runnable() {
				@Override
				public void run() {
					while(!isFinished) {
						long currentTime = System.currentTimeMillis();
						// Whole seconds since start minus 60. Example: 59 999 ms gives 59 - 60 =
						// -1 and keeps waiting, while 60 000 ms gives 0 and triggers the offline
						// page.
						long elapsed = (currentTime - starttime) / 1000 - 60;
						if(elapsed >= 0) {
							// The WebView is touched only from the main thread, so the stop and
							// reload are posted there.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									view.stopLoading();
									webView.loadUrl("file:///android_asset/html/NoSignal.html");
								}
							});
							// Ends this loop after a single post; loading the offline page then
							// starts its own watcher.
							isFinished = true;
						}
						try {
							Thread.sleep(1000);
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Stops every watcher still looping, since they all read this one flag.
			isFinished = true;
		}
	}

	/**
	 * Called from background threads. It writes metadata, fetches the cover, measures the remote
	 * size and free space, and then decides on the main thread. fileName starts with "/", for
	 * example "/a.pdf".
	 */
	private void startDownload(final String url, String metadataString, final String pathToFolder, final String fileName) {
		final MetaData metaData = getMetadataFromString(metadataString, pathToFolder);

		if(metaData != null && metaData.getImage() != null && !metaData.getImage().isEmpty()){
			downloadImage(metaData.getImageUrl(), pathToFolder);
		}
		final int size = MyDownloadManager.getFileSize(url);
		long freeBytesInternal;
		// getAvailableBytes exists only from API 18, which is what the greater-than-API-17 test
		// selects.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			freeBytesInternal = new StatFs(pathToFolder).getAvailableBytes();
		} else {
			freeBytesInternal = new File(pathToFolder).getFreeSpace();
		}
		final long freeBytes = freeBytesInternal;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(size > freeBytes) {
					// The folder already holds the metadata (and cover), which go first.
					for(File file : new File(pathToFolder).listFiles()) file.delete();
					new File(pathToFolder).delete();
					if (isAdded()) {
						AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle("Проблема").setMessage("Не хватает памяти для загрузки этого файла!").setPositiveButton("Ок", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						b.show();
					}
				} else if(metaData == null || metaData.getTitle() == null || metaData.getTitle().isEmpty()) {
					// Without a metadata title, the file's own name is passed to the download
					// manager.
					MyDownloadManager.downloadFile(url, fileName, isAdded() ? getActivity() : App.appContext, pathToFolder);
				} else {
					MyDownloadManager.downloadFile(url, metaData.getTitle(), isAdded() ? getActivity() : App.appContext, pathToFolder);
				}
			}
		});
	}

	/**
	 * Always writes a "metadata" file in the folder with is_opened set to false, either the full
	 * JSON or, when json is null or fails to parse, a minimal object; only a parsed object yields
	 * a non-null MetaData.
	 */
	private static MetaData getMetadataFromString(String json, String pathToFolder) {
		MetaData metadata = null;
		try {
			if(json == null) {
				Utils.writeToFile("{\"is_opened\": false}", pathToFolder + "metadata");
			} else {
				JSONObject metadataJson = new JSONObject(json);
				metadata = new MetaData(metadataJson);
				try {
					metadataJson.put("is_opened", false);
					Utils.writeToFile(metadataJson.toString(), pathToFolder + "metadata");
				} catch(JSONException e) {
					Log.e("loglog", e.toString());
				}
			}
		} catch(JSONException e) {
			Utils.writeToFile("{\"is_opened\": false}", pathToFolder + "metadata");
			e.printStackTrace();
		}
		return metadata;
	}

	/**
	 * Handles two URL forms. Example: base + "get?file=books/a.pdf&x=1" gives finalUrl
	 * "books/a.pdf", path base + "books/a.pdf" and fileName "/a.pdf". Any other URL must start
	 * with baseUrl, which is stripped to form finalUrl.
	 */
	private void downloadFile(WebView view, final String url) {
		if(!isAdded()) {
			Toast.makeText(App.appContext, "Возникла проблема при загрузке файла, попробуйте снова!", Toast.LENGTH_SHORT).show();
		} else {
			final String finalUrl;
			final String path;
			final String folder = DocumentType.getFolder(currentType);
			if(url.indexOf("file=") != -1) {
				// 5 is the length of "file=", so the value starts right after it and runs up to
				// the next '&'.
				String fileStr = url.substring(url.indexOf("file=") + 5);
				int indexOfAmp = fileStr.indexOf('&');
				if(indexOfAmp != -1)
					fileStr = fileStr.substring(0, indexOfAmp);
				path = UrlID.baseUrl + fileStr;
				finalUrl = fileStr;
			} else {
				path = url;
				finalUrl = url.substring(UrlID.baseUrl.length());
			}
			final String fileName = path.substring(path.lastIndexOf("/"));
			Object[] result = Utils.getFilesDir(getActivity());
			// Each download gets its own folder named after the file, for example
			// root/folder/a.pdf/, with result[1] as the root.
			final String pathToFolder = result[1] + "/" + folder + fileName + "/";
			File folderFile = new File(pathToFolder);
			// Example: a fileName of "/.." resolves to the type folder's parent and is refused
			// with a toast.
			if(!isInsideFolder(new File(result[1] + "/" + folder), folderFile)) {
				Toast.makeText(App.appContext, "Возникла проблема при загрузке файла, попробуйте снова!", Toast.LENGTH_SHORT).show();
				return;
			}
			final File[] listFiles = folderFile.listFiles();
			// listFiles is null for a missing folder, so a missing or empty folder starts the
			// download at once; otherwise the user is asked first.
			if(!folderFile.exists() || (listFiles == null || listFiles.length <= 0)) {
				folderFile.mkdirs();
				continueDownload(finalUrl, path, pathToFolder, fileName);
			} else {
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setMessage("Файл уже загружен! Загрузить заново?").setPositiveButton("Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the earlier files from the folder (subfolders that still hold
						// files stay), then downloads again into the same folder.
						for(File file : listFiles) {
							file.delete();
						}
						continueDownload(finalUrl, path, pathToFolder, fileName);
					}
				}).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.show();
			}
		}
	}

	/**
	 * Requires the separator after the base, so a sibling such as "books2" does not count as
	 * inside "books", and the base itself is refused.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch(IOException e) {
			return false;
		}
	}

	private void continueDownload(final String finalUrl, final String path, final String pathToFolder, final String fileName) {
		// Read here on the calling thread, because the pre-KitKat branch uses it from a background
		// thread.
		final String originalUrl = webView.getOriginalUrl();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Selects links whose href contains finalUrl and returns the first one's data-id; this
			// relies on the page defining $.
			String js = String.format("(function() { var el = $('a[href*=\"%s\"]'); return el.attr('data-id');})()", finalUrl);
			webView.evaluateJavascript(js, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(final String value) {
					// The script's answer is JSON: "\"17\"" for a data-id, null without one.
					if(value != null && value.startsWith("\"") && value.length() > 2) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Strips the JSON quotes from the script's answer and asks
								// UrlID.metaData for that id; the reply is read as windows-1251.
								final String uri = String.format("%s?id=%s", UrlID.metaData, value.substring(1, value.length() - 1));
								try {
									URLConnection connection = new URL(uri).openConnection();
									String jsonString = Utils.readInputStreamAsString(connection.getInputStream(), "windows-1251");
									startDownload(path, jsonString, pathToFolder, fileName);
								} catch(IOException e) {
									e.printStackTrace();
									// The folder made for the document is still empty.
									new File(pathToFolder).delete();
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(App.appContext, "Проблема при загрузке файла", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}).start();
					} else {
						// As below API 19: with no data-id the download goes ahead without metadata.
						new Thread(new Runnable() {
							@Override
							public void run() {
								startDownload(path, null, pathToFolder, fileName);
							}
						}).start();
					}
				}
			});
		} else {
			// Below API 19 there is no evaluateJavascript, so the page is downloaded again and
			// parsed with HtmlCleaner.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						URLConnection connection = new URL(originalUrl).openConnection();
						HtmlCleaner cleaner = new HtmlCleaner();
						TagNode html = cleaner.clean(connection.getInputStream());
						try {
							connection.getInputStream().close();
						} catch(IOException e) {}
						// Unlike the selector above, this matches links whose href equals
						// finalUrl; the first data-id found is used.
						TagNode[] elements = html.getElementsByAttValue("href", finalUrl, true, false);

						String identifier = null;
						for(TagNode node : elements) {
							identifier = node.getAttributeByName("data-id");
							if(identifier != null) break;
						}
						// A link without a data-id still downloads, only without metadata.
						if(identifier == null) {
							startDownload(path, null, pathToFolder, fileName);
							return;
						}
						String uri = String.format("%s?id=%s", UrlID.metaData, identifier);

						String jsonString = Utils.readInputStreamAsString(new URL(uri).openConnection().getInputStream(), "windows-1251");
						startDownload(path, jsonString, pathToFolder, fileName);

					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Saves the image under its last path segment inside path; for example "img/c.jpg" becomes
	 * path + "/c.jpg". Any exception is only logged, so a missing cover never stops the download.
	 */
	private void downloadImage(String imgUrl, String path){
		try {
			URL url = new URL(UrlID.baseUrl + imgUrl);
			URLConnection conection = url.openConnection();
			conection.connect();
			conection.getContentLength();
			InputStream input = new BufferedInputStream(url.openStream(), 8192);
			OutputStream output = new FileOutputStream(path + imgUrl.substring(imgUrl.lastIndexOf("/")));

			byte data[] = new byte[1024];

			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();

			output.close();
			input.close();

		} catch (Exception e) {
			Log.e("Error: ", e.getMessage());
		}
	}

	/**
	 * WebView calls bridge methods off the main thread, so performClick posts the reload. It loads
	 * the section URL, not the current page.
	 */
	private class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void performClick() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if(!Utils.checkInternetConnection(App.appContext)) {
						webView.loadUrl("file:///android_asset/html/NoSignal.html");
					} else {
						webView.loadUrl(UrlID.baseUrl + url);
					}
				}
			});
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;
		
		@Override
		public View getVideoLoadingProgressView() {
			
			// Inflated once and reused for every later video.
			if (mVideoProgressView == null){
				mVideoProgressView = LayoutInflater.from(getContext()).inflate(R.layout.video_progress, null);
			}
			return mVideoProgressView;
		}
		
		@Override
		public void onHideCustomView(){
			super.onHideCustomView();
			// A second call, for example from onStop followed by the WebView, returns at once.
			if (mCustomView == null)
				return;
			else {
				webView.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				MainActivity.instance.appBarLayout.setVisibility(View.VISIBLE);
				MainActivity.instance.tabsLayout.setVisibility(View.VISIBLE);
				MainActivity.instance.topBar.setVisibility(View.VISIBLE);
				mCustomView.setVisibility(View.GONE);
				customViewContainer.removeView(mCustomView);
				// The WebView is told only after the view has left the container; mCustomView is
				// cleared last, so inCustomView stays true until the teardown is done.
				customViewCallback.onCustomViewHidden();
				MainActivity.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				MainActivity.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mCustomView = null;
			}
		}
		
		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback){
			// The requested orientation is ignored, and both overloads share one path.
			onShowCustomView(view,callback);
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback){
			super.onShowCustomView(view, callback);

			// While a view is already shown, the new one is refused by reporting it hidden at
			// once.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			mCustomView = view;
			webView.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			MainActivity.instance.appBarLayout.setVisibility(View.GONE);
			MainActivity.instance.tabsLayout.setVisibility(View.GONE);
			MainActivity.instance.topBar.setVisibility(View.GONE);
			// Swaps the window flags the hide handler swaps back, entering fullscreen.
			MainActivity.instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			MainActivity.instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			customViewContainer.addView(view);
			customViewCallback = callback;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if(newProgress == 100) {
				// Ends the spinner whether a swipe or reloadWebView started it.
				refreshLayout.setRefreshing(false);
			}
			super.onProgressChanged(view, newProgress);
		}

	}
}
