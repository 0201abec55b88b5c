/*
 * Shows the images of one album folder in a grid and lets the user add to or remove from the
 * shared selection kept in Bimp.drr, a map keyed by image path. The ImageItem list and folder name
 * arrive as intent extras. Each item's isSelected flag is set from Bimp.drr before initView builds
 * the adapter over that same list. The Selectedimagesview bar reports actions as a code: 0 tries
 * to finish with RESULT_OK, and 1 re-syncs the flags and redraws. The adapter's text callback
 * makes the bar reload its images on every selection change.
 */
package com.dravitec.qitupp.qitu.menu2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu3.Selectedimagesview;
import com.dravitec.qitupp.qitu.mydata.ImageItem;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.tools.Customprocessdialog;
import com.dravitec.qitupp.qitu.tools.QT_network;

import java.util.List;

public class Album2layerActivity extends Activity {
	private Selectedimagesview myselect;
	GridView gridView;
	List<ImageItem> dataList;
	ImageGridAdapter adapter;// 自定义的适配器
	// 一个专门负责提示用户 "最多只能选择xx张图片的" 的handler
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(Album2layerActivity.this,
						"最多选择" + Integer.toString(Bimp.maxnum) + "张图片",
						Toast.LENGTH_LONG).show();
			default:
				break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		//左上角的返回按钮
		LinearLayout backbutton = (LinearLayout) findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//将标记为选中的图片的isSelected全部置为true
		dataList = (List<ImageItem>)getIntent().getSerializableExtra("xiangcelujing");
		// This loop only sets flags to true: items missing from Bimp.drr keep the isSelected value
		// they arrived with, whereas reloaddata also clears them.
		for(ImageItem oneitem:dataList)
		{
			String selectedValue = Bimp.drr.get(oneitem.imagePath);//得到是否选中
			if(selectedValue!=null)
				oneitem.isSelected=true;
		}
		String foldername = getIntent().getStringExtra("foldername");
		TextView nametext = (TextView) findViewById(R.id.textView3);
		nametext.setText(foldername);
		myselect = (Selectedimagesview) findViewById(R.id.myselect);
		myselect.setlistener(new Selectedimagesview.clickselectfinish() {
			@Override
			public void onclickselectedfinish(int num) {
				// Finishing needs Bimp.act_bool to be set. For example, with minnum 3 and two
				// entries in Bimp.drr, only the toast appears and the activity stays open.
				if(num==0&&Bimp.act_bool)
				{
					if(Bimp.drr.size() < Bimp.minnum){
						Toast.makeText(Album2layerActivity.this, "至少需要选择"+String.valueOf(Bimp.minnum)+"张哦", Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(Album2layerActivity.this, AlbumActivity.class);
						// The result intent carries no data; the chosen images stay in the shared
						// Bimp.drr.
						setResult(RESULT_OK,intent);
						finish();
					}

				}
				if(num==1)//刷新
				{
					reloaddata();
				}
			}
		});
		initView();
	}
	//下载模型压缩文件
	public void downloadmodel(int num)
	{
        // num is 1-based, so num 1 picks element 0 and must be between 1 and the list size. When
        // Bimp.dfmodels is empty, the call only loads the model list and returns without
        // downloading.
        if(Bimp.dfmodels.size()==0)  //这里可能花费一点时间
        {
            Bimp.loadModeldata();
        }
        else
        {
            final Customprocessdialog myprod = new Customprocessdialog(this, 165, 122, "下载中...");
            myprod.show();
            final Modeldata one = Bimp.dfmodels.get(num - 1);
            QT_network network = new QT_network();
            network.getZip(one.box, one.getId(), new QT_network.ZipCallback() {
                @Override
                public void zipLoaded(int myid) {
                    // The dialog is dismissed and the model is stored in Bimp.selectedmodel before
                    // the activity finishes with RESULT_OK.
                    myprod.dismiss();
                    Bimp.selectedmodel = one;
                    Intent intent = new Intent(Album2layerActivity.this, AlbumActivity.class);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

	}


	/**
	 * Unlike the loop in onCreate, this also clears flags, so images deselected through the bar
	 * show as unselected after notifyDataSetChanged.
	 */
	private void reloaddata(){
		for(ImageItem oneitem:dataList)
		{
			String selectedValue = Bimp.drr.get(oneitem.imagePath);//得到是否选中
			if(selectedValue!=null)
				oneitem.isSelected=true;
			else
				oneitem.isSelected = false;
		}
		adapter.notifyDataSetChanged();

	}

	//显示图片(一个模型)的布局
	private void initView() {
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(this,dataList, mHandler);
		gridView.setAdapter(adapter);
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListen(int count) {
				myselect.reloadimages();
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A tap here only forces the grid to redraw from the current isSelected values of
				// the items.
				adapter.notifyDataSetChanged();
			}

		});


	}


}
