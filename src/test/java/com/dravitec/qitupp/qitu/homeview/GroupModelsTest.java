/*
 * Tests GroupModels against the AppServer stub. Menus stored with renewmenu2 become tabs for the
 * group key in the intent. The models of the selected tab are Onemodel tiles split across two
 * columns, and tapping a tile downloads that model and returns its id as the result. Further tests
 * check that the enterprise key shows the user's enterprise models, and that resuming with
 * Bimp.gotopage set closes the screen.
 */
package com.dravitec.qitupp.qitu.homeview;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.Menuclass;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class GroupModelsTest {

    @Before
    public void setUp() {
        // gotopage is static; a value other than -1 makes the screen close on resume, as the last
        // test shows.
        AppServer.start();
        Bimp.gotopage = -1;
    }

    private static Menuclass menu(int id, String name, int groupid) {
        Menuclass m = new Menuclass();
        m.id = id;
        m.name = name;
        m.groupid = groupid;
        return m;
    }

    /**
     * Collects the tiles of the first column, then the second. It is package-visible so that
     * MainActivityTest can reuse it.
     */
    static List<Onemodel> tiles(Activity a) {
        List<Onemodel> list = new ArrayList<Onemodel>();
        for (int c : new int[]{R.id.first_column, R.id.second_column}) {
            LinearLayout column = (LinearLayout) a.findViewById(c);
            for (int i = 0; i < column.getChildCount(); i++) list.add((Onemodel) column.getChildAt(i));
        }
        return list;
    }

    /**
     * Sorted, so that the assertions do not depend on which column a tile lands in.
     */
    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<String>();
        for (Onemodel t : tiles(a)) names.add(((TextView) t.findViewById(R.id.wyfx)).getText().toString());
        names.sort(null);
        return names;
    }

    private static Activity open(int key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupModels.class).putExtra("key", key);
        return Robolectric.buildActivity(GroupModels.class, intent).setup().get();
    }

    @Test
    public void showsTheMenusAndTheirModelsAndReturnsTheDownloadedModel() throws Exception {
        // Two menus belong to group 1 and one to group 2, so opening key 1 shows two tabs.
        new SqliteHelper(RuntimeEnvironment.getApplication()).renewmenu2(Arrays.asList(
                menu(11, "生活", 1), menu(12, "旅行", 1), menu(21, "宣传", 2)));
        final Activity a = open(1);

        LinearLayout tabs = (LinearLayout) a.findViewById(R.id.menucontent);
        assertEquals(2, tabs.getChildCount());
        TextView travel = (TextView) tabs.getChildAt(1);
        assertEquals("旅行", travel.getText().toString());
        // Tabs are coloured menucolor2 and menucolor3 in order.
        int[] colours = {R.color.menucolor2, R.color.menucolor3};
        for (int i = 0; i < 2; i++)
            assertEquals(a.getResources().getColor(colours[i]), ((ColorDrawable) tabs.getChildAt(i).getBackground()).getColor());
        // The title shows the first tab's name before any tab is tapped.
        assertEquals("生活", ((TextView) a.findViewById(R.id.wyfx)).getText().toString());

        waitFor(() -> names(a).equals(Arrays.asList("示例相册")));
        final ImageView image = (ImageView) tiles(a).get(0).findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);
        // a tile declared in a layout file (the attribute constructor) shows its model too
        Onemodel declared = new Onemodel(a, Robolectric.buildAttributeSet().build());
        declared.setmodelmydata(tiles(a).get(0).mydata);
        assertEquals("示例相册", ((TextView) declared.findViewById(R.id.wyfx)).getText().toString());

        travel.performClick();
        assertEquals("旅行", ((TextView) a.findViewById(R.id.wyfx)).getText().toString());
        // After tapping the second tab, the tiles show that menu's two models.
        waitFor(() -> names(a).equals(Arrays.asList("旅行相册", "示例相册")));

        // Tapping the tile of model 3 downloads it, ends the screen with RESULT_OK and modelid 3,
        // and leaves Template.xml under Models/3.
        for (Onemodel t : tiles(a)) if (t.mydata.getId() == 3) t.performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(3, shadowOf(a).getResultIntent().getIntExtra("modelid", 0));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Models/3/Template.xml").exists());
    }

    @Test
    public void enterpriseKeyShowsTheModelsOfTheUsersEnterprise() throws Exception {
        Bimp.userdata = new Qt_userdata();
        // Enterprise id and name come from Bimp.userdata; with key 199999 the title is the
        // enterprise name and no menu tabs are shown.
        Bimp.userdata.qyid = 1;
        Bimp.userdata.qyname = "示例企业";
        final Activity a = open(199999);
        assertEquals("示例企业", ((TextView) a.findViewById(R.id.wyfx)).getText().toString());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.menucontent)).getChildCount());
        waitFor(() -> names(a).equals(Arrays.asList("旅行相册", "示例相册")));
    }

    @Test
    public void comingBackWhileGotopageIsSetCloses() {
        new SqliteHelper(RuntimeEnvironment.getApplication()).renewmenu2(Arrays.asList(menu(11, "生活", 1)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupModels.class).putExtra("key", 1);
        // The screen is paused before gotopage is set, so the resume that follows sees 2 and
        // finishes.
        ActivityController<GroupModels> c = Robolectric.buildActivity(GroupModels.class, intent).setup().pause();
        Bimp.gotopage = 2;
        assertTrue(c.resume().get().isFinishing());
        // Reset because the value is static and would otherwise reach later tests.
        Bimp.gotopage = -1;
    }
}
