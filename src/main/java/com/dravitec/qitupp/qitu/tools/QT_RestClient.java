/*
 * Wraps one static async HTTP client. get sends query parameters, and request4Json posts a JSON
 * body. Both resolve the url first, and their answers go to the caller's handler.
 */
package com.dravitec.qitupp.qitu.tools;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * The app's client of its server. A relative url is resolved against BASE_URL.
 */
public class QT_RestClient {
	public static final String BASE_URL = "http://qitu.example";

	/**
	 * One static client, so every call shares its settings.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	/**
	 * Posts the JSON object as the request body.
	 */
	public static void request4Json(Context context, String url, JSONObject json, AsyncHttpResponseHandler responseHandler) {
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		client.post(context, getAbsoluteUrl(url), entity, "application/json", responseHandler);
	}

	private static String getAbsoluteUrl(String url) {
		// Full urls pass unchanged. For example, "upload.php" becomes BASE_URL + "/upload.php".
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return BASE_URL + "/" + url;
	}
}
