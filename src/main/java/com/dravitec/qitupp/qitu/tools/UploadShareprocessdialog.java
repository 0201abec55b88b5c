/*
 * The upload starts as soon as the dialog is shown. The form is built from Bimp's shared state,
 * and in the JSON form from the local database and the work's json.txt, then posted as multipart.
 * The client's progress calls move the bar and the percent text. Success hands the server's id to
 * the listener without dismissing the dialog, and every failure path shows a toast and dismisses
 * it.
 */
package com.dravitec.qitupp.qitu.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Uploads the pictures of Bimp.drr, in their order, with the user's id, Bimp.modelid, musicid,
 * sharetitle and sharetext, to the server (upload.php), which keeps them as one shared page. When
 * zpid is set, that upload is replaced. The dialog shows the progress and hands the upload's id to
 * onuploadfinish. The JSON form (isJson) uploads the pages of the local work myZpid instead, with
 * its json.txt, musicUrl, weburl, hotline and type.
 */
public class UploadShareprocessdialog extends Dialog {
	public int zpid = 0;
	/**
	 * The local work whose database pages and qt_images/<myZpid>/json.txt make up the JSON form.
	 */
	public int myZpid = 0;
	public String musicUrl, weburl, hotline;
	private boolean isJson = false;
	private int type;
	public TextView process;
	private ProgressBar progressbar;
	private onuploadfinishListener mylistener;
	private static AsyncHttpClient client = new AsyncHttpClient();

	public interface onuploadfinishListener {
		public void onuploadfinish(int id);
	}

	public void setlistener(onuploadfinishListener listener) {
		mylistener = listener;
	}

	public UploadShareprocessdialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_uploadshareprocessdialog);
		// The dialog cannot be cancelled, so it stays up while the request runs. Here only
		// failed() closes it.
		setCancelable(false);
		process = (TextView) findViewById(R.id.uploadprocess);
		progressbar = (ProgressBar) findViewById(R.id.uploadprogress);
	}

	/**
	 * isJson and type affect only which fields upload() adds. type is sent as the type field.
	 */
	public UploadShareprocessdialog(Context context, boolean isJson, int type) {
		this(context);
		this.isJson = isJson;
		this.type = type;
	}

	/**
	 * Because show() starts the upload at once, zpid, myZpid, the url fields and the listener must
	 * be set before it.
	 */
	@Override
	public void show() {
		super.show();
		upload();
	}

	private void upload() {
		RequestParams params = new RequestParams();
		params.put("userid", Bimp.userdata.id);
		params.put("modelid", Bimp.modelid);
		params.put("musicid", Bimp.musicid);
		params.put("sharetitle", Bimp.sharetitle);
		params.put("sharetext", Bimp.sharetext);
		if (zpid > 0) {
			params.put("zpid", zpid);
		}
		// one array keeps the pictures in their order in the request
		Collection<String> paths = Bimp.drr.values();
		if (isJson) {
			paths = new ArrayList<String>();
			// Pages go in the order getoneworks returns them, each by its bigimg path.
			for (OneWorksdata one : new SqliteHelper(getContext()).getoneworks(myZpid)) {
				paths.add(one.bigimg);
			}
			params.put("json", readjson());
			params.put("musicurl", musicUrl);
			params.put("weburl", weburl);
			params.put("hotline", hotline);
			params.put("type", type);
		}
		File[] pictures = new File[paths.size()];
		Iterator<String> it = paths.iterator();
		for (int i = 0; it.hasNext(); i++) {
			pictures[i] = new File(it.next());
		}
		try {
			// A missing picture ends here with failed(), before any request is sent.
			params.put("pictures", pictures, "image/jpeg", null);
		} catch (FileNotFoundException e) {
			failed();
			return;
		}
		client.post(getContext(), QT_RestClient.BASE_URL + "/upload.php", params, new JsonHttpResponseHandler() {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// The check skips unknown or zero totals, which would divide by zero. The product
				// is taken as long, so for example 512000 of 2048000 bytes gives 25.
				if (totalSize > 0) {
					int percent = (int) (bytesWritten * 100 / totalSize);
					progressbar.setProgress(percent);
					process.setText(percent + "%");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// The answer must carry an int id. Without one, the upload counts as failed.
					int id = response.getInt("id");
					process.setText("100%");
					if (mylistener != null) {
						mylistener.onuploadfinish(id);
					}
				} catch (JSONException e) {
					failed();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				failed();
			}

			// Failures with JSON bodies and with plain-text bodies end the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				failed();
			}
		});
	}

	private String readjson() {
		File f = new File(Environment.getExternalStorageDirectory().getPath() + "/qt_images/" + myZpid + "/json.txt");
		// A missing file has length 0, and opening it throws, so the json field is sent empty.
		byte[] buffer = new byte[(int) f.length()];
		try {
			FileInputStream in = new FileInputStream(f);
			in.read(buffer);
			in.close();
			return new String(buffer, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The listener is not called on this path.
	 */
	private void failed() {
		Toast.makeText(getContext(), "上传失败", Toast.LENGTH_LONG).show();
		dismiss();
	}
}
