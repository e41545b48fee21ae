/*
 * Shows the shop URL from Common in a WebView with JavaScript enabled. onResume loads the URL only
 * when it is non-empty and differs from the page currently shown, so returning to the screen keeps
 * the open page.
 */
package com.valrotec;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 微商城页：打开设置中的商城地址
 */
public class WeishopActivity extends Activity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		// A default WebViewClient keeps link navigation inside this view.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		setContentView(mWebView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Common.iWeiShopUrl.length() != 0
				&& !Common.iWeiShopUrl.equals(mWebView.getUrl())) {
			mWebView.loadUrl(Common.iWeiShopUrl);
		}
	}
}
