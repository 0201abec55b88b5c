/*
 * Shows a text box and a send button. Sending builds a JSON body with the text and, if
 * Bimp.userdata holds a logged-in user, that user's id, and posts it to feedback.php. A positive
 * result field in the reply thanks the user and closes the screen. A failed request shows an error
 * toast and leaves the screen open.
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
import com.dravitec.qitupp.qitu.tools.QT_RestClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's feedback text to the server, then closes.
 */
public class Feedbackbox extends Activity {

    private EditText feedtext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Feedbackbox.this.finish();
            }
        });
        feedtext=(EditText)findViewById(R.id.editText);
        Button sendbutton=(Button)findViewById(R.id.button);
        sendbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendfeedback();
            }
        });
    }

    private void sendfeedback(){
        JSONObject jsonObject = new JSONObject();
        try {
            // With no logged-in user the body carries only the content and has no userid key.
            if (Bimp.userdata != null) jsonObject.put("userid", Bimp.userdata.id);
            // An empty box is sent as an empty content string.
            jsonObject.put("content", feedtext.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url="feedback.php";
        QT_RestClient.request4Json(this,url,jsonObject,new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(Feedbackbox.this, "请求出错！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optInt gives 0 when result is missing or not a number. Such a reply, like any
                // result of 0 or less, shows no message and keeps the screen open.
                if(response.optInt("result")>0){
                    Toast.makeText(Feedbackbox.this, "感谢您的反馈！", Toast.LENGTH_LONG).show();
                    Feedbackbox.this.finish();
                }
            }
        });
    }
}
