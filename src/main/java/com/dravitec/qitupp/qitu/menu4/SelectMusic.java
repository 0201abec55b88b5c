/*
 * Loads the user's music list from the server and puts a no-music row with id -1 first. It shows
 * the list with a check mark on the selected row. The row whose id matches the incoming "mid"
 * extra starts checked. Tapping a row stores its id in myid and Bimp.musicid and streams the track
 * through one shared MediaPlayer, which onPrepared starts. The confirm button returns the choice
 * to the caller. onStop stops the player and onDestroy releases it.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.homeview.WorkAreaActivity;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.onemusic;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;
import com.dravitec.qitupp.qitu.tools.elseclass;
import com.dravitec.qitupp.qitu.tools.loadingview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick background music from a server list. The choice goes back to the caller with
 * result code 1, an int extra "mid", where -1 means no music, and the track's address as "url".
 */
public class SelectMusic extends Activity implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener, AdapterView.OnItemClickListener {
    /**
     * Rows in display order. Once data loads, index 0 is the no-music row, so server entry i sits
     * at position i+1.
     */
    private List<onemusic> mmusicList = new ArrayList<onemusic>();
    private ListView mListView;
    /**
     * One player serves every preview; onItemClick resets it before each new source.
     */
    MediaPlayer mediaPlayer;
    loadingview loading;
    Musiclistadapter myadapter;
    /**
     * A position in mmusicList, not a music id. It stays 0, the no-music row, when no server entry
     * matches myid.
     */
    int selected=0;
    /**
     * Music id returned as "mid", where -1 means no music. It is seeded from the incoming extra
     * and replaced on each tap.
     */
    private int myid=-1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectmusic);
        loading=(loadingview)findViewById(R.id.progressBar);
        LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);
        backbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView okbutton=(TextView)findViewById(R.id.textView2);
        okbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
            Intent intent = new Intent(SelectMusic.this, WorkAreaActivity.class);
            // Result code 1 is the value ShareMaltyImages.onActivityResult looks for. myid is -1
            // if the placeholder row was chosen; "url" is the checked row's iurl (null for it).
            intent.putExtra("mid",myid);
            // The list is empty while the response has not arrived or failed to parse. In that
            // case url is null and mid keeps the value that came in.
            intent.putExtra("url",mmusicList.isEmpty()?null:mmusicList.get(selected).iurl);
            setResult(1, intent);
            finish();
            }
        });
        // The request is answered asynchronously, so myid is set below before the response handler
        // compares it with the rows.
        loaddata();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        myid=getIntent().getIntExtra("mid", -1);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop the player when the screen is no longer visible, so audio does not keep playing in
        // the background. It is released with the screen, so a tap after coming back still plays.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is created unconditionally in onCreate, so it exists here.
        mediaPlayer.release();
    }
    private void loaddata() {
        // The request carries the current user's id from Bimp.userdata. Only the JSONObject
        // overload fills the list; a top-level array response adds no rows.
        QT_RestClient.get("music.php?userid=" + String.valueOf(Bimp.userdata.id), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing "musics" key throws JSONException before anything is added. The
                    // list stays empty, the loading view stays visible and no adapter is attached.
                    JSONArray arr = response.getJSONArray("musics");
                    // Added first so it always sits at position 0, which getView draws in blue and
                    // whose id -1 means no music.
                    onemusic nomusic=new onemusic();
                    nomusic.mname="无音乐";
                    nomusic.iurl=null;
                    nomusic.id=-1;
                    mmusicList.add(nomusic);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jb = (JSONObject) arr.get(i);
                        onemusic onem = new onemusic();
                        onem.mname = jb.getString("Name");
                        onem.iurl = jb.getString("iurl");
                        onem.id = jb.getInt("Id");
                        // Example: myid is 7 and the third server entry (i = 2) has Id 7, so
                        // selected becomes 3 because of the placeholder offset.
                        if(myid==onem.id)
                            selected=i+1;
                        mmusicList.add(onem);
                    }

                    // Reached only when the whole array parses. If a field is missing partway,
                    // rows added so far stay in the list but the list view is never set up.
                    loading.setVisibility(View.GONE);
                    initlistview();
                } catch (JSONException e) {

                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Runs once per successful response. The adapter reads mmusicList directly, so later changes
     * need notifyDataSetChanged.
     */
    private void initlistview() {
        mListView = (ListView) findViewById(R.id.list);
        myadapter = new Musiclistadapter();
        mListView.setAdapter(myadapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * getItem and getItemId return fixed values, so row data is reached through the view tag that
     * getView sets.
     */
    private class Musiclistadapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mmusicList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, final ViewGroup viewGroup) {
            // A recycled row keeps the 60 dp height it was given here when it was first inflated.
            if (null == view) {
                view = View.inflate(SelectMusic.this, R.layout.list_item_music, null);
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        elseclass.dip2px(SelectMusic.this, 60));
                view.setLayoutParams(lp);
            }
            TextView txt = (TextView) view.findViewById(R.id.title);
            onemusic tp = mmusicList.get(position);
            txt.setText(tp.mname);
            // Both branches set a color because a recycled view may still carry the other row's
            // color.
            if(position==0)
            {
                ColorStateList csl=getResources().getColorStateList(R.color.blue);
                if(csl!=null){
                    txt.setTextColor(csl);
                }
            }
            else
            {
                ColorStateList csl=getResources().getColorStateList(R.color.dark);
                if(csl!=null){
                    txt.setTextColor(csl);
                }
            }
            // onItemClick reads the row's onemusic from this tag.
            view.setTag(tp);
            ImageView gou=(ImageView)view.findViewById(R.id.chacked);
            // The mark is hidden explicitly on other rows because a recycled view may still show
            // it.
            if(position==selected)
                gou.setVisibility(View.VISIBLE);
            else
                gou.setVisibility(View.GONE);
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selected = position;
        // Redraws the rows so the check mark moves to the tapped position.
        myadapter.notifyDataSetChanged();
        onemusic tp = (onemusic) view.getTag();
        myid = tp.id;
        // Also written to the shared Bimp.musicid, so the tap takes effect there even if the user
        // leaves by back instead of confirming.
        Bimp.musicid = myid;
        // Stop and reset return the player to idle so setDataSource can be called again. The
        // no-music row has a null iurl, so for it the player only falls silent.
        mediaPlayer.pause();
        mediaPlayer.stop();
        mediaPlayer.reset();
        if (tp.iurl != null) {
            try {
                mediaPlayer.setDataSource(tp.iurl);
                // The stream is prepared in the background and onPrepared starts it, so the screen
                // does not wait for it. An IOException is logged and nothing plays.
                mediaPlayer.prepareAsync();
            } catch (IOException ex) {
                Log.v("AUDIOHTTPPLAYER", ex.getMessage());
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false makes MediaPlayer go on to call onCompletion, which does nothing here.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs when prepareAsync finishes and plays the most recently set source.
        mediaPlayer.start();
    }
}
