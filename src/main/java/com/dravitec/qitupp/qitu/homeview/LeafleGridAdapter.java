package com.dravitec.qitupp.qitu.homeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;

import java.util.List;

/**
 * The pages of a work as thumbnails in the work area's grid. A tap on a page sends the page row's
 * id to the screen's handler as the message's what; showxx turns the delete marks on and off, and
 * a tap on a mark hands the page row's id to the onpressxxListener.
 */
public class LeafleGridAdapter extends BaseAdapter {
	public List<OneWorksdata> dataList;
	private Context mContext;
	private Handler mHandler;
	private boolean showdel = false;
	private onpressxxListener mylistener;

	public interface onpressxxListener {
		public void onpressxx(int imageid);
	}

	public void setlistener(onpressxxListener listener) {
		mylistener = listener;
	}

	public LeafleGridAdapter(Context context, List<OneWorksdata> list, Handler handler) {
		mContext = context;
		dataList = list;
		mHandler = handler;
	}

	//显示或隐藏删除标记
	public void showxx() {
		showdel = !showdel;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_leaflegrid, parent, false);
		}
		final OneWorksdata one = dataList.get(position);
		ImageView page = (ImageView) convertView.findViewById(R.id.leaflepage);
		// The page file is read again each time, so a page the editor has just rendered anew shows
		// at once. A 720x1068 page is read at a quarter of its size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		Bitmap bm = BitmapFactory.decodeFile(one.bigimg, options);
		page.setImageBitmap(bm);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(one.myid);
			}
		});
		TextView del = (TextView) convertView.findViewById(R.id.leafledel);
		del.setVisibility(showdel ? View.VISIBLE : View.GONE);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mylistener != null) {
					mylistener.onpressxx(one.myid);
				}
			}
		});
		return convertView;
	}
}
