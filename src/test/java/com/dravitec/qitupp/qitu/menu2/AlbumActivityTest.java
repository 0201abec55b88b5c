/*
 * Tests the folder list that picks from the album. open stores a Trip folder with two images and a
 * Home folder set as Bimp.folderid, opens the list, taps Trip and records a pick of t1 in
 * Bimp.drr. The picture grid's OK result then finishes the album. Whether the pick is copied into
 * Home depends on whether a caller started the album for a result.
 */
package com.dravitec.qitupp.qitu.menu2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.ImageItem;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
	Context ctx = RuntimeEnvironment.getApplication();
	SqliteHelper sql;
	int trip, home;
	AlbumActivity a;
	ShadowActivity.IntentForResult pick;

	@Before
	public void open() {
		Bimp.resetvalue();
		sql = new SqliteHelper(ctx);
		// insertonefolder returns the new folder's id.
		trip = sql.insertonefolder("Trip").intValue();
		sql.insertoneimage("/sdcard/t1.jpg", "", trip);
		sql.insertoneimage("/sdcard/t2.jpg", "", trip);
		home = sql.insertonefolder("Home").intValue();
		Bimp.folderid = home;
		a = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		ListView list = a.findViewById(R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getCount());
		assertEquals("Trip", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());
		assertEquals("(2)", ((TextView) list.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
		shadowOf(list).performItemClick(0);
		// Tapping Trip starts the picture grid for a result, passing Trip's name and its images in
		// insertion order.
		pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Album2layerActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals("Trip", pick.intent.getStringExtra("foldername"));
		List<ImageItem> images = (List<ImageItem>) pick.intent.getSerializableExtra("xiangcelujing");
		assertEquals("/sdcard/t2.jpg", images.get(1).imagePath);
		// Takes the place of the pick the picture grid would have made.
		Bimp.drr.put("/sdcard/t1.jpg", "/sdcard/t1.jpg");
	}

	@Test
	public void callerGetsOkWhenPickIsDone() {
		// With a calling activity the album only passes OK back, so Home gets no images.
		shadowOf(a).setCallingActivity(new ComponentName(ctx, "Caller"));
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(0, sql.getfolderimages(home).size());
	}

	@Test
	public void importAddsPicksToFolder() {
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
		List<ImageItem> imported = sql.getfolderimages(home);
		assertEquals(1, imported.size());
		// Without a caller the pick is copied into Home under qt_photos in external storage rather
		// than kept at its old path.
		assertTrue(imported.get(0).imagePath.startsWith(Environment.getExternalStorageDirectory() + "/qt_photos/"));
	}
}
