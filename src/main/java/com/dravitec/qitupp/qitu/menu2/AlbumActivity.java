package com.dravitec.qitupp.qitu.menu2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.ImageBucket;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.BitmapCache;
import com.dravitec.qitupp.qitu.tools.FileDoHelper;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Lists the app's own albums with their photo counts. A tap opens Album2layerActivity with that
 * album's images, where the picks go to Bimp.drr. Started for a result, it hands RESULT_OK back
 * when the pick is done; started plainly (MyPhotosActivity's import, with Bimp.folderid set), it
 * adds copies of the picked photos (in qt_photos/) to album Bimp.folderid.
 */
public class AlbumActivity extends Activity {
	public static final int PICK_RESULT = 1;
	ListView listView;
	List<ImageBucket> dataList;
	BitmapCache cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		//左上角的返回按钮
		LinearLayout backbutton = (LinearLayout) findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cache = new BitmapCache();
		SqliteHelper sql = new SqliteHelper(this);
		dataList = sql.getAllFolders();
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new FolderAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageBucket bucket = dataList.get(position);
				Intent intent = new Intent(AlbumActivity.this, Album2layerActivity.class);
				intent.putExtra("xiangcelujing", (Serializable) bucket.imageList);
				intent.putExtra("foldername", bucket.bucketName);
				startActivityForResult(intent, PICK_RESULT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_RESULT && resultCode == RESULT_OK) {
			//从相册导入: 选中的图片加入Bimp.folderid相册
			if (getCallingActivity() == null) {
				// each pick is copied into qt_photos/ (named by the time, as MyCameraActivity names
				// its photos, and the pick's number), so that each album owns its files
				SqliteHelper sql = new SqliteHelper(this);
				File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/qt_photos");
				dir.mkdirs();
				int i = 0;
				for (String path : Bimp.drr.values()) {
					File copy = new File(dir, System.currentTimeMillis() + "_" + i++ + ".jpg");
					FileDoHelper.copyFile(copy, new File(path));
					sql.insertoneimage(copy.getPath(), "", Bimp.folderid);
				}
			}
			setResult(RESULT_OK);
			finish();
		}
	}

	private class FolderAdapter extends BaseAdapter {
		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(AlbumActivity.this, R.layout.item_album, null);
			ImageBucket bucket = dataList.get(position);
			((TextView) convertView.findViewById(R.id.textView)).setText(bucket.bucketName);
			((TextView) convertView.findViewById(R.id.textView2)).setText("(" + bucket.count + ")");
			ImageView cover = (ImageView) convertView.findViewById(R.id.imageView);
			cover.setImageBitmap(null);
			if (bucket.count > 0) {
				String path = bucket.imageList.get(0).imagePath;
				cover.setTag(path);
				cache.displayBmp(cover, bucket.imageList.get(0).thumbnailPath, path, BitmapCache.tagcallback);
			}
			return convertView;
		}
	}

}
