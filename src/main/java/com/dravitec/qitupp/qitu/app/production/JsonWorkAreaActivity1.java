/*
 * Builds and edits a multi-page work from a template folder on external storage and the images
 * picked into Bimp.drr, storing each page through SqliteHelper and showing the pages in a
 * draggable grid. A new work starts by opening AlbumActivity. Its RESULT_OK posts the runnable,
 * which reads the template with readJsonObejct, inserts the work row and builds the cover page.
 * addcontentimg then starts one page build per finished callback until too few images are left. An
 * existing work (extra "zp") is loaded from the database and goes straight to initGridView. Share
 * and preview upload the work once and reuse the stored shareurl until an edit clears it, while
 * Bimp static fields carry state to and from other screens.
 */
package com.dravitec.qitupp.qitu.app.production;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.homeview.LeafleGridAdapter;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.menu2.AlbumActivity;
import com.dravitec.qitupp.qitu.menu3.ShareImageActivity;
import com.dravitec.qitupp.qitu.menu4.SelectMusic;
import com.dravitec.qitupp.qitu.tools.qtwebbrowser;
import com.dravitec.qitupp.qitu.mydata.Active;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.Clips;
import com.dravitec.qitupp.qitu.mydata.Jsonzpimg;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mydata.ModelsData;
import com.dravitec.qitupp.qitu.mydata.MyBackground;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;
import com.dravitec.qitupp.qitu.mydata.Worksdata;
import com.dravitec.qitupp.qitu.tools.FileDoHelper;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;
import com.dravitec.qitupp.qitu.tools.MySharedPreference;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.Customprocessdialog;
import com.dravitec.qitupp.qitu.tools.DragGridView;
import com.dravitec.qitupp.qitu.tools.UploadShareprocessdialog;

import org.apache.http.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen holds at most one Worksdata in newworks. While it is null, no work exists yet: the
 * toolbar buttons only show a toast, and back and save reach that toast through savezp.
 */
public class JsonWorkAreaActivity1 extends ActBase {
    public final String TAG = "JsonWorkAreaActivity";

    /**
     * Progress dialog for page building. onActivityResult creates it before posting the runnable,
     * and initGridView creates it when a stored work is opened, so the runnable and the page
     * callbacks use it without a null check.
     */
    private Customprocessdialog myprod;
    //网格显示
    private DragGridView gridView;
    /**
     * Built once in initGridView over the works list; later reloads swap its dataList instead of
     * creating a new adapter.
     */
    LeafleGridAdapter adapter;
    /**
     * Pages of the current work as returned by sql.getoneworks, in grid order; changeJson reorders
     * this list in place.
     */
    List<OneWorksdata> works;
    private Worksdata newworks;
    /**
     * Image ids of the work, kept aligned by position with works so that a drag moves a page and
     * its image id together.
     */
    List<Integer> imgIdList;
    /**
     * Template chosen on the previous screen. It is set only for a new work, from the "modeldata"
     * extra, and stays null when a stored work is opened.
     */
    public Modeldata modeldata;

    /**
     * Count of picked images when the screen object is built; the runnable refreshes it from
     * Bimp.drr before each build.
     */
    private int length = Bimp.drr.size();

    private String sharetitle;
    private String sharetext;
    /**
     * Template id handed to startCountService. For a new work it is modeldata's id; for a stored
     * work it is the "usemodel" extra.
     */
    private int useModel;
    private LinearLayout rootLayout;

    /**
     * Grid modes toggled by the add and delete buttons. Each button toggles its mode only while
     * the other mode is off, so both are never on together.
     */
    boolean isAddPage;
    boolean isDelPage;

    /**
     * Content-template counter. The next content page uses entry ((index-1) % (size-2)) + 1 of the
     * template list, which cycles over every entry except the first and last.
     */
    private int index;
    /**
     * 1 when MySharedPreference.getType returns a positive value for the template, otherwise 0. It
     * is passed to the grid adapter and to both upload dialogs.
     */
    private int type;

    private List<Integer> usemodelList = new ArrayList<>();
    private List<ModelsData> modelList = new ArrayList<>();

    /**
     * Filled from getusermessage's response and copied into every upload dialog. They stay empty
     * if there is no user, if the request fails, or if it has not returned yet.
     */
    String weburl = "";
    String hotphone = "";

    /**
     * Seconds since the epoch when the latest new work was created on this screen. It is static,
     * so other classes can read it without an instance.
     */
    public static double createtime;
    private ImageButton musicbutton;
    /**
     * Value of the "iurl" extra; savezp writes it into the work.
     */
    private String myUrl;

    /**
     * Cover of the work. It is set to the cover page's bigimg when that page is built, and again
     * by initGridView from the first listed page. It is sent to ShareImageActivity and saved by
     * savezp.
     */
    private String coverimg;
    //合并进度条
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    newworks.shareurl = "";
                    Intent intent = new Intent(JsonWorkAreaActivity1.this,JsonPhotoEditorActivity.class);
                    intent.putExtra("photoid",msg.arg1);
                    intent.putExtra("pagenum",msg.arg2);
                    intent.putExtra("myId",newworks.myid);
                    intent.putExtra("modelid",newworks.usemodel);
                    startActivity(intent);

                    break;
                case 2:
                    myprod.setProcess(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Page counters in units of mask clips: each template entry yields one page holding as many
     * images as it has masks (maskSize). havepages is the number of picked images not yet placed,
     * and sum is the number already placed, which drives the progress value.
     */
    int countpages = 0;//all pages
    int firstpages = 0;
    int contentpages = 0;//content
    int lastpages = 0;
    int havepages = 0;//need make occur pages
    int sum = 0;
    int progress = 0; //进度条
    /**
     * Posted from onActivityResult and run on the main thread. It shows the dialog at 0, then
     * either appends pages to the existing work or creates a new work.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            //更新进度
            if (! myprod.isShowing())myprod.show();
            myprod.setProcess(0);

            // Adding images to an existing work: every picked image is available for content
            // pages, and nextpagenum and index were already set by initGridView.
            if (newworks != null){
                int pagecount = Bimp.drr.size();
                length = Bimp.drr.size();
                havepages = pagecount;
                sum = 0;
                myprod.setProcess(10);
                Iterator<String> it2 = Bimp.drr.values().iterator();
                // The template is read by the work's stored template id. That id is valid both for
                // a work created on this screen and for one opened from the database, where
                // modeldata is null.
                List<ModelsData> mps = readJsonObejct(newworks.usemodel);
                // Null means the template could not be read or parsed; the build stops before any
                // page is added.
                if (mps == null) return;
                // With isadd true, no closing page and no Bimp.usemodel entries are added, and
                // progress stays within the 10–90 band.
                addcontentimg(mps,newworks.myid,it2,true);
            }else {
                int pagecount = Bimp.drr.size();
                length = Bimp.drr.size();
                havepages = pagecount;
                sum = 0;
                myprod.setProcess(10);
                Iterator<String> it2 = Bimp.drr.values().iterator();

                length = Bimp.drr.size();
                // The work row is inserted first so that its generated id (myid) names the image
                // folder and tags every page row.
                SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity1.this);
                newworks = new Worksdata();
                newworks.sharetitle = sharetitle;
                newworks.sharetext = sharetext;
                SimpleDateFormat format = new SimpleDateFormat(
                        "yyyy-MM-dd-HH:mm:ss");
                newworks.date = format.format(new Date());
                newworks.html5num = modeldata.html5num;
                // -1 marks a work that is not yet tied to a user; savezp later sets it to 0 or to
                // the logged-in user's id.
                newworks.userid = -1;
                newworks.usemodel = modeldata.getId();
                newworks.myid = sql.insertnewworksdata(newworks).intValue();

                int zpid = newworks.myid;


                JsonWorkAreaActivity1.createtime = System.currentTimeMillis()/1000;

                List<ModelsData> modelsDataList;
                modelsDataList = readJsonObejct(modeldata.getId());
                // When the template cannot be read, the work row inserted just above is removed so
                // that no empty work is left in the database.
                if (modelsDataList == null) {
                    sql.deleteworks(newworks.myid);
                    return;
                }
                modelList = modelsDataList;
                // Copies the template's files into the new work's folder before any page is built.
                copyModel(newworks.myid);
                // Sums mask clips per entry. Entry 0 is the cover, entry 1 seeds contentpages for
                // the first content page, and the last entry is the closing page. For example,
                // masks 1,3,2,1 give countpages 7, firstpages 1, contentpages 3 and lastpages 1.
                for (int i = 0; i < modelsDataList.size(); i++) {
                    ModelsData modelsData = modelsDataList.get(i);
                    if (modelsData.clips != null) {
                        countpages += modelsData.maskSize;
                        if (i == 0) {
                            firstpages = modelsData.maskSize;
                        }
                        if (i == 1) {
                            contentpages = modelsData.maskSize;
                        }
                        if (i == (modelsDataList.size() - 1)) {
                            lastpages = modelsData.maskSize;
                        }
                    }
                }
                ModelsData modelsData = modelsDataList.get(0);
                // The editor object is made with new and used only through its listener and
                // creadText; it is not started as a screen here.
                JsonPhotoEditorActivity photoEditor = new JsonPhotoEditorActivity();
                // The cover is page 0, so content pages are numbered from 1. The template counter
                // also starts at 1, which maps to entry 1.
                nextpagenum = 1;
                index = nextpagenum;
                // Runs when the cover is built. Images reserved for the cover and for the closing
                // page are excluded: 10 images with firstpages 1 and lastpages 1 leave havepages
                // 8. Progress 1/10 = 10% is then raised to the 51–57 band.
                photoEditor.setJsonlistener(new JsonPhotoEditorActivity.onmakeJsonfinishListener() {
                    @Override
                    public void onmakefinish(String imgsetting,String bigimg,String masksetting,String tietusetting,String back) {
                        int pagecount = Bimp.drr.size();
                        havepages = pagecount - firstpages - lastpages;
                        sum = firstpages;
                        progress = (int) ((float) sum / pagecount * 100);
                        if (progress > 57) {
                            progress = 57;
                        }else if (progress < 51){
                            progress = 51;
                        }
                        myprod.setProcess(progress);
                        // Cover row: page 0 using template entry 0. Its bigimg name also becomes
                        // the work's cover.
                        insertonework(0, newworks,0,imgsetting,bigimg);
                        coverimg = bigimg;
                        insertjsononework(newworks.myid,0,0,masksetting,tietusetting,back);
                        Bimp.usemodel.add(0);
                        // Content pages follow. The same iterator it2 is handed on to every later
                        // page build.
                        addcontentimg(modelsDataList, zpid, it2,false);
                    }
                });
                // Starts building the cover from entry 0. The rest of the work continues only
                // inside the listener above, so nothing after this call waits for it.
                photoEditor.creadText(modelsData, zpid, 0, it2);

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workarea);

        // On API levels above JELLY_BEAN_MR2, the root layout is padded at the top by stagebar
        // from ActBase and given a white background.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
            rootLayout.setPadding(0, stagebar, 0, 0);
            rootLayout.setBackgroundColor(Color.WHITE);
        }
        // Fetches weburl and hotphone in the background for later uploads.
        getusermessage();

        LinearLayout backbutton = (LinearLayout) findViewById(R.id.linearLayout5);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back saves the work, then closes the screen. With no work, savezp shows a toast
                // and the screen still closes.
                savezp();
                finish();
            }
        });

        //分享按钮
        ImageButton Sharebutton = (ImageButton) findViewById(R.id.imageButton2);
        Sharebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCountService(useModel,3);
                if (newworks != null){
                    // The Bimp share fields are cleared, then refilled with this work's template
                    // number, share texts and music id so that they describe this work.
                    Bimp.resetvalue();
                    SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity1.this);
                    sql.getoneworks(newworks.myid);
                    Bimp.modelid = newworks.html5num;
                    Bimp.sharetitle = newworks.sharetitle;
                    Bimp.sharetext = newworks.sharetext;
                    Bimp.musicid = newworks.musicid;
                    // A stored shareurl means the current state is already uploaded, so sharing
                    // goes straight to ShareImageActivity with the stored upload id. Photo edits,
                    // deletes, drags and music changes on this screen clear shareurl, which forces
                    // a new upload.
                    if (newworks.shareurl != null && newworks.shareurl.length() > 0) {
                        Intent intent = new Intent(JsonWorkAreaActivity1.this, ShareImageActivity.class);
                        intent.putExtra("url", Integer.toString(newworks.uploadimagesid));
                        intent.putExtra("imagename", coverimg);
                        intent.putExtra("sharetitle", newworks.sharetitle);
                        intent.putExtra("sharetext", newworks.sharetext);
                        intent.putExtra("worksid", newworks.myid);
                        intent.putExtra("uploadimagesid", newworks.uploadimagesid);
                        intent.putExtra("isJson", true);
                        intent.putExtra("iurl", newworks.iurl);
                        startActivity(intent);
                        Bimp.resetvalue();
                    } else {
                        // Otherwise the upload dialog runs with the music url, weburl and hotline.
                        // It also gets the previous upload id and the local id, each only when
                        // positive.
                        final UploadShareprocessdialog uploaddialog = new UploadShareprocessdialog(JsonWorkAreaActivity1.this,true,type);
                        uploaddialog.musicUrl = newworks.musicUrl;
                        uploaddialog.weburl = weburl;
                        uploaddialog.hotline = hotphone;
                        if (newworks.uploadimagesid > 0) uploaddialog.zpid = newworks.uploadimagesid;
                        if (newworks.myid > 0) uploaddialog.myZpid = newworks.myid;
                        uploaddialog.setlistener(new UploadShareprocessdialog.onuploadfinishListener() {
                            @Override
                            public void onuploadfinish(int id) {
                                // After the upload, the link is built from the qituweburl string
                                // plus "/h/" and the new id (id 42 gives the qituweburl string
                                // followed by /h/42). The link is then saved with the work so the
                                // next share skips the upload.
                                uploaddialog.dismiss();
                                Intent intent = new Intent(JsonWorkAreaActivity1.this, ShareImageActivity.class);
                                intent.putExtra("url", Integer.toString(id));
                                //分享URL
                                String shareurl = getString(R.string.qituweburl) + "/h/" + Integer.toString(id);
                                newworks.uploadimagesid = id;
                                newworks.shareurl = shareurl;
                                savezp();
                                intent.putExtra("imagename", coverimg);
                                intent.putExtra("sharetitle", newworks.sharetitle);
                                intent.putExtra("sharetext", newworks.sharetext);
                                intent.putExtra("worksid", newworks.myid);
                                intent.putExtra("uploadimagesid", newworks.uploadimagesid);
                                intent.putExtra("isJson", true);
                                intent.putExtra("iurl", newworks.iurl);
                                Bimp.resetvalue();
                                startActivity(intent);
                            }
                        });
                        uploaddialog.show();
                    }
                }else{
                    // Without a work there is nothing to share, so the user is asked to add images
                    // first.
                    Toast.makeText(JsonWorkAreaActivity1.this,"请先添加图片",Toast.LENGTH_LONG).show();
                }

            }
        });

        //传递预览

        TextView PreviewBtn = (TextView) findViewById(R.id.textView21);
        PreviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preview follows the same upload-once rule as share, but opens the link in
                // qtwebbrowser.
                if (newworks != null) {
                    Bimp.resetvalue();
                    SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity1.this);
                    sql.getoneworks(newworks.myid);
                    Bimp.modelid = newworks.html5num;
                    Bimp.sharetitle = newworks.sharetitle;
                    Bimp.sharetext = newworks.sharetext;
                    Bimp.musicid = newworks.musicid;

                    if (newworks.shareurl != null && newworks.shareurl.length() > 0) {
                        Intent intent = new Intent(JsonWorkAreaActivity1.this, qtwebbrowser.class);
                        intent.putExtra("web_url", newworks.shareurl);
                        intent.putExtra("title", "企图预览");
                        startActivity(intent);
                        Bimp.resetvalue();
                    } else {
                        final UploadShareprocessdialog uploaddialog = new UploadShareprocessdialog(JsonWorkAreaActivity1.this,true,type);
                        uploaddialog.musicUrl = newworks.musicUrl;
                        uploaddialog.hotline = hotphone;
                        uploaddialog.weburl = weburl;
                        if (newworks.uploadimagesid > 0) uploaddialog.zpid = newworks.uploadimagesid;
                        if (newworks.myid > 0) uploaddialog.myZpid = newworks.myid;
                        uploaddialog.setlistener(new UploadShareprocessdialog.onuploadfinishListener() {
                            @Override
                            public void onuploadfinish(int id) {
                                // The dialog shows 100% before it closes and the browser opens.
                                uploaddialog.process.setText("100%");
                                uploaddialog.dismiss();
                                Intent intent = new Intent(JsonWorkAreaActivity1.this, qtwebbrowser.class);
                                String shareurl = getString(R.string.qituweburl) + "/h/" + Integer.toString(id);
                                newworks.shareurl = shareurl;
                                newworks.uploadimagesid = id;
                                savezp();
                                intent.putExtra("web_url", shareurl);
                                intent.putExtra("title", "企图预览");
                                Bimp.resetvalue();
                                startActivity(intent);
                            }
                        });
                        uploaddialog.show();
                    }

                }else{
                    Toast.makeText(JsonWorkAreaActivity1.this,"请先添加图片",Toast.LENGTH_LONG).show();
                }

            }
        });

        //储存按钮
        ImageButton Savebutton = (ImageButton) findViewById(R.id.imageButton);
        Savebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save also sets Bimp.gotopage to 1 before closing. onResume closes this screen
                // whenever gotopage is not -1.
                savezp();
                Bimp.gotopage = 1;
                finish();
            }
        });

        //编辑方案按钮
        final ImageButton editbutton = (ImageButton) findViewById(R.id.imageButton4);
        editbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(newworks != null) {

                    // Delete mode toggles only while add mode is off. The adapter gets both flags,
                    // and the icon reflects the new state.
                    if (!isAddPage) {
                        isDelPage = !isDelPage;
                        adapter.showxx(isAddPage, isDelPage);
                        if (isDelPage) {
                            editbutton.setImageResource(R.drawable.zz_delpage2);
                        } else {
                            editbutton.setImageResource(R.drawable.zz_delpage1);
                        }
                    }
                }else{
                    Toast.makeText(JsonWorkAreaActivity1.this,"请先添加图片",Toast.LENGTH_LONG).show();
                }
            }
        });

        final ImageButton addimagebutton = (ImageButton) findViewById(R.id.imageButton3);
        addimagebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(newworks != null) {
                    // Mirror of the delete button: add mode toggles only while delete mode is off.
                    if (!isDelPage) {
                        isAddPage = !isAddPage;
                        adapter.showxx(isAddPage, isDelPage);
                        if (isAddPage) {
                            addimagebutton.setImageResource(R.drawable.zz_addpage2);
                        } else {
                            addimagebutton.setImageResource(R.drawable.zz_addpage);
                        }
                    }
                }else{
                    Toast.makeText(JsonWorkAreaActivity1.this,"请先添加图片",Toast.LENGTH_LONG).show();
                }

            }
        });

        //背景音乐
        musicbutton = (ImageButton) findViewById(R.id.imageButton5);
        musicbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newworks != null) {
                    // A music change alters the work, so the stored link is cleared. SelectMusic
                    // answers with result code 1, which onActivityResult handles.
                    newworks.shareurl = "";
                    Intent intent = new Intent(JsonWorkAreaActivity1.this, SelectMusic.class);
                    intent.putExtra("mid", newworks.musicid);
                    startActivityForResult(intent, 0);
                }else{
                    Toast.makeText(JsonWorkAreaActivity1.this,"请先添加图片",Toast.LENGTH_LONG).show();
                }
            }
        });

        //读取预览情况====================================================================
        int zpid = getIntent().getIntExtra("zp", 0);
        int usemodel = getIntent().getIntExtra("usemodel", 0);
        myUrl = getIntent().getStringExtra("iurl");
        if (zpid > 0) {
            useModel = usemodel;
            SqliteHelper sql = new SqliteHelper(this);
            // Reads the work row, then calls getImgFromZpid for the same id before the template is
            // parsed.
            newworks = sql.getworksfromzpid(zpid);
            sql.getImgFromZpid(zpid);
            chackmusicbutton();
            List<ModelsData> modelsDataList = readJsonObejct(newworks.usemodel);
            // Stops when the template cannot be read or parsed. On a file error, readJsonObejct
            // has already shown a toast and closed the screen.
            if (modelsDataList == null) return;
            modelList = modelsDataList;
            // Records the mask counts of the first, second and last entries, as the runnable does
            // for a new work.
            for (int i = 0; i < modelsDataList.size(); i++) {
                ModelsData modelsData = modelsDataList.get(i);

                countpages = modelsData.maskSize;
                if (i == 0){
                    firstpages = modelsData.maskSize;
                }
                if (i == 1){
                    contentpages = modelsData.maskSize;
                }
                if (i == (modelsDataList.size() - 1))lastpages = modelsData.maskSize;
            }
            if(MySharedPreference.getType(getBaseContext(), usemodel) > 0){
                type = 1;
            }else{
                type = 0;
            }
            initGridView(type);
        } else {
            modeldata = (Modeldata) getIntent().getSerializableExtra("modeldata");
            // Here useModel is the template id from modeldata, not the "usemodel" extra used for
            // stored works.
            useModel = modeldata.getId();
            if(MySharedPreference.getType(getBaseContext(),modeldata.getId()) > 0) {
                type = 1;
            }else{
                type = 0;
            }
            sharetitle = (String) getIntent().getSerializableExtra("stitle");
            sharetext = (String) getIntent().getSerializableExtra("stext");
            // The album is opened with request code 0. A RESULT_OK answer makes onActivityResult
            // build pages from Bimp.drr.
            Intent intent = new Intent(this, AlbumActivity.class);
            //使用的模板最少素材数
            Bimp.minnum =modeldata.mimages;
            Bimp.maxnum = 15;
            startActivityForResult(intent, 0);
        }
    }

    /**
     * The back key saves first, then falls through to the default handling. Other keys go straight
     * to the default.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            savezp();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * With no logged-in user (Bimp.userdata null), nothing is requested and weburl and hotphone
     * stay empty. Otherwise {"id": user id} is posted to getusermessage.php. A response missing a
     * key stops at that key, so hotphone is not read when weburl is absent.
     */
    private void getusermessage() {
        JSONObject jsonParams = new JSONObject();
        try {
            if (Bimp.userdata == null)return;
            jsonParams.put("id", Bimp.userdata.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "getusermessage.php";
        QT_RestClient.request4Json(this,url, jsonParams, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(JsonWorkAreaActivity1.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response.toString() != null) {
                    //JSON格式数据请求成功
                    try {
                        weburl = response.getString("weburl");
                        hotphone = response.getString("hotphone");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.i("response", response.toString());

                } else {
                    Log.i("response", "请求错误");
                }
            }

        });
    }

    /**
     * Stores one string per work in the private preferences file zp.xml, under "zp" plus the id
     * (for example zp12). commit writes synchronously.
     */
    private void setshare(int zpid,String value){
        SharedPreferences sharedPreferences = getSharedPreferences("zp.xml",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("zp" + zpid,value);
        editor.commit();
    }

    /**
     * Returns the string stored by setshare for this work, or an empty string if none was stored.
     */
    private String getshare(int zpid){
        SharedPreferences sharedPreferences = getSharedPreferences("zp.xml",Context.MODE_PRIVATE);
        return sharedPreferences.getString("zp" + zpid,"");
    }

    @Override
    protected void onResume() {
        // Redraws the grid on every return to this screen, for example after the photo editor. If
        // Bimp.gotopage has been set to anything other than -1, the screen closes.
        super.onResume();
        if (adapter != null)adapter.notifyDataSetChanged();
        if (Bimp.gotopage != -1) {
            finish();
        }
    }
    //获取方案图片
    private File[] getClips(int myId){
        // Lists the files in qt_images/<myId> on external storage. File.listFiles returns null
        // when that folder does not exist.
        File path = new File(Environment.getExternalStorageDirectory() .getPath()+ "/qt_images/"+myId);
        //定义数组存储所有图片
        return path.listFiles();
    }
    //网格显示==========================================================================================
    private void initGridView(int type){

        // Reloads the pages from the database and derives the next page number (nextpagenum) and
        // template index from the last stored page.
        SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity1.this);
        // The old list is cleared before the reload. The adapter still refers to it until dataList
        // is swapped further down.
        if (works != null)works.clear();
        works =  sql.getoneworks(newworks.myid);
        // With no pages, nextpagenum and index keep their current values.
        if (works.size() != 0) {
            int lastPageNum = works.get(works.size() - 1).pagenum;
            coverimg = works.get(0).bigimg;
            // 1888 is the page number given to the closing page. That page is skipped so new pages
            // continue after the last content page, e.g. pages 0,1,2,1888 give nextpagenum = 3. This
            // needs at least two rows.
            if (lastPageNum == 1888) {
                nextpagenum = works.get(works.size() - 2).pagenum + 1;
                index = works.get(works.size() - 2).usemodel + 1;
            }else{
                nextpagenum = lastPageNum + 1;
                index = works.get(works.size() - 1).usemodel + 1;
            }
        }
        // The dialog may not exist yet when a stored work is opened. It is set to 100 because
        // loading from the database is finished.
        if (myprod == null) myprod = new Customprocessdialog(JsonWorkAreaActivity1.this,165,122,"合成中");

        myprod.setProcess(100);
        // imgIdList must line up with works by position so that a drag keeps image ids with their
        // pages.
        imgIdList = sql.getimgIdfromzpid(newworks.myid);

        // The adapter, the delete listener and the drag listener are attached only on the first
        // call; later calls hand the new list to the existing adapter.
        if (gridView == null) {
            gridView = (DragGridView) findViewById(R.id.zpgridView);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));//设置选中时的背景色为透明
            adapter = new LeafleGridAdapter(JsonWorkAreaActivity1.this,works,type,mHandler);

            gridView.setAdapter(adapter);
            adapter.setlistener(new LeafleGridAdapter.onpressxxListener() {
                // Deleting a page removes its row, updates page numbers using the current page
                // count, deletes the page's mask files and image rows, and updates the image rows'
                // page numbers too. The final reload also recomputes nextpagenum and index.
                public void onpressxx(int imageid, int pagenum,int usemodel) {
                    newworks.shareurl = "";
                    SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity1.this);
                    sql.deleteonework(imageid);
                    sql.updatepagenum(pagenum, newworks.myid,works.size());
                    //筛选出改页对应的图片
                    Set<String> set = Bimp.drr3.keySet();
                    Iterator<String> itx = set.iterator();
                    while (itx.hasNext()) {
                        String ss = itx.next();
                        // Keys are "mask" + pagenum + "_" + index, so page 1 does not match page 10.
                        if (ss.startsWith("mask" + pagenum + "_")) {
                            File file = new File(Bimp.drr3.get(ss));
                            file.delete();
                        }
                    }
                    sql.deletezpimg(newworks.myid, pagenum);
                    sql.updatezpimgpagenum(pagenum, newworks.myid,works.size());
                    sql.getImgFromZpid(newworks.myid);
                    initGridView(type);
                }
            });
            gridView.setOnChangeListener(new DragGridView.OnChanageListener() {
                @Override
                public void onChange(int from, int to) {
                    //防止在切换2个item时越界
                    if(from <= works.size()-1 && to <= works.size()-1 && from >= 0 && to >= 0){
                        changeJson(from, to);

                        adapter.notifyDataSetChanged();
                        newworks.shareurl = "";
                    }
                }
            });
        }else{
            adapter.dataList = works;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the item at from to position to by adjacent swaps, shifting the items in between by
     * one, and applies the same moves to imgIdList. For example, pages A,B,C,D with from 0 and to
     * 2 become B,C,A,D. The new order of both lists is then written back through SqliteHelper.
     */
    private void changeJson(int from, int to){
        //得到移动的item
        OneWorksdata temp = works.get(from);
        int tempId = imgIdList.get(from);
        if(from < to){
            for (int i = from; i< to; i++) {
                //两两交换item的位置，达到一次移动一个的效果
                Collections.swap(works, i, i+1);
                Collections.swap(imgIdList, i, i+1);
            }
        }else if(from > to){
            for (int i = from; i> to; i--) {
                Collections.swap(works, i, i-1);
                Collections.swap(imgIdList, i, i-1);
            }
        }
        works.set(to, temp);
        imgIdList.set(to, tempId);
        SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity1.this);
        sql.updateworksindex(works);
        sql.updatezppagenum(imgIdList);
    }
    /**
     * Creates qt_images/<myid> if needed and copies each plain file of Models/<template id> into
     * it; subfolders are logged and skipped. It reads modeldata, so it only serves new works.
     */
    private void copyModel(int myid){
        File proDir  = new File(Environment.getExternalStorageDirectory().getPath()+"/qt_images/"+myid);
        // 判断目标文件所在的目录是否存在
        if (!proDir.exists()) {
            proDir.mkdirs();
        }

        String modelDir = Environment.getExternalStorageDirectory().getPath()+"/Models/"+modeldata.getId();
        File modelDirs = new File(modelDir);
        File[] file = modelDirs .listFiles();
        for(File f : file){
            if(f.isDirectory()){
                Log.e("JsonWorkAreaActivity",f.getAbsolutePath()+"是文件夹");
            }else{
                File newFile = new File(proDir.getAbsolutePath() + "/" + f.getName());
                FileDoHelper.copyFile(newFile,f);
            }
        }
    }
    /**
     * Writes the user, cover and iurl into the work through updatenewworkstouser. userid becomes 0
     * when no user is logged in. Called on back, on save and after each upload.
     */
    private void savezp() {
        if (newworks != null) {
            SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity1.this);
            if (Bimp.userdata == null){
                newworks.userid = 0;
            }else{
                newworks.userid = Bimp.userdata.id;
            }
            newworks.coverimg = coverimg;
            newworks.iurl = myUrl;
            sql.updatenewworkstouser(newworks);
        } else {
            Toast.makeText(JsonWorkAreaActivity1.this, "请先添加图片", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Page number for the next content page. The cover is 0 and the closing page uses 1888, so
     * content numbers run from 1 upward.
     */
    private int nextpagenum;
    /**
     * Stores one page row, with bigimg saved as the full path qt_images/<work id>/<bigimg>. Each
     * call is paired with insertjsononework for the same page.
     */
    private void insertonework(int pagenum,Worksdata inwork,int usemodel,String imgsetting,String bigimg){
        OneWorksdata onework = new OneWorksdata();
        onework.bigimg = Environment.getExternalStorageDirectory().getPath()+"/qt_images/"+String.valueOf(inwork.myid)+"/"+bigimg;
        onework.inWorks = inwork;
        onework.pagenum = pagenum;
        onework.usemodel = usemodel;
        onework.imgseting = imgsetting;
        SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity1.this);
        sql.insertonework(onework);
    }
    /**
     * Stores the page's masksetting, tietusetting and back strings as a Jsonzpimg row keyed by
     * work id, template entry and page number, through SqliteHelper's Jsonzpimg form of
     * insertonework.
     */
    private void insertjsononework(int zpid,int usemodel,int pagenum,String masksetting,String tietusetting,String back){

        Jsonzpimg onework = new Jsonzpimg();
        onework.zpid = zpid;
        onework.pagenum = pagenum;
        onework.usemodel = usemodel;
        onework.masksetting = masksetting;
        onework.tietusetting = tietusetting;
        onework.back = back;
        SqliteHelper sql = new SqliteHelper(JsonWorkAreaActivity1.this);
        sql.insertonework(onework);

    }

    /**
     * Builds one content page, then calls itself from that build's callback, so pages are made
     * strictly one after another. The entry is ((index-1) % (size-2)) + 1: with 5 entries, index
     * 1,2,3,4 give entries 1,2,3,1. The list must have at least three entries. isadd true appends
     * to an existing work; false continues a new work and may end with a closing page.
     */
    private void addcontentimg(final List<ModelsData> modelsDataList,final int zpid,final Iterator<String> it2,Boolean isadd){

        int usemodelid;
        ModelsData towxml;
        JsonPhotoEditorActivity twophoto;
        if (isadd){

            usemodelid = (((index-1) % (modelsDataList.size()-2)) + 1);//1为first usermodelid
            contentpages = modelsDataList.get(usemodelid).maskSize;
            // Entries with no masks hold no images and are stepped over, at most once round
            // them all. If none has masks, contentpages stays 0 and the chain ends.
            int x = 0;
            while (contentpages == 0 && x++ < modelsDataList.size()){
                index++;
                usemodelid = (((index-1) % (modelsDataList.size()-2)) + 1);//1为first usermodelid
                towxml = modelsDataList.get(usemodelid);
                contentpages = towxml.maskSize;
            }
            // This mode subtracts first and builds only if the count stays non-negative and the
            // entry has masks. For example, havepages 5 with contentpages 3 leaves 2 and builds; a
            // next entry of 3 gives -1 and ends the chain.
            havepages = havepages - contentpages;
            if (havepages >=0 && contentpages > 0){
                usemodelid = (((index-1) % (modelsDataList.size()-2)) + 1);//1为first usermodelid
                towxml = modelsDataList.get(usemodelid);
                twophoto = new JsonPhotoEditorActivity();
                twophoto.setJsonlistener(new JsonPhotoEditorActivity.onmakeJsonfinishListener() {
                    @Override
                    public void onmakefinish(String imgsetting,String bigimg,String masksetting,String tietusetting,String back) {
                        // Progress here is the placed count over all picked images, kept within
                        // 10–90.
                        sum = sum + contentpages;
                        progress = (int) ((float) sum / Bimp.drr.size() * 100);
                        if (progress < 10){
                            progress = 10;
                        }else if (progress > 90){
                            progress = 90;
                        }
                        myprod.setProcess(progress);
                        // The entry is recomputed from index, which still points at the page just
                        // built. index then advances and contentpages is refreshed for the next
                        // call.
                        int usemodelid = (((index-1) % (modelsDataList.size()-2)) + 1);
                        insertonework(nextpagenum, newworks,usemodelid,imgsetting,bigimg);
                        insertjsononework(newworks.myid,usemodelid,nextpagenum,masksetting,tietusetting,back);
                        nextpagenum++;
                        index++;
                        usemodelid = (((index-1) % (modelsDataList.size()-2)) + 1);//1为first usermodelid
                        contentpages = modelsDataList.get(usemodelid).maskSize;
                        // Recursing from the callback starts the next page only after this one is
                        // stored.
                        addcontentimg(modelsDataList, zpid,it2,true);
                    }
                });
                twophoto.creadText(towxml, zpid, nextpagenum, it2);
            }else{
                // No room for another page: Bimp is reset, the grid reloads from the database
                // (which also recomputes nextpagenum and index), and the dialog closes.
                Toast.makeText(JsonWorkAreaActivity1.this, "合成完毕！", Toast.LENGTH_SHORT).show();
                Bimp.resetvalue();
                initGridView(type);
                myprod.dismiss();
            }
        } else {

            // Set when no entry with masks is found within 20 steps; this ends the chain without
            // building another page.
            boolean iscontent = false;//防止出错跳出循环
            // The skip loop only runs once nextpagenum has reached size-1. It steps past entries
            // without masks and gives up after 20 steps.
            if (nextpagenum >= (modelsDataList.size()-1)){
                int x = 0;
                while (contentpages == 0) {
                    if (x >= 20) {
                        iscontent = true ; //防止出错
                        break;
                    }
                    index++;
                    usemodelid = (((index - 1) % (modelsDataList.size() - 2)) + 1);//1为first usermodelid
                    towxml = modelsDataList.get(usemodelid);
                    contentpages = towxml.maskSize;
                    x++;
                }
            }

            // This mode checks before subtracting: a page is built only when at least contentpages
            // images remain. For example, havepages 8 and contentpages 3 leave 5.
            if (havepages >= contentpages && !iscontent) {
                havepages = havepages - contentpages;
                usemodelid = (((index - 1) % (modelsDataList.size() - 2)) + 1);//1为first usermodelid
                towxml = modelsDataList.get(usemodelid);
                twophoto = new JsonPhotoEditorActivity();
                twophoto.setJsonlistener(new JsonPhotoEditorActivity.onmakeJsonfinishListener() {
                    @Override
                    public void onmakefinish(String imgsetting,String bigimg,String masksetting,String tietusetting,String back) {
                        // sum already includes the cover's images; progress is kept within 57–92.
                        sum = sum + contentpages;
                        progress = (int) ((float) sum / Bimp.drr.size() * 100);
                        if (progress < 57){
                            progress = 57;
                        }else if (progress > 92){
                            progress = 92;
                        }
                        myprod.setProcess(progress);
                        int usemodelid = (((index-1) % (modelsDataList.size()-2)) + 1);
                        insertonework(nextpagenum, newworks, usemodelid,imgsetting,bigimg);
                        insertjsononework(newworks.myid,usemodelid,nextpagenum,masksetting,tietusetting,back);
                        // Bimp.usemodel records each page's template entry in build order, after
                        // the 0 added for the cover.
                        Bimp.usemodel.add(usemodelid);
                        nextpagenum++;
                        index++;
                        usemodelid = (((index-1) % (modelsDataList.size()-2)) + 1);//1为first usermodelid
                        contentpages = modelsDataList.get(usemodelid).maskSize;
                        addcontentimg(modelsDataList, zpid,it2,false);
                    }
                });
                twophoto.creadText(towxml, zpid, nextpagenum, it2);
            } else {
                // A closing page is added only when modeldata.price is 0; otherwise the work ends
                // after its last content page.
                if (modeldata.price != 0) {
                    Toast.makeText(JsonWorkAreaActivity1.this, "合成完毕！", Toast.LENGTH_SHORT).show();
                    Bimp.resetvalue();
                    initGridView(type);
                    myprod.dismiss();
                } else {
                    // The closing page uses the last entry and page number 1888. initGridView
                    // skips that number when it continues content numbering.
                    ModelsData modelsData = modelsDataList.get((modelsDataList.size() - 1));
                    final JsonPhotoEditorActivity threephoto = new JsonPhotoEditorActivity();
                    threephoto.setJsonlistener(new JsonPhotoEditorActivity.onmakeJsonfinishListener() {
                        @Override
                        public void onmakefinish(String imgsetting,String bigimg,String masksetting,String tietusetting,String back) {
                            // 98 is shown once the closing page is built, just before the dialog
                            // closes.
                            myprod.setProcess(98);
                            insertonework(1888, newworks, (modelsDataList.size() - 1),imgsetting,bigimg);
                            insertjsononework(newworks.myid,(modelsDataList.size() - 1),1888,masksetting,tietusetting,back);
                            Bimp.usemodel.add(modelsDataList.size() - 1);
                            Toast.makeText(JsonWorkAreaActivity1.this, "合成完毕！", Toast.LENGTH_SHORT).show();
                            Bimp.resetvalue();
                            initGridView(type);
                            myprod.dismiss();
                        }
                    });
                    threephoto.creadText(modelsData, zpid, 1888, it2);
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (resultCode) {
            case RESULT_OK:
                myprod = new Customprocessdialog(JsonWorkAreaActivity1.this,165,122,"合成中");
                myprod.show();
                Handler handler = new Handler();
                // postDelayed runs the runnable on the main thread 100 ms later, after the dialog
                // has been shown.
                handler.postDelayed(runnable, 100);
                break;
            case 1:
                // A missing "mid" gives 0, which selects the zz_music_1 icon.
                newworks.musicid = data.getIntExtra("mid",0);
                newworks.musicUrl = data.getStringExtra("url");
                chackmusicbutton();
                break;
            default:break;

        }
    }

    /**
     * Picks zz_music_2 when the work has a positive musicid, otherwise zz_music_1. Called after a
     * stored work loads and after music is chosen.
     */
    private void chackmusicbutton(){
        if(newworks.musicid > 0){
            Bitmap inputBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zz_music_2);
            musicbutton.setImageBitmap(inputBitmap);
        }else{
            Bitmap inputBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zz_music_1);
            musicbutton.setImageBitmap(inputBitmap);
        }
    }


    /**
     * Reads Models/<id>/Default.json, whose top level is an array, wraps it as {"Models": [...]},
     * and parses each entry into ModelsData with clips, mask and text counts and background. It
     * writes json.txt in the work's folder, so newworks must be set first. Returns null after a
     * file error (closing the screen) or a NullPointerException; a JSONException returns the
     * entries parsed before it.
     */
    private List<ModelsData> readJsonObejct(int mymodelid){
        List<ModelsData> modelsDataList = new ArrayList<>();
        JSONObject jsonObject;
        JSONArray jsonArray;
        String sdkpath = Environment.getExternalStorageDirectory().getPath();
        String path = sdkpath + "/Models/" + mymodelid + "/Default.json";
        FileInputStream fis;
        String jsonStr = null;
        try {
            fis = new FileInputStream(path);
            // available() is taken as the file size, so the whole file is read into one buffer.
            int length = fis.available();

            byte [] buffer = new byte[length];
            fis.read(buffer);

            jsonStr = "{\"Models\":"+EncodingUtils.getString(buffer, "UTF-8")+"}";
            // Keeps the wrapped text of the last template read.
            modelsjson = jsonStr;

            fis.close();

        } catch (IOException e) {
            e.printStackTrace();
            // Without its template the work can be neither built nor shown: the user is told,
            // the screen closes and the callers stop at the null.
            Toast.makeText(this, "模板文件读取失败！", Toast.LENGTH_LONG).show();
            if (myprod != null) myprod.dismiss();
            finish();
            return null;
        }

        try {
            jsonObject = new JSONObject(jsonStr);
            jsonArray = jsonObject.getJSONArray("Models");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject js1 = jsonArray.getJSONObject(i);
                ModelsData modelsData = new ModelsData();
                modelsData.myId = mymodelid;
                modelsData.id = js1.getInt("id");             //id

                JSONArray ja = js1.getJSONArray("clips");
                List<Clips> clipsList = new ArrayList<>();
                Clips clips;
                // 按 wr_z 从小到大排序
                for (int j = 0; j < ja.length(); j++) {
                    // Bubble sort on the JSONArray itself, so jsonObject ends up sorted too. For
                    // example, z values 3,1,2 become 1,2,3. Equal values keep their order because
                    // only a strictly greater z swaps.
                    for (int k = 0; k < (ja.length() - j - 1); k++) {
                        JSONObject js2 = ja.getJSONObject(k);
                        JSONObject jss = ja.getJSONObject(k + 1);
                        int z1 = js2.getInt("wr_z");
                        int z2 = jss.getInt("wr_z");
                        if (z1 > z2) {
                            //交换位置
                            ja.put(k, jss);
                            ja.put(k + 1, js2);
                        }
                    }
                }
                int maskSum = 0;
                int textSize = 0;
                // Clips are read in layer order after the sort, lowest wr_z first.
                for (int j = 0; j < ja.length(); j++) {
                    JSONObject js2 = ja.getJSONObject(j);
                    clips = new Clips();
                    clips.type = js2.getInt("type");                        //type 素材类型
                    clips.wr_effect = js2.getString("wr_effect");           //效果
                    clips.wr_opacity = js2.getInt("wr_opacity");            //透明度
                    clips.wr_speed = js2.getDouble("wr_speed");             //效果速度
                    clips.wr_delay = js2.getDouble("wr_delay");             //效果延时
                    clips.wr_x = js2.getInt("wr_x");                        //x坐标
                    clips.wr_y = js2.getInt("wr_y");                        //y坐标
                    clips.wr_background = js2.getString("wr_background");
                    clips.wr_z = js2.getInt("wr_z");                        //第几层
                    clips.$$hashKey = js2.getString("$$hashKey");           //Key
                    try {
                        // wr_link is optional and defaults to an empty string.
                        clips.wr_link = js2.getString("wr_link");           //Link
                    } catch (JSONException e) {
                        e.printStackTrace();
                        clips.wr_link = "";
                    }
                    if (clips.type == 1) {                          /////type 1为image,其他为文字
                        clips.wr_width = js2.getInt("wr_width");            //clip宽度
                        clips.wr_height = js2.getInt("wr_height");          //clip高度
                        clips.wr_img = js2.getString("wr_img");             //imageURL
                        clips.$$hashKey = js2.getString("$$hashKey");       //Key
                        try {
                            // wr_ismask is optional and defaults to false. Only mask clips add to
                            // maskSize, which the page counts treat as one picked image each.
                            clips.wr_ismask = js2.getBoolean("wr_ismask");
                        } catch (JSONException e) {
                            clips.wr_ismask = false;
                        }
                        if (clips.wr_ismask) maskSum++;
                    } else {
                        clips.wr_text = js2.getString("wr_text");           //text
                        clips.wr_textColor = js2.getString("wr_textcolor");   //textColor
                        clips.wr_ftsize = js2.getInt("wr_ftsize");          //ftsize
                        clips.wr_lineheight = js2.getDouble("wr_lineheight");//lineheight
                        clips.wr_font = js2.getInt("wr_font");              //font
                        // Text clips also keep their position as a Point built from wr_x and wr_y.
                        clips.point = new Point(clips.wr_x, clips.wr_y);
                        try {
                            // wr_textalign is optional and defaults to 0.
                            clips.textAlign = js2.getInt("wr_textalign");   //textalign
                        } catch (JSONException e) {
                            e.printStackTrace();
                            clips.textAlign = 0;
                        }
                        textSize++;
                    }
                    clipsList.add(clips);
                }
                modelsData.clips = clipsList;
                modelsData.maskSize = maskSum;
                modelsData.textSize = textSize;
                // Only the first element of mybackground is used.
                JSONArray bcJ = js1.getJSONArray("mybackground");
                JSONObject js3 = bcJ.getJSONObject(0);
                MyBackground myBackground = new MyBackground();
                myBackground.wr_opacity = js3.getString("wr_opacity");
                JSONObject activeJ = js3.getJSONObject("wr_active");
                Active active = new Active();
                active.name = activeJ.getString("name");
                active.shade = activeJ.getString("shade");
                active.$$hashKey = activeJ.getString("$$hashKey");
                myBackground.actives = active;
                myBackground.wr_img = js3.getString("wr_img");
                try {
                    // wr_webpage is optional and defaults to an empty string.
                    myBackground.webPage = js3.getString("wr_webpage");
                } catch (JSONException ee){
                    myBackground.webPage = "";
                }
                String rgbs = "#ffffff";

                try {
                    rgbs = js3.getString("wr_color");
                }catch(JSONException e){
                    rgbs = "#ffffff";
                }

                // Accepts "rgb(r,g,b)", e.g. "rgb(255, 0, 0)" gives red, or any form
                // Color.parseColor takes. A missing wr_color falls back to "#ffffff".
                if (rgbs.contains("rgb")){
                    rgbs = rgbs.substring(rgbs.indexOf("(") + 1,rgbs.lastIndexOf(")"));
                    String[] strings = rgbs.split("\\,");
                    myBackground.wr_color = Color.rgb(Integer.valueOf(strings[0].trim()), Integer.valueOf(strings[1].trim()), Integer.valueOf(strings[2].trim()));
                }else{
                    myBackground.wr_color = Color.parseColor(rgbs);
                }

                modelsData.myBackgrounds = myBackground;
                modelsData.$$hashKey = js1.getString("$$hashKey");
                modelsDataList.add(modelsData);
            }

            // jsonObject now holds every entry's clips sorted by wr_z, so json.txt receives the
            // sorted form.
            String json = jsonObject.toString();
            String paths = Environment.getExternalStorageDirectory().getPath()+ "/qt_images/"+newworks.myid+"/json.txt";
            FileDoHelper.saveFile(json, paths);

        } catch (JSONException e) {
            // The list keeps the entries parsed before the error. If the error comes before this
            // point, json.txt is not written.
            e.printStackTrace();
        }catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
        return modelsDataList;
    }
    /**
     * Wrapped template text set by readJsonObejct; empty until a template has been read.
     */
    private String modelsjson = "";
}
