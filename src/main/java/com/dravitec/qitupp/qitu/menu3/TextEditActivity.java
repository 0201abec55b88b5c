/*
 * Turns text typed by the user into an image rendered by a web endpoint, with bold and "yy"
 * toggles. The preview button loads the image into an ImageView on this screen. The OK button
 * loads the same image, puts its Bitmap in the "image" extra with RESULT_OK and finishes. Both
 * buttons go through gettextimage, which builds the request URL, and loadImage, which uses the id
 * to choose between preview and return. The font spinner is filled, but nothing from it is sent.
 */
package com.dravitec.qitupp.qitu.menu3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.tools.CallbackImplements;
import com.dravitec.qitupp.qitu.tools.QT_network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TextEditActivity extends Activity implements AdapterView.OnItemSelectedListener{
	
	private WebView mywebview;
	private EditText mytext;
	TextView ts;
	private QT_network syncImageLoader;
	/**
	 * Font names shown in the spinner; the selection is not sent in the request.
	 */
	private String []items={"微软雅黑","黑体","新宋体","arial","helvetica"};
	private String []items2={"14","15","16","17","18"};
	
	/**
	 * Toggled by the two buttons, whose background turns blue when on and littledark when off.
	 */
	Boolean boldkg = false;
	Boolean yykg = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textedit);
	
		Spinner zhiti = (Spinner)findViewById(R.id.spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zhiti.setAdapter(adapter);
		zhiti.setOnItemSelectedListener(this);
		
		mytext=(EditText)findViewById(R.id.editTextNum);
		
		ts = (TextView)findViewById(R.id.textView4);
		
		syncImageLoader = new QT_network();
		
		Button previewbutton = (Button)findViewById(R.id.button4);
		previewbutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Hides the hint text once a preview is requested.
				ts.setVisibility(View.GONE);
				gettextimage(R.id.imageView2);
			}});
		
		TextView okbutton=(TextView)findViewById(R.id.textView2);
		okbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Passing 0 tells loadImage to return the image to the caller instead of showing a
				// preview.
				gettextimage(0);
			}});
		
		LinearLayout backbutton =(LinearLayout)findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button bold=(Button)findViewById(R.id.button);
		bold.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(boldkg){
					boldkg=false;
					v.setBackgroundColor(getResources().getColor(R.color.littledark));
				}else{
					boldkg=true;
					v.setBackgroundColor(getResources().getColor(R.color.blue));
				}
			}
		});
		Button yy=(Button)findViewById(R.id.button2);
		yy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(yykg){
					yykg=false;
					v.setBackgroundColor(getResources().getColor(R.color.littledark));
				}else{
					yykg=true;
					v.setBackgroundColor(getResources().getColor(R.color.blue));
				}
			}
		});
	}
	
	/**
	 * Builds the endpoint URL from the typed text and the two toggles, then passes the result on
	 * with the same id.
	 */
	private void gettextimage(int id){
		String text = mytext.getText().toString();
		try {
			// Encoding lets spaces and CJK characters survive in the query, for example "a b"
			// becomes "a+b"; if encoding fails, the raw text is used.
			text = URLEncoder.encode(text,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String bold = "0";
		if(boldkg){bold="1";}
		// fsize is always 100; bold and yy are sent as "1" or "0".
		loadImage("http://qitu.example/zhi.php?str="+text+"&fsize=100&bold="+bold+"&yy="+(yykg?"1":"0"),id);
	}
	
	private void loadImage(final String url,int id) {
		// Any id other than 0 is taken as the ImageView to preview into.
		if(id!=0){
			ImageView imageView = (ImageView)findViewById(id);
			// CallbackImplements实现了接口ImageCallback
			Drawable cacheImage = syncImageLoader.loadDrawable(url,new CallbackImplements(imageView));

			// 先将缓存中的图片设置给ImageView
			if(cacheImage!=null){
				// A cached drawable is shown at once; otherwise CallbackImplements sets the image
				// when loading finishes.
				imageView.setImageDrawable(cacheImage);
			}
		}else{
			// 调用QT_network的loadDrawable方法来加载图片并缓存
			// loadDrawable方法的第二个参数是一个接口，其只有一个方法imageLoaded，即加载到图片时响应的动作
			Drawable cacheImage = syncImageLoader.loadDrawable(url,new QT_network.ImageCallback() {  
				// Runs when the download finishes, returning the bitmap to the caller in the same
				// way as the cache-hit branch below.
				public void imageLoaded(Drawable imageDrawable) {
					Intent intent = new Intent(TextEditActivity.this, QtmakeimageActivity.class);
					// The caller reads the bitmap from the "image" extra.
					setResult(RESULT_OK, intent);
					
					BitmapDrawable bd = (BitmapDrawable) imageDrawable;  
					Bitmap bm = bd.getBitmap();
					intent.putExtra("image", bm);
					finish();
				}  
			});

			// A cache hit returns at once with the cached bitmap, without waiting for the
			// callback.
			if (cacheImage != null) {
				Intent intent = new Intent(this, QtmakeimageActivity.class);
				setResult(RESULT_OK, intent);
				BitmapDrawable bd = (BitmapDrawable) cacheImage;
				Bitmap bm = bd.getBitmap();
				intent.putExtra("image", bm);
				finish();
			}
		}
	}

	/**
	 * Empty, so choosing a font changes nothing.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
