package com.dravitec.qitupp.qitu.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.dravitec.qitupp.qitu.tools.QT_RestClient;
import com.dravitec.qitupp.qitu.tools.elseclass;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * The base of the JSON work area's screens. From API 19 the screen draws under a see-through status
 * bar, and stagebar is that bar's height, which the screen keeps free at its top.
 */
public class ActBase extends Activity {
	public int stagebar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			stagebar = elseclass.getStatusBarHeight(this);
		}
	}

	/**
	 * Reports to the server that the model was used, kind saying how (3: a work made from it is
	 * shared). Nothing waits for the answer.
	 */
	public void startCountService(int modelid, int kind) {
		RequestParams params = new RequestParams();
		params.put("modelid", modelid);
		params.put("kind", kind);
		QT_RestClient.get("usecount.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}
}
