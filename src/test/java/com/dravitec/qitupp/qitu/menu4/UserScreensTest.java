/*
 * Exercises the menu4 account, registration, rename, settings, feedback, message and music screens
 * under Robolectric. AppServer answers their network calls and SqliteHelper's database holds the
 * signed-in user. Before each test, setUp starts the server and puts user 1 into the static
 * Bimp.userdata, which the screens read as the current user; tests needing another state overwrite
 * it first. Small helpers read and type into TextViews, assert which activity a click starts, and
 * read or press the latest AlertDialog. Background work is awaited by polling with waitFor, while
 * main-thread posts are flushed with ShadowLooper.
 */
package com.dravitec.qitupp.qitu.menu4;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu2.SlideView;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.qtwebbrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.server.AppServer;

/** The user's screens against the stand-in server and the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /**
     * A new Qt_userdata is installed before every test, so a logout or rename done to
     * Bimp.userdata by one test does not carry into the next.
     */
    @Before
    public void setUp() {
        AppServer.start();
        Bimp.userdata = new Qt_userdata();
        Bimp.userdata.id = 1;
        Bimp.userdata.name = "示例用户";
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /**
     * Clicks the view, then takes the next activity start recorded by the activity's shadow and
     * fails if its class differs. getNextStartedActivity removes the entry it returns, so
     * consecutive calls see consecutive starts. If nothing was started, i is null and getComponent
     * throws. The Intent is returned so callers can check its extras.
     */
    static Intent started(Activity a, int clicked, Class<?> expected) {
        a.findViewById(clicked).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void myaccountShowsNameLinksPlatformsOpensEditorsAndLogsOut() {
        // Set to -1 first, so the later check that it equals 0 shows that logout wrote it.
        Bimp.gotopage = -1;
        Myaccount a = Robolectric.buildActivity(Myaccount.class).setup().get();
        // Stores the user so logout has a database row to remove; the later assertNull on getuser
        // shows the row was deleted.
        new SqliteHelper(a).insertuser(Bimp.userdata);
        assertEquals("示例用户", text(a, R.id.textView4));

        CheckBox qq = a.findViewById(R.id.checkBox), sina = a.findViewById(R.id.checkBox2);
        // The first click checks the first checkbox once main-looper posts have run, leaving the
        // second unchecked; a second click unchecks it again.
        a.findViewById(R.id.relativeLayout9).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(qq.isChecked());
        assertFalse(sina.isChecked());
        a.findViewById(R.id.relativeLayout9).performClick();
        assertFalse(qq.isChecked());

        started(a, R.id.relativeLayout4, Setusermessagebox.class);
        // The forgetpass extra set to true is what puts registbox into its password-change mode,
        // which the next test exercises.
        assertTrue(started(a, R.id.relativeLayout6, registbox.class).getBooleanExtra("forgetpass", false));

        // Logout asks for confirmation first. Pressing the positive button and idling the looper
        // lets the screen clear the stored user, null Bimp.userdata, set gotopage to 0 and finish.
        a.findViewById(R.id.button3).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(new SqliteHelper(a).getuser());
        assertNull(Bimp.userdata);
        assertEquals(0, Bimp.gotopage);
        assertTrue(a.isFinishing());
    }

    @Test
    public void registboxRegistersOnceAndThenChangesThePassword() throws Exception {
        // Registration starts with no signed-in user.
        Bimp.userdata = null;
        registbox r = Robolectric.buildActivity(registbox.class).setup().get();
        type(r, R.id.editText1, "13911112222");
        type(r, R.id.editText2, "新用户");
        r.findViewById(R.id.button).performClick();
        // The screen finishes only after the server's answer is handled, so isFinishing is polled.
        waitFor(r::isFinishing);
        Qt_userdata stored = new SqliteHelper(r).getuser();
        // The id the server assigned ends up both in the stored row and in Bimp.userdata.
        assertEquals(stored.id, Bimp.userdata.id);
        assertEquals("新用户", stored.name);
        AppServer.User u = AppServer.users.get(stored.id);
        assertEquals("13911112222", u.phonenumber);

        // the same phone number again is refused
        r = Robolectric.buildActivity(registbox.class).setup().get();
        type(r, R.id.editText1, "13911112222");
        r.findViewById(R.id.button).performClick();
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // A refused registration leaves the screen open so the user can correct the number.
        assertFalse(r.isFinishing());

        // In forgetpass mode the same activity changes its title and updates the password of the
        // user with that phone number. u is the record fetched above, so its password field shows
        // the change.
        Intent intent = new Intent().putExtra("forgetpass", true);
        r = Robolectric.buildActivity(registbox.class, intent).setup().get();
        assertEquals("修改密码", text(r, R.id.textView1));
        type(r, R.id.editText1, "13911112222");
        type(r, R.id.editText3, "pw2");
        r.findViewById(R.id.button).performClick();
        waitFor(r::isFinishing);
        assertEquals("pw2", u.password);
    }

    @Test
    public void setusermessageboxRenamesOnServerInBimpAndStored() throws Exception {
        // Keeps the server's current name for user 1 so it can be put back after the rename.
        String old = AppServer.users.get(1).name;
        Setusermessagebox s = Robolectric.buildActivity(Setusermessagebox.class).setup().get();
        assertEquals(old, text(s, R.id.editText));
        type(s, R.id.editText, "改过的名字");
        s.findViewById(R.id.button).performClick();
        waitFor(s::isFinishing);
        // Read and restored while holding the AppServer.class monitor, which the other tests here
        // also hold when they touch server fields.
        synchronized (AppServer.class) {
            assertEquals("改过的名字", AppServer.users.get(1).name);
            AppServer.users.get(1).name = old;
        }
        assertEquals("改过的名字", Bimp.userdata.name);
        assertEquals("改过的名字", new SqliteHelper(s).getuser().name);
    }

    /**
     * Message text of the most recent AlertDialog, taken from its Robolectric shadow.
     */
    static String shown() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Presses the given dialog button, then runs pending main-thread work so the button handler's
     * effects are visible to the next assertion.
     */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingVersionCheckSaysLatestOrOffersTheDownload() throws Exception {
        SettingView s = Robolectric.buildActivity(SettingView.class).setup().get();
        assertEquals("V" + Bimp.version, text(s, R.id.textView5));
        s.findViewById(R.id.relativeLayout6).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("当前已经是最新版本了，感谢您的支持！", shown());

        // Keeps the first dialog so the wait below can tell the second check's dialog apart by
        // identity.
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        String old = AppServer.version;
        // A higher server version makes the app's version outdated. The finally block restores it
        // even if the wait times out, so later tests see the original version.
        synchronized (AppServer.class) { AppServer.version = "9.9"; }
        try {
            s.findViewById(R.id.relativeLayout6).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != latest);
        } finally {
            synchronized (AppServer.class) { AppServer.version = old; }
        }
        assertEquals(AppServer.versiontext, shown());
        // The positive button opens the download page with ACTION_VIEW and closes the settings
        // screen.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppServer.BASE + "/download.php", view.getDataString());
        assertTrue(s.isFinishing());
    }

    @Test
    public void settingAboutOpensTheBrowserAndFeedbackIsSent() throws Exception {
        SettingView s = Robolectric.buildActivity(SettingView.class).setup().get();
        // The about entry opens qtwebbrowser with a title extra. The feedback entry's Intent is
        // reused below to build Feedbackbox exactly as it was started.
        assertEquals("关于企图", started(s, R.id.relativeLayout2, qtwebbrowser.class).getStringExtra("title"));
        Intent feedback = started(s, R.id.relativeLayout4, Feedbackbox.class);

        Feedbackbox f = Robolectric.buildActivity(Feedbackbox.class, feedback).setup().get();
        type(f, R.id.editText, "很好用");
        f.findViewById(R.id.button).performClick();
        waitFor(f::isFinishing);
        // The last entry in AppServer.feedbacks is this submission. userid arrives as the string
        // "1", from the id set in setUp.
        Map<String, String> sent = AppServer.feedbacks.get(AppServer.feedbacks.size() - 1);
        assertEquals("很好用", sent.get("content"));
        assertEquals("1", sent.get("userid"));
    }

    @Test
    public void settingClearCacheShowsTheSizeAndDeletesWhenConfirmedOrSaysThereIsNone() throws Exception {
        SettingView s = Robolectric.buildActivity(SettingView.class).setup().get();
        // The cache directory under external storage starts absent, so the first click reports
        // that there is no cache.
        File dir = new File(Environment.getExternalStorageDirectory(), "qt_PhotoWallFalls");
        s.findViewById(R.id.button3).performClick();
        assertEquals("没有缓存文件了，手机很快活了！", shown());

        new File(dir, "a").mkdirs();
        // 1536 bytes is 1.5 × 1024, which the dialog formats as 1.50KB.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a/1.jpg"))) {
            out.write(new byte[1536]);
        }
        s.findViewById(R.id.button3).performClick();
        assertEquals("将清理企图的网络缓存文件(1.50KB)，确定删除吗？", shown());
        // Negative keeps the directory. Positive then removes the whole tree, including the
        // subfolder a.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dir.exists());
        s.findViewById(R.id.button3).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dir.exists());
        assertEquals("成功删除了缓存，手机更快活了！", shown());
    }

    /**
     * Synthesises a leftward drag across one row. It presses 10 px inside the list's right edge at
     * the row's vertical centre, sends four moves at 10 ms steps that each cover a quarter of dx,
     * and lifts at t+50 at x−dx. For example, dx 200 moves to x−50, x−100, x−150, then x−200.
     */
    static void swipeLeft(ListView list, SlideView row, int dx) {
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - dx * i / 4f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - dx, y, 0));
    }

    @Test
    public void messagesboxListsSlidesOneRowOpenDeletesOnServerAndClearsTheFlag() throws Exception {
        // Switching to user 7 means the message for user 8 must not be listed, hence the expected
        // count of 2.
        Bimp.userdata.id = 7;
        int first = AppServer.addMessage(7, "第一条");
        int second = AppServer.addMessage(7, "第二条");
        AppServer.addMessage(8, "别人的");
        // The message flag is set both in Bimp and in the database; opening the screen should
        // clear both.
        Bimp.havemessage = 1;
        SqliteHelper sql = new SqliteHelper(RuntimeEnvironment.getApplication());
        sql.sethavemessage(1);

        Messagesbox m = Robolectric.buildActivity(Messagesbox.class).setup().get();
        ListView list = m.findViewById(R.id.list);
        // Waits for the adapter to hold two items and for both rows to be laid out as children,
        // because the SlideView rows are read directly below.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        SlideView row0 = (SlideView) list.getChildAt(0), row1 = (SlideView) list.getChildAt(1);
        assertEquals("第二条", ((TextView) row1.findViewById(R.id.title)).getText().toString());
        assertEquals(0, Bimp.havemessage);
        assertEquals(0, sql.gethavemessage());

        // The holder's width is how far a row opens. Swiping twice that far still leaves scrollX
        // at exactly open, so the slide is capped.
        int open = row0.findViewById(R.id.holder).getWidth();
        swipeLeft(list, row0, 2 * open);
        assertEquals(open, row0.getScrollX());
        // Opening row1 closes row0. The closing is animated and advances only when the list draws,
        // hence the looper idle followed by an explicit draw.
        swipeLeft(list, row1, 2 * open);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // the slide-back animation runs as the list draws
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(open, row1.getScrollX());
        assertEquals(0, row0.getScrollX());

        // Clicking the open row's holder deletes that message on the server. The list shrinks to
        // one, and the other message stays on the server and on screen.
        row1.findViewById(R.id.holder).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(AppServer.messages.containsKey(second));
        assertTrue(AppServer.messages.containsKey(first));
        ShadowLooper.idleMainLooper();
        assertEquals("第一条", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    /**
     * Builds a fresh row view from the adapter and checks its marker view, so the result reflects
     * the adapter's current state rather than a possibly stale child.
     */
    static boolean checked(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.chacked).getVisibility() == View.VISIBLE;
    }
    /**
     * Clicks a freshly built view for that position with id 0, which is enough for the screen's
     * item listener.
     */
    static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }
    @Test
    public void selectMusicChecksTheChoicePlaysATappedRowAndReturnsIt() throws Exception {
        // Registers the server's music URL with ShadowMediaPlayer as 1000 ms long with a 2000 ms
        // preparation delay, so it can be prepared at all and takes time to buffer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppServer.BASE + "/music/1.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 2000));
        // Started with mid 1, so row 1 is checked on arrival.
        ActivityController<SelectMusic> c = Robolectric.buildActivity(SelectMusic.class, new Intent().putExtra("mid", 1)).setup();
        SelectMusic m = c.get();
        // the player answers a call in a wrong state as a device's does
        shadowOf(m.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ListView list = m.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(checked(list, 1));
        tap(list, 0);
        assertTrue(checked(list, 0));
        // Tapping row 0 moves the check mark there and sets Bimp.musicid to -1.
        assertEquals(-1, Bimp.musicid);
        // left and come back to, a tapped row plays; the screen does not wait while it buffers
        c.pause().stop().restart().resume();
        // Comparing the uptime before and after the tap checks that the tap itself did not wait
        // out the 2000 ms preparation delay.
        long t = SystemClock.uptimeMillis();
        tap(list, 1);
        assertEquals(t, SystemClock.uptimeMillis());
        waitFor(m.mediaPlayer::isPlaying);
        assertEquals(1, Bimp.musicid);
        // The OK control returns result code 1 with the chosen mid.
        m.findViewById(R.id.textView2).performClick();
        assertEquals(1, shadowOf(m).getResultCode());
        assertEquals(1, shadowOf(m).getResultIntent().getIntExtra("mid", 0));
    }
}
