/*
 * Displays one web page in a WebView whose state is retained across configuration changes. Every
 * resume or refresh goes through loadWebPage, which shows a built-in page when offline and
 * otherwise either loads url directly or posts the login form first. When the login form is
 * posted, startWebSiteAfterLogin is set, and onPageFinished then loads url and clears history.
 * Some links are handed to other apps instead of being loaded. Each finished page also schedules a
 * handler message that fades out the progress container one second later.
 */
package com.beldabex.aploadsegment.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.beldabex.android.Utils;
import com.beldabex.aploadsegment.R;
import com.beldabex.aploadsegment.activity.HomeAbstract;
import com.beldabex.aploadsegment.util.DeviceScreenHelper;
import com.beldabex.aploadsegment.util.WebSiteContentRetriever;

/**
 * Shows one web page. When a login URL is given, the stored user name and password are posted to
 * it first and the target URL follows once that page finishes.
 */
public class WebviewFragment extends SherlockFragment {

	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_FULL_LOGIN_URL = "extra_full_login_url";
	public static final String EXTRA_TITLE = "extra_title";

	/**
	 * Subclasses reach this view directly; it is null until onCreateView runs.
	 */
	protected WebView webview;

	
	/**
	 * The handler fades this out and sets it to GONE after the first page finishes; it is never
	 * shown again after that.
	 */
	protected View progressContainer;

	protected String url;

	/**
	 * Set when the login form is posted and cleared in onPageFinished once url has been requested.
	 */
	protected boolean startWebSiteAfterLogin = false;

	/**
	 * When null or empty, there is no login step and url is loaded directly.
	 */
	protected String fullLoginUrl;

	private String title;

	private boolean isRefreshing = false;
	

	public static WebviewFragment newInstance(String url, String fullLoginUrl, String title) {
		WebviewFragment fragment = new WebviewFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_URL, url);
		args.putString(EXTRA_FULL_LOGIN_URL, fullLoginUrl);
		args.putString(EXTRA_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}
	

	/**
	 * These are two separate Animation objects because each one gets its own listener in the
	 * handler.
	 */
	private Animation fadeOutImage, fadeOutProgress;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fadeOutImage = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		fadeOutProgress = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		Bundle args = getArguments();
		// Arguments are read only while url is still empty, so a url already set through loadUrl
		// is kept.
		if (args != null && TextUtils.isEmpty(url)) {
			url = (String) args.get(EXTRA_URL);
			fullLoginUrl = (String) args.get(EXTRA_FULL_LOGIN_URL);
			title = args.getString(EXTRA_TITLE);
		}
		setHasOptionsMenu(true);
		// Retaining the instance keeps url, fullLoginUrl and the login flag through configuration
		// changes, while the views are rebuilt in onCreateView.
		setRetainInstance(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.webview, container, false);
		webview = (WebView) v.findViewById(R.id.webview_webview);
		modifyWebview(webview);
		progressContainer = v.findViewById(R.id.webview_progress_container);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadWebPage();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case HomeAbstract.MENU_ITEM_REFRESH_ID:
				if (getSherlockActivity() != null) {
					loadWebPage();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;

	}
	
	/**
	 * Enables JavaScript, DOM storage, file access and pop-up windows, turns zoom off, and
	 * installs the clients and a key listener. loadWebPage calls this again before every load.
	 */
	protected void modifyWebview(WebView w) {
		w.setDrawingCacheEnabled(true);
		w.getSettings().setJavaScriptEnabled(true);

		w.setBackgroundColor(Color.WHITE);
		w.getSettings().setPluginsEnabled(true);
		w.getSettings().setBuiltInZoomControls(false);
		w.getSettings().setSupportZoom(false);
		w.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		w.getSettings().setAllowFileAccess(true);
		w.getSettings().setDomStorageEnabled(true);
		w.getSettings().setUseWideViewPort(false);

		w.setWebViewClient(new AploadWebViewClient());

		w.setWebChromeClient(new AploadWebChromeClient());
		w.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// if it is a back button press type
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					// When there is no history, returning false passes the back key on to the
					// activity.
					if (webview.canGoBack()) {
						// if there is history then load back in the history
						// stack
						// instead of exiting the activity
						webview.goBack();
						return true;
					}
				}
				return false;
			}
		});

	}

	/**
	 * Jumps straight back to the start url instead of stepping back page by page; returns false
	 * when there is no history, so the caller handles the press.
	 */
	public boolean homePressed() {
		if (webview.canGoBack()) {
			webview.loadUrl(url);
			return true;
		}
		return false;
	}

	public boolean backPressed() {
		if (webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return false;
	}

	private class AploadWebViewClient extends WebViewClient {

		public AploadWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			boolean result = false;
			if (!TextUtils.isEmpty(url) && (url.startsWith("mailto:") || url.startsWith("tel:") || url.contains(".pdf") || url.contains("youtube.com") || url.contains(".mp3"))) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app on the device opens this link, so the page stays as it is.
				}
				result = true;
			} else {
				// The base WebViewClient returns false, so the WebView loads the link itself.
				result = super.shouldOverrideUrlLoading(view, WebviewFragment.this.url);
			}
			return result;
		}

		@Override
		public void onPageFinished(WebView view, String url) { // if it is done
																// loading the
																// page
			super.onPageFinished(view, url);
			// Runs when the posted login page finishes: url is requested, history is cleared
			// around that call, and the flag is reset so later finishes do not reload.
			if (startWebSiteAfterLogin) {
				view.clearHistory();
				view.loadUrl(WebviewFragment.this.url);
				view.clearHistory();
				startWebSiteAfterLogin = false;
			}
			// History is cleared when the start page finishes, which keeps the login page out of the
			// back stack and leaves the pages followed from it there.
			if (url.equals(WebviewFragment.this.url)) {
				view.clearHistory();
			}
			// A delay of 1000 ms lets the page draw before the progress container starts to fade.
			handler.sendEmptyMessageDelayed(0, 1000);
			setProgressBarItem(false);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {// if
																				// it
																				// is
																				// started
																				// loading
																				// the
																				// page
			super.onPageStarted(view, url, favicon);
			// History is also cleared when the start page begins loading, not only when it
			// finishes.
			if (url.equals(WebviewFragment.this.url)) {
				view.clearHistory();
			}
			setProgressBarItem(true);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The fade runs only while the container is still visible, so later page loads do not
			// restart it.
			if (progressContainer.getVisibility() != View.GONE) {
				fadeOutProgress.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						progressContainer.setVisibility(View.GONE);
					}
				});
				progressContainer.startAnimation(fadeOutProgress);
			}
			fadeOutImage.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					webview.destroyDrawingCache();
				}
			});

		};
	};

	private class AploadWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

	
	
	/**
	 * Changes the page to show. If the view does not exist yet, only the field is set, and
	 * loadWebPage loads it on resume unless fullLoginUrl is set.
	 */
	public void loadUrl(String url) {
		this.url = url;
		if (webview != null) {
			webview.loadUrl(url);
		}
	}
	
	public WebView getWebview() {
		return webview;
	}

	/**
	 * Offline, the page is built from string resources by WebSiteContentRetriever and loaded with
	 * a null base URL, and the progress indicator is not turned on. Online with a login URL, the
	 * form body is "user=…&pass=…" with each value Uri.encode'd (for example "a b" becomes
	 * "a%20b"), and missing preferences are sent as empty strings.
	 */
	private void loadWebPage() {
		webview.clearHistory();
		webview.clearView();
		modifyWebview(webview);
		String content;
		if (!Utils.isDeviceConnected(getSherlockActivity())) {
			content = getSherlockActivity().getResources().getString(R.string.no_internet_connection_page_content);
			final String replaceStr = getSherlockActivity().getResources().getString(R.string.blog_content_replace_string);
			content = WebSiteContentRetriever.getInstance().parseHtmlOutputStringForNoInternet(getSherlockActivity(), content, replaceStr);
			webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		} else {
			if (!TextUtils.isEmpty(fullLoginUrl)) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
				webview.postUrl(fullLoginUrl, ("user=" + Uri.encode(sp.getString("SETTINGS_USERNAME", "")) + "&pass="
						+ Uri.encode(sp.getString("SETTINGS_PASSWORD", ""))).getBytes());
				startWebSiteAfterLogin = true;
			} else {
				webview.loadUrl(url);
			}
			this.setProgressBarItem(true);
		}
	}

	
	/**
	 * Same guard as in the gallery list: the helper is called only when the state flips.
	 */
	private void setProgressBarItem(boolean isRefreshing) {
		if (this.isRefreshing != isRefreshing) {
			this.isRefreshing = isRefreshing;
			DeviceScreenHelper.setProgressBarVisibility(getSherlockActivity(), isRefreshing);
			
		}
	}


	
}
