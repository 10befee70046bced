package com.fw.gps.qsol.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.gps.qsol.R;

/**
 * Shows the place-search page given by Navigation in "url", titled with its "search" text.
 */
public class NavigationView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.navigationview);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.textView_Title)).setText(getIntent().getStringExtra("search"));

		// The title comes from the "search" extra and the page from the "url" extra, both exactly
		// as the caller passed them.
		WebView webView = (WebView) findViewById(R.id.webView);
		// A plain client keeps followed links inside this WebView instead of a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
