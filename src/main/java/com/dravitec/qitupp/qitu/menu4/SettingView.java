/*
 * Settings screen whose rows run actions. Back closes it, feedback opens Feedbackbox, about opens
 * an in-app browser page and the version row runs checkversion. The clear-cache button measures a
 * photo cache folder and deletes it after confirmation. checkversion shows a progress dialog and
 * fetches the server's version string. It then either reports the app is current or offers the
 * server's download address, opening it in a browser and closing this screen.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.tools.Customprocessdialog;
import com.dravitec.qitupp.qitu.tools.FileDoHelper;
import com.dravitec.qitupp.qitu.tools.GetFileSizeUtil;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;
import com.dravitec.qitupp.qitu.tools.qtwebbrowser;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);
        backbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        RelativeLayout yhfkbtn=(RelativeLayout)findViewById(R.id.relativeLayout4);
        yhfkbtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingView.this, Feedbackbox.class);
                startActivity(intent);
            }
        });
        TextView curv=(TextView)findViewById(R.id.textView5);
        // Bimp.version is shown with a "V" prefix. The same unprefixed string is what
        // checkversion compares against the server.
        curv.setText("V"+ Bimp.version);
        RelativeLayout vsion=(RelativeLayout)findViewById(R.id.relativeLayout6);
        vsion.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                checkversion();
            }
        });
        RelativeLayout gybutton=(RelativeLayout)findViewById(R.id.relativeLayout2);
        gybutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The about page opens in qtwebbrowser, which receives a title and an address
                // through the "title" and "web_url" extras.
                Intent intent=new Intent(SettingView.this, qtwebbrowser.class);
                intent.putExtra("title","关于企图");
                intent.putExtra("web_url","http://www.baidu.com");
                startActivity(intent);
            }
        });

        Button clearhc=(Button)findViewById(R.id.button3);
        clearhc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One folder under the external storage root is both measured and deleted. It is
                // final so the confirm handler below can reach it.
                final String imageDir= Environment.getExternalStorageDirectory().getPath()+"/qt_PhotoWallFalls/";
                File file = new File(imageDir);
                GetFileSizeUtil gef=new GetFileSizeUtil();
                String size=null;
                try{
                    // Any exception while measuring leaves size null, and a null size is shown as
                    // having no cache to clear.
                    size=gef.FormetFileSize(gef.getFileSize(file));
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if(size==null){
                    new AlertDialog.Builder(SettingView.this).setMessage("没有缓存文件了，手机很快活了！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int which) {

                        }
                    }).show();
                } else {
                    // The measured size appears in the confirmation text. Nothing is deleted
                    // unless the positive button is pressed.
                    new AlertDialog.Builder(SettingView.this).setTitle("提示").setMessage("将清理企图的网络缓存文件(" + size + ")，确定删除吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The success message follows the delete call directly.
                            FileDoHelper.delete(imageDir);
                            new AlertDialog.Builder(SettingView.this).setMessage("成功删除了缓存，手机更快活了！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialoginterface, int which) {

                                }
                            }).show();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }

                    }).show();
                }

            }
        });
    }
    /**
     * Asks the server for the current version. The progress dialog is dismissed first, before the
     * response is parsed, or when the request fails.
     */
    private void checkversion() {
        // The dialog is final so each response handler below can dismiss it.
        final Customprocessdialog myprod=new Customprocessdialog(SettingView.this, 165, 122, "检测中...");
        myprod.show();
        QT_RestClient.get("modelgroup.php", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                myprod.dismiss();
                try {
                    String now=response.getString("version");
                    // Plain string equality, so any difference offers an update, not only a newer
                    // version. For example, "1.2" against "1.2.0" counts as different.
                    if(now.equals(Bimp.version)){
                        new AlertDialog.Builder(SettingView.this).setMessage("当前已经是最新版本了，感谢您的支持！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int which) {

                            }
                        }).show();
                    }else{
                        // The message and download address come from the same response. A missing
                        // key throws JSONException, which is swallowed, so the user sees no dialog
                        // at all because the progress dialog is already gone.
                        String showtext=response.getString("text");
                        final String url = response.getString("download");
                        new AlertDialog.Builder(SettingView.this).setTitle("提示").setMessage(showtext).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Uri uri = Uri.parse(url);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                // Hands the download address to the system ACTION_VIEW handler,
                                // then closes the settings screen.
                                startActivity(it);
                                finish();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }

                        }).show();
                    }
                } catch (JSONException e) {

                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure overloads dismiss the dialog and show no message.
                myprod.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                myprod.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
            }
        });
    }
}
