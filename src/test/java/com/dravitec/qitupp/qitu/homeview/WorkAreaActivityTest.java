/*
 * Tests the work area screen end to end under Robolectric against the local AppServer, and
 * supplies the helpers PhotoEditorActivityTest reuses. newWork describes a model-1 work, and fill
 * feeds it four generated pictures through pick. pick hands the pictures back through the static
 * Bimp.drr map rather than the result intent. The tests then check the pages SqliteHelper stores,
 * the rendered files and the grid. They go on to open the page editor, reorder and delete pages,
 * add a page, pick music, save, and upload for preview and share.
 */
package com.dravitec.qitupp.qitu.homeview;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.AlbumActivity;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu3.ShareImageActivity;
import com.dravitec.qitupp.qitu.menu4.SelectMusic;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.mydata.Worksdata;
import com.dravitec.qitupp.qitu.tools.qtwebbrowser;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WorkAreaActivityTest {

	@Before
	public void setUp() throws InterruptedException {
		// The activities read Bimp's static fields, so each test starts from the same values: no
		// page to go to and a user with id 1, which later shows up as the saved work's userid.
		AppServer.start();
		Bimp.gotopage = -1;
		Bimp.resetvalue();
		Bimp.userdata = new Qt_userdata();
		Bimp.userdata.id = 1;
	}

	/** A photo of the user's album, as a JPEG file. */
	static String picture(String name, int color) throws Exception {
		// Writes under external storage's DCIM folder; mkdirs matters for the first picture, when
		// the folder does not exist yet. The 400 by 300 image is filled with one ARGB color, so
		// 0xFFFF0000 gives opaque red.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".jpg");
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f.getPath();
	}

	/** Hands pictures back from the album to the screen that asked for them. */
	static void pick(Activity a, String... paths) {
		// Takes the oldest pending start-for-result, which must be the album; dropping its twin
		// from the plain started list lets later checks, such as the page-editor start, read the
		// right intent.
		Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).getNextStartedActivity(); // the same start, also kept in this list
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		for (String p : paths) {
			// Each path is both key and value; the result carries no data, so the screen has to
			// read the picks from Bimp.drr.
			Bimp.drr.put(p, p);
		}
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, null);
	}

	/** Starts a new work of the server's sample model 1 and fills it with four pictures. */
	static WorkAreaActivity newWork() throws Exception {
		Modeldata m = new Modeldata();
		m.setId(1);
		m.box = AppServer.BASE + "/models/1/box.zip";
		// Four pictures and one html5 page; fill expects the activity to take minnum 4 from this.
		m.mimages = 4;
		m.html5num = 1;
		return fill(new Intent(RuntimeEnvironment.getApplication(), WorkAreaActivity.class)
				.putExtra("modeldata", m).putExtra("stitle", "我的旅行").putExtra("stext", "春天"));
	}

	/** Starts a new work of a 4-picture model from this intent and fills it with four pictures. */
	static WorkAreaActivity fill(Intent i) throws Exception {
		final WorkAreaActivity a = Robolectric.buildActivity(WorkAreaActivity.class, i).setup().get();
		assertEquals(4, Bimp.minnum);
		pick(a, picture("a", 0xFFFF0000),
				picture("b", 0xFF00FF00), picture("c", 0xFF0000FF), picture("d", 0xFFFFFF00));
		// Rendering runs off the main thread, so the test polls until the adapter shows the three
		// pages: cover, content and closing page.
		waitFor(() -> a.adapter != null && a.adapter.getCount() == 3);
		return a;
	}

	@Test
	public void newWorkRendersItsPagesFromTheModelIntoTheGrid() throws Exception {
		WorkAreaActivity a = newWork();
		List<OneWorksdata> pages = new SqliteHelper(a).getoneworks(1);
		Worksdata work = new SqliteHelper(a).getworksfromzpid(1);
		assertEquals("我的旅行", work.sharetitle);
		assertEquals(1, work.html5num);
		// cover, one content page with two pictures, closing page
		int[] pagenums = {0, 1, 1888};
		int[] templates = {0, 1, 2};
		String dir = Environment.getExternalStorageDirectory().getPath() + "/qt_images/1/";
		for (int i = 0; i < 3; i++) {
			OneWorksdata p = pages.get(i);
			assertEquals(pagenums[i], p.pagenum);
			assertEquals(templates[i], p.usemodel);
			// Each page's file is named by its page number, so the closing page is 1888.jpg.
			assertEquals(dir + pagenums[i] + ".jpg", p.bigimg);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decoding bounds only reads the size without loading pixels; every page renders at
			// 720 by 1068.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(p.bigimg, o);
			assertEquals(720, o.outWidth);
			assertEquals(1068, o.outHeight);
		}
		// The content page takes the second and third pictures, b and c, each followed by a
		// separator.
		assertTrue(pages.get(1).imgseting.contains("/b.jpg◆") && pages.get(1).imgseting.contains("/c.jpg◆"));
		// The grid lays out its children on the main looper, so it is idled before they are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, ((android.widget.GridView) a.findViewById(R.id.zpgridView)).getChildCount());
		// the album's picks are let go once the work is made
		assertTrue(Bimp.drr.isEmpty());
	}

	public static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and metaState is 0; the event is recycled
		// right after dispatch.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void gridTapOpensThePageEditorDragReordersAndEditDeletes() throws Exception {
		WorkAreaActivity a = newWork();
		SqliteHelper sql = new SqliteHelper(a);
		android.widget.GridView grid = a.findViewById(R.id.zpgridView);
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the content page, index 1, opens the editor with that page's row id and model 1.
		grid.getChildAt(1).findViewById(R.id.leaflepage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(PhotoEditorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(sql.getoneworks(1).get(1).myid, edit.getIntExtra("photoid", 0));
		assertEquals(1, edit.getIntExtra("modelid", 0));

		// a long press picks the cover up; dropped on the closing page it goes last
		View from = grid.getChildAt(0), to = grid.getChildAt(2);
		touch(grid, MotionEvent.ACTION_DOWN, from.getLeft() + 5, from.getTop() + 5);
		// Idling for a second passes the long-press timeout, so the grid picks up the cover before
		// the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(grid, MotionEvent.ACTION_MOVE, to.getLeft() + 5, to.getTop() + 5);
		touch(grid, MotionEvent.ACTION_UP, to.getLeft() + 5, to.getTop() + 5);
		List<OneWorksdata> pages = sql.getoneworks(1);
		// After the drop the cover's file 0.jpg is last and page 1's file is first.
		assertTrue(pages.get(2).bigimg.endsWith("/0.jpg"));
		assertTrue(pages.get(0).bigimg.endsWith("/1.jpg"));

		// imageButton4 turns on edit mode, which shows a delete mark on each cell.
		a.findViewById(R.id.imageButton4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View mark = grid.getChildAt(0).findViewById(R.id.leafledel);
		assertEquals(View.VISIBLE, mark.getVisibility());
		mark.performClick();
		pages = sql.getoneworks(1);
		assertEquals(2, pages.size());
		// Deleting the first cell, now page 1, leaves the closing page first and the moved cover
		// after it.
		assertTrue(pages.get(0).bigimg.endsWith("/1888.jpg"));
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void reopenedWorkAddsPagesChangesMusicAndSaves() throws Exception {
		newWork();
		final WorkAreaActivity b = Robolectric.buildActivity(WorkAreaActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WorkAreaActivity.class).putExtra("zp", 1)).setup().get();
		assertEquals(3, b.adapter.getCount());

		b.findViewById(R.id.imageButton3).performClick();
		// Adding a page asks the album for two pictures, the number the content template holds.
		assertEquals(2, Bimp.minnum);
		pick(b, picture("e", 0xFF00FFFF), picture("f", 0xFFFF00FF));
		waitFor(() -> b.adapter.getCount() == 4);
		OneWorksdata added = new SqliteHelper(b).getoneworks(1).get(2);
		// The new page gets page number 3, uses template 1 and lands at index 2, just before the
		// closing page.
		assertEquals(3, added.pagenum);
		assertEquals(1, added.usemodel);
		assertTrue(new File(added.bigimg).exists());

		ImageButton music = b.findViewById(R.id.imageButton5);
		music.performClick();
		Intent select = shadowOf(b).getNextStartedActivityForResult().intent;
		assertEquals(SelectMusic.class.getName(), select.getComponent().getClassName());
		// SelectMusic answers with result code 1 and mid 1; the button then shows the zz_music_2
		// drawable.
		shadowOf(b).receiveResult(select, 1, new Intent().putExtra("mid", 1));
		Bitmap shown = ((BitmapDrawable) music.getDrawable()).getBitmap();
		assertEquals(R.drawable.zz_music_2, shadowOf(shown).getCreatedFromResId());

		b.findViewById(R.id.imageButton).performClick();
		// Saving sets gotopage to 1, finishes, and writes the user, the music and the cover file
		// to the works row.
		assertEquals(1, Bimp.gotopage);
		assertTrue(b.isFinishing());
		Worksdata w = new SqliteHelper(b).getworksfromzpid(1);
		assertEquals(1, w.userid);
		assertEquals(1, w.musicid);
		assertTrue(w.coverimg.endsWith("/qt_images/1/0.jpg"));
	}

	@Test
	public void previewUploadsTheWorkOnceAndShareThenUsesThatUpload() throws Exception {
		final WorkAreaActivity a = newWork();
		a.findViewById(R.id.textView21).performClick();
		final Intent[] started = new Intent[1];
		// The upload runs in the background; the || short-circuits once started[0] is set, so
		// later polls take no further started intents.
		waitFor(() -> started[0] != null || (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		Intent web = started[0];
		assertEquals(qtwebbrowser.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra("web_url");
		assertTrue(url, url.startsWith(AppServer.BASE + "/showa.php?ld="));
		// The upload id is everything after ld=, so 3 is added to the index where ld= begins to
		// skip those three characters.
		int id = Integer.parseInt(url.substring(url.indexOf("ld=") + 3));
		int uploads;
		// AppServer.uploads is written by server threads, so it is read under the lock on
		// AppServer.class.
		synchronized (AppServer.class) {
			AppServer.Upload u = AppServer.uploads.get(id);
			// One uploaded picture per page: three pages give three pictures.
			assertEquals(3, u.pictures.size());
			assertEquals("我的旅行", u.sharetitle);
			assertEquals(1, u.modelid);
			uploads = AppServer.uploads.size();
		}
		assertEquals(url, new SqliteHelper(a).getworksfromzpid(1).shareurl);

		a.findViewById(R.id.imageButton2).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(String.valueOf(id), share.getStringExtra("url"));
		assertTrue(share.getStringExtra("imagename").endsWith("/qt_images/1/0.jpg"));
		synchronized (AppServer.class) {
			// Sharing reuses the link stored by the preview, so the upload count stays the same.
			assertEquals(uploads, AppServer.uploads.size());
		}
	}
}
