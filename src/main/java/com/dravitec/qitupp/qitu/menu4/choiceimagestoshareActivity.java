/*
 * Starts a fresh pick of one to fifteen images from the works that SqliteHelper.getzpimages
 * returns, shown in a grid through ImageGridAdapter. Bimp.drr is the shared record of picks. The
 * grid's count callback reloads the Selectedimagesview strip from it. A removal in the strip is
 * written back into each item's isSelected before the grid redraws.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu2.ImageGridAdapter;
import com.dravitec.qitupp.qitu.menu3.Selectedimagesview;
import com.dravitec.qitupp.qitu.mydata.ImageItem;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Picks work images (getzpimages) to share: the picks go to Bimp.drr, the strip shows them, and
 * its button opens ShareMaltyImages with them as "qzzzimage".
 */
public class choiceimagestoshareActivity extends Activity {
	private Selectedimagesview myselect;
	private List<ImageItem> dataList;
	private ImageGridAdapter adapter;
	/**
	 * Message 0 is the only one handled; it reports Bimp.maxnum, so the toast says 15 here.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(choiceimagestoshareActivity.this,
						"最多选择" + Integer.toString(Bimp.maxnum) + "张图片",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a new pick: none of an earlier one is kept
		Bimp.resetvalue();
		// These shared limits are set after resetvalue. The finish check below reads the minimum
		// (1), and the limit toast reports the maximum (15).
		Bimp.minnum = 1;
		Bimp.maxnum = 15;
		setContentView(R.layout.activity_image_grid);
		LinearLayout backbutton = (LinearLayout) findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView nametext = (TextView) findViewById(R.id.textView3);
		nametext.setText("选择要分享的图片");
		dataList = new SqliteHelper(this).getzpimages();
		myselect = (Selectedimagesview) findViewById(R.id.myselect);
		myselect.setlistener(new Selectedimagesview.clickselectfinish() {
			@Override
			public void onclickselectedfinish(int num) {
				// num 0 is taken as the finish press. With fewer than minnum picks, for example
				// none, a toast asks for more and the screen stays.
				if (num == 0) {
					if (Bimp.drr.size() < Bimp.minnum) {
						Toast.makeText(choiceimagestoshareActivity.this, "至少需要选择" + String.valueOf(Bimp.minnum) + "张哦", Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(choiceimagestoshareActivity.this, ShareMaltyImages.class);
						// The picks are copied into a LinkedHashMap, which is Serializable for the
						// extra and keeps the source map's iteration order. Later changes to
						// Bimp.drr do not reach the copy.
						intent.putExtra("qzzzimage", new LinkedHashMap<String, String>(Bimp.drr));
						startActivity(intent);
						finish();
					}
				} else {
					// a pick taken off in the strip: the grid shows it unpicked
					for (ImageItem oneitem : dataList) {
						// Each item is matched by its image path, the key used in Bimp.drr here,
						// so only items still in the map stay marked.
						oneitem.isSelected = Bimp.drr.containsKey(oneitem.imagePath);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(this, dataList, mHandler);
		gridView.setAdapter(adapter);
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListen(int count) {
				myselect.reloadimages();
			}
		});
	}
}
