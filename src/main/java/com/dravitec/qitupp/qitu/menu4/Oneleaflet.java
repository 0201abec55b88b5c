/*
 * Tile for one leaflet showing its image, upload time and click count, with a delete icon that can
 * be shown or hidden. setmodelmydata stores the Leafletdata and fills in the texts. Tapping the
 * icon sends a delete request with the leaflet's id and, only on success, removes the tile from
 * its parent. Only the one-argument constructor inflates the layout and finds the child views.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.Leafletdata;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;

import org.apache.http.Header;

public class Oneleaflet extends LinearLayout {
    private ImageView imageView;
    private ImageView deletebutton;
    private TextView uploadtime, clicknum;
    private Oneleaflet self;
    private LinearLayout rootliner;
    public Leafletdata mydata;
    /**
     * Inflates nothing, so the child fields stay null, and showdelete, setmodelmydata or the image
     * setters throw on a view built this way.
     */
    public Oneleaflet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Edit mode shows the delete icon with one background. Normal mode hides the icon with GONE,
     * so it takes no space, and swaps in the other border.
     */
    public void showdelete(boolean show){
        if(show){
            deletebutton.setVisibility(View.VISIBLE);
            rootliner.setBackgroundResource(R.drawable.bgd_relatly_line);
        }else {
            deletebutton.setVisibility(View.GONE);
            rootliner.setBackgroundResource(R.drawable.modelimageborder);
        }
    }
    public void setmodelmydata(Leafletdata data) {
        mydata = data;
        setcontrol();
    }

    public Oneleaflet(Context context) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.oneleaflet_layout, this);
        imageView = (ImageView) findViewById(R.id.imageView);
        uploadtime = (TextView) findViewById(R.id.textView2);
        clicknum=(TextView)findViewById(R.id.textView3);
        rootliner=(LinearLayout)findViewById(R.id.rootliner);
        deletebutton=(ImageView)findViewById(R.id.imageView4);
        // Lets the inner response handler reach this view.
        self=this;
        deletebutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mydata must have been set through setmodelmydata before the icon is tapped, or
                // reading its id throws. A failed request leaves the tile in place.
                QT_RestClient.get("deleteleaflet.php?id="+mydata.id, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        // If the tile was already detached, getParent is null and nothing is
                        // removed.
                        ViewGroup parent = (ViewGroup)self.getParent();
                        if (parent != null) {
                            parent.removeView(self);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });

            }
        });
    }


    private void setcontrol() {

        uploadtime.setText(mydata.uploadtime);
        // Converted to a string because setText with an int would treat it as a resource id.
        clicknum.setText(Integer.toString(mydata.clicknum));
    }

    public void setImageResource(int resourceId) {
        imageView.setImageResource(resourceId);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }



}
