package com.dravitec.qitupp.qitu.menu4;

import static com.dravitec.qitupp.qitu.menu4.AccountTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.tools.qtwebbrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SettingViewTest {
    SettingView s;

    @Before
    public void setUp() {
        AppServer.start();
        Bimp.userdata = new Qt_userdata();
        Bimp.userdata.id = 1;
        s = Robolectric.buildActivity(SettingView.class).setup().get();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog newDialog(AlertDialog old) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void versionCheckSaysLatestOrOffersTheDownload() throws Exception {
        assertEquals("V" + Bimp.version, ((TextView) s.findViewById(R.id.textView5)).getText().toString());
        s.findViewById(R.id.relativeLayout6).performClick();
        AlertDialog d = newDialog(null);
        assertEquals("当前已经是最新版本了，感谢您的支持！", message(d));

        String old = AppServer.version;
        AppServer.version = "9.9";
        try {
            s.findViewById(R.id.relativeLayout6).performClick();
            d = newDialog(d);
        } finally {
            AppServer.version = old;
        }
        assertEquals(AppServer.versiontext, message(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppServer.BASE + "/download.php", view.getDataString());
        assertTrue(s.isFinishing());
    }

    @Test
    public void aboutAndFeedbackOpenTheirScreens() throws Exception {
        s.findViewById(R.id.relativeLayout2).performClick();
        Intent about = shadowOf(s).getNextStartedActivity();
        assertEquals(qtwebbrowser.class.getName(), about.getComponent().getClassName());
        assertEquals("关于企图", about.getStringExtra("title"));
        s.findViewById(R.id.relativeLayout4).performClick();
        Intent feedback = shadowOf(s).getNextStartedActivity();
        assertEquals(Feedbackbox.class.getName(), feedback.getComponent().getClassName());

        Feedbackbox f = Robolectric.buildActivity(Feedbackbox.class, feedback).setup().get();
        ((EditText) f.findViewById(R.id.editText)).setText("很好用");
        f.findViewById(R.id.button).performClick();
        waitFor(f::isFinishing);
        Map<String, String> sent = AppServer.feedbacks.get(AppServer.feedbacks.size() - 1);
        assertEquals("很好用", sent.get("content"));
        assertEquals("1", sent.get("userid"));
    }

    @Test
    public void clearCacheShowsTheSizeAndDeletesWhenConfirmedOrSaysThereIsNone() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "qt_PhotoWallFalls");
        s.findViewById(R.id.button3).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("没有缓存文件了，手机很快活了！", message(d));

        new File(dir, "a").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a/1.jpg"))) {
            out.write(new byte[1536]);
        }
        s.findViewById(R.id.button3).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("将清理企图的网络缓存文件(1.50KB)，确定删除吗？", message(d));
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dir.exists());
        s.findViewById(R.id.button3).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(dir.exists());
        assertEquals("成功删除了缓存，手机更快活了！", message(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
