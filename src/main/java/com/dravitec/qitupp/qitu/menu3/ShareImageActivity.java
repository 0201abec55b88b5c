/*
 * Lets the user edit a title and text for a finished image, then share it through OnekeyShare to
 * one of six platforms. The image and link data arrive as Intent extras. Each tap on a platform
 * icon first saves the text to the local database and to the server, then builds the share
 * content. If "fimagename" is present, the share uses the full image URL and page URL. Otherwise
 * it builds a page link from the "url" extra and attaches the local image file. Share results come
 * back to OneKeyShareCallback, which reports success through mHandler.
 */
package com.dravitec.qitupp.qitu.menu3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import sharesdk.onekeyshare.OnekeyShare;

public class ShareImageActivity extends Activity {

	private String nameString;
	private String urlString;
	
	private String fullnamestring;
	private String fullurlstring;
	
	/**
	 * worksid picks the local database row, and uploadimagesid is sent to the server as its
	 * "worksid".
	 */
	private int worksid,uploadimagesid;
	
	private EditText sharetitle,sharetext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shareimage);

		Intent intent =getIntent();
		nameString = intent.getStringExtra("imagename");
		urlString = intent.getStringExtra("url");
		fullnamestring = intent.getStringExtra("fimagename");
		fullurlstring = intent.getStringExtra("furl");
		
		String title = intent.getStringExtra("sharetitle");
		String ttext = intent.getStringExtra("sharetext");
		// The default is 1, so the fields are visible unless the caller passes 0, which hides both
		// of them.
		boolean showtitle = intent.getIntExtra("showtitle", 1)==1;
		worksid = intent.getIntExtra("worksid", 0);
		uploadimagesid = intent.getIntExtra("uploadimagesid", 0);
		
		sharetitle=(EditText)findViewById(R.id.editText5);
		sharetext=(EditText)findViewById(R.id.editText6);
		// Only sharetext is checked, but both fields are set inside the block.
		if(sharetext!=null){
			sharetitle.setText(title);
			sharetext.setText(ttext);
		}
		
		if(!showtitle){
			sharetitle.setVisibility(View.GONE);
			sharetext.setVisibility(View.GONE);
		}
		
		LinearLayout backbutton =(LinearLayout)findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button onemore =(Button)findViewById(R.id.button);
		onemore.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Resets the shared Bimp.gotopage to 0 before closing, unlike the back button,
				// which only closes.
				Bimp.gotopage=0;
				finish();
			}
		});
		
		ImageView share1 = (ImageView)findViewById(R.id.imageView6);
		share1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The WeChat platforms are named by string literal, while the others use the SDK's
				// NAME constants.
				showShare("WechatMoments");
			}});
		
		ImageView share2 = (ImageView)findViewById(R.id.imageView3);
		share2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showShare(QQ.NAME);
			}});
		
		ImageView share3 = (ImageView)findViewById(R.id.imageView4);
		share3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showShare(TencentWeibo.NAME);
			}});
		
		ImageView share4 = (ImageView)findViewById(R.id.imageView2);
		share4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showShare("Wechat");
			}});
		
		ImageView share5 = (ImageView)findViewById(R.id.imageView5);
		share5.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showShare(QZone.NAME);
			}});
		
		ImageView share6 = (ImageView)findViewById(R.id.imageView7);
		share6.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showShare(SinaWeibo.NAME);
			}});
	}
	/**
	 * Writes the current title and text to the local row for worksid, then posts them as JSON to
	 * changesharetext.php. Both response handlers only call super, so a failed upload is not
	 * reported. It runs on every share tap, even if nothing changed.
	 */
	private void savesharetext(){
		SqliteHelper sql = new SqliteHelper(this);
		sql.updatenewworksshare(sharetitle.getText().toString(),sharetext.getText().toString(),worksid);
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("sharetitle", sharetitle.getText().toString());
			jsonObject.put("sharetext", sharetext.getText().toString());
			jsonObject.put("worksid", uploadimagesid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = "changesharetext.php";
		QT_RestClient.request4Json(this,url, jsonObject,
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						}						
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
					}
				});
	}
	
	//用onekeyshare分享 platform分享到什么平台 
	OnekeyShare oks;
	private void showShare(String platform) {
		
		// Saving comes first, so the edited text is kept even if the share is later cancelled or
		// fails.
		savesharetext();
		
		ShareSDK.initSDK(this);
		// A new OnekeyShare replaces the field on every tap, so settings from an earlier platform
		// do not carry over.
		oks = new OnekeyShare();
		
		String sharet="企图分享";
		String sharete = "我的企图分享：";
		// Defaults are used only when the title is empty; in that case any text typed in is
		// dropped as well, and with a title the text is used even if empty.
		if(sharetitle.getText().length()>0){
			sharet=sharetitle.getText().toString();
			sharete=sharetext.getText().toString();
		}
		
		// With a full image name, the remote image URL is shared and fullurlstring serves as title
		// link, link and suffix of the text.
		if(fullnamestring!=null){
			oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
			oks.setTitle(sharet);
			oks.setPlatform(platform);
			oks.setTitleUrl(fullurlstring);
			oks.setText(sharete+fullurlstring);
			oks.setImageUrl(fullnamestring);
			oks.setUrl(fullurlstring);
		}else{
			// For example, a url extra of "abc" gives the qituweburl string followed by
			// "/showa.php?ld=abc".
			String shareurl = this.getString(R.string.qituweburl)+"/showa.php?ld="+ urlString;
			
			oks.setNotification(R.drawable.ic_launcher, getString(R.string.app_name));
			oks.setTitle(sharet);
			oks.setPlatform(platform);
			// Without a url extra, QQ gets no title link and no text, while other platforms get
			// the site root and the bare text.
			if(urlString!=null){
				oks.setTitleUrl(shareurl); 
			}else if(!platform.equals(QQ.NAME)){
				oks.setTitleUrl(this.getString(R.string.qituweburl));
			}
			if(urlString!=null){
				oks.setText(sharete+shareurl);
			}else if(!platform.equals(QQ.NAME)){
				oks.setText(sharete);
			}
			
			// nameString is passed as a local file path here, while the other branch passes an
			// image URL.
			oks.setImagePath(nameString);
			if(urlString!=null){
				oks.setUrl(shareurl);
			}	
		}
		
		// Comment, site and site URL are set the same way in both branches.
		oks.setComment(sharet);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(this.getString(R.string.qituweburl));
		oks.setDialogMode();
		
		oks.setCallback(new OneKeyShareCallback());
		oks.show(this);
	}
	
	/**
	 * WeChat completions are ignored; other completions post message 1, carrying the result map,
	 * to mHandler. Errors and cancels show a toast directly.
	 */
	class OneKeyShareCallback implements PlatformActionListener {

	        @Override
	        public void onComplete(Platform platform, int action, HashMap<String, Object> stringObjectHashMap) {
	        	String name = platform.getName();
	        	if(name.equals("WechatMoments")||name.equals("Wechat")){
	        		
	        	}else{
		            //分享成功
		            Message message = new Message();
		            message.what = 1;
		            message.obj = stringObjectHashMap;
		            mHandler.sendMessage(message);
	        	}
	        }

	        @Override
	        public void onError(Platform platform, int action, Throwable throwable) {
	            //分享失败
	            Toast.makeText(ShareImageActivity.this, "分享失败！", Toast.LENGTH_LONG).show();
	        }

	        @Override
	        public void onCancel(Platform platform, int action) {
	            //分享取消
	            Toast.makeText(ShareImageActivity.this, "分享取消了！", Toast.LENGTH_LONG).show();

	        }
	    }
	
	 /**
	  * Only message 1 is handled, and it shows the success toast.
	  */
	 public Handler mHandler = new Handler(){

	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 1:
	                    Toast.makeText(ShareImageActivity.this, "分享成功！", Toast.LENGTH_LONG).show();
	                    break;
	            }
	            super.handleMessage(msg);
	        }
	    };

}
