/*
 * Shows the current user's name for editing and, on save, posts the user id and the new name to
 * setusermessage.php. Only when the reply's result is positive is the name written into the shared
 * Bimp.userdata and the user passed to SqliteHelper.insertuser; then the screen closes. A failed
 * request shows an error toast. Bimp.userdata must be set before this screen starts, because
 * onCreate reads its name directly.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the user's name: on the server first, then in Bimp.userdata and in the stored user.
 */
public class Setusermessagebox extends Activity {

    private EditText nametext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setusermessage);
        LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Setusermessagebox.this.finish();
            }
        });
        nametext=(EditText)findViewById(R.id.editText);
        nametext.setText(Bimp.userdata.name);
        Button savebutton=(Button)findViewById(R.id.button);
        savebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setusermessage(nametext.getText().toString());
            }
        });
    }

    /**
     * name is final so the reply handler applies the same text that was sent, even if the box is
     * edited while the request runs.
     */
    private void setusermessage(final String name){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", Bimp.userdata.id);
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url="setusermessage.php";
        QT_RestClient.request4Json(this,url,jsonObject,new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(Setusermessagebox.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A missing or non-numeric result counts as 0, so the local user stays unchanged
                // and the screen stays open with no message.
                if(response.optInt("result")>0){
                    Bimp.userdata.name=name;
                    SqliteHelper sql = new SqliteHelper(Setusermessagebox.this);
                    // The whole user object goes to insertuser only after the in-memory name has
                    // changed, so the new name is what gets passed on.
                    sql.insertuser(Bimp.userdata);
                    Setusermessagebox.this.finish();
                }
            }
        });
    }
}
