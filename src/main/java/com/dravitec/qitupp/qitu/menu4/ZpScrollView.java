/*
 * Lays out thumbnails of the `getzpimages` list in three columns inside a ScrollView, fifteen per
 * page, placing each item in the currently shortest column. The first layout pass posts a message
 * that loads the first page. After each finger lift the static handler waits for scrolling to
 * stop, loads the next page when the bottom is reached, then calls `checkVisibility`, which
 * reloads bitmaps for items near the viewport and clears the rest. Bitmaps arrive from
 * `BitmapCache` through `callback`, which checks the view's tag. A long press on any item toggles
 * delete buttons on all items.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.ImageItem;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.BitmapCache;

import java.util.ArrayList;
import java.util.List;

public class ZpScrollView extends ScrollView implements View.OnTouchListener {
	final String TAG = getClass().getSimpleName();
	/**
	 * Number of items each `loadMoreImages` call adds.
	 */
	public static final int PAGE_SIZE = 15;
	/**
	 * Next page to load; it advances even when no items were left to add.
	 */
	private int page = 0;
	private static int lastScrollY = -1;
	private List<Onezuopin> imageViewList = new ArrayList<Onezuopin>();
	private LinearLayout firstColumn, secondColumn, thirdColumn;
	/**
	 * Running pixel height of each column, used both to pick a column and as each item's top and
	 * bottom borders.
	 */
	private int firstColumnHeight, secondColumnHeight, thirdColumnHeight;
	private View scrollLayout;
	private static int scrollViewHeight;
	/**
	 * After a finger lift, this polls the scroll position every 5 ms until two readings match,
	 * meaning the fling has stopped. The static fields are shared by every instance; the
	 * content view is each instance's own.
	 */
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ZpScrollView myScrollView = (ZpScrollView) msg.obj;
			int scrollY = myScrollView.getScrollY();
			if (scrollY == lastScrollY) {
				// The bottom is reached when the visible height plus the scroll offset covers the
				// whole content height.
				if (scrollViewHeight + scrollY >= myScrollView.scrollLayout.getHeight()) {
					myScrollView.loadMoreImages();// 加载更多
				}
				myScrollView.checkVisibility();
			} else {
				lastScrollY = scrollY;
				Message message = new Message();
				message.obj = myScrollView;
				// The reading is still changing, so scrolling is in progress; check again 5 ms
				// later.
				handler.sendMessageDelayed(message, 5);
			}
		}
	};

	public void reloaddata() {
		// `firstColumn` is set only in `onLayout`, so before the first layout both reset methods
		// do nothing.
		if (firstColumn!=null) {
			firstColumnHeight = 0;
			secondColumnHeight = 0;
			thirdColumnHeight = 0;
			firstColumn.removeAllViews();
			secondColumn.removeAllViews();
			thirdColumn.removeAllViews();
			imageViewList.clear();
			dataList.clear();
			page = 0;
			// Because `page` is 0 again, this call queries the database afresh.
			loadMoreImages();
		}
	}
	public void clearall() {
		for (int i = 0; i < imageViewList.size(); i++) {
			Onezuopin imageView = imageViewList.get(i);
			// Bitmaps are cleared before the views are removed; unlike `reloaddata`, no page is
			// loaded afterwards.
			imageView.setImageBitmap(null);
		}
		if (firstColumn!=null) {
			firstColumnHeight = 0;
			secondColumnHeight = 0;
			thirdColumnHeight = 0;
			firstColumn.removeAllViews();
			secondColumn.removeAllViews();
			thirdColumn.removeAllViews();
			imageViewList.clear();
			dataList.clear();
			page = 0;
		}
	}

	private int columnWidth;

	private boolean loadOnce;

	public ZpScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		mycontext = context;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// `loadOnce` limits this setup to the first layout that reports a change.
		if (changed && !loadOnce) {
			scrollViewHeight = getHeight();
			scrollLayout = getChildAt(0);
			firstColumn = (LinearLayout) findViewById(R.id.first_column);
			secondColumn = (LinearLayout) findViewById(R.id.second_column);
			thirdColumn = (LinearLayout) findViewById(R.id.third_column);
			columnWidth = firstColumn.getWidth();
			loadOnce = true;
			Message message = new Message();
			message.what = 1;
			// Posting to the handler runs the first load after this layout pass rather than inside
			// it.
			mHandler.sendMessage(message);
		}
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Example: at density 2.0, 10 dp gives 20.5, truncated to 20 px.
		return (int) (dpValue * scale + 0.5f);// 四舍五入取整
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Example: at density 2.0, 15 px gives 7.5 + 0.5 = 8 dp.
		return (int) (pxValue / scale + 0.5f);
	}
	//处理加载更多图片的消息
	public Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				loadMoreImages();
				break;
			}

			super.handleMessage(msg);
		}
	};

	BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				// The tag is the image path set in `loadMoreImages`; a bitmap whose path no longer
				// matches the view's tag is not shown but recycled.
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "callback, bmp not match");
					bitmap.recycle();
				}
			} else {
				Log.e(TAG, "callback, bmp null");
			}
		}
	};
	private BitmapCache cache = new BitmapCache();
	private List<ImageItem> dataList;// 所有图片数据
	private SqliteHelper tpsql;// 数据库
	private Context mycontext;// 本页面的上下文
	Boolean showdelbutton = false;

	public void loadMoreImages() {
		if (page==0) {
			if(tpsql==null){
				tpsql=new SqliteHelper(mycontext);
			}
			dataList = tpsql.getzpimages();
			// On the first page the hint image `imageView5` in the parent view is hidden when
			// images exist and shown when the list is empty.
			if (dataList.size()>0) {
				View vv=(View) this.getParent();
				ImageView tishi=(ImageView) vv.findViewById(R.id.imageView5);
				tishi.setVisibility(View.GONE);
			}else{
				View vv=(View) this.getParent();
				ImageView tishi=(ImageView) vv.findViewById(R.id.imageView5);
				tishi.setVisibility(View.VISIBLE);
			}
		}
		// Example with 40 images: page 0 covers indexes 0 to 14, page 1 covers 15 to 29, and page
		// 2 covers 30 to 39 (endIndex capped at 40). Page 3 starts at 45 and adds nothing.
		int startIndex = page * PAGE_SIZE;
		if (startIndex < dataList.size()) {// 没有越界
			int endIndex = page * PAGE_SIZE + PAGE_SIZE;// 本次最大下标，+1
			if (endIndex > dataList.size()) {
				endIndex = dataList.size();
			}
			Toast.makeText(getContext(), "正在加载...", Toast.LENGTH_SHORT).show();// 提示

			for (int i = startIndex; i < endIndex; i++) {
				ImageItem item = dataList.get(i);
				final Onezuopin onezuopin = new Onezuopin(getContext());
				onezuopin.myid=item.imageId;
				
				// The height is 1.48 times the column width; a 200 px column gives 296 px.
				int tpheight = (int) (columnWidth * 1.48); // 封面讲义的宽度与高度
															// 37.2:55

				onezuopin.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, tpheight));
				LinearLayout column = findColumnToAdd(onezuopin, tpheight);// 插入方式
				column.addView(onezuopin);
				imageViewList.add(onezuopin);
				onezuopin.setlistener(new Onezuopin.onlongclickListener() {
					@Override
					public void onlongclick(Boolean show) {
						ZpScrollView.this.doshowdelbutton();
					}
				});
				
				// An `emptyimage` value of 1 marks an item whose fade-in has not yet played;
				// `showshowimage` plays it once and sets 0.
				onezuopin.setTag(R.string.emptyimage, 1);
				if (showdelbutton) {
					onezuopin.deletebutton.setVisibility(View.VISIBLE);
				}
				ImageView img=(ImageView)onezuopin.findViewById(R.id.imageView);
				// The path stored as the tag serves both the callback's match check and later
				// reloads in `checkVisibility`.
				img.setTag(item.imagePath);
				cache.displayBmp(img, item.thumbnailPath,item.imagePath, callback);
				
			}
		}
		page++;
	}
	public void doshowdelbutton() {
		// Turning the buttons off hides them and then rebuilds the whole grid from the database;
		// turning them on only shows them.
		if (showdelbutton) {
			showdelbutton=!showdelbutton;
			for (int i = 0; i < imageViewList.size(); i++) {
				Onezuopin imageView = imageViewList.get(i);
				imageView.deletebutton.setVisibility(View.GONE);
			}
			reloaddata();
		}else {
			showdelbutton=!showdelbutton;
			for (int i = 0; i < imageViewList.size(); i++) {
				Onezuopin imageView = imageViewList.get(i);
				imageView.deletebutton.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * 监听图片滚动，来判断是否加载图片，显示出来
	 */
	public void checkVisibility() {
		for (int i = 0; i < imageViewList.size(); i++) {
			Onezuopin imageView = imageViewList.get(i);
			int borderTop = (Integer) imageView.getTag(R.string.border_top);
			int borderBottom = (Integer) imageView.getTag(R.string.border_bottom);
			// Keeps items from one screen above to two screens below the viewport. Example: with
			// height 800 and scrollY 1000, items with bottom > 200 and top < 2600 are reloaded.
			if (borderBottom > getScrollY() - scrollViewHeight * 1 && borderTop < getScrollY() + scrollViewHeight * 2) {
				ImageView img=(ImageView)imageView.findViewById(R.id.imageView);
				String imageUrl=(String) img.getTag();
				cache.displayBmp(img, null,imageUrl, callback);
			} else {
				// Items outside the window drop their bitmap, and the flag reset lets the fade-in
				// play again when they come back.
				imageView.setImageBitmap(null);// 回收
				imageView.setTag(R.string.emptyimage, 1);
			}
		}
	}
	public void showshowimage(Onezuopin imageView){
		if((Integer)imageView.getTag(R.string.emptyimage)==1){//之前没有图片，并且可见的时候
			imageView.setTag(R.string.emptyimage, 0);
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.imageshowan);
			ImageView img=(ImageView)imageView.findViewById(R.id.imageView);
			img.startAnimation(animation);
		}
	}
	/**
	 * 插入方式
	 */
	private LinearLayout findColumnToAdd(Onezuopin imageView, int imageHeight) {
		LinearLayout c;
		// Ties go to the leftmost column. Example: heights 296, 0, 0 choose the second column;
		// all-equal heights choose the first.
		if (firstColumnHeight <= secondColumnHeight) {
			if (firstColumnHeight <= thirdColumnHeight) {
				imageView.setTag(R.string.border_top, firstColumnHeight);
				firstColumnHeight += imageHeight;
				imageView.setTag(R.string.border_bottom, firstColumnHeight);
				c = firstColumn;
			} else {
				imageView.setTag(R.string.border_top, thirdColumnHeight);
				thirdColumnHeight += imageHeight;
				imageView.setTag(R.string.border_bottom, thirdColumnHeight);
				c = thirdColumn;
			}
		} else {
			if (secondColumnHeight <= thirdColumnHeight) {
				imageView.setTag(R.string.border_top, secondColumnHeight);
				secondColumnHeight += imageHeight;
				imageView.setTag(R.string.border_bottom, secondColumnHeight);
				c = secondColumn;
			} else {
				imageView.setTag(R.string.border_top, thirdColumnHeight);
				thirdColumnHeight += imageHeight;
				imageView.setTag(R.string.border_bottom, thirdColumnHeight);
				c = thirdColumn;
			}
		}
		return c;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Message message = new Message();
			message.obj = this;
			handler.sendMessageDelayed(message, 5);
		}
		// Returning false leaves the touch to the ScrollView, so scrolling still works.
		return false;
	}
}
