/*
 * Runs a two-column, paged list of model tiles for the menu in modelgroup. The first layout grabs
 * the columns and asks for page 1. After each finger lift, a handler polls until scrolling stops,
 * then asks for the next page at the bottom and updates tile images. Each tile goes to the shorter
 * column, and its top and bottom are kept as view tags. checkVisibility uses those tags to load
 * images near the visible area and drop images far from it. A flag keeps only one page request
 * running at a time.
 */
package com.dravitec.qitupp.qitu.homeview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;
import com.dravitec.qitupp.qitu.tools.QT_network;
import com.dravitec.qitupp.qitu.tools.elseclass;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-column list of the models of menu modelgroup, asked from the server PAGE_SIZE at a time.
 * Each model is an Onemodel tile added to the shortest column; tile images are loaded only near
 * the visible part.
 */
public class HomeScrollView extends ScrollView implements View.OnTouchListener {
	/**
	 * The number of models asked for in each request.
	 */
	public static final int PAGE_SIZE = 10;
	/**
	 * Set by the caller before reloaddata. Answers for a different group are ignored.
	 */
	public int modelgroup;
	/**
	 * The number of pages loaded so far; the next request asks for page + 1.
	 */
	private int page = 0;
	/**
	 * Set while a request is running, so extra calls to loadMoreImages return at once.
	 */
	private boolean loading = false;
	/**
	 * The last scroll position read; the handler compares each new reading with it to tell when
	 * scrolling has stopped.
	 */
	private int lastScrollY = -1;
	private ArrayList<Modeldata> dataList = new ArrayList<Modeldata>();
	private List<Onemodel> imageViewList = new ArrayList<Onemodel>();
	private LinearLayout firstColumn, secondColumn;
	private int firstColumnHeight, secondColumnHeight;
	private int columnWidth;
	private boolean loadOnce;
	private QT_network imageLoader = new QT_network();
	private clickonemodelListener mylistener;

	public interface clickonemodelListener {
		public void onclickonemodel(ArrayList<Modeldata> array, int index);
	}

	public void setlistener(clickonemodelListener ls) {
		mylistener = ls;
	}

	/**
	 * After a finger lift, polls the scroll position every 5 ms until two readings match, then loads
	 * the next page at the bottom and the images near the visible part.
	 */
	private Handler handler = new Handler() {
		// If the scroll position has not moved for 5 ms, scrolling has stopped. Otherwise the
		// position is stored and the handler checks again.
		public void handleMessage(Message msg) {
			int scrollY = getScrollY();
			if (scrollY == lastScrollY) {
				if (getHeight() + scrollY >= getChildAt(0).getHeight()) {
					loadMoreImages();// 加载更多
				}
				checkVisibility();
			} else {
				lastScrollY = scrollY;
				handler.sendEmptyMessageDelayed(0, 5);
			}
		}
	};

	public HomeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	/**
	 * Runs only on the first changed layout, because the column width is known only after layout.
	 * The load is posted so that it runs after this pass.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed && !loadOnce) {
			firstColumn = (LinearLayout) findViewById(R.id.first_column);
			secondColumn = (LinearLayout) findViewById(R.id.second_column);
			columnWidth = firstColumn.getWidth();
			loadOnce = true;
			post(new Runnable() {
				public void run() {
					loadMoreImages();
				}
			});
		}
	}

	/**
	 * Does nothing before the first layout. Otherwise it empties both columns and the lists and
	 * starts again from page 1. loading is reset so the new request can start even if an older one
	 * is still running.
	 */
	public void reloaddata() {
		if (firstColumn != null) {
			firstColumnHeight = 0;
			secondColumnHeight = 0;
			firstColumn.removeAllViews();
			secondColumn.removeAllViews();
			imageViewList.clear();
			dataList.clear();
			page = 0;
			loading = false;
			loadMoreImages();
		}
	}

	/**
	 * Lets go of the tile images; checkVisibility loads them again.
	 */
	public void clearall() {
		// Tag 1 marks a tile as having no image, so checkVisibility asks for it again.
		for (int i = 0; i < imageViewList.size(); i++) {
			Onemodel onemodel = imageViewList.get(i);
			onemodel.setImageBitmap(null);
			onemodel.setTag(R.string.emptyimage, 1);
		}
	}

	public void loadMoreImages() {
		if (loading)
			return;
		loading = true;
		final int group = modelgroup;
		String url = "models.php?modelgroup=" + group + "&page=" + (page + 1) + "&pagesize=" + PAGE_SIZE;
		// 企业模版：199999 列出用户所在企业的模版
		if (group == 199999)
			url += "&qyid=" + Bimp.userdata.qyid;
		// A request for group 199999 also sends the user's company id.
		QT_RestClient.get(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A page of a menu the user has already left is dropped.
				if (group != modelgroup)
					return;
				// loading is cleared before parsing, so a bad answer does not block later pages.
				loading = false;
				try {
					JSONArray models = response.getJSONArray("models");
					if (models.length() == 0)
						return;
					Toast.makeText(getContext(), "正在加载...", Toast.LENGTH_SHORT).show();// 提示
					for (int i = 0; i < models.length(); i++) {
						addmodel(Modeldata.fromJson(models.getJSONObject(i)));
					}
				} catch (JSONException e) {
				}
				// Also runs after a parse error, so that page is skipped.
				page++;
				checkVisibility();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (group == modelgroup)
					loading = false;
			}
		});
	}

	/**
	 * The tile keeps its index in dataList, which is passed to the click listener along with the
	 * whole list.
	 */
	private void addmodel(Modeldata item) {
		final int index = dataList.size();
		dataList.add(item);
		Onemodel onemodel = new Onemodel(getContext());
		onemodel.setmodelmydata(item);
		// 图片宽高 37.2:55，再加名称和价格两行
		int tpheight = (int) (columnWidth * 1.48) + elseclass.dip2px(getContext(), 40);
		onemodel.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, tpheight));
		findColumnToAdd(onemodel, tpheight).addView(onemodel);
		imageViewList.add(onemodel);
		// Tag 1 means no image has been requested yet; checkVisibility fills it in.
		onemodel.setTag(R.string.emptyimage, 1);
		onemodel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mylistener != null)
					mylistener.onclickonemodel(dataList, index);
			}
		});
	}

	/**
	 * 监听图片滚动，来判断是否加载图片，显示出来
	 */
	public void checkVisibility() {
		// Keeps images for tiles from one screen above to two screens below. With scrollY 1000 and
		// height 800, tiles with a bottom above 200 and a top below 2600 keep theirs.
		for (int i = 0; i < imageViewList.size(); i++) {
			final Onemodel onemodel = imageViewList.get(i);
			int borderTop = (Integer) onemodel.getTag(R.string.border_top);
			int borderBottom = (Integer) onemodel.getTag(R.string.border_bottom);
			if (borderBottom > getScrollY() - getHeight() && borderTop < getScrollY() + getHeight() * 2) {
				if ((Integer) onemodel.getTag(R.string.emptyimage) == 1) {
					// Set to 0 before loading so the tile is not asked for twice. The callback
					// then draws only if the tile has not been cleared in the meantime.
					onemodel.setTag(R.string.emptyimage, 0);
					Drawable cacheImage = imageLoader.loadDrawable(onemodel.mydata.getMyurl(), new QT_network.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable) {
							if (imageDrawable != null && (Integer) onemodel.getTag(R.string.emptyimage) == 0)
								onemodel.setImageBitmap(((BitmapDrawable) imageDrawable).getBitmap());
						}
					});
					if (cacheImage != null)
						onemodel.setImageBitmap(((BitmapDrawable) cacheImage).getBitmap());
				}
			} else {
				onemodel.setImageBitmap(null);// 回收
				onemodel.setTag(R.string.emptyimage, 1);
			}
		}
	}

	/**
	 * 插入方式
	 */
	private LinearLayout findColumnToAdd(Onemodel onemodel, int imageHeight) {
		// A tie goes to the first column. The border tags are y offsets within the column, which
		// checkVisibility compares with the scroll position.
		if (firstColumnHeight <= secondColumnHeight) {
			onemodel.setTag(R.string.border_top, firstColumnHeight);
			firstColumnHeight += imageHeight;
			onemodel.setTag(R.string.border_bottom, firstColumnHeight);
			return firstColumn;
		}
		onemodel.setTag(R.string.border_top, secondColumnHeight);
		secondColumnHeight += imageHeight;
		onemodel.setTag(R.string.border_bottom, secondColumnHeight);
		return secondColumn;
	}

	/**
	 * Returns false so the ScrollView still scrolls. Each finger lift starts the stop-polling in
	 * handler.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			handler.sendEmptyMessageDelayed(0, 5);
		}
		return false;
	}
}
