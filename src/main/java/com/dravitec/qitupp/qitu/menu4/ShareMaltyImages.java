/*
 * Previews the user's images in a local HTML template inside a WebView and lets the user pick a
 * template and background music, then upload. Image paths arrive as a map in the "qzzzimage"
 * extra. Each time a page finishes loading, every path is passed to the page's addimage script and
 * then okok is called. Template thumbnails set Bimp.modelid and reload the WebView. The music
 * button opens SelectMusic and onActivityResult takes its id back. The upload button copies that
 * id to Bimp.musicid, and when the upload dialog reports completion it opens ShareImageActivity
 * and closes.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu3.ShareImageActivity;
import com.dravitec.qitupp.qitu.tools.UploadShareprocessdialog;
import com.dravitec.qitupp.qitu.tools.elseclass;

import java.util.Map;

public class ShareMaltyImages extends Activity {
    /**
     * Only the map's values, the image file paths, are used.
     */
    private Map<String, String> drr;
    private WebView mywebview;
    private Handler mHandler = new Handler();
    private RelativeLayout dtmb;
    /**
     * True while the template panel is hidden. Each toggle flips it, and a tap on the preview
     * flips it back only when the panel is showing.
     */
    private Boolean sfxsdtmb=true;
    private LinearLayout dtmbnr;
    private ImageView musicbutton;
    /**
     * Music id from SelectMusic, -1 for none. It is sent back as "mid" so SelectMusic can check
     * the current row.
     */
    private int selectmusic=-1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharemaltyimages);
        LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);
        backbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        musicbutton=(ImageView)findViewById(R.id.imageView2);
        musicbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareMaltyImages.this, SelectMusic.class);
                intent.putExtra("mid",selectmusic);
                startActivityForResult(intent, 0);
            }
        });
        dtmbnr=(LinearLayout)findViewById(R.id.mdocontent);
        // Thumbnail n, from 1 to 4, shows drawable dt_n and carries tag n, which picks the asset
        // folder modn. For example, the second thumbnail loads mod2/index.html.
        for (int i=0;i<4;i++){
            ImageView onemod=new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(elseclass.dip2px(this,88), elseclass.dip2px(this,88));
            // These margins are raw pixels, unlike the dp-converted size.
            if(i==0)
                params.setMargins(8, 0, 4, 0);
            else
                params.setMargins(4, 0, 4, 0);
            dtmbnr.addView(onemod, params);
            int modNum=i+1;
            int resID=getResources().getIdentifier("dt_"+modNum, "drawable",getPackageName());
            onemod.setImageResource(resID);
            onemod.setTag(i+1);
            onemod.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    mywebview.loadUrl("file:///android_asset/mod"+view.getTag()+"/index.html");
                    // The tag was set as an Integer, so the cast is exact.
                    Bimp.modelid= (Integer) view.getTag();
                    Toast.makeText(ShareMaltyImages.this, "选择模板"+view.getTag(), Toast.LENGTH_LONG).show();
                }
            });
        }
        TextView showdt=(TextView)findViewById(R.id.wyfx);
        dtmb=(RelativeLayout)findViewById(R.id.dtmb);
        showdt.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(sfxsdtmb){
                    dtmb.setVisibility(View.VISIBLE);
                    Animation operatingAnim = AnimationUtils.loadAnimation(ShareMaltyImages.this, R.anim.push_bottom_in);
                    dtmb.startAnimation(operatingAnim);
                }else{
                    Animation operatingAnim = AnimationUtils.loadAnimation(ShareMaltyImages.this, R.anim.push_bottom_out);
                    dtmb.startAnimation(operatingAnim);
                    dtmb.setVisibility(View.GONE);
                }
                sfxsdtmb=!sfxsdtmb;
            }
        });
        TextView tpbutton=(TextView)findViewById(R.id.textView2);
        tpbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Bimp.musicid is set from this screen's choice only here, overwriting any value
                // SelectMusic wrote directly.
                Bimp.musicid=selectmusic;
                final UploadShareprocessdialog myprod=new UploadShareprocessdialog(ShareMaltyImages.this);
                myprod.setlistener(new UploadShareprocessdialog.onuploadfinishListener() {
                    @Override
                    public void onuploadfinish(int id) {
                        myprod.dismiss();
                        Intent intent = new Intent(ShareMaltyImages.this, ShareImageActivity.class);
                        // The upload id is sent both as the string extra "url" and as the int
                        // "uploadimagesid".
                        intent.putExtra("url", Integer.toString(id));
                        // Takes the first value in the map's iteration order, so the map must hold
                        // at least one image.
                        intent.putExtra("imagename", drr.values().iterator().next());
                        intent.putExtra("uploadimagesid", id);
                        startActivity(intent);
                        finish();
                    }
                });
                myprod.show();
            }
        });
        // Must be read before a page finishes loading, since onProgressChanged iterates this map.
        drr= (Map<String, String>) getIntent().getSerializableExtra("qzzzimage");
        mywebview=(WebView)findViewById(R.id.webView2);
        mywebview.getSettings().setJavaScriptEnabled(true);
        mywebview.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of an outside browser.
                view.loadUrl(url);
                return true;
            }
        });
        mywebview.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(!sfxsdtmb){
                    Animation operatingAnim = AnimationUtils.loadAnimation(ShareMaltyImages.this, R.anim.push_bottom_out);
                    dtmb.startAnimation(operatingAnim);
                    dtmb.setVisibility(View.GONE);
                    sfxsdtmb=!sfxsdtmb;
                }
            }
        });

        mywebview.loadUrl("file:///android_asset/mod1/index.html");
        mywebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Fires on each page reaching 100%, including template switches, so the images are
                // injected into every newly loaded template.
                if (newProgress > 99) {
                    for(String tp:drr.values()){
                        // escape the path so it stays a single JS string literal
                        String safePath = tp.replace("\\", "\\\\").replace("'", "\\'");
                        mywebview.loadUrl("javascript:addimage('file://"+safePath+"')");
                    }
                    mywebview.loadUrl("javascript:okok()");
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SelectMusic reports its choice with result code 1
        switch (resultCode) {
            case 1:
                // Leaving SelectMusic by its back button sets no result, so the earlier
                // selectmusic is kept.
                selectmusic=data.getIntExtra("mid",-1);
                break;
            default:
                break;
        }
    }
}
