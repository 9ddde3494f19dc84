/*
 * Shows the help page bundled in the app's assets in a WebView, with JavaScript, form-data saving
 * and built-in zoom turned on and a default WebChromeClient attached.
 */
package fr.melvono.musicme.activities;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fr.melvono.musicme.R;

public class OptionsHelpActivity extends BaseActivity {

	/**
	 * Tag used to identify OptionsHelpActivity log outputs
	 */
	public static final String TAG = "OptionsActivity";

	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewElementsAndControls();
	}

	@Override
	public boolean isMenuEnabled() {
		return true;
	}

	@Override
	public void initViewElementsAndControls() {
		setContentView(R.layout.layout_options_help);

		mWebView = (WebView) findViewById(R.id.layout_options_help_webview);
		mWebView.loadUrl("file:///android_asset/Help/Help.htm");
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSaveFormData(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebChromeClient(new WebChromeClient());
	}

	@Override
	public boolean isHeaderPlayerButtonEnabled() {
		return false;
	}

	@Override
	public boolean canWorkInOfflineMode() {
		return true;
	}
}
