/*
 * Tests the picture grid of one folder used for picking. Each tap toggles a picture in the static
 * Bimp.drr, and a strip under the grid mirrors the picks. Bimp.maxnum caps the picks and
 * Bimp.minnum gates finishing. open fills the screen with three items. tap clicks one cell's image
 * and idles the main looper so the grid and strip update before the checks.
 */
package com.dravitec.qitupp.qitu.menu2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.ImageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Album2layerActivityTest {
	Album2layerActivity a;
	GridView grid;

	@Before
	public void open() {
		Bimp.resetvalue();
		Bimp.act_bool = true;
		// Minimum and maximum are both 2, so a third pick is refused and one pick is too few to
		// finish.
		Bimp.minnum = 2;
		Bimp.maxnum = 2;
		ArrayList<ImageItem> items = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			ImageItem it = new ImageItem();
			it.imageId = "" + i;
			it.imagePath = "/sdcard/p" + i + ".jpg";
			items.add(it);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Album2layerActivity.class)
				.putExtra("xiangcelujing", items).putExtra("foldername", "Trip");
		a = Robolectric.buildActivity(Album2layerActivity.class, intent).setup().get();
		grid = a.findViewById(R.id.gridview);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int i) {
		grid.getChildAt(i).findViewById(R.id.image).performClick();
		idle();
	}

	@Test
	public void picksShowInStripAndAreLimited() {
		assertEquals("Trip", ((TextView) a.findViewById(R.id.textView3)).getText().toString());
		View strip = a.findViewById(R.id.myselect);
		assertEquals(View.GONE, strip.getVisibility());
		tap(0);
		assertTrue(Bimp.drr.containsKey("/sdcard/p0.jpg"));
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.isselected).getVisibility());
		assertEquals(View.VISIBLE, strip.getVisibility());
		// The counter shows the number of picks over Bimp.maxnum.
		assertEquals("已经添加(1/2)", ((TextView) strip.findViewById(R.id.textView2)).getText().toString());
		tap(1);
		tap(2);
		assertEquals("最多选择2张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(2, Bimp.drr.size());
		assertFalse(Bimp.drr.containsKey("/sdcard/p2.jpg"));
		// a tap on a thumbnail in the strip unpicks it, in the grid too
		LinearLayout thumbs = strip.findViewById(R.id.mycontent);
		assertEquals(2, thumbs.getChildCount());
		thumbs.getChildAt(0).performClick();
		idle();
		assertEquals(1, thumbs.getChildCount());
		assertFalse(Bimp.drr.containsKey("/sdcard/p0.jpg"));
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.isselected).getVisibility());
		// Tapping p1 again unpicks it; with no picks left the strip hides.
		tap(1);
		assertTrue(Bimp.drr.isEmpty());
		assertEquals(View.GONE, strip.getVisibility());
	}

	@Test
	public void finishNeedsMinnumPicks() {
		tap(0);
		a.findViewById(R.id.wyfx).performClick();
		assertEquals("至少需要选择2张哦", ShadowToast.getTextOfLatestToast());
		// Finishing is refused while one pick is below the minimum of 2; the second pick then lets
		// it finish with RESULT_OK.
		assertFalse(a.isFinishing());
		tap(2);
		a.findViewById(R.id.wyfx).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
