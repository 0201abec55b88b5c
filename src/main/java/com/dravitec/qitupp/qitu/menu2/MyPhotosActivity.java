/*
 * Lists the images of one user folder, read from the local SQLite store, in a grid and lets the
 * user add or delete them. The folder id, name and an initial list come from intent extras. The
 * add button opens a popup that resets the shared Bimp state, points Bimp.folderid at this folder,
 * and opens either MyCameraActivity or AlbumActivity. Those screens are started without asking for
 * a result. onResume therefore re-reads the folder from SqliteHelper and hands the list to the
 * adapter, which is how images added there appear on return. A long press shows delete marks on
 * the items, and pressing one deletes that row by id and reloads the grid.
 */
package com.dravitec.qitupp.qitu.menu2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.ImageItem;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.mymenu.SelectPopupMenuWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyPhotosActivity extends Activity {
    /**
     * This is the request code that onActivityResult matches to treat a returned result as a new
     * photo for this folder.
     */
    public static final int  CAMERA_RESULT  = 8888;
    /**
     * The helper is created lazily, in whichever of onResume or the delete callback runs first,
     * and then shared by both.
     */
    private SqliteHelper tpsql;
    GridView gridView;
    List<ImageItem> dataList;
    myphotoAdapter adapter;// 自定义的适配器
    SelectPopupMenuWindow menuWindow;
    int myfolderid;
    ImageView shownew;
    private File mPhotoFile;
    String mPhotoPath;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //接收到拍照返回后存入数据库并刷新
        if(requestCode==CAMERA_RESULT && resultCode == RESULT_OK)
        {
            SqliteHelper tpsql = new SqliteHelper(MyPhotosActivity.this);
            // The image is stored with an empty second argument. The whole folder is then read
            // back so the grid reflects the stored rows, including the new one.
            tpsql.insertoneimage(mPhotoPath,"",myfolderid);
            dataList = tpsql.getfolderimages(myfolderid);
            adapter.reloaddata(dataList);
        }
    }
    /**
     * The adapter receives this handler, but every message falls to default and is ignored.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myphotos2);
        ImageView addbutton = (ImageView) findViewById(R.id.imageView2);
        addbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "new" hint image is hidden as soon as the add button is pressed, whatever
                // option is chosen next.
                shownew.setVisibility(View.GONE);
                List<String> buttons=new ArrayList<>();
                buttons.add("拍照");
                buttons.add("从相册导入");
                buttons.add(getString(R.string.cancel));
                menuWindow=new SelectPopupMenuWindow(MyPhotosActivity.this,buttons,new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        menuWindow.dismiss(); //关闭弹出框
                        // The tag stored under key R.string.popbutton is the button's index in the
                        // buttons list: 0 takes a photo, 1 imports from the album, and 2 (cancel)
                        // falls to default, so the popup is only dismissed.
                        int tag = (int) v.getTag(R.string.popbutton); //得到按钮标签
                        switch (tag){
                            case 0:
                                //拍照
                                Bimp.resetvalue();
                                Bimp.folderid = myfolderid;
                                Intent imageintent= new Intent(MyPhotosActivity.this,MyCameraActivity.class);
                                startActivity(imageintent);
                                break;
                            case 1:
                                Bimp.resetvalue();
                                Bimp.folderid = myfolderid;
                                Intent albumintent= new Intent(MyPhotosActivity.this,AlbumActivity.class);
                                startActivity(albumintent);      //进入相册的时候  考虑下如果已经有图片被选中着怎么办   selectedimage设置一下

                                break;
                            default:
                                break;
                        }
                    }
                });
                menuWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        //左上角的返回按钮
        LinearLayout backbutton = (LinearLayout) findViewById(R.id.mback);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // This list only fills the adapter at first and decides the hint's visibility; onResume
        // replaces it with rows from the database. A missing folderid extra defaults to 0.
        dataList = (List<ImageItem>)getIntent().getSerializableExtra("xiangcelujing");
        myfolderid = getIntent().getIntExtra("folderid",0);
        String foldername = getIntent().getStringExtra("foldername");
        TextView nametext = (TextView) findViewById(R.id.textView3);
        nametext.setText(foldername);
        shownew = (ImageView) findViewById(R.id.imageView3);
        // The hint image stays visible only for an empty folder; a list of 3 items hides it.
        if(dataList.size()>0)
            shownew.setVisibility(View.GONE);
        initview();
    }

    //显示图片(一个模型)的布局
    private void initview() {
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new myphotoAdapter(this,dataList,mHandler);
        gridView.setAdapter(adapter);
        adapter.setlistener(new myphotoAdapter.onpressxxListener() {
            @Override
            public void onpressxx(int imageid) {
                // If onResume has not yet created the helper, it is created here; the row is then
                // deleted by its image id and the folder is reloaded so the grid drops it.
                if(tpsql == null)
                    tpsql = new SqliteHelper(MyPhotosActivity.this);
                tpsql.deleteoneimage(imageid);
                Toast.makeText(MyPhotosActivity.this,"成功删除了！",Toast.LENGTH_LONG).show();
                dataList = tpsql.getfolderimages(myfolderid);
                adapter.reloaddata(dataList);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.showxx();
                // Returning false reports the long press as not consumed, after the adapter has
                // been told to show its delete marks.
                return false;
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // onResume always runs after onCreate, so adapter already exists here; the folder is read
        // fresh on every return to this screen.
        if(tpsql == null)
            tpsql = new SqliteHelper(MyPhotosActivity.this);
        dataList = tpsql.getfolderimages(myfolderid);
        adapter.reloaddata(dataList);
    }
}
