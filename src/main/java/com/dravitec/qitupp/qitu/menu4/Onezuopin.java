/*
 * Tile for one locally stored image with a delete icon, reporting through its listener whether
 * edit mode should turn on or off. A tap in normal mode opens WrongShowImage with myid, and a long
 * press asks for edit mode. While the icon is visible, either gesture asks to leave edit mode.
 * Tapping the icon deletes the image record from SQLite by myid and detaches the tile. The view
 * never changes the icon's visibility itself; deletebutton is public so the listener's owner can.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

public class Onezuopin extends LinearLayout {
    private ImageView imageView;
    public ImageView deletebutton;
    /**
     * Image id held as a string; passed as an extra to WrongShowImage and parsed with
     * Integer.parseInt on delete, so it must hold an integer by then.
     */
    public String myid;
    private Context mcontext;
    /**
     * May be null; each call site checks before use.
     */
    private onlongclickListener mylistener;

    public void setlistener(onlongclickListener ls) {
        mylistener = ls;
    }

    /**
     * Inflates nothing, so the child fields stay null for a view built this way.
     */
    public Onezuopin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Onezuopin(Context context) {
        super(context);
        this.setLongClickable(true);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.onezuopin_layout, this);
        imageView = (ImageView) findViewById(R.id.imageView);
        mcontext = context;
        deletebutton = (ImageView) findViewById(R.id.imageView2);


        setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                // Icon visibility is the edit-mode state: when visible, a tap asks to leave edit
                // mode instead of opening the image.
                if (deletebutton.getVisibility() == View.VISIBLE) {
                    if (mylistener != null) {
                        mylistener.onlongclick(false);
                    }
                } else {
                    Intent intent = new Intent(Onezuopin.this.getContext(), WrongShowImage.class);
                    intent.putExtra("myid", myid);
                    getContext().startActivity(intent);
                }
            }
        });

        deletebutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                SqliteHelper tpsql = new SqliteHelper(Onezuopin.this.getContext());
                // Deletes from the local database at once, with no confirmation and no server
                // request.
                tpsql.deleteonezpimage(Integer.parseInt(myid));

                ViewGroup parent = (ViewGroup) Onezuopin.this.getParent();
                if (parent != null) {
                    parent.removeView(Onezuopin.this);
                }
            }
        });

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Requests true when the icon is hidden and false when it is visible. Returning
                // true consumes the press, so the tap listener does not also fire.
                if (deletebutton.getVisibility() == View.VISIBLE) {
                    if (mylistener != null) {
                        mylistener.onlongclick(false);
                    }
                } else {
                    if(mylistener!=null){
                        mylistener.onlongclick(true);
                    }
                }
                return true;
            }
        });
    }

    public void setmodelmydata(Modeldata data) {

        setcontrol();
    }

    private void setcontrol() {

    }

    public void setImageResource(int resourceId) {
        imageView.setImageResource(resourceId);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setTextViewText(String text) {
    }


    /**
     * Callback for requested edit-mode state; true means delete icons should appear and false that
     * they should be hidden.
     */
    public interface onlongclickListener {
        public void onlongclick(Boolean show);

    }
}
