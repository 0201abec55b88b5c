package com.dravitec.qitupp.qitu.menu4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        AppServer.start();
        Bimp.userdata = new Qt_userdata();
        Bimp.userdata.id = 1;
        Bimp.userdata.name = "示例用户";
        Bimp.gotopage = -1;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void myaccountShowsNameLinksPlatformsOpensEditorsAndLogsOut() {
        Myaccount a = Robolectric.buildActivity(Myaccount.class).setup().get();
        new SqliteHelper(a).insertuser(Bimp.userdata);
        assertEquals("示例用户", ((TextView) a.findViewById(R.id.textView4)).getText().toString());

        CheckBox qq = a.findViewById(R.id.checkBox), sina = a.findViewById(R.id.checkBox2);
        assertFalse(qq.isChecked());
        a.findViewById(R.id.relativeLayout9).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(qq.isChecked());
        assertFalse(sina.isChecked());
        a.findViewById(R.id.relativeLayout9).performClick();
        assertFalse(qq.isChecked());

        a.findViewById(R.id.relativeLayout4).performClick();
        assertEquals(Setusermessagebox.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.relativeLayout6).performClick();
        Intent pass = shadowOf(a).getNextStartedActivity();
        assertEquals(registbox.class.getName(), pass.getComponent().getClassName());
        assertTrue(pass.getBooleanExtra("forgetpass", false));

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
        Bimp.userdata = null;
        registbox r = Robolectric.buildActivity(registbox.class).setup().get();
        ((EditText) r.findViewById(R.id.editText1)).setText("13911112222");
        ((EditText) r.findViewById(R.id.editText2)).setText("新用户");
        ((EditText) r.findViewById(R.id.editText3)).setText("pw1");
        r.findViewById(R.id.button).performClick();
        waitFor(r::isFinishing);
        Qt_userdata stored = new SqliteHelper(r).getuser();
        assertEquals(stored.id, Bimp.userdata.id);
        assertEquals("新用户", stored.name);
        AppServer.User u = AppServer.users.get(stored.id);
        assertEquals("13911112222", u.phonenumber);

        // the same phone number again is refused and nothing changes
        Qt_userdata first = Bimp.userdata;
        registbox again = Robolectric.buildActivity(registbox.class).setup().get();
        ((EditText) again.findViewById(R.id.editText1)).setText("13911112222");
        again.findViewById(R.id.button).performClick();
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        assertSame(first, Bimp.userdata);

        Intent intent = new Intent().putExtra("forgetpass", true);
        registbox change = Robolectric.buildActivity(registbox.class, intent).setup().get();
        assertEquals("修改密码", ((TextView) change.findViewById(R.id.textView1)).getText().toString());
        ((EditText) change.findViewById(R.id.editText1)).setText("13911112222");
        ((EditText) change.findViewById(R.id.editText3)).setText("pw2");
        change.findViewById(R.id.button).performClick();
        waitFor(change::isFinishing);
        assertEquals("pw2", u.password);
    }

    @Test
    public void setusermessageboxRenamesOnServerInBimpAndStored() throws Exception {
        String old = AppServer.users.get(1).name;
        try {
            Setusermessagebox s = Robolectric.buildActivity(Setusermessagebox.class).setup().get();
            EditText name = s.findViewById(R.id.editText);
            assertEquals(old, name.getText().toString());
            name.setText("改过的名字");
            s.findViewById(R.id.button).performClick();
            waitFor(s::isFinishing);
            assertEquals("改过的名字", AppServer.users.get(1).name);
            assertEquals("改过的名字", Bimp.userdata.name);
            assertEquals("改过的名字", new SqliteHelper(s).getuser().name);
        } finally {
            AppServer.users.get(1).name = old;
        }
    }
}
