/*
 * A grid that lets the user pick images from one album, kept in the shared Bimp.drr map. The pick
 * state lives in two places: each ImageItem's isSelected flag for the check mark, and Bimp.drr for
 * the screens that follow. Each tap updates both together. The limit is Bimp.maxnum, which a
 * caller sets before opening the album, as LeafleGridAdapter's add mark does.
 */
package com.dravitec.qitupp.qitu.menu2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.ImageItem;
import com.dravitec.qitupp.qitu.tools.BitmapCache;

import java.util.List;

/**
 * Grid of one album's images. A tap picks or unpicks the image in Bimp.drr (its path as key and
 * value); a pick past Bimp.maxnum sends message 0 to the handler instead. TextCallback hears the
 * number of picks after each change.
 */
public class ImageGridAdapter extends BaseAdapter {
	private TextCallback textcallback = null;
	Activity act;
	List<ImageItem> dataList;
	BitmapCache cache;
	private Handler mHandler;

	public static interface TextCallback {
		public void onListen(int count);
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler) {
		this.act = act;
		dataList = list;
		cache = new BitmapCache();
		this.mHandler = mHandler;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		private ImageView iv;
		private TextView selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Holder caches a cell's two views in the cell's tag, so a recycled cell skips
		// findViewById.
		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(act, R.layout.item_image_grid, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.image);
			holder.selected = (TextView) convertView.findViewById(R.id.isselected);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ImageItem item = dataList.get(position);
		// The path goes into the tag before displayBmp, so the callback can tell whether the cell
		// still shows this image.
		holder.iv.setTag(item.imagePath);
		cache.displayBmp(holder.iv, item.thumbnailPath, item.imagePath, BitmapCache.tagcallback);
		holder.selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
		holder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String path = item.imagePath;
				// With maxnum 15 and 15 picks, tapping a picked image removes it (14 left), while
				// tapping an unpicked one only sends message 0. Nothing changes, and the return
				// skips the count callback.
				if (item.isSelected) {
					item.isSelected = false;
					Bimp.drr.remove(path);
				} else if (Bimp.drr.size() < Bimp.maxnum) {
					item.isSelected = true;
					Bimp.drr.put(path, path);
				} else {
					//最多只能选择maxnum张
					Message.obtain(mHandler, 0).sendToTarget();
					return;
				}
				// Only this cell's mark is updated, with no notifyDataSetChanged, so the grid is
				// not rebound.
				holder.selected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
				if (textcallback != null)
					textcallback.onListen(Bimp.drr.size());
			}
		});
		return convertView;
	}
}
