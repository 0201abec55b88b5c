/*
 * Reads two intent extras, one for the title bar and one for the page to load. The back button
 * finishes the activity.
 */
package com.dravitec.qitupp.qitu.tools;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;

/**
 * Shows the page of the "web_url" extra under the "title" extra.
 */
public class qtwebbrowser extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qtwebbrowser);

		TextView title = (TextView) findViewById(R.id.textView3);
		title.setText(getIntent().getStringExtra("title"));

		LinearLayout backbutton = (LinearLayout) findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns to the screen that started this one.
				finish();
			}
		});

		webView = (WebView) findViewById(R.id.webView);
		// Scripts run, so script-built pages work.
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen.
		webView.setWebViewClient(new WebViewClient());
		// The page is loaded only after the client is set, so its links stay in this view.
		webView.loadUrl(getIntent().getStringExtra("web_url"));
	}

}
