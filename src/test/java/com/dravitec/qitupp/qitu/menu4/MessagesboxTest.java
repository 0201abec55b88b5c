package com.dravitec.qitupp.qitu.menu4;

import static com.dravitec.qitupp.qitu.menu4.AccountTest.waitFor;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu2.SlideView;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesboxTest {

    static void swipeLeft(ListView list, SlideView row, int dx) {
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - dx * i / 4f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - dx, y, 0));
    }

    @Test
    public void listsSlidesOneRowOpenDeletesOnServerAndClearsTheFlag() throws Exception {
        AppServer.start();
        Bimp.userdata = new Qt_userdata();
        Bimp.userdata.id = 7;
        int first = AppServer.addMessage(7, "第一条");
        int second = AppServer.addMessage(7, "第二条");
        AppServer.addMessage(8, "别人的");
        Bimp.havemessage = 1;
        SqliteHelper sql = new SqliteHelper(RuntimeEnvironment.getApplication());
        sql.sethavemessage(1);

        Messagesbox m = Robolectric.buildActivity(Messagesbox.class).setup().get();
        ListView list = m.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        SlideView row0 = (SlideView) list.getChildAt(0), row1 = (SlideView) list.getChildAt(1);
        assertEquals("第二条", ((TextView) row1.findViewById(R.id.title)).getText().toString());
        assertEquals(0, Bimp.havemessage);
        assertEquals(0, sql.gethavemessage());

        int open = row0.findViewById(R.id.holder).getWidth();
        swipeLeft(list, row0, 2 * open);
        assertEquals(open, row0.getScrollX());
        swipeLeft(list, row1, 2 * open);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // the slide-back animation runs as the list draws
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(open, row1.getScrollX());
        assertEquals(0, row0.getScrollX());

        row1.findViewById(R.id.holder).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(AppServer.messages.containsKey(second));
        assertTrue(AppServer.messages.containsKey(first));
        ShadowLooper.idleMainLooper();
        assertEquals("第一条", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
