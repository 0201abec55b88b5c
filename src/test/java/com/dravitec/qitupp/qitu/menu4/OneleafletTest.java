package com.dravitec.qitupp.qitu.menu4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.Leafletdata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class OneleafletTest {

	@Test
	public void deleteDeletesTheLeafletOnTheServerThenTheTile() throws Exception {
		AppServer.start();
		synchronized (AppServer.class) {
			AppServer.Upload u = new AppServer.Upload();
			u.id = 7002;
			AppServer.uploads.put(u.id, u);
		}
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout list = new LinearLayout(act);
		Oneleaflet tile = new Oneleaflet(act);
		list.addView(tile);
		Leafletdata data = new Leafletdata();
		data.id = 7002;
		data.uploadtime = "2024-05-01 10:00";
		data.clicknum = 12;
		tile.setmodelmydata(data);
		assertEquals("12", ((TextView) tile.findViewById(R.id.textView3)).getText().toString());

		tile.showdelete(true);
		View delete = tile.findViewById(R.id.imageView4);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		for (int i = 0; i < 100 && list.getChildCount() > 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, list.getChildCount());
		assertFalse(AppServer.uploads.containsKey(7002));
	}
}
