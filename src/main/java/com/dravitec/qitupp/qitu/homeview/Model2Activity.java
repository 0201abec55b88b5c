/*
 * Shows a vertically swipeable gallery of the models passed in the launching intent, one model at
 * a time, and downloads the selected model's package when the next button is tapped. A swipe fires
 * only once the current thumbnail and both neighbour thumbnails are ready, which the `loading`
 * counter tracks from 0 up to 3. The chain starts in `initcurrentimages`: the current thumbnail's
 * arrival triggers `initcurrentimages2`, which preloads the neighbours and the large image.
 * `goPrevious` and `goNext` animate the swap, and `RemoveAnimationListener` restarts the chain for
 * the new index.
 */
package com.dravitec.qitupp.qitu.homeview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu2.MyCameraActivity;
import com.dravitec.qitupp.qitu.menu3.choiceimagesActivity;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mymenu.SelectPopupMenuWindow;
import com.dravitec.qitupp.qitu.tools.Customprocessdialog;
import com.dravitec.qitupp.qitu.tools.QT_network;
import com.dravitec.qitupp.qitu.tools.elseclass;

import java.util.ArrayList;
import java.util.List;

public class Model2Activity extends Activity {
	
	private static final String TAG  = "Model2Activity";

	private TextView mname,mprice;
	private ImageView img;
	private ImageView img2;
	private ImageView img3;
	private ArrayList<Modeldata> dataList;
	/**
	 * Index into dataList of the model on screen; it is changed only by goPrevious and goNext,
	 * before the slide animation ends.
	 */
	private int current = 0;
	/**
	 * Readiness counter: 1 after the current thumbnail, plus 1 for each neighbour that is loaded
	 * or absent; gestures are honoured only at 3 or more.
	 */
	private int loading = 0;
	/**
	 * Thumbnail of the model before current, shown in img2 when swiping back.
	 */
	private Bitmap probitmap;
	/**
	 * Thumbnail of the model after current, shown in img3 when swiping forward.
	 */
	private Bitmap nextbitmap;
	private GestureDetector mGestureDetector;
	private SelectPopupMenuWindow menuWindow;
	private QT_network syncImageLoader;
	private QT_network bigImageLoader;
	/**
	 * Taken from the "backnum" extra; 0 means go on to the camera after download, anything else
	 * means return a result to the caller.
	 */
	private int backnum;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_model2);
		
		LinearLayout back = (LinearLayout) findViewById(R.id.mback);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView nextbutton = (TextView)findViewById(R.id.textView2);
		nextbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The dialog stays up until the zip callback dismisses it.
				final Customprocessdialog myprod = new Customprocessdialog(Model2Activity.this, 165, 122, "下载中...");
				myprod.show();
				final Modeldata one = dataList.get(current);
				// The model captured here is used in the callback, so a swipe during the download
				// does not change which model gets selected.
				syncImageLoader.getZip(one.box, one.getId(), new QT_network.ZipCallback(){
					public void zipLoaded(int myid) {
						myprod.dismiss();
						Toast.makeText(Model2Activity.this, "下载并解压完成！", Toast.LENGTH_LONG).show();
						Bimp.resetvalue();
						Bimp.selectedmodel = one;
						
						// With the default backnum of 0 the camera screen replaces this one;
						// otherwise RESULT_OK goes back to whoever started this activity for a
						// result.
						if(backnum == 0) {
							Intent intent = new Intent(Model2Activity.this,MyCameraActivity.class);
							 startActivity(intent);
							 finish();
						} else {
							Intent intent = new Intent(Model2Activity.this, GroupModels.class);
							Model2Activity.this.setResult(RESULT_OK, intent);
							finish();
						}
					}
				});
			}
		});
		
		img = (ImageView) findViewById(R.id.imageView2);
		img2 = (ImageView) findViewById(R.id.imageView3);
		img3 = (ImageView) findViewById(R.id.imageView4);
		mname = (TextView)findViewById(R.id.textView3);
		mprice = (TextView)findViewById(R.id.textView4);
		
		ImageView jiantou = (ImageView)findViewById(R.id.imageView5);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_tishi);
		// Repeating in REVERSE mode makes the hint arrow bounce back and forth while the screen is
		// shown.
		animation.setRepeatCount(Integer.MAX_VALUE);
		animation.setRepeatMode(Animation.REVERSE);
		jiantou.startAnimation(animation);
		
		Intent intent = getIntent();
		// The list arrives as a serializable extra, and "index" picks the model to open on,
		// defaulting to the first.
		dataList = (ArrayList<Modeldata>)intent.getSerializableExtra("array");
		current = intent.getIntExtra("index", 0);
		backnum = intent.getIntExtra("backnum", 0);	
		
		syncImageLoader = new QT_network();
		syncImageLoader.sfhc = false;
		
		bigImageLoader = new QT_network();
		bigImageLoader.sfhc = false;
		
		// Starts the load chain; the neighbours and the large image load only after the current
		// thumbnail arrives.
		initcurrentimages();
		
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
	}

	private void initcurrentimages() {
		// Resetting to 0 blocks swipes until the current thumbnail has loaded.
		loading = 0;
		Modeldata onedata = dataList.get(current);
		
		mname.setText(onedata.getName());
		// Prices are whole numbers, so a price of 30 shows as "￥30".
		mprice.setText("￥" + Integer.toString(onedata.price));
		
		loadimage(1, onedata.getMyurl());
	}
	
	private void initcurrentimages2() {
		// Overwrites the increment made in loadimage, so the count always restarts at 1 here.
		loading = 1;
		if(current > 0) {
			loadimage(2, dataList.get(current-1).getMyurl());
		} else {
			// A missing neighbour counts as ready. For example, at index 0 of a three-item list
			// the count goes 1 → 2 here, then to 3 when the next thumbnail loads.
			loading++;
		}
		
		if(current < dataList.size()-1) {
			loadimage(3, dataList.get(current+1).getMyurl());
		} else {
			loading++;
		}
		
		Modeldata onedata = dataList.get(current);
		// The index is captured so that a large image arriving after a swipe is discarded instead
		// of replacing the new model's picture.
		loadbigimage(current, onedata.bigimg);
	}
	
	private void loadbigimage(final int index, String url) {
		Drawable cacheImage = bigImageLoader.loadDrawable(url, new QT_network.ImageCallback() {
             public void imageLoaded(Drawable imageDrawable) {
            	 BitmapDrawable bd = (BitmapDrawable)imageDrawable;
                 Bitmap bm = bd.getBitmap();
               
                 // This callback may fire after current has moved on; the check drops stale
                 // images.
                 if(index == current) img.setImageBitmap(bm);
             }
        });
        
        // A non-null return means the image was already available, so it is applied at once using
        // the same index check.
        if(cacheImage != null) {
        	 BitmapDrawable bd = (BitmapDrawable)cacheImage;
             Bitmap bm = bd.getBitmap();
            if(index == current) img.setImageBitmap(bm);
        }
	}
	
	/**
	 * The num argument selects the slot: 1 is the current thumbnail in img, 2 the previous
	 * neighbour, 3 the next neighbour, and 4 only replaces img's bitmap.
	 */
	private void loadimage(final int num,String url) {
		Drawable cacheImage = syncImageLoader.loadDrawable(url, new QT_network.ImageCallback() {
             public void imageLoaded(Drawable imageDrawable) {
            	 BitmapDrawable bd = (BitmapDrawable)imageDrawable;
                 Bitmap bm = bd.getBitmap();
               
                 if(num==1){
                 	 img.setImageBitmap(bm);
                 	 // Only img is visible at rest; img2 and img3 are shown just during swipe
                 	 // animations.
                 	 img.setVisibility(View.VISIBLE);
                      img2.setVisibility(View.GONE);
      				img3.setVisibility(View.GONE);
      				loading++;
      				// Loading the current thumbnail continues the chain with the neighbours and
      				// the large image.
      				initcurrentimages2();
                 }
                 if(num==2) {
                	 probitmap = bm;
                	 loading++;
                 }
                 if(num==3) {
                 	nextbitmap = bm;
                 	loading++;
                 }
                 if(num == 4){
                 	 img.setImageBitmap(bm);
                 }
             }
        });
        
        // The cached path repeats the callback handling, so a cache hit and a download leave the
        // same state.
        if(cacheImage != null) {
        	 BitmapDrawable bd = (BitmapDrawable)cacheImage;
             Bitmap bm = bd.getBitmap();
            if(num==1){
	        	 img.setImageBitmap(bm);
	        	 img.setVisibility(View.VISIBLE);
	             img2.setVisibility(View.GONE);
				img3.setVisibility(View.GONE);
				loading++;
				initcurrentimages2();
        	 }
        	 if(num==2) {
        		 probitmap = bm;
        		 loading++;
        	 }
        	 if(num==3) {
            	nextbitmap = bm;
            	loading++;
            }
        }
	}
	
	
	
	private void showmenu() {
		List<String> buttons = new ArrayList<String>();
		buttons.add("选择图片");
		buttons.add("拍照制作");
		buttons.add(getString(R.string.cancel));
		menuWindow = new SelectPopupMenuWindow(this, buttons, new View.OnClickListener() {
			public void onClick(View v) {
				menuWindow.dismiss();
				// Each popup button carries its position as a tag: 0 picks images, 1 opens the
				// camera, and 2 (cancel) matches no case and only dismisses.
				int index = (Integer)v.getTag(R.string.popbutton);
				switch(index) {
				case 0:
					Bimp.resetvalue();
					Intent intent0 = new Intent(Model2Activity.this,choiceimagesActivity.class);
					startActivity(intent0);
					finish();
					break;
				case 1:
					Bimp.resetvalue();
					Intent intent1 = new Intent(Model2Activity.this,MyCameraActivity.class);
					startActivity(intent1);
					finish();
					break;
				}
			}
		});
		menuWindow.showAtLocation(elseclass.getRootView(this), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); 
	}

	private class RemoveAnimationListener implements Animation.AnimationListener{
		@Override
		public void onAnimationEnd(Animation animation) {
			System.out.println("onAnimationEnd");
			img.setVisibility(View.GONE);
			//重新加载下一张图片
			initcurrentimages();
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			System.out.println("onAnimationRepeat");
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			System.out.println("onAnimationStart");
		}
	}
	
	
	private void goPrevious() {
		// Swipes arriving before everything is preloaded are ignored.
		if(loading>=3) {
			loading=0;
			img.setVisibility(View.VISIBLE);
			img2.setVisibility(View.VISIBLE);
			// img2 shows the previous thumbnail so it can slide in as img slides out.
			img2.setImageBitmap(probitmap);
			probitmap=null;
			img3.setVisibility(View.GONE);
			//如果前面有图片，就往前一页
			if(current>0) {
				// The next bitmap is dropped only when paging, so a fling back still has it.
				if(nextbitmap!=null)nextbitmap.recycle();
				nextbitmap=null;
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_down);
				img.startAnimation(animation);
				Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_down2);
				img2.startAnimation(animation2);
				animation.setAnimationListener(new RemoveAnimationListener());
				// current changes now, while the animation is still running; the listener reloads
				// content for this new index when the animation ends.
				current--;
			} else {
				Toast.makeText(this, "到第一张了", Toast.LENGTH_LONG).show();
				// Restores readiness so that later swipes still work after hitting the first item.
				loading=3;
			}
		}
	}
	
	private void goNext() {
		if(loading>=3) {
			loading=0;
			img.setVisibility(View.VISIBLE);
			img2.setVisibility(View.GONE);
			img3.setVisibility(View.VISIBLE);
			// img3 shows the next thumbnail so it can slide in beside the outgoing img.
			img3.setImageBitmap(nextbitmap);
			nextbitmap=null;
			//如果后面有图片，就往后一页
			if(current<dataList.size()-1) {
				if(probitmap!=null) probitmap.recycle();
				probitmap=null;
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_up);
				img.startAnimation(animation);
				Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_up2);
				img3.startAnimation(animation2);
				animation.setAnimationListener(new RemoveAnimationListener());
				current++;
			} else {
				Toast.makeText(this, "最后一张了", Toast.LENGTH_LONG).show();
				// Restores readiness so that later swipes still work after hitting the last item.
				loading=3;
			}
		}
	}
	
	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A downward fling (positive Y velocity) goes back; an upward fling goes forward; a
			// zero-velocity fling does nothing.
			if(velocityY > 0) {
				goPrevious();
			} else if (velocityY < 0){
				goNext();
			}
			return false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches on the activity go through the detector, so flings anywhere that reach the
		// activity drive paging.
		return mGestureDetector.onTouchEvent(event);		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/** What onStop dropped is loaded again when the screen comes back. */
	@Override
	protected void onRestart() {
		super.onRestart();
		initcurrentimages();
	}
	
	@Override
	protected void onStop() {
		// The views are cleared before the neighbour bitmaps are recycled, so no view is left
		// holding a recycled bitmap.
		img.setImageBitmap(null);
		img2.setImageBitmap(null);
		img3.setImageBitmap(null);
		super.onStop();
		if(probitmap!=null)probitmap.recycle();
		probitmap=null;
		if(nextbitmap!=null)nextbitmap.recycle();
		nextbitmap=null;
	}
	
}
