/*
 * Screen that collects a share title and text for a model: the model received as the serializable
 * extra "modeldata" is passed to WorkAreaActivity together with both strings when the next button
 * is pressed. The back row just closes the screen. On every resume the screen closes itself if the
 * shared Bimp.gotopage value is anything other than -1.
 */
package com.dravitec.qitupp.qitu.homeview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.Modeldata;

//设置分享文本
public class CreatLeafletActivity extends Activity {
    public Modeldata modeldata;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setsharetext);

        LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);

        backbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }});
        Intent intent = getIntent();

        // Kept in a field so the click handler below can forward it; it is null if the starting
        // intent carried no such extra.
        modeldata = (Modeldata)intent.getSerializableExtra("modeldata");
        Button nextbutton=(Button)findViewById(R.id.button3);

        nextbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Both fields are looked up at click time, so the text sent is whatever was typed
                // when the button was pressed.
                TextView sharetitle=(TextView)findViewById(R.id.editText);
                TextView sharetext=(TextView)findViewById(R.id.editText2);

                Intent intent=new Intent(CreatLeafletActivity.this,WorkAreaActivity.class);//切换Activity
                intent.putExtra("modeldata",modeldata);//传递modeldata
                intent.putExtra("stitle",sharetitle.getText().toString());//传递分享标题
                intent.putExtra("stext",sharetext.getText().toString());//传递分享内容
                // This screen stays open under the work area; on return it closes only through the
                // gotopage check in onResume.
                startActivity(intent);//启动Activity

            }});
    }
    @Override
    public void onResume() {
        super.onResume();
        if(Bimp.gotopage!=-1)
            finish();
    }
}
