/*
 * Shows the models of one group, chosen by the int extra "key", inside a HomeScrollView. For a
 * normal group it reads that group's menus from SQLite, adds one coloured tab per menu and starts
 * on the first menu; tapping a tab retitles the screen and reloads the scroll view for that menu's
 * id. The value 199999 instead titles the screen with Bimp.userdata.qyname and uses 199999 as the
 * scroll group, with no tabs. Tapping a model downloads its zip, stores the model in
 * Bimp.selectedmodel and returns its id to the caller.
 */
package com.dravitec.qitupp.qitu.homeview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu2.MyCameraActivity;
import com.dravitec.qitupp.qitu.menu3.QtmakeimageActivity;
import com.dravitec.qitupp.qitu.mydata.Menuclass;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.Customprocessdialog;
import com.dravitec.qitupp.qitu.tools.QT_network;
import com.dravitec.qitupp.qitu.tools.elseclass;

import java.util.ArrayList;
import java.util.List;

public class GroupModels extends Activity {
    private HomeScrollView myscroll;
    private int mygroupid;
    private TextView mytitle;
    private LinearLayout menucontent;
    private List<Menuclass> mymenu=new ArrayList<Menuclass>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groupmodel);

        LinearLayout back=(LinearLayout)findViewById(R.id.mback);

        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }});
        myscroll=(HomeScrollView) findViewById(R.id.myscrollView2);

        // A missing extra yields -2, which takes the normal branch and is looked up as a group id.
        mygroupid=getIntent().getIntExtra("key", -2);

        menucontent=(LinearLayout)findViewById(R.id.menucontent);
        mytitle=(TextView) findViewById(R.id.wyfx);
        // The same 199999 test is repeated below; both tests must agree, or the special path would
        // read the menu list that was never filled.
        if(mygroupid==199999) {
            mytitle.setText(Bimp.userdata.qyname);
        }else {
            // This must run before showmenuname(0) and mymenu.get(0) below, which read the list it
            // fills. An empty menu list makes both throw.
            loadgroupdata(mygroupid);
            showmenuname(0);
        }
        //加载数据
        if(mygroupid==199999)
            myscroll.modelgroup=199999;
        else {
            // The scroll view starts on the first menu's id, matching the title that
            // showmenuname(0) just set.
            Menuclass onemenu = mymenu.get(0);
            myscroll.modelgroup = onemenu.id;
        }

        myscroll.setlistener(new HomeScrollView.clickonemodelListener() {
            @Override
            public void onclickonemodel(ArrayList<Modeldata> array,int index) {
                //点击后之处理
               final Modeldata model=array.get(index);
                // The code shown dismisses the progress dialog only inside zipLoaded.
                final Customprocessdialog myprod=new Customprocessdialog(GroupModels.this,165,122,"下载中...");
                myprod.show();
                QT_network network=new QT_network();
                network.getZip(model.box, model.getId(), new QT_network.ZipCallback() {
                    @Override
                    public void zipLoaded(int myid) {
                        myprod.dismiss();
                        Toast.makeText(GroupModels.this, "下载并解压完成！", Toast.LENGTH_LONG).show();
                        // Stored in the shared Bimp state before finishing, so code elsewhere can
                        // read the chosen model after this screen closes.
                        Bimp.selectedmodel = model;
                        int realid=model.getId();
                        Intent intent = new Intent(GroupModels.this,QtmakeimageActivity.class);
                        intent.putExtra("modelid", realid);
                        // The caller receives the downloaded model's id as a success result.
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * index must be a valid position in mymenu; it is called only with 0, after loadgroupdata has
     * filled the list.
     */
    private void showmenuname(int index){
        Menuclass onemenu=mymenu.get(index);
        mytitle.setText(onemenu.name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so any result of RESULT_OK opens MyCameraActivity and
        // closes this screen; requestCode and data are ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Intent intent=new Intent(GroupModels.this,MyCameraActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    private void loadgroupdata(int groupid){
        SqliteHelper mysql = new SqliteHelper(this);
        // Replaces the field's initial empty list with this group's menus; the tabs are added to
        // menucontent in list order.
        mymenu=mysql.getmenus2(groupid);
        for(int i=0;i<mymenu.size();i++){
            Menuclass onemenu=mymenu.get(i);

               LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(elseclass.dip2px(this, 100),
                       elseclass.dip2px(this, 45));
            TextView text=new TextView(this);
            // Colour indices cycle 2, 3, 4, 1: i = 0 gives ((0+1)%4)+1 = 2 and i = 3 gives 1, so
            // the color resources menucolor2, menucolor3 and so on are picked by name.
            int colornum=((i+1)%4)+1;
            int resID=this.getResources().getIdentifier("menucolor"+String.valueOf(colornum),"color",this.getPackageName());
            text.setBackgroundColor(this.getResources().getColor(resID));
            text.setTextColor(Color.WHITE);
            text.setText(onemenu.name);
            // The menu id is stored in the view's tag and read back as an Integer when the tab is
            // tapped.
            text.setTag(onemenu.id);
            text.setTextSize(15);
            text.setGravity(Gravity.CENTER);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView tv=(TextView)v;
                    mytitle.setText(tv.getText());
                    // modelgroup is set before reloaddata, so the reload uses the tapped menu's
                    // id.
                    myscroll.modelgroup=(Integer)v.getTag();
                    myscroll.reloaddata();
                }
            });
            menucontent.addView(text,param);
        }
    }
    @Override
    public void onResume() {
        // The scroll view is emptied on each resume, before the gotopage check decides whether to
        // close or to call checkVisibility.
        myscroll.clearall();
        super.onResume();
        // Any gotopage value other than -1 closes this screen on resume, as CreatLeafletActivity
        // does.
        if(Bimp.gotopage!=-1)
            finish();
        else
            myscroll.checkVisibility();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
}
