/*
 * Builds the launcher screen from two sources: the local database behind SqliteHelper, and the
 * server's modelgroup.php answer. onCreate reads the stored user into Bimp.userdata, wires the
 * buttons and asks the server for groups once. onResume refreshes the groups, albums and works
 * each time the screen comes back, so changes made on other screens show up. A group tap starts
 * GroupModels for a result, and onActivityResult passes Bimp.selectedmodel on to
 * CreatLeafletActivity. The album rows are SlideViews; onSlide keeps at most one of them open.
 */
package com.dravitec.qitupp.qitu.homeview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu2.MyPhotosActivity;
import com.dravitec.qitupp.qitu.menu2.Myfolderslistview;
import com.dravitec.qitupp.qitu.menu2.SlideView;
import com.dravitec.qitupp.qitu.menu4.Messagesbox;
import com.dravitec.qitupp.qitu.menu4.Myaccount;
import com.dravitec.qitupp.qitu.menu4.SettingView;
import com.dravitec.qitupp.qitu.menu4.ZpScrollView;
import com.dravitec.qitupp.qitu.menu4.registbox;
import com.dravitec.qitupp.qitu.mydata.ImageBucket;
import com.dravitec.qitupp.qitu.mydata.Menuclass;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.mydata.Worksdata;
import com.dravitec.qitupp.qitu.tools.BitmapCache;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the server's model groups (a picked model goes on to CreatLeafletActivity), the
 * user's albums as sliding rows, the user's saved works, the work images, and the entries to the
 * account, messages and settings.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener, SlideView.OnSlideListener {
    private SqliteHelper sql;
    private LinearLayout groupcontent;
    private Myfolderslistview folderlist;
    /**
     * Replaced as a whole by loadfolders. FolderAdapter reads this field on every call, so
     * notifyDataSetChanged after the swap is enough.
     */
    private List<ImageBucket> folders = new ArrayList<ImageBucket>();
    private FolderAdapter adapter = new FolderAdapter();
    /**
     * Maps a position to the SlideView last bound there. Filled in getView and returned by
     * getItem, so Myfolderslistview can hand touches to the right row.
     */
    private SparseArray<SlideView> rows = new SparseArray<SlideView>();
    /**
     * The album row whose delete area is open, or null when none is open.
     */
    private SlideView mLastSlideViewWithStatusOn;
    private ZpScrollView zpscroll;
    private LinearLayout worklist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sql = new SqliteHelper(this);
        // Read before any click can happen, because the account, group and work code all branch on
        // whether this is null.
        Bimp.userdata = sql.getuser();

        groupcontent = (LinearLayout) findViewById(R.id.groupcontent);
        folderlist = (Myfolderslistview) findViewById(R.id.list);
        // The adapter starts with the empty folders list; the rows first appear when onResume
        // calls loadfolders.
        folderlist.setAdapter(adapter);
        folderlist.setOnItemClickListener(this);
        zpscroll = (ZpScrollView) findViewById(R.id.zpscrollView);
        worklist = (LinearLayout) findViewById(R.id.worklist);

        final EditText foldername = (EditText) findViewById(R.id.foldername);
        findViewById(R.id.addfolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the insert the album list is read again from the database rather than
                // patched in place.
                sql.insertonefolder(foldername.getText().toString());
                foldername.setText("");
                loadfolders();
            }
        });
        findViewById(R.id.myaccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Bimp.userdata == null ? registbox.class : Myaccount.class));
            }
        });
        findViewById(R.id.messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Messagesbox.class));
            }
        });
        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingView.class));
            }
        });
        // Runs once per creation. Until the server answers, onResume's showgroups lists whatever
        // groups are already stored.
        loadgroupdata();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screens opened from here close themselves while gotopage is not -1.
        Bimp.gotopage = -1;
        // The user may have registered or logged out meanwhile.
        findViewById(R.id.messages).setVisibility(Bimp.userdata == null ? View.GONE : View.VISIBLE);
        showgroups();
        loadfolders();
        loadworks();
        zpscroll.reloaddata();
    }

    /** GroupModels answers RESULT_OK once the picked model (Bimp.selectedmodel) is downloaded. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only GroupModels is started for a result here (request 0 at the group tap), so the
        // request code is not checked.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, CreatLeafletActivity.class);
            intent.putExtra("modeldata", Bimp.selectedmodel);
            startActivity(intent);
        }
    }

    /**
     * Stores the server's groups (qt_menu) and their menus (qt_menu2, which GroupModels reads),
     * then lists the groups.
     */
    private void loadgroupdata() {
        QT_RestClient.get("modelgroup.php", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Both lists are built in full before anything is stored. A JSONException anywhere
                // returns before renewmenu, so a bad answer leaves the stored groups and menus as
                // they were.
                List<Menuclass> groups = new ArrayList<Menuclass>();
                List<Menuclass> menus = new ArrayList<Menuclass>();
                try {
                    JSONArray arr = response.getJSONArray("groups");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jb = arr.getJSONObject(i);
                        Menuclass group = new Menuclass();
                        group.id = jb.getInt("id");
                        group.name = jb.getString("name");
                        groups.add(group);
                        JSONArray arr2 = jb.getJSONArray("menus");
                        for (int j = 0; j < arr2.length(); j++) {
                            Menuclass menu = new Menuclass();
                            menu.id = arr2.getJSONObject(j).getInt("id");
                            menu.name = arr2.getJSONObject(j).getString("name");
                            // Each menu keeps its group's id, which links the stored menus to
                            // their group.
                            menu.groupid = group.id;
                            menus.add(menu);
                        }
                    }
                } catch (JSONException e) {
                    return;
                }
                sql.renewmenu(groups);
                sql.renewmenu2(menus);
                // Called here as well as in onResume, so the fresh groups show without waiting for
                // the next resume.
                showgroups();
            }
        });
    }

    private void showgroups() {
        // Rebuilt from scratch on each call, so the two callers never leave duplicate rows.
        groupcontent.removeAllViews();
        List<Menuclass> groups = sql.getmenus();
        // The extra group is appended after the stored ones, only for a stored user whose qyid is
        // above 0.
        if (Bimp.userdata != null && Bimp.userdata.qyid > 0) {
            // GroupModels shows the models of the user's enterprise under this key.
            Menuclass qy = new Menuclass();
            qy.id = 199999;
            qy.name = Bimp.userdata.qyname;
            groups.add(qy);
        }
        for (Menuclass onegroup : groups) {
            TextView text = (TextView) getLayoutInflater().inflate(R.layout.main_group, groupcontent, false);
            text.setText(onegroup.name);
            // The id travels as the view's tag; the click reads it back as an Integer and sends it
            // as "key".
            text.setTag(onegroup.id);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A work is saved and uploaded for the stored user.
                    if (Bimp.userdata == null) {
                        startActivity(new Intent(MainActivity.this, registbox.class));
                        return;
                    }
                    Intent intent = new Intent(MainActivity.this, GroupModels.class);
                    intent.putExtra("key", (Integer) v.getTag());
                    startActivityForResult(intent, 0);
                }
            });
            groupcontent.addView(text);
        }
    }

    private void loadfolders() {
        folders = sql.getAllFolders();
        adapter.notifyDataSetChanged();
    }

    /** The stored user's saved works, newest first; a tap reopens one in WorkAreaActivity. */
    private void loadworks() {
        // Cleared first, so after a logout the list stays empty instead of showing the previous
        // user's works.
        worklist.removeAllViews();
        if (Bimp.userdata == null) return;
        BitmapCache cache = new BitmapCache();
        for (final Worksdata work : sql.getallworks(Bimp.userdata.id)) {
            View row = getLayoutInflater().inflate(R.layout.main_work, worklist, false);
            ImageView cover = (ImageView) row.findViewById(R.id.imageView);
            // The path is set as the tag before displayBmp, the same pairing AlbumActivity and
            // ImageGridAdapter use with BitmapCache.tagcallback.
            cover.setTag(work.coverimg);
            cache.displayBmp(cover, null, work.coverimg, BitmapCache.tagcallback);
            ((TextView) row.findViewById(R.id.title)).setText(work.sharetitle);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, WorkAreaActivity.class);
                    intent.putExtra("zp", work.myid);
                    startActivity(intent);
                }
            });
            worklist.addView(row);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the same folders list the adapter counts, so it matches the row
        // that was tapped.
        ImageBucket folder = folders.get(position);
        Intent intent = new Intent(this, MyPhotosActivity.class);
        intent.putExtra("xiangcelujing", (Serializable) folder.imageList);
        intent.putExtra("folderid", folder.id);
        intent.putExtra("foldername", folder.bucketName);
        startActivity(intent);
    }

    @Override
    public void onSlide(View view, int status) {
        // One album row shows its delete area at a time.
        if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }
        // SLIDE_STATUS_ON can be used unqualified because this class implements OnSlideListener,
        // whose constants it inherits.
        mLastSlideViewWithStatusOn = status == SLIDE_STATUS_ON ? (SlideView) view : null;
    }

    private class FolderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public Object getItem(int position) {
            // Myfolderslistview hands a touch to the row it starts on.
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows were made below, so the cast holds.
            SlideView slideView = (SlideView) convertView;
            if (slideView == null) {
                slideView = new SlideView(MainActivity.this);
                slideView.setContentView(getLayoutInflater().inflate(R.layout.main_folder, null));
                // The listener is set only when a row is created; a recycled row already has it.
                slideView.setOnSlideListener(MainActivity.this);
            }
            // Updated on each bind so that getItem returns the view now showing this position.
            rows.put(position, slideView);
            // A recycled row may still be slid open from the album it showed before; shrink closes
            // it only if it is scrolled.
            slideView.shrink();
            final ImageBucket folder = folders.get(position);
            ((TextView) slideView.findViewById(R.id.title)).setText(folder.bucketName);
            ((TextView) slideView.findViewById(R.id.textView2)).setText(folder.count + "张");
            slideView.findViewById(R.id.holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The album is deleted by its id, then the list is reread, so the row
                    // disappears.
                    sql.deleteonefolder(folder.id);
                    loadfolders();
                }
            });
            return slideView;
        }
    }
}
