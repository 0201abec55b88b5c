/*
 * Account settings screen that shows the user's name, opens profile and password screens, links or
 * unlinks QQ, Sina Weibo and Tencent Weibo through ShareSDK, and logs out. The three checkboxes
 * mirror each platform's isValid state through getshouquan. That method runs after setup, after
 * each unlink and after every ShareSDK callback. onComplete, onCancel and onError pack a code into
 * arg1 and pass the message to UIHandler with this activity as callback, so handleMessage shows
 * the toast and refreshes the boxes. Logout clears the stored user and Bimp.userdata.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import java.util.HashMap;

public class Myaccount extends Activity implements Handler.Callback,PlatformActionListener {

    /**
     * Each box shows whether one platform is authorized, and is read on click to choose between
     * unlinking and linking.
     */
    private CheckBox chack1,chack2,chack3;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Myaccount.this.finish();
            }
        });
        RelativeLayout bjzl=(RelativeLayout)findViewById(R.id.relativeLayout4);
        bjzl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Myaccount.this,Setusermessagebox.class);
                startActivity(intent);
            }
        });

        RelativeLayout xgmm=(RelativeLayout)findViewById(R.id.relativeLayout6);
        xgmm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(Myaccount.this,registbox.class);
                // Reuses registbox with the forgetpass extra set to true, started for a result
                // with request code 0.
                intent.putExtra("forgetpass",true);
                startActivityForResult(intent, 0);
            }
        });


        chack1=(CheckBox)findViewById(R.id.checkBox);
        RelativeLayout bt1=(RelativeLayout)findViewById(R.id.relativeLayout9);
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Platform platform=ShareSDK.getPlatform(Myaccount.this,QQ.NAME);
                // A checked box means the platform is already valid, so the click unlinks it and
                // refreshes all three boxes; otherwise it starts authorization, whose outcome
                // returns through this activity's listener methods.
                if(chack1.isChecked()){
                    platform.removeAccount();
                    getshouquan();
                }else {
                    platform.SSOSetting(false);
                    platform.setPlatformActionListener(Myaccount.this);
                    platform.showUser(null);}

            }
        });


        chack2=(CheckBox)findViewById(R.id.checkBox2);
        RelativeLayout bt2=(RelativeLayout)findViewById(R.id.relativeLayout8);
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Platform platform=ShareSDK.getPlatform(Myaccount.this,SinaWeibo.NAME);
                if(chack2.isChecked()){
                    platform.removeAccount();
                    getshouquan();
                } else{
                    platform.SSOSetting(false);
                    platform.setPlatformActionListener(Myaccount.this);
                    platform.showUser(null);}

            }
        });

        chack3=(CheckBox)findViewById(R.id.checkBox3);
        RelativeLayout bt3=(RelativeLayout)findViewById(R.id.relativeLayout10);
        bt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Platform platform=ShareSDK.getPlatform(Myaccount.this,TencentWeibo.NAME);
                if(chack3.isChecked()){
                    platform.removeAccount();
                    getshouquan();
                } else{
                    platform.SSOSetting(false);
                    platform.setPlatformActionListener(Myaccount.this);
                    platform.showUser(null);}

            }
        });

        Button logout=(Button)findViewById(R.id.button3);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(Myaccount.this)
                        .setTitle("提示")
                        .setMessage("确定退出当前账号吗?")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                        // Removes the saved user record, clears the in-memory user
                                        // and resets Bimp.gotopage to 0 before closing; the linked
                                        // platform accounts are left as they are.
                                        SqliteHelper sql = new SqliteHelper(Myaccount.this);
                                        sql.deleteuser();
                                        Bimp.userdata =null;
                                        Bimp.gotopage=0;
                                        Myaccount.this.finish();
                                    }


                                }
                        )
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {

                                    }
                                }
                        )
                        .show();
            }
        });
        // Runs before getshouquan, which queries each platform through the SDK.
        ShareSDK.initSDK(this);
        getshouquan();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a name changed in Setusermessagebox shows on return;
        // Bimp.userdata must be non-null here.
        TextView name=(TextView)findViewById(R.id.textView4);
        name.setText(Bimp.userdata.name);
    }

    /**
     * Sets each checkbox from its platform's isValid, so the boxes follow ShareSDK's stored
     * authorization rather than the user's last tap.
     */
    private void getshouquan(){

        final Platform qq=ShareSDK.getPlatform(this,QQ.NAME);
        chack1.setChecked(qq.isValid());

        final Platform sinaweibo=ShareSDK.getPlatform(this,SinaWeibo.NAME);
        chack2.setChecked(sinaweibo.isValid());

        final Platform tencentweibo=ShareSDK.getPlatform(this,TencentWeibo.NAME);
        chack3.setChecked(tencentweibo.isValid());
    }
    /**
     * arg1 codes are 1 complete, 2 error and 3 cancel; arg2 carries the action and obj the
     * platform, all read back in handleMessage.
     */
    public void onComplete(Platform platform, int action, HashMap<String, Object> stringObjectHashMap) {
        Message msg = new Message();
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    public void onCancel(Platform platform, int action) {
        Message msg = new Message();
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        throwable.printStackTrace();
        Message msg = new Message();
        msg.arg1 = 2;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    /**
     * Builds toast text from arg1. text starts empty, so each message ends in "at " with nothing
     * after it, for example "QQ completed at ". Any other code shows an empty toast. The
     * checkboxes are refreshed in every case, and false is returned.
     */
    @Override
    public boolean handleMessage(Message message) {
        Platform platform=(Platform) message.obj;
        String text="";
        switch (message.arg1) {
            case 1: {
                    text = platform.getName() + " completed at " + text;

            }
            break;
            case 2: {
                text = platform.getName() + " caught error at " + text;
            }
            break;
            case 3: {
                text = platform.getName() + " canceled at " + text;
            }
            break;
        }
        getshouquan();
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        return false;
    }
}
