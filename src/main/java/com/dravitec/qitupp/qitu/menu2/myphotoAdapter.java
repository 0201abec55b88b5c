/*
 * Backs a photo grid with one cell per ImageItem in the list. Each cell loads its picture through
 * the adapter's own BitmapCache and has a delete mark. The mark's visibility follows one flag that
 * every cell shares. reloaddata swaps the list and showxx sets the flag; both then ask the grid to
 * redraw, so every visible cell is rebuilt through getView.
 */
package com.dravitec.qitupp.qitu.menu2;

import android.app.Activity;
import android.os.Handler;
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
 * Grid of one album's photos. After showxx each photo shows a delete mark, whose tap hands the
 * photo's database id to onpressxxListener.
 */
public class myphotoAdapter extends BaseAdapter {
	Activity act;
	List<ImageItem> dataList;
	BitmapCache cache;
	/**
	 * Only showxx sets this, and nothing here clears it, so once shown the marks stay visible for
	 * the adapter's life.
	 */
	private boolean isshowxx = false;
	private onpressxxListener mylistener;

	public interface onpressxxListener {
		public void onpressxx(int imageid);
	}

	public void setlistener(onpressxxListener ls) {
		mylistener = ls;
	}

	public myphotoAdapter(Activity act, List<ImageItem> list, Handler mHandler) {
		this.act = act;
		dataList = list;
		cache = new BitmapCache();
	}

	public void reloaddata(List<ImageItem> list) {
		dataList = list;
		notifyDataSetChanged();
	}

	//显示删除标记
	public void showxx() {
		isshowxx = true;
		notifyDataSetChanged();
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
		// The position doubles as the id, so ids shift whenever reloaddata changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused as they come, so every view below is set again for each
		// position, and the click listener from the cell's earlier item is replaced.
		if (convertView == null)
			convertView = View.inflate(act, R.layout.item_myphoto, null);
		final ImageItem item = dataList.get(position);
		ImageView iv = (ImageView) convertView.findViewById(R.id.imageView);
		iv.setTag(item.imagePath);
		cache.displayBmp(iv, item.thumbnailPath, item.imagePath, BitmapCache.tagcallback);
		TextView xx = (TextView) convertView.findViewById(R.id.deletemark);
		xx.setVisibility(isshowxx ? View.VISIBLE : View.GONE);
		xx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mylistener != null)
					mylistener.onpressxx(Integer.parseInt(item.imageId));
			}
		});
		return convertView;
	}
}
