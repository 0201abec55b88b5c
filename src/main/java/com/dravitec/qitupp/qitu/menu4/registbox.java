/*
 * One form with two modes, chosen by the boolean extra forgetpass. Registration sends phone
 * number, name and password to regist.php. The forgotten-password mode hides the name box and
 * sends only phone number and new password to changepassword.php. A result of 0 or less means the
 * phone number is already registered or, in the other mode, not registered. On success,
 * registration builds a Qt_userdata from the reply, stores it and makes it Bimp.userdata. Both
 * modes then return RESULT_OK and close.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new user by phone number, name and password; the new user is stored and becomes
 * Bimp.userdata. With the extra "forgetpass" true it sets a new password for a phone number instead.
 */
public class registbox extends Activity {

    /**
     * False unless the starting intent sets the extra. It picks the title, the visible fields, the
     * JSON keys, the URL and the messages.
     */
    private boolean forgetpass;
    private EditText phonetext,nametext,passtext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registbox.this.finish();
            }
        });
        forgetpass=getIntent().getBooleanExtra("forgetpass",false);
        phonetext=(EditText)findViewById(R.id.editText1);
        nametext=(EditText)findViewById(R.id.editText2);
        passtext=(EditText)findViewById(R.id.editText3);
        TextView title=(TextView)findViewById(R.id.textView1);
        if(forgetpass){
            title.setText("修改密码");
            // Hiding the name box is the only layout change; its text is also left out of the
            // request.
            nametext.setVisibility(View.GONE);
        }else{
            title.setText("注册");
        }
        Button okbutton=(Button)findViewById(R.id.button);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phonenumber", phonetext.getText().toString());
            jsonObject.put("password", passtext.getText().toString());
            // Only registration sends a name; in the password mode the key is absent.
            if(!forgetpass) jsonObject.put("name", nametext.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url=forgetpass?"changepassword.php":"regist.php";
        QT_RestClient.request4Json(this,url,jsonObject,new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(registbox.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optInt also yields 0 for a missing result, so that case shows the same
                // registered or not-registered toast and the screen stays open.
                if(response.optInt("result")<=0){
                    Toast.makeText(registbox.this, forgetpass?"该手机号未注册":"该手机号已注册", Toast.LENGTH_LONG).show();
                    return;
                }
                if(forgetpass){
                    Toast.makeText(registbox.this, "密码已修改", Toast.LENGTH_LONG).show();
                }else{
                    Qt_userdata user=new Qt_userdata();
                    // Missing keys in the reply fall back to defaults rather than throwing,
                    // because optInt and optString are used.
                    user.id=response.optInt("id");
                    user.name=response.optString("name");
                    user.qyid=response.optInt("qyid");
                    user.downloadnum=response.optInt("downloadnum");
                    user.qyname=response.optString("qyname");
                    SqliteHelper sql = new SqliteHelper(registbox.this);
                    sql.insertuser(user);
                    // The new user replaces whatever Bimp.userdata held before. The feedback and
                    // name screens read their id from it.
                    Bimp.userdata=user;
                }
                // RESULT_OK is returned in both modes. This lets a caller that started the screen
                // for a result tell a completed form from the back button, which finishes without
                // setting a result.
                setResult(RESULT_OK);
                registbox.this.finish();
            }
        });
    }
}
