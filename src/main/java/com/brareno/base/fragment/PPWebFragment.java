/*
 * Hosts a WebView in a fragment, loads the stored address, and passes page events on to hooks that
 * subclasses can override. The anonymous WebViewClient and WebChromeClient call onPageStarted,
 * shouldOverrideUrlLoading, onPageFinished and onReceivedError on the fragment. The WebView tag is
 * shared state: a page start or an intercepted URL sets it to false, a main-frame error sets it to
 * true, and onPageFinished reads it to decide whether the failure panel stays. The address field
 * follows visited history and is written into the arguments, so onCreate can read it back when the
 * fragment is recreated. The views are bound in onViewCreated and then configured and loaded in
 * onActivityCreated.
 */
package com.brareno.base.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brareno.PPActivity;
import com.brareno.R;
import com.brareno.app.util.PPAppUtil;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.logger.PPLoggerImpl;
import com.brareno.base.util.PPDateUtil;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.device.util.PPDeviceUtil;
import com.brareno.network.util.PPUriUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PPWebFragment extends PPFragment {
	protected static PPLogger logger = PPLoggerFactory.getLogger(PPWebFragment.class);

	/**
	 * URL loaded by onLoad; doUpdateVisitedHistory overwrites it with each visited URL, so it
	 * holds the latest page rather than the first one.
	 */
	protected String address;
	/**
	 * When non-null, onLoad sends this body with a POST instead of doing a GET with headers.
	 */
	protected byte[] postData = null;

	/**
	 * When true, setGoBack jumps to the first history entry instead of going back one step, then
	 * clears the flag.
	 */
	protected boolean redirectHome;

	public boolean isRedirectHome() {
		return redirectHome;
	}

	protected WebView webView;
	private View llFail;
	protected ProgressBar progressBar;

	/**
	 * Choice from the SSL dialog; the click handler sets it and resets it to false once the queued
	 * handlers have been answered.
	 */
	private boolean useHttp = false;
	/**
	 * SSL handlers waiting on the one open dialog; an empty list means no dialog is showing.
	 */
	private final List<SslErrorHandler> sslErrorHandlerList = new ArrayList<>();

	@Override
	protected int getMainLayout() {
		return R.layout.pp_fragment_noscroll;
	}

	@Override
	protected int getContentLayout() {
		return R.layout.pp_frag_web;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The address goes into the arguments rather than outState, because onCreate reads it from
		// getArguments() when the fragment is recreated.
		getArguments().putString("address", address);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments().containsKey("address")) {
			address = getArguments().getString("address");
			logger.d("address : %s", address);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		webView = (WebView) view.findViewById(R.id.pp_webView);
		llFail = view.findViewById(R.id.pp_ll_fail);
		progressBar = (ProgressBar) view.findViewById(R.id.pp_progress);

		view.findViewById(R.id.pp_btn_retry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				llFail.setVisibility(View.GONE);
				webView.reload();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setWebView(webView);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Returning true stops the WebView from showing its own alert; the page's script
				// stays blocked until result is confirmed by the button or cancelled when the
				// dialog is cancelled.
				PPDialogUtil.makeConfirmDialog(context, message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
							result.confirm();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				// A script closing its window finishes the host through finish().
				finish();
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Clears the error flag so that a failure from an earlier page does not hide this
				// one's completion.
				view.setTag(false);
				super.onPageStarted(view, url, favicon);
				logger.d("onPageStarted : %s", url);
				llFail.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);

				// Lets the activity refresh its back-navigation state now that the history may
				// have changed.
				if (context instanceof PPActivity) {
					((PPActivity) context).onBackStackChanged();
				}

				PPWebFragment.this.onPageStarted(view, url, favicon);
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				view.setTag(false);
				logger.d("shouldOverrideUrlLoading : %s", url);

				return PPWebFragment.this.shouldOverrideUrlLoading(view, url);
			}

			@RequiresApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
				view.setTag(false);
				logger.d("shouldOverrideUrlLoading : %s", request.getUrl().toString());

				return PPWebFragment.this.shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// A tag of true means onReceivedError ran for this load, so the failure panel
				// shown there is left visible; a null or false tag hides it.
				if (view.getTag() == null || !(boolean) view.getTag()) {
					llFail.setVisibility(View.GONE);
				}
				progressBar.setVisibility(View.GONE);

				if (context instanceof PPActivity) {
					((PPActivity) context).onBackStackChanged();
				}

				PPWebFragment.this.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				PPWebFragment.this.onReceivedError(view, errorCode, description, failingUrl);
			}

			@RequiresApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);

				// Errors for subresources such as images are ignored, so one missing file does not
				// replace a page that loaded.
				if (request.isForMainFrame()) {
					PPWebFragment.this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
				}
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
				logger.w("onReceivedSslError : %s", error.toString());

				// A true value only exists while the dialog's click handler runs, so outside it
				// every error goes to the queue.
				if (useHttp) {
					handler.proceed();
				} else {
					// The first error opens the dialog; errors that arrive while it is open are
					// queued and get the same answer, so only one popup shows at a time.
					if (sslErrorHandlerList.isEmpty()) {
						sslErrorHandlerList.add(handler);
						// The cache, history and stored SSL choices are wiped before the user is
						// asked.
						clearWebView(view);
						showSSLErrorPopup(error, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive (continue) button lets the loads go ahead; a
								// negative click cancels every queued handler.
								useHttp = (which == DialogInterface.BUTTON_POSITIVE);
								for (SslErrorHandler otherHandler : sslErrorHandlerList) {
									if (useHttp) {
										otherHandler.proceed();
									} else {
										otherHandler.cancel();
									}
								}
								sslErrorHandlerList.clear();
								// The answer holds for the errors it was asked for; a later one asks again.
								useHttp = false;
							}
						});
					} else {
						sslErrorHandlerList.add(handler);
					}
				}
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
				logger.d("doUpdateVisitedHistory url: %s, isReload: %b", url, isReload);

				PPWebFragment.this.address = url;
			}
		});

		// Restoring the history happens before onLoad, which still loads the address again
		// afterwards.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}

		onLoad();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		// Pausing and resuming the WebView with the fragment keeps its timers and scripts in step
		// with the fragment's visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
	}

	@Override
	public void onDestroyView() {
		if (webView != null) {
			// The WebView is destroyed before the view hierarchy goes away; the same null check
			// guards the call in onDestroy.
			webView.destroy();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	public void onLoad() {
		// With no address nothing is loaded and the page stays empty.
		if (address != null) {
			if (postData != null) {
				webView.postUrl(address, postData);
			} else {
				webView.loadUrl(address, makeHeaders());
			}
		}
	}

	protected void onPageStarted(WebView view, String url, Bitmap favicon) {
	}

	/**
	 * Tries the intent's browser_fallback_url in the WebView first, then falls back to the store
	 * page for the intent's package; returns false when the intent is null or has neither.
	 */
	private boolean intentURIFallback(WebView view, Intent parsedIntent) {
		boolean handled = false;
		if (parsedIntent != null) {
			String appUrl = parsedIntent.getStringExtra("browser_fallback_url");
			if (appUrl != null) {
				view.loadUrl(appUrl);
				handled = true;
			} else {
				appUrl = parsedIntent.getPackage();
				if (appUrl != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appUrl));
					startLink(intent);
					handled = true;
				}
			}
		}

		return handled;
	}

	@SuppressWarnings("deprecation")
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = false;
		// An "intent:" URL is turned into an Intent and started, so the page can open another app.
		if (url.toLowerCase().startsWith("intent:")) {
			Intent parsedIntent = null;
			try {
				parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				// Adding BROWSABLE and clearing the component and selector means only activities
				// matched by action, data and categories can receive the intent.
				parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				parsedIntent.setComponent(null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					parsedIntent.setSelector(null);
				}
				startActivity(parsedIntent);
				return true;
			} catch (URISyntaxException | ActivityNotFoundException e) {
				if (intentURIFallback(view, parsedIntent)) { //fallback처리
					return true;
				}
			}
		}
		if (url.toLowerCase().startsWith("market:")) {
			startLink(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			handled = true;
		} else if (url.toLowerCase().startsWith("sms:")) {
			startLink(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
			handled = true;
		} else if (url.toLowerCase().startsWith("tel:")) {
			// Phone links are consumed without starting anything, so the WebView neither loads
			// them nor dials.
			handled = true;
		} else if (url.toLowerCase().startsWith("mailto:")) {
			startLink(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
			handled = true;
		} else {
			// Query parameters drive the remaining cases: run: URLs, close=true and popup=y.
			Map<String, String> paramsMap = PPUriUtil.parseUrlParams(url);
			if (url.startsWith("run:")) {
				int idx = url.indexOf("?");
				if (idx == -1) {
					idx = url.length();
				}
				String packageName = url.substring(6, idx);
				PPAppUtil.runOtherApp(context, packageName, paramsMap);
				handled = true;
			} else if ("true".equalsIgnoreCase(paramsMap.get("close"))) {
				finish();
				handled = true;
			} else if ("y".equalsIgnoreCase(paramsMap.get("popup"))) {
				PPWebUtil.openUrlView(context, url);
				handled = true;
			}
		}
		// A false result lets the WebView load the URL itself.
		return handled;
	}

	/**
	 * Starts the intent and only logs the URI when no app can handle it, so a missing app does not
	 * crash the fragment.
	 */
	private void startLink(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			logger.w("no app for %s", intent.getData());
		}
	}

	protected void onPageFinished(WebView view, String url) {
	}

	protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Marks this load as failed so onPageFinished keeps the failure panel on screen.
		view.setTag(true);

		logger.w("errorCode:%d,  description:%s, failingUrl:%s", errorCode, description, failingUrl);
		llFail.setVisibility(View.VISIBLE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView(WebView webView) {
		// Software rendering is forced for this view.
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		webView.setBackgroundColor(Color.WHITE);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setBuiltInZoomControls(false);
		webSetting.setSaveFormData(false);
		webSetting.setSupportZoom(false);
		webSetting.setLoadsImagesAutomatically(true);
		// Every load skips the cache, and HTTP content inside HTTPS pages is blocked from Lollipop
		// on.
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		// Remote debugging of page content is turned on only when debug logging is enabled.
		if (PPLoggerImpl.isLoggable(Log.DEBUG)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
	}

	private Map<String, String> makeHeaders() {
		Map<String, String> headerMap = new HashMap<>();

		headerMap.put("Accept", "*/*");
		headerMap.put("Accept-Charset", "utf-8");
		headerMap.put("Accept-Encoding", "gzip");
		headerMap.put("Accept-Language", PPDeviceUtil.getDeviceLanguage());

		// Both date headers are produced on each call, so every load sends its own time in GMT and
		// in local form.
		headerMap.put("Date", PPDateUtil.generateRfc7231_GmtDate());
		headerMap.put("Device-Date", PPDateUtil.generateRfc7231_Date());

		return headerMap;
	}

	private void clearWebView(WebView webview) {
		webview.clearCache(true); //캐시 데이터를 삭제한다.
		webview.clearHistory();   //방문기록을 삭제한다.
		webview.clearView();      //페이지 내용을 지운다.

		webview.clearSslPreferences(); //SSL 설정을 삭제한다.
		webview.clearDisappearingChildren();
		webview.clearFocus();
		webview.clearFormData();
		webview.clearMatches();
	}

	private void showSSLErrorPopup(SslError error, final DialogInterface.OnClickListener clickListener) {
		// Starts from the default message, which is kept for primary error codes not listed below.
		String errMessage = getString(R.string.pp_ssl_error_default_message);
		switch (error.getPrimaryError()) {
			case SslError.SSL_DATE_INVALID:
				errMessage = getString(R.string.pp_ssl_error_not_date_message);
				break;
			case SslError.SSL_EXPIRED:
				errMessage = getString(R.string.pp_ssl_error_expired_message);
				break;
			case SslError.SSL_IDMISMATCH:
				errMessage = getString(R.string.pp_ssl_error_id_miss_match_message);
				break;
			case SslError.SSL_NOTYETVALID:
				errMessage = getString(R.string.pp_ssl_error_not_yet_valid_message);
				break;
			case SslError.SSL_UNTRUSTED:
				errMessage = getString(R.string.pp_ssl_error_untrusted_message);
				break;
		}

		// The continue prompt is appended to whichever message was chosen.
		errMessage += getString(R.string.pp_ssl_error_continue_message);

		PPDialogUtil.makeConfirmWithCancelDialog(context, R.string.pp_ssl_error_title, errMessage, R.string.pp_btn_continue, clickListener);
	}

	public boolean canGoBack() {
		return webView != null && webView.canGoBack();
	}

	public void setGoBack() {
		if (canGoBack()) {
			if (this.redirectHome) {
				// Going back by the current index lands on index 0: from index 3 it steps -3 to
				// the first entry, whose URL then becomes the address.
				webView.goBackOrForward(-webView.copyBackForwardList().getCurrentIndex());
				this.address = webView.copyBackForwardList().getItemAtIndex(0).getUrl();
				this.redirectHome = false;
			} else {
				webView.goBack();
			}
		}
	}
}
