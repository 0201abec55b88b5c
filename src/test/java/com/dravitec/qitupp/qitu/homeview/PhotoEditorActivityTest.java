/*
 * Drives the page editor under Robolectric on a page made by WorkAreaActivityTest.newWork: it
 * drags photos inside their masks, replaces one, retypes the page text and saves. Each test reads
 * the editor's views through views and waits for the text view that appears after setup. It then
 * checks both the views and the row SqliteHelper stores for the page. Saving is checked by
 * deleting the page's rendered file first. The second test also shows the save still finishing
 * when AppServer has no route for the text image.
 */
package com.dravitec.qitupp.qitu.homeview;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static com.dravitec.qitupp.qitu.homeview.WorkAreaActivityTest.newWork;
import static com.dravitec.qitupp.qitu.homeview.WorkAreaActivityTest.pick;
import static com.dravitec.qitupp.qitu.homeview.WorkAreaActivityTest.picture;
import static com.dravitec.qitupp.qitu.homeview.WorkAreaActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu3.testimagezoom;
import com.dravitec.qitupp.qitu.menu3.tietutimagezoom;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest {

	@Before
	public void setUp() throws InterruptedException {
		// setUp is an instance method, so a fresh WorkAreaActivityTest runs it to start AppServer
		// and reset Bimp's shared static fields the same way that class does.
		new WorkAreaActivityTest().setUp();
	}

	/**
	 * Looks only at direct children of g, not nested ones, and keeps those that are instances of
	 * type, in child order; an empty group gives an empty list.
	 */
	static <T> List<T> views(ViewGroup g, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++) {
			if (type.isInstance(g.getChildAt(i))) {
				found.add(type.cast(g.getChildAt(i)));
			}
		}
		return found;
	}

	@Test
	public void editorMovesAndChangesPhotosEditsTheTextAndRendersThePageAgain() throws Exception {
		WorkAreaActivity work = newWork();
		// Index 1 is the content page between cover and closing page, the one holding two
		// pictures.
		OneWorksdata page = new SqliteHelper(work).getoneworks(1).get(1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class)
				.putExtra("photoid", page.myid).putExtra("modelid", 1);
		final PhotoEditorActivity e = Robolectric.buildActivity(PhotoEditorActivity.class, i).setup().get();
		final ViewGroup content = e.findViewById(R.id.maincontent);
		// The text view is added after setup, so the test polls until exactly one is present
		// before counting the two photo views.
		waitFor(() -> views(content, tietutimagezoom.class).size() == 1);
		List<testimagezoom> photos = views(content, testimagezoom.class);
		assertEquals(2, photos.size());

		// a drag moves the first photo inside its mask
		testimagezoom first = photos.get(0);
		Point was = first.getposition();
		touch(first, MotionEvent.ACTION_DOWN, 10, 10);
		// Twelve moves step by (2, 1) from (10, 10) up to (34, 22), so the net drag is (24, 12),
		// which the position check expects exactly.
		for (int m = 1; m <= 12; m++) {
			touch(first, MotionEvent.ACTION_MOVE, 10 + m * 2, 10 + m);
		}
		touch(first, MotionEvent.ACTION_UP, 34, 22);
		assertEquals(new Point(was.x + 24, was.y + 12), first.getposition());
		View change = e.findViewById(R.id.button6);
		// A drag alone does not select the photo, so the change-picture button stays hidden.
		assertEquals(View.GONE, change.getVisibility());

		// a tap on the second shows the change-picture button, which puts one album picture there
		testimagezoom second = photos.get(1);
		touch(second, MotionEvent.ACTION_DOWN, 10, 10);
		touch(second, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(View.VISIBLE, change.getVisibility());
		change.performClick();
		// The button asks the album for exactly one picture.
		assertEquals(1, Bimp.minnum);
		assertEquals(1, Bimp.maxnum);
		String g = picture("g", 0xFF808080);
		pick(e, g);
		assertEquals(g, second.imagepath);
		assertEquals(View.GONE, change.getVisibility());

		// a tap on the text opens its editor; Enter draws the new text from the server
		final tietutimagezoom text = views(content, tietutimagezoom.class).get(0);
		Bitmap old = text.mainBmp;
		touch(text, MotionEvent.ACTION_DOWN, 5, 5);
		touch(text, MotionEvent.ACTION_UP, 5, 5);
		EditText editor = e.findViewById(R.id.editText7);
		assertEquals(View.VISIBLE, editor.getVisibility());
		editor.setText("新的文字");
		// Enter sends the text to the server; the new bitmap arrives asynchronously, hence the
		// wait on mytext and the identity check that mainBmp was replaced.
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> "新的文字".equals(text.mytypeface.mytext));
		assertNotSame(old, text.mainBmp);

		// save keeps the settings in template pixels and renders the page file again
		assertTrue(new File(page.bigimg).delete());
		e.findViewById(R.id.textView23).performClick();
		waitFor(e::isFinishing);
		assertTrue(new File(page.bigimg).exists());
		OneWorksdata saved = new SqliteHelper(e).getoneworksfromid(page.myid);
		String[] masks = saved.imgseting.split("◆");
		assertEquals(2, masks.length);
		Point moved = first.getposition();
		// The stored mask keeps its first field from the old setting and converts the screen
		// position to template pixels by dividing by bili and truncating; with bili 0.5 and a
		// position of (124, 112) it stores 248 and 224, then a scale of 1.0.
		assertEquals(page.imgseting.split("◆")[0] + "◇" + (int) (moved.x / e.bili) + "◇" + (int) (moved.y / e.bili)
				+ "◇1.0", masks[0]);
		assertTrue(masks[1].startsWith(g + "◇"));
		assertTrue(saved.textsetting, saved.textsetting.startsWith("新的文字◇"));
		// Saving releases the album pick from Bimp.drr.
		assertFalse(Bimp.drr.containsKey(g));
	}

	@Test
	public void aTallScreenFitsTheWidthAndTheSamePictureTwiceWithoutATextImageStillSaves() throws Exception {
		WorkAreaActivity work = newWork();
		OneWorksdata page = new SqliteHelper(work).getoneworks(1).get(1);
		// A 360 by 800 dp screen is narrower for its height than the 720 by 1068 page, so the
		// editor fits the content to the screen width and pushes it down with a top margin.
		RuntimeEnvironment.setQualifiers("w360dp-h800dp");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoEditorActivity.class)
				.putExtra("photoid", page.myid).putExtra("modelid", 1);
		final PhotoEditorActivity e = Robolectric.buildActivity(PhotoEditorActivity.class, i).setup().get();
		final ViewGroup content = e.findViewById(R.id.maincontent);
		RelativeLayout.LayoutParams fit = (RelativeLayout.LayoutParams) content.getLayoutParams();
		assertEquals(e.getResources().getDisplayMetrics().widthPixels, fit.width);
		assertTrue(fit.leftMargin == 0 && fit.topMargin > 0);
		waitFor(() -> views(content, tietutimagezoom.class).size() == 1);

		// both masks get the same picture, left where it falls
		String g = picture("g", 0xFF808080);
		for (testimagezoom photo : views(content, testimagezoom.class)) {
			touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
			touch(photo, MotionEvent.ACTION_UP, 10, 10);
			e.findViewById(R.id.button6).performClick();
			pick(e, g);
		}
		// the server gives no text image: the page is saved without it
		Field routes = AppServer.class.getDeclaredField("ROUTES");
		routes.setAccessible(true);
		Map<String, Object> map = (Map<String, Object>) routes.get(null);
		Object zhi;
		synchronized (AppServer.class) { zhi = map.remove("/zhi.php"); }
		try {
			assertTrue(new File(page.bigimg).delete());
			e.findViewById(R.id.textView23).performClick();
			waitFor(e::isFinishing);
		} finally {
			synchronized (AppServer.class) { map.put("/zhi.php", zhi); }
		}
		assertTrue(new File(page.bigimg).exists());
		String[] masks = new SqliteHelper(e).getoneworksfromid(page.myid).imgseting.split("◆");
		assertEquals(2, masks.length);
		// Both masks hold the same picture at their untouched starting position, so their stored
		// settings are equal strings.
		assertEquals(masks[0], masks[1]);
	}
}
