/*
 * Shows one saved image at a time, taken from the list `SqliteHelper.getzpimages` returns,
 * starting at the entry whose `imageId` matches the "myid" intent extra. Three ImageViews hold the
 * current, previous and next pictures. `setimageview` starts one `LoadlocalImageTask` per slot,
 * and each task stores its decoded bitmap in the matching field and adds one to the shared
 * `loading` counter. A vertical swipe pages only once that counter reaches 3: it animates the
 * neighbour into place and moves `current`, and the animation's end listener calls `setimageview`
 * again for the new position.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.ImageItem;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import java.util.List;

public class WrongShowImage extends Activity {
	private GestureDetector mGestureDetector;
	private SqliteHelper tpsql;
	private List<ImageItem> dataList;
	private ImageView img,img2,img3;
	/**
	 * Index into `dataList` of the image on screen; it stays 0 when no entry matches the extra.
	 */
	private int current=0;
	/**
	 * Counts slots that are ready, from 0 to 3. A missing neighbour counts as ready at once, and
	 * each task that decodes a bitmap adds one; swipes are ignored until it reaches 3.
	 */
	private int loading=0;
	private Bitmap currbitmap,probitmap,nextbitmap;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrongshowimg);
		
		img=(ImageView)WrongShowImage.this.findViewById(R.id.imageView2);
		img2=(ImageView)WrongShowImage.this.findViewById(R.id.imageView3);
		img3=(ImageView)WrongShowImage.this.findViewById(R.id.imageView4);
		
		LinearLayout back=(LinearLayout)WrongShowImage.this.findViewById(R.id.mback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageView jiantou=(ImageView)WrongShowImage.this.findViewById(R.id.imageView5);
		Animation animation=AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_tishi);
		// Repeating indefinitely in reverse mode makes the hint arrow move back and forth for as
		// long as the screen is shown.
		animation.setRepeatCount(Integer.MAX_VALUE);
		animation.setRepeatMode(Animation.REVERSE);
		jiantou.startAnimation(animation);
		
		TextView wyfx=(TextView)WrongShowImage.this.findViewById(R.id.textView2);
		wyfx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(WrongShowImage.this,choiceimagestoshareActivity.class);
				WrongShowImage.this.startActivity(intent);
				finish();
			}
		});
		
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		// The order matters: `getdata` fills `dataList`, `getcurrent` searches it, and
		// `setimageview` reads the resulting `current`.
		getdata();
		getcurrent();
		setimageview();
	}
	private void setimageview() {
		// Resetting here blocks swipes until this new round of loads has finished.
		loading=0;
		ImageItem one=dataList.get(current);
		LoadlocalImageTask currenttask = new LoadlocalImageTask(300, 550,1);
		currenttask.execute(one.imagePath);
		
		if (current>0) {
			ImageItem two=dataList.get(current-1);
			LoadlocalImageTask previoustask = new LoadlocalImageTask(300, 550,2);
			previoustask.execute(two.imagePath);
		}else{
			loading+=1;
		}
		// Example: with 5 images and current 4 there is no next image, so this adds 1 at once, and
		// the current and previous tasks must supply the other 2.
		if (current<dataList.size()-1) {
			ImageItem three=dataList.get(current+1);
			LoadlocalImageTask nexttask = new LoadlocalImageTask(300, 550,3);
			nexttask.execute(three.imagePath);
		}else{
			loading+=1;
		}
	}

	private void getcurrent() {
		String myid=getIntent().getStringExtra("myid");
		for (int i = 0; i < dataList.size(); i++) {
			ImageItem one=dataList.get(i);
			if (one.imageId.equals(myid)) {
				current=i;
				break;
			}
		}
	}
	private void getdata() {
		if (tpsql==null) {
			tpsql=new SqliteHelper(this);
		}
		dataList=tpsql.getzpimages();
	}
	private void goPrevious() {
		if (loading>=3) {
			// Zeroing at once makes the further scroll events of the same gesture fall through
			// until the reload is done.
			loading=0;
			img.setVisibility(View.VISIBLE);
			img2.setVisibility(View.VISIBLE);
			// `img2` now holds the previous bitmap; clearing the field keeps the next round's
			// slot-2 load from recycling the bitmap still shown here.
			img2.setImageBitmap(probitmap);
			System.gc();
			probitmap=null;
			img3.setVisibility(View.GONE);
			if (current>0) {
				// The next bitmap goes only when paging, so a swipe back up still has it.
				if (nextbitmap!=null) {
					nextbitmap.recycle();
				}
				Animation animation_Translate_down = AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_down);
				img.startAnimation(animation_Translate_down);
				Animation animation_Translate_down2 = AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_down2);
				img2.startAnimation(animation_Translate_down2);
				animation_Translate_down.setAnimationListener(new RemoveAnimationListener());
				// `current` changes only after the animation has started; the reload at its end
				// then works from the new index.
				current--;
			}else{
				Toast.makeText(WrongShowImage.this, "到第一张了", Toast.LENGTH_LONG).show();
				// At the first image nothing reloads, so the counter is set back to 3 to let the
				// next swipe through.
				loading=3;
			}
		}
	}
	private void goNext() {
		if (loading>=3) {
			loading=0;
			img.setVisibility(View.VISIBLE);
			img2.setVisibility(View.GONE);
			img3.setVisibility(View.VISIBLE);
			// `img3` takes over the next bitmap, and the field is cleared for the same reason as
			// `probitmap` in `goPrevious`.
			img3.setImageBitmap(nextbitmap);
			nextbitmap=null;
			System.gc();
			if (current<dataList.size()-1) {
				if (probitmap!=null) {
					// After moving forward, the old previous picture is two steps behind, so it is
					// released.
					probitmap.recycle();
				}
				Animation animation_Translate_up = AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_up);
				img.startAnimation(animation_Translate_up);
				Animation animation_Translate_up2 = AnimationUtils.loadAnimation(this, R.anim.wrongshowimage_up2);
				img3.startAnimation(animation_Translate_up2);
				animation_Translate_up.setAnimationListener(new RemoveAnimationListener());
				current++;
			}else{
				Toast.makeText(WrongShowImage.this, "最后一张了", Toast.LENGTH_LONG).show();
				loading=3;
			}
		}
	}
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes through the detector, and its result is what the activity reports as
		// handled.
		return mGestureDetector.onTouchEvent(event);
	} 
	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener { 
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// `distanceY` is the last Y minus the new Y, so a positive value means the finger
			// moved up, which pages forward; a single scroll event must cover more than 30 pixels
			// to count.
			if (distanceY > 30) {
				goNext();
			}
			if (distanceY < -30) { 
				goPrevious();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
	private class RemoveAnimationListener implements Animation.AnimationListener { 
		@Override  
		public void onAnimationEnd(Animation animation) { 
			System.out.println("onAnimationEnd");
			// Hides the view that slid away, then loads bitmaps around the updated `current`.
			img.setVisibility(View.GONE);
			setimageview();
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
	/**
	 * 异步加载图片
	 */
	class LoadlocalImageTask extends AsyncTask<String, Void, Bitmap> {
		int mywidth, myheight, slot;

		public LoadlocalImageTask(int width, int height,int id) {
			mywidth = width;
			myheight = height;
			slot=id;
		}

		protected Bitmap doInBackground(String... strings) {
			// Runs off the UI thread; `strings[0]` is the image path passed to `execute`.
			return resizeImage2(strings[0], mywidth, myheight);
		}

		protected void onPostExecute(Bitmap bitmap) {
			// A failed decode leaves the slot's field unchanged and adds nothing to `loading`.
			if (bitmap != null) {
				// slot 1 is the current slot, 2 the previous one and 3 the next one. The old
				// current bitmap is recycled only after img has been given the new one.
				if (slot==1) {
					img.setImageBitmap(bitmap);
					if (currbitmap!=null) {
						currbitmap.recycle();
					}
					currbitmap=bitmap;
					img.setVisibility(View.VISIBLE);
					img2.setVisibility(View.GONE);
					img3.setVisibility(View.GONE);
					loading+=1;
				}else if (slot==2) {
					if (probitmap!=null) {
						probitmap.recycle();
					}
					probitmap=bitmap;
					loading+=1;
				}else if (slot==3) {
					if (nextbitmap!=null) {
						nextbitmap.recycle();
					}
					nextbitmap=bitmap;
					loading+=1;
				}		
			}
		}
		/**
		 * 从给定的路径按指定尺寸缩小加载图片
		 */
		public Bitmap resizeImage2(String picPath, int requstWidth, int requestHeight) {
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inJustDecodeBounds = true;//只读边,不读内容
			BitmapFactory.decodeFile(picPath,newOpts);
			int width =newOpts.outWidth;
			int height =newOpts.outHeight;
			newOpts.inDither =false;
			newOpts.inPreferredConfig=Bitmap.Config.ARGB_8888; 
			newOpts.inSampleSize =1;
			// When the file's bounds could not be read they are zero, and zero requested sizes
			// would divide by zero; in either case the picture is decoded at full size.
			if(width!=0&&height!=0&&requstWidth!=0&&requestHeight!=0)
			{
				int widthSample =width /requstWidth;
				int heightSample =height /requestHeight;
				// Averages the two shrink factors. For a 1200x2200 file and the 300x550 request
				// both are 4, giving 4; for 600x550 they are 2 and 1, and (2+1)/2 gives 1.
				int sample =((widthSample +heightSample) /2);
				sample= (sample <=0) ?1: sample;
				newOpts.inSampleSize = sample;
			}
			newOpts.inJustDecodeBounds =false;
			return BitmapFactory.decodeFile(picPath,newOpts);
		}
	}	
	/** onStop let every picture go: they are loaded again when the viewer comes back. */
	@Override
	protected void onRestart() {
		super.onRestart();
		setimageview();
	}
	@Override
	protected void onStop() {
		if (currbitmap!=null) {
			currbitmap.recycle();
		}
		currbitmap=null;
		if (probitmap!=null) {
			probitmap.recycle();
		}
		probitmap=null;
		if (nextbitmap!=null) {
			nextbitmap.recycle();
		}
		System.gc();
		nextbitmap=null;
		// The views drop their references to the bitmaps just recycled above.
		img.setImageBitmap(null);
		img2.setImageBitmap(null);
		img3.setImageBitmap(null);
		super.onStop();
	}
}
