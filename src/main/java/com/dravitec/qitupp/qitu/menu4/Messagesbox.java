/*
 * Shows the signed-in user's messages in a list whose rows slide open to reveal a delete control,
 * and deletes a message on the server when that control is tapped. onCreate wires the back button
 * and calls getmessagedata, whose reply fills listmessage and, from the first parsed message on,
 * installs a SlideAdapter on the list. Each row's delete holder carries the message id as a string
 * tag and sends taps to onClick, which calls deletemessage. A positive server result then removes
 * the matching items from listmessage and refreshes the adapter. onSlide remembers the last row
 * reported open so that another row opening can shrink it.
 */
package com.dravitec.qitupp.qitu.menu4;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu2.Myfolderslistview;
import com.dravitec.qitupp.qitu.menu2.SlideView;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messagesbox extends Activity implements AdapterView.OnItemClickListener, SlideView.OnSlideListener,View.OnClickListener {

    /**
     * Receives rows only once an adapter has been installed after messages arrive.
     */
    private Myfolderslistview mListView;
    /**
     * Set by initview; stays null until the message request returns at least one message.
     */
    private SlideAdapter adapter;
    /**
     * Shared by the adapter that reads it, the fetch handler that appends to it and the delete
     * handler that removes from it.
     */
    private List<IMessageItem> listmessage= new ArrayList<IMessageItem>();
    /**
     * Row currently slid open, kept so that opening a different row can shrink this one first.
     */
    private SlideView mLastSlideViewWithStatusOn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        mListView =(Myfolderslistview) findViewById(R.id.list);
        LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);
        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Messagesbox.this.finish();
            }
        });

        // Until this request's reply arrives, the list has no adapter and shows nothing.
        getmessagedata();
    }

/**
 * Asks the server to delete message id. The local copy is removed only when the reply's "result"
 * is positive, so a rejected delete leaves the row on screen.
 */
private void deletemessage(final int id){
    JSONObject jsonObject = new JSONObject();
    try {
        jsonObject.put("id", id);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    String url="deletemessage.php";
    QT_RestClient.request4Json(this,url,jsonObject,new JsonHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Toast.makeText(Messagesbox.this, "请求出错！", Toast.LENGTH_LONG).show();

        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            if (response.toString() != null) {
                try {
                    // getInt throws when "result" is missing or not numeric; the catch below then
                    // skips the local removal without notice.
                    int result=response.getInt("result");

                    if(result>0){
                        for (int i=0;i<listmessage.size();i++){
                            IMessageItem item=listmessage.get(i);
                            // Compares against the id parsed in getmessagedata, the same value the
                            // delete tag carried into onClick.
                            if(item.myid==id){
                                listmessage.remove(item);
                            }
                        }
                        // The adapter exists here because a delete can only start from a row, and
                        // rows appear only after initview has set it.
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {

                }

                Log.i("response", response.toString());
            } else
                Log.i("response", "请求错误");
        }
    });
}
    /**
     * Requests messages for Bimp.userdata.id; reading that field needs a logged-in user, or it
     * throws before any request is sent.
     */
    private void getmessagedata() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", Bimp.userdata.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url="getmessage.php";
        QT_RestClient.request4Json(this,url,jsonObject,new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Toast.makeText(Messagesbox.this, "请求出错！", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response.toString() != null) {
                    try {
                        // Messages come as an array under "messages"; a missing key throws
                        // JSONException and nothing is added to the list.
                        JSONArray arr=response.getJSONArray("messages");
                        for(int i=0;i<arr.length();i++){
                            JSONObject jb=(JSONObject)arr.get(i);
                            IMessageItem item=new IMessageItem();
                            item.myid=jb.getInt("id");
                            item.textcontent=jb.getString("content");
                            item.sendtime=jb.getString("sendtime");
                            // The server sends readed as an integer flag; only 1 counts as read,
                            // so 0 or 2 both become false.
                            item.readed= jb.getInt("readed")==1;
                            listmessage.add(item);


                            // Runs once per parsed message, each time installing a fresh adapter
                            // over the same list; with an empty array it never runs and the list
                            // keeps no adapter.
                            initview();

                            // Clears the have-message flag both in memory and in the database, but
                            // only when at least one message was parsed.
                            Bimp.havemessage=0;
                            SqliteHelper sql = new SqliteHelper(Messagesbox.this);
                            sql.sethavemessage(0);

                        }
                    } catch (JSONException e) {

                    }

                    Log.i("response", response.toString());
                } else
                    Log.i("response", "请求错误");
            }
        });
    }

    /**
     * Builds a new SlideAdapter over listmessage and makes this activity the list's item click
     * listener.
     */
    private void initview(){


        adapter=new SlideAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    /**
     * Called by rows when their slide state changes. For example, with row A open and row B
     * reporting on, A is shrunk and B becomes the remembered row.
     */
    @Override
    public void onSlide(View view, int status) {
        if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }
        // Only a row that reports SLIDE_STATUS_ON is remembered. Any other status clears the
        // record, so the next slide shrinks nothing.
        mLastSlideViewWithStatusOn = null;
        if (status == SLIDE_STATUS_ON) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }

    /**
     * Receives taps on a row's delete holder. Its tag is the message id as a string set in
     * getView, so a view without that tag fails the cast or the parse.
     */
    @Override
    public void onClick(View view) {
        final int tagid=Integer.valueOf((String)view.getTag());
        deletemessage(tagid);
    }

    /**
     * Adapter over listmessage whose getItem returns the row's SlideView rather than the message
     * itself.
     */
    private class SlideAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listmessage.size();
        }

        @Override
        public Object getItem(int position) {
            // slideView is set only once getView has built a row for this message, so before that
            // this returns null.
            IMessageItem item = listmessage.get(position);
            return item.slideView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows can be cast because getView only ever returns SlideViews.
            SlideView slideView = (SlideView) convertView;

            IMessageItem item = listmessage.get(position);

            ViewHolder holder;
            if (slideView == null) {
                // A new row wraps the inflated layout in a SlideView; the holder looks its
                // children up through that wrapper and is kept as the wrapper's tag for reuse.
                View itemView = getLayoutInflater().inflate(
                        R.layout.list_item_message, null);
                slideView = new SlideView(Messagesbox.this);
                slideView.setContentView(itemView);

                holder = new ViewHolder(slideView);
                slideView.setOnSlideListener(Messagesbox.this);
                slideView.setTag(holder);
            } else {
                holder = (ViewHolder) slideView.getTag();
            }
            // Binds the message to the view now showing it and shrinks the row, so a recycled row
            // that was slid open does not appear open for another message.
            item.slideView = slideView;
            item.slideView.shrink();

            holder.contenttext.setText(item.textcontent);
            holder.sendtime.setText(item.sendtime);
            // Stored as a string because onClick reads the tag back with a String cast and
            // Integer.valueOf.
            holder.deleteHolder.setTag(Integer.toString(item.myid));
            holder.deleteHolder.setOnClickListener(Messagesbox.this);
            return slideView;

        }

    }

    /**
     * Caches the child views of one row so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private ImageView iv;
        private TextView contenttext;
        private TextView sendtime;
        public ViewGroup deleteHolder;


        ViewHolder(View view) {
            iv = (ImageView) view.findViewById(R.id.icon);
            contenttext = (TextView) view.findViewById(R.id.title);
            sendtime=(TextView) view.findViewById(R.id.textView2);
            deleteHolder = (ViewGroup)view.findViewById(R.id.holder);
        }
    }

    /**
     * Record of one message; slideView points at whichever row last displayed it.
     */
    public class IMessageItem {
        public String textcontent;
        public String sendtime;
        public SlideView slideView;
        public boolean readed;
        public int myid;
    }

}
