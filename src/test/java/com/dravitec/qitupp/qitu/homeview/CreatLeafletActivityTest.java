/*
 * Checks that CreatLeafletActivity passes the typed title and text, with the Modeldata it was
 * started with, to WorkAreaActivity when button3 is pressed.
 */
package com.dravitec.qitupp.qitu.homeview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.Modeldata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreatLeafletActivityTest {

    @Test
    public void sendsTheTypedShareTextWithTheModelToTheWorkArea() {
        // gotopage is static and read by screens on resume, so it is set to -1 before the screen
        // opens.
        Bimp.gotopage = -1;
        Modeldata model = new Modeldata();
        model.setId(2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatLeafletActivity.class).putExtra("modeldata", model);
        Activity a = Robolectric.buildActivity(CreatLeafletActivity.class, intent).setup().get();
        ((TextView) a.findViewById(R.id.editText)).setText("春游");
        ((TextView) a.findViewById(R.id.editText2)).setText("一起去看花");
        // button3 starts WorkAreaActivity; the title field goes as stitle and the second field as
        // stext.
        a.findViewById(R.id.button3).performClick();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(WorkAreaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("春游", next.getStringExtra("stitle"));
        assertEquals("一起去看花", next.getStringExtra("stext"));
        // The Modeldata comes back as a Serializable extra and is compared by id.
        assertEquals(2, ((Modeldata) next.getSerializableExtra("modeldata")).getId());
    }
}
