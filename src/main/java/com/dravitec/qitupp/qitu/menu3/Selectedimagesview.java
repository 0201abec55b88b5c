/*
 * Shows a thumbnail for each entry in the shared map Bimp.drr and reads Bimp.drr2 in step with it
 * to get a second value for each entry. reloadimages rebuilds the whole strip from those two maps
 * and hides the view when there are no entries. Tapping a thumbnail removes its key from both
 * maps, can delete the file, tells the listener with result 1 and then rebuilds. The submit button
 * only tells the listener with result 0.
 */
package com.dravitec.qitupp.qitu.menu3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.tools.BitmapCache;
import com.dravitec.qitupp.qitu.tools.FileDoHelper;
import com.dravitec.qitupp.qitu.tools.QT_network;
import com.dravitec.qitupp.qitu.tools.elseclass;

import java.util.Iterator;
import java.util.Map;

public class Selectedimagesview extends LinearLayout{

	
	final String TAG = getClass().getSimpleName();
	
	private LinearLayout mycontent;
	Context act;
	BitmapCache cache;
	private TextView counttext;
	/**
	 * When true, tapping a thumbnail also deletes the file whose path is the entry value, through
	 * FileDoHelper.
	 */
	public boolean deletemod=false;
	
	private QT_network bigImageLoader;		// 图片的异步获取
	
	private TextView submitbutton;
	
	
	public Selectedimagesview(Context context, AttributeSet attrs) {
        super(context, attrs);
        act = context;
        
        LayoutInflater.from(getContext()).inflate(R.layout.view_selectedimages, this);
        
        mycontent =(LinearLayout)findViewById(R.id.mycontent);
        cache = new BitmapCache();
        
        counttext = (TextView)findViewById(R.id.textView2);
        
        submitbutton = (TextView)findViewById(R.id.wyfx);
        submitbutton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mylistener!=null){
					mylistener.onclickselectedfinish(0);
				}
			}});
        
        bigImageLoader = new QT_network();
        
        // The constructor ends by building the thumbnails, so the view matches the current Bimp
        // state as soon as it is inflated.
        reloadimages();
    }
	
	/**
	 * While this is null, tapping a thumbnail does nothing at all, because clicklistener checks it
	 * before removing anything.
	 */
	private clickselectfinish mylistener;
	public void setlistener(clickselectfinish ls){
		mylistener = ls;
	}
	/**
	 * Result 0 comes from the submit button and result 1 comes after a thumbnail has been removed.
	 */
	public interface clickselectfinish{
		public void onclickselectedfinish(int result);
	}
	
	public void setbuttontext(String text){
		submitbutton.setText(text);
	}
	
	
	//---重新加载已经选择的图片---
	public void reloadimages(){
		
		// Clearing first means repeated calls rebuild the strip rather than add duplicates.
		mycontent.removeAllViews();
		
		Iterator<Map.Entry<String, String>> iter = Bimp.drr.entrySet().iterator(); 
		// This pairs entries by position only, so it depends on drr and drr2 iterating in the same
		// order; if drr2 runs out, val2 stays null.
		Iterator<Map.Entry<String, String>> siter = Bimp.drr2.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, String> entry = iter.next();  
			String val = entry.getValue();
			String val2 = null;
			if(siter.hasNext()){
				Map.Entry<String, String> entry2 = siter.next();
				val2 = entry2.getValue();
			}
			
			View oneimage = LayoutInflater.from(getContext()).inflate(R.layout.lite_oneselectedimage, null);
			
			
			// Each thumbnail is a 64dp square, with a 5dp gap on its left.
			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(elseclass.dip2px(act, 64.0F),elseclass.dip2px(act, 64.0F));
			param2.setMargins(elseclass.dip2px(act, 5.0F), 0, 0, 0);
			
			final ImageView oni = (ImageView)oneimage.findViewById(R.id.imageView);
			// For remote entries the image is fetched using val2, the paired drr2 value, while
			// local entries are decoded from the path in val.
			if(val.contains("http://")){
				Drawable cacheImage = bigImageLoader.loadDrawable(val2, new QT_network.ImageCallback() {  
					public void imageLoaded(Drawable imageDrawable) {  
						BitmapDrawable bd = (BitmapDrawable) imageDrawable;  
						Bitmap bm = bd.getBitmap();
						if(oni!=null){
							oni.setImageBitmap(bm);
							}
						}  
					});
				
				// loadDrawable can return a cached drawable straight away, so it is shown now
				// rather than waiting for the callback.
				if (cacheImage != null) {
					Bitmap bm = ((BitmapDrawable) cacheImage).getBitmap();
					if(oni!=null){
						oni.setImageBitmap(bm);
					}
				}
			}else{
				// The path is stored as the tag so that the callback can check that the bitmap
				// still belongs to this ImageView.
				oni.setTag(val);
				cache.displayBmp(oni, null, val, callback);
				}
			
			mycontent.addView(oneimage,param2);
			
			// The drr value becomes the key that the click handler removes from both maps.
			oneimage.setTag(val);
			oneimage.setOnClickListener(clicklistener);
			}
		// For example, 3 entries with maxnum 9 show "已经添加(3/9)".
		counttext.setText("已经添加("+Bimp.drr.size()+"/"+Integer.toString(Bimp.maxnum)+")");
		if(Bimp.drr.size()==0){
			setVisibility(View.GONE);
		}else{
			setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Ignores a bitmap whose first param does not equal the ImageView's current tag, so a late
	 * load cannot land on the wrong thumbnail.
	 */
	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
					imageView.invalidate();
				} else {
					Log.e(TAG, "callback, bmp not match");
					// url not the same, bitmap not match
				}
			} else {
				Log.e(TAG, "callback, bmp null");
			}
		}
	};
	
	//---触屏的监听---
	private OnClickListener clicklistener = new OnClickListener() {
		public void onClick(View v) {
				String urls = (String) v.getTag();
				if(mylistener!=null){
					Bimp.drr.remove(urls);
					Bimp.drr2.remove(urls);
					if(deletemod){
						FileDoHelper.delete(urls);
					}
					mylistener.onclickselectedfinish(1);
					// Rebuilds from the maps after the listener has run, so any changes the
					// listener makes to Bimp are also shown.
					reloadimages();
				}
			
		}
	};

}
