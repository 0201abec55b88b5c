package com.dravitec.qitupp.qitu.homeview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.dravitec.qitupp.qitu.menu2.AlbumActivity;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;

import java.util.List;

/**
 * The pages of a work as thumbnails in the work area's grid. A tap on a page sends the page row's
 * id to the screen's handler as the message's what; showxx turns the delete marks on and off, and
 * a tap on a mark hands the page row's id to the onpressxxListener. In the JSON form (made with a
 * type) a tap sends what 1 with the page row's id and page number, the delete mark hands on the
 * page number and template entry too, and showxx(add, del) can show add marks instead.
 */
public class LeafleGridAdapter extends BaseAdapter {
	public List<OneWorksdata> dataList;
	private Context mContext;
	private Handler mHandler;
	private boolean showdel = false;
	private boolean isjson = false;
	private boolean showadd = false;
	private onpressxxListener mylistener;

	public interface onpressxxListener {
		public default void onpressxx(int imageid) {
		}

		//JSON作品：页id、页码和所用模版
		public default void onpressxx(int imageid, int pagenum, int usemodel) {
			onpressxx(imageid);
		}
	}

	public void setlistener(onpressxxListener listener) {
		mylistener = listener;
	}

	public LeafleGridAdapter(Context context, List<OneWorksdata> list, Handler handler) {
		mContext = context;
		dataList = list;
		mHandler = handler;
	}

	public LeafleGridAdapter(Context context, List<OneWorksdata> list, int type, Handler handler) {
		this(context, list, handler);
		isjson = true;
	}

	//JSON作品：显示或隐藏加页、删除标记
	public void showxx(boolean add, boolean del) {
		showadd = add;
		showdel = del;
		notifyDataSetChanged();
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
				if (isjson) {
					mHandler.obtainMessage(1, one.myid, one.pagenum).sendToTarget();
				} else {
					mHandler.sendEmptyMessage(one.myid);
				}
			}
		});
		TextView del = (TextView) convertView.findViewById(R.id.leafledel);
		del.setVisibility(showdel ? View.VISIBLE : View.GONE);
		del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mylistener != null) {
					mylistener.onpressxx(one.myid, one.pagenum, one.usemodel);
				}
			}
		});
		// The add mark opens the album; the screen adds pages from the pictures picked.
		TextView add = (TextView) convertView.findViewById(R.id.leafleadd);
		add.setVisibility(showadd ? View.VISIBLE : View.GONE);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bimp.minnum = 1;
				Bimp.maxnum = 15;
				((Activity) mContext).startActivityForResult(new Intent(mContext, AlbumActivity.class), 0);
			}
		});
		return convertView;
	}
}
