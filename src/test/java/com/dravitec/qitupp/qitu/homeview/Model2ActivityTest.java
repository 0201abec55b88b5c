/*
 * Tests Model2Activity, which shows one model of a list at a time. Vertical flings page between
 * models once the neighbour's image has loaded, and stopping the screen drops the big picture
 * until it restarts. The select button downloads the model into Models/<id> and stores it in
 * Bimp.selectedmodel. With backnum 0 it then starts MyCameraActivity; with backnum 1 it returns
 * RESULT_OK and starts nothing.
 */
package com.dravitec.qitupp.qitu.homeview;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu2.MyCameraActivity;
import com.dravitec.qitupp.qitu.mydata.Modeldata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class Model2ActivityTest {

    @Before
    public void setUp() {
        AppServer.start();
        Bimp.gotopage = -1;
        // selectedmodel is static, so it is cleared to make sure the assertions read the value set
        // by this test.
        Bimp.selectedmodel = null;
    }

    /**
     * Builds a model whose thumbnail, big image and box.zip all point at the stub server's folder
     * for that id.
     */
    private static Modeldata model(int id, String name, int price) {
        Modeldata m = new Modeldata();
        String dir = AppServer.BASE + "/models/" + id + "/";
        m.setId(id);
        m.setName(name);
        m.setMyurl(dir + "thumb.png");
        m.bigimg = dir + "big.png";
        m.box = dir + "box.zip";
        m.price = price;
        return m;
    }

    /**
     * Opens the screen on the first of two models, free model 1 and model 2 priced at 6; backnum
     * chooses between the camera and returning a result.
     */
    private static ActivityController<Model2Activity> open(int backnum) {
        ArrayList<Modeldata> list = new ArrayList<Modeldata>();
        list.add(model(1, "示例相册", 0));
        list.add(model(2, "动感相册", 6));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Model2Activity.class)
                .putExtra("array", list).putExtra("index", 0).putExtra("backnum", backnum);
        ActivityController<Model2Activity> c = Robolectric.buildActivity(Model2Activity.class, intent).create();
        // Robolectric plays a view animation through on idle; the arrow's Integer.MAX_VALUE repeats never end.
        c.get().findViewById(R.id.imageView5).getAnimation().cancel();
        return c.start().postCreate(null).resume().visible();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Width of the picture shown (the big one is 720 wide), 0 for none. */
    private static int width(ImageView v) {
        // A drawable without a bitmap counts as width 0.
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b == null ? 0 : b.getWidth();
    }

    /** A vertical fling on the screen: dy < 0 moves the finger up. */
    private static void fling(Activity a, int dy) {
        // Three moves 10 ms apart cover dy in thirds: for dy = -200 the finger goes 300, 234, 167,
        // 100, and lifts at 100 after 40 ms.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 3; i++)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, 300 + dy * i / 3, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
    }

    @Test
    public void pagesToTheNextModelAndDownloadsItForTheCamera() throws Exception {
        ActivityController<Model2Activity> c = open(0);
        final Activity a = c.get();
        assertEquals("示例相册", text(a, R.id.textView3));
        assertEquals("￥0", text(a, R.id.textView4));
        final ImageView img = (ImageView) a.findViewById(R.id.imageView2);
        waitFor(() -> img.getDrawable() != null);

        // Flings are ignored until the neighbour's image has come too.
        waitFor(() -> {
            // On the first model, a fling with the finger moving down shows the first-item toast
            // once flings are accepted, so the fling is repeated until the toast appears.
            fling(a, 200);
            return "到第一张了".equals(ShadowToast.getTextOfLatestToast());
        });
        // A fling with the finger moving up pages to the next model, with its name and price.
        fling(a, -200);
        waitFor(() -> "动感相册".equals(text(a, R.id.textView3)));
        assertEquals("￥6", text(a, R.id.textView4));
        // left and come back to, the screen shows its model again
        waitFor(() -> width(img) == 720);
        // Stopping the screen clears the big picture, and restarting it loads the 720-wide image
        // again.
        c.pause().stop();
        assertEquals(0, width(img));
        c.restart().resume();
        waitFor(() -> width(img) == 720);

        // textView2 downloads the shown model, sets Bimp.selectedmodel, starts MyCameraActivity
        // and finishes.
        a.findViewById(R.id.textView2).performClick();
        waitFor(a::isFinishing);
        assertEquals(2, Bimp.selectedmodel.getId());
        assertEquals(MyCameraActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Models/2/Default.json").exists());
    }

    @Test
    public void withBacknumReturnsOkInsteadOfOpeningTheCamera() throws Exception {
        // With backnum 1, selecting model 1 finishes with RESULT_OK and starts no activity.
        final Activity a = open(1).get();
        a.findViewById(R.id.textView2).performClick();
        waitFor(a::isFinishing);
        assertEquals(1, Bimp.selectedmodel.getId());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
