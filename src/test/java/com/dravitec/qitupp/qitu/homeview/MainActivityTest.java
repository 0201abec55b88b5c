/*
 * Tests MainActivity with the AppServer stub and the local database. With a stored user, the group
 * row lists the server's groups followed by the user's enterprise, and tapping a group opens
 * GroupModels with that group's key. A further test follows a picked model through
 * CreatLeafletActivity and the work area back to the work list, which reopens the saved work. The
 * last test adds and deletes an album, and checks that without a user the account entry and the
 * groups open registbox.
 */
package com.dravitec.qitupp.qitu.homeview;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu2.MyPhotosActivity;
import com.dravitec.qitupp.qitu.menu4.registbox;
import com.dravitec.qitupp.qitu.mydata.Menuclass;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the tasks queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheServersGroupsAndTheEnterpriseAndATapOpensGroupModels() throws InterruptedException {
        AppServer.start();
        SqliteHelper sql = new SqliteHelper(RuntimeEnvironment.getApplication());
        Qt_userdata user = new Qt_userdata();
        user.id = 1;
        user.qyid = 3;
        user.qyname = "企业甲";
        // MainActivity loads the stored user into Bimp.userdata during setup, as the next
        // assertion checks.
        sql.insertuser(user);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("企业甲", Bimp.userdata.qyname);
        ViewGroup groups = (ViewGroup) main.findViewById(R.id.groupcontent);
        // Groups arrive from the server asynchronously; the stored menus are followed by one
        // enterprise entry, so the row has one more child than there are menus.
        waitFor(() -> groups.getChildCount() >= 2);
        List<Menuclass> stored = sql.getmenus();
        assertFalse(stored.isEmpty());
        assertEquals(stored.size() + 1, groups.getChildCount());
        for (int i = 0; i < stored.size(); i++) {
            assertEquals(stored.get(i).name, ((TextView) groups.getChildAt(i)).getText().toString());
            // Each stored group also has its submenus stored.
            assertFalse(sql.getmenus2(stored.get(i).id).isEmpty());
        }
        assertEquals("企业甲", ((TextView) groups.getChildAt(stored.size())).getText().toString());

        groups.getChildAt(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupModels.class.getName(), next.getComponent().getClassName());
        // A group passes its id as the key, and the enterprise entry passes 199999.
        assertEquals(stored.get(0).id, next.getIntExtra("key", 0));
        groups.getChildAt(stored.size()).performClick();
        assertEquals(199999, shadowOf(main).getNextStartedActivity().getIntExtra("key", 0));
    }

    @Test
    public void aPickedModelGoesOnToTheLeafletMakerAndASavedWorkIsListedAndReopens() throws Exception {
        AppServer.start();
        Bimp.resetvalue();
        SqliteHelper sql = new SqliteHelper(RuntimeEnvironment.getApplication());
        Qt_userdata user = new Qt_userdata();
        user.id = 1;
        sql.insertuser(user);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewGroup groups = (ViewGroup) main.findViewById(R.id.groupcontent);
        waitFor(() -> groups.getChildCount() > 0);

        groups.getChildAt(0).performClick();
        // The group is started for a result, and the same start is also queued as a plain start;
        // it is consumed so that the next read returns the leaflet screen.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity(); // the same start
        GroupModels models = Robolectric.buildActivity(GroupModels.class, asked).setup().get();
        waitFor(() -> !GroupModelsTest.tiles(models).isEmpty());
        GroupModelsTest.tiles(models).get(0).performClick();
        waitFor(models::isFinishing);
        // GroupModels' result is handed back by hand, which makes MainActivity start
        // CreatLeafletActivity with the picked model.
        shadowOf(main).receiveResult(asked, shadowOf(models).getResultCode(), shadowOf(models).getResultIntent());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CreatLeafletActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ((Modeldata) next.getSerializableExtra("modeldata")).getId());

        CreatLeafletActivity leaflet = Robolectric.buildActivity(CreatLeafletActivity.class, next).setup().get();
        ((EditText) leaflet.findViewById(R.id.editText)).setText("我的旅行");
        leaflet.findViewById(R.id.button3).performClick();
        // WorkAreaActivityTest.fill is given the work area intent from the leaflet screen, and
        // imageButton is then pressed on the returned screen.
        WorkAreaActivity work = WorkAreaActivityTest.fill(shadowOf(leaflet).getNextStartedActivity());
        work.findViewById(R.id.imageButton).performClick();

        // Pausing and resuming the main screen makes it list the work just saved under its typed
        // title.
        controller.pause().resume();
        LinearLayout works = (LinearLayout) main.findViewById(R.id.worklist);
        assertEquals(1, works.getChildCount());
        assertEquals("我的旅行", ((TextView) works.getChildAt(0).findViewById(R.id.title)).getText().toString());
        ImageView cover = (ImageView) works.getChildAt(0).findViewById(R.id.imageView);
        // The cover image loads asynchronously.
        waitFor(() -> cover.getDrawable() != null);
        works.getChildAt(0).performClick();
        Intent reopen = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkAreaActivity.class.getName(), reopen.getComponent().getClassName());
        // Reopening passes the work's id from getallworks(1) as zp.
        assertEquals(sql.getallworks(1).get(0).myid, reopen.getIntExtra("zp", 0));
    }

    @Test
    public void aNewAlbumIsListedOpensMyPhotosAndItsDeleteAreaDeletesIt() throws InterruptedException {
        AppServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = (ListView) main.findViewById(R.id.list);
        ((EditText) main.findViewById(R.id.foldername)).setText("旅行");
        // addfolder adds a folder named by the text field; idling lets the list show its one row.
        main.findViewById(R.id.addfolder).performClick();
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("旅行", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // Myfolderslistview also hands the tap to the row under it
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // The up comes 50 ms after the down; idling a second runs the delayed tap handling, which
        // starts MyPhotosActivity.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MyPhotosActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("旅行", next.getStringExtra("foldername"));
        // The started screen gets the folder's name, its stored id and a xiangcelujing extra.
        assertEquals(new SqliteHelper(main).getAllFolders().get(0).id, next.getIntExtra("folderid", 0));
        assertTrue(next.hasExtra("xiangcelujing"));

        // Tapping the row's holder deletes the album, leaving the list empty.
        list.getChildAt(0).findViewById(R.id.holder).performClick();
        idle();
        assertEquals(0, list.getChildCount());

        // with no user stored, the account entry and a group register one
        main.findViewById(R.id.myaccount).performClick();
        assertEquals(registbox.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ViewGroup groups = (ViewGroup) main.findViewById(R.id.groupcontent);
        waitFor(() -> groups.getChildCount() > 0);
        groups.getChildAt(0).performClick();
        assertEquals(registbox.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Resuming resets gotopage from 0 to -1.
        Bimp.gotopage = 0;
        controller.pause().resume();
        assertEquals(-1, Bimp.gotopage);
    }
}
