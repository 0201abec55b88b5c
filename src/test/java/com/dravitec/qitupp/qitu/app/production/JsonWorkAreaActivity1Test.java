/*
 * Drives JsonWorkAreaActivity1 end to end against the local AppServer stub. setUp downloads model
 * 2's box.zip so that its Default.json template and images are on external storage, and makeWork
 * answers the screen's album request with pictures placed in Bimp.drr. The tests then inspect the
 * SQLite rows through SqliteHelper to check pages, mask files and layout strings after building,
 * sharing, editing a page in JsonPhotoEditorActivity, deleting, adding and dragging pages. Bimp's
 * static fields are shared by the activities and the tests, so setUp resets them each time. Each
 * test reads its work as the first row of getallworks(-1).
 */
package com.dravitec.qitupp.qitu.app.production;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.homeview.WorkAreaActivityTest;
import com.dravitec.qitupp.qitu.menu2.AlbumActivity;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu3.ShareImageActivity;
import com.dravitec.qitupp.qitu.menu3.tietutimagezoom;
import com.dravitec.qitupp.qitu.menu4.SelectMusic;
import com.dravitec.qitupp.qitu.mydata.Jsonzpimg;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.QT_network;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class JsonWorkAreaActivity1Test {
	/**
	 * A helper over the application's database, created again in setUp for each test; the tests
	 * read pages, image rows and works through it.
	 */
	private SqliteHelper sql;

	@Before
	public void setUp() throws Exception {
		// The stub server must be running before getZip and the activities make their requests to
		// AppServer.BASE.
		AppServer.start();
		sql = new SqliteHelper(RuntimeEnvironment.getApplication());
		// Bimp's fields are static and read by the activities, so they are reset here to give each
		// test no picks, a gotopage of -1 and a user with id 1.
		Bimp.resetvalue();
		Bimp.gotopage = -1;
		Bimp.userdata = new Qt_userdata();
		Bimp.userdata.id = 1;
		// The callback can only write to a captured array element, because a local boolean used in
		// an anonymous class must be effectively final.
		final boolean[] done = {false};
		// Model id 2 is downloaded under that id; the template test later reads and rewrites
		// Models/2/Default.json, which this download provides.
		new QT_network().getZip(AppServer.BASE + "/models/2/box.zip", 2, new QT_network.ZipCallback() {
			public void zipLoaded(int myid) {
				done[0] = true;
			}
		});
		// The download finishes on another thread, so setUp blocks here until zipLoaded has fired.
		waitFor(() -> done[0]);
	}

	/**
	 * Copies one box image to picN.png, so each index gives a distinct path and a distinct key in
	 * Bimp.drr; REPLACE_EXISTING lets indices 6 and 7 be copied again within one test.
	 */
	private static String pic(int i) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "pic" + i + ".png");
		Files.copy(new File("stubs/server/data/models/2/box/jbg1.png").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f.getPath();
	}

	/** Opens the screen for the free sample JSON model, gives it n pictures and waits for the pages. */
	private JsonWorkAreaActivity1 makeWork(int n, int pages) throws Exception {
		Modeldata md = new Modeldata();
		md.setId(2);
		// mimages is the value the screen hands to the album as Bimp.minnum, which is asserted as
		// 4 below.
		md.html5num = 2;
		md.mimages = 4;
		Intent in = new Intent().putExtra("modeldata", md).putExtra("stitle", "标题").putExtra("stext", "文字");
		// setup() runs create, start and resume; given a Modeldata and no saved work, the screen
		// starts AlbumActivity at once.
		JsonWorkAreaActivity1 act = Robolectric.buildActivity(JsonWorkAreaActivity1.class, in).setup().get();
		Intent album = shadowOf(act).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(4, Bimp.minnum);
		// The screen reads the chosen pictures from Bimp.drr rather than from the result intent,
		// so they are put there before the result is delivered with null data.
		for (int i = 0; i < n; i++) Bimp.drr.put(pic(i), pic(i));
		shadowOf(act).receiveResult(album, Activity.RESULT_OK, null);
		GridView grid = act.findViewById(R.id.zpgridView);
		// Pages are built asynchronously; for example 4 pictures give 3 pages (a first page, one
		// content page and a closing page) and 6 give 4.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == pages);
		return act;
	}

	@Test
	public void buildsTheWorkPageByPageFromTheJsonModelAndSharesIt() throws Exception {
		// Four pictures fill the single content page, so the grid shows three pages.
		JsonWorkAreaActivity1 act = makeWork(4, 3);
		// first page, one content page of two masks, closing page 1888 (the model is free)
		int zpid = sql.getallworks(-1).get(0).myid;
		List<OneWorksdata> pages = sql.getoneworks(zpid);
		assertEquals(3, pages.size());
		// Page numbers 0, 1 and 1888 are expected in order, and each page's usemodel equals its
		// position.
		int[] nums = {0, 1, 1888};
		for (int i = 0; i < 3; i++) {
			assertEquals(nums[i], pages.get(i).pagenum);
			assertEquals(i, pages.get(i).usemodel);
			assertTrue(new File(pages.get(i).bigimg).isFile());
		}
		List<Jsonzpimg> rows = sql.getImgFromZpid(zpid);
		// In masksetting, entries are separated by ◆ and fields within an entry by ◇; the content
		// page holds two mask entries, the first starting with a mask file path.
		assertEquals(2, rows.get(1).masksetting.split("◆").length);
		assertTrue(new File(rows.get(1).masksetting.split("◇")[0]).isFile());
		assertEquals("deco.png", rows.get(1).tietusetting.split("◇")[0]);

		// music: the row picked in SelectMusic gives the work its address, uploaded as musicurl
		String wav = AppServer.BASE + "/music/1.wav";
		// ShadowMediaPlayer only prepares a data source that has registered media info, here with
		// a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// imageButton5 starts SelectMusic, which is built here as a separate activity.
		act.findViewById(R.id.imageButton5).performClick();
		Intent music = shadowOf(act).getNextStartedActivity();
		SelectMusic sm = Robolectric.buildActivity(SelectMusic.class, music).setup().get();
		ListView list = sm.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// getView supplies a row view so that performItemClick can select row 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		sm.findViewById(R.id.textView2).performClick();
		// Activities built separately are not linked by Robolectric, so SelectMusic's result is
		// handed back to the work screen by hand.
		shadowOf(act).receiveResult(music, shadowOf(sm).getResultCode(), shadowOf(sm).getResultIntent());

		// Sharing uploads before ShareImageActivity starts, so the test waits until a started
		// activity is queued.
		act.findViewById(R.id.imageButton2).performClick();
		waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
		Intent share = shadowOf(act).getNextStartedActivity();
		assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
		// Server threads write the upload records, so they are read under the same lock; the "url"
		// extra is parsed as the index of this upload.
		synchronized (AppServer.class) {
			AppServer.Upload up = AppServer.uploads.get(Integer.parseInt(share.getStringExtra("url")));
			assertEquals(3, up.pictures.size());
			assertTrue(up.fields.get("json").contains("jmask_b.png"));
			assertEquals(wav, up.fields.get("musicurl"));
		}
		// Waits for the follow-up request to register in the server's usecounts under the key
		// "2/3", so it completes before the test ends.
		waitFor(() -> { synchronized (AppServer.class) { return AppServer.usecounts.containsKey("2/3"); } });
	}

	@Test
	public void editsAPageAndRendersItAgainOverItsFile() throws Exception {
		JsonWorkAreaActivity1 act = makeWork(4, 3);
		GridView grid = act.findViewById(R.id.zpgridView);
		// Tapping the page area of grid item 1 opens the editor; idling the looper runs whatever
		// the click posted.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.leaflepage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent in = shadowOf(act).getNextStartedActivity();
		assertEquals(JsonPhotoEditorActivity.class.getName(), in.getComponent().getClassName());
		assertEquals(1, in.getIntExtra("pagenum", -1));
		// Keeps the row as it was before editing, so its image path can be compared afterwards.
		OneWorksdata before = sql.getoneworksfromid(in.getIntExtra("photoid", 0));

		JsonPhotoEditorActivity ed = Robolectric.buildActivity(JsonPhotoEditorActivity.class, in).setup().get();
		EditText text = ed.findViewById(R.id.editText7);
		// Starts from the text field and takes the last tietutimagezoom child of the page, if
		// there is one, as the view to tap.
		View tv = text;
		ViewGroup page = ed.findViewById(R.id.maincontent);
		for (int i = 0; i < page.getChildCount(); i++)
			if (page.getChildAt(i) instanceof tietutimagezoom) tv = page.getChildAt(i);
		// A down and up at (5, 5) counts as a tap, which shows the text field holding the page's
		// current text.
		tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("美好时光", text.getText().toString());
		text.setText("新的文字");
		// The Enter key-up commits the typed text, and textView23 then saves and finishes the
		// editor.
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ed.findViewById(R.id.textView23).performClick();
		waitFor(ed::isFinishing);
		OneWorksdata after = sql.getoneworksfromid(before.myid);
		// The page is rendered again over the same bigimg path rather than to a new file.
		assertEquals(before.bigimg, after.bigimg);
		assertTrue(after.textsetting.startsWith("新的文字◇"));
		// The second ◆ entry of imgseting holds four ◇ fields after the save.
		assertEquals(4, after.imgseting.split("◆")[1].split("◇").length);
	}

	@Test
	public void reopenedWorkDeletesAPageWithItsMaskFilesAndAddsPagesBeforeTheClosingOne() throws Exception {
		// Six pictures give two content pages, so four pages; the screen built here is dropped and
		// the work is reopened by its id.
		makeWork(6, 4);
		int zpid = sql.getallworks(-1).get(0).myid;
		// Reopening passes the work id as zp along with usemodel 2 and an empty iurl.
		Intent in = new Intent().putExtra("zp", zpid).putExtra("usemodel", 2).putExtra("iurl", "");
		JsonWorkAreaActivity1 act = Robolectric.buildActivity(JsonWorkAreaActivity1.class, in).setup().get();
		GridView grid = act.findViewById(R.id.zpgridView);
		// A reopened work fills its grid during setup, so no wait is needed here.
		assertEquals(4, grid.getAdapter().getCount());

		// The first mask path of page 1 and of the closing page, checked after the delete.
		String mask = sql.getImgFromZpid(zpid).get(1).masksetting.split("◇")[0];
		String closing = sql.getImgFromZpid(zpid).get(3).masksetting.split("◇")[0];

		// In the mode imageButton4 turns on, the items hide their add button and offer delete.
		act.findViewById(R.id.imageButton4).performClick();
		View item = grid.getAdapter().getView(1, null, grid);
		assertEquals(View.GONE, item.findViewById(R.id.leafleadd).getVisibility());
		item.findViewById(R.id.leafledel).performClick();
		// Deleting page 1 removes its mask file but leaves the closing page's, and the pages are
		// renumbered from 0, 1, 2, 1888 to 0, 1, 1888.
		assertFalse(new File(mask).exists());
		assertTrue(new File(closing).exists());
		assertEquals(Arrays.asList(0, 1, 1888), nums(zpid));
		assertEquals(3, sql.getimgIdfromzpid(zpid).size());

		// imageButton4 is pressed again and imageButton3 makes the add button usable on item 0.
		act.findViewById(R.id.imageButton4).performClick();
		act.findViewById(R.id.imageButton3).performClick();
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.leafleadd).performClick();
		Intent album = shadowOf(act).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		for (int i = 6; i < 8; i++) Bimp.drr.put(pic(i), pic(i));
		// Two more pictures make one new content page, inserted before the closing page, giving 0,
		// 1, 2, 1888.
		shadowOf(act).receiveResult(album, Activity.RESULT_OK, null);
		waitFor(() -> grid.getAdapter().getCount() == 4);
		assertEquals(Arrays.asList(0, 1, 2, 1888), nums(zpid));

		// a long press picks the cover up; dropped on page 2 the layout rows move with the pages
		int cover = sql.getImgFromZpid(zpid).get(0).usemodel;
		// Idling lets the grid lay out its children, so their positions can be used for the drag.
		shadowOf(Looper.getMainLooper()).idle();
		View from = grid.getChildAt(0), to = grid.getChildAt(2);
		WorkAreaActivityTest.touch(grid, MotionEvent.ACTION_DOWN, from.getLeft() + 5, from.getTop() + 5);
		// Holding for a second passes the long-press timeout, which picks the cover up before the
		// move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		WorkAreaActivityTest.touch(grid, MotionEvent.ACTION_MOVE, to.getLeft() + 5, to.getTop() + 5);
		WorkAreaActivityTest.touch(grid, MotionEvent.ACTION_UP, to.getLeft() + 5, to.getTop() + 5);
		assertEquals(cover, sql.getImgFromZpid(zpid).get(2).usemodel);
	}

	@Test
	public void aTemplateWithSpacedRgbBuildsAndOneWithoutContentMasksAddsNoPage() throws Exception {
		File template = new File(Environment.getExternalStorageDirectory(), "Models/2/Default.json");
		String json = new String(Files.readAllBytes(template.toPath()), "UTF-8");
		// Only the spacing inside rgb() changes, so building must still give the usual three
		// pages.
		Files.write(template.toPath(), json.replace("rgb(232,220,245)", "rgb(232, 220, 245)").getBytes("UTF-8"));
		makeWork(4, 3);
		int zpid = sql.getallworks(-1).get(0).myid;

		// The template text read before the rewrite is parsed again, and every clip of model 1 is
		// marked as not a mask, so that model has no content masks.
		JSONArray models = new JSONArray(json);
		JSONArray clips = models.getJSONObject(1).getJSONArray("clips");
		for (int i = 0; i < clips.length(); i++) clips.getJSONObject(i).put("wr_ismask", false);
		Files.write(template.toPath(), models.toString().getBytes("UTF-8"));
		Intent in = new Intent().putExtra("zp", zpid).putExtra("usemodel", 2).putExtra("iurl", "");
		JsonWorkAreaActivity1 act = Robolectric.buildActivity(JsonWorkAreaActivity1.class, in).setup().get();
		GridView grid = act.findViewById(R.id.zpgridView);
		act.findViewById(R.id.imageButton3).performClick();
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.leafleadd).performClick();
		Intent album = shadowOf(act).getNextStartedActivity();
		for (int i = 6; i < 8; i++) Bimp.drr.put(pic(i), pic(i));
		// The toast is reset so that the awaited toast comes from this result.
		ShadowToast.reset();
		shadowOf(act).receiveResult(album, Activity.RESULT_OK, null);
		waitFor(() -> "合成完毕！".equals(ShadowToast.getTextOfLatestToast()));
		// The add finishes with its toast, yet no page is added and the numbers stay 0, 1, 1888.
		assertEquals(Arrays.asList(0, 1, 1888), nums(zpid));
	}

	@Test
	public void aMissingTemplateIsToldAndClosesTheScreen() throws Exception {
		Modeldata md = new Modeldata();
		// No template was downloaded for model 99, so reading it fails after the album result.
		md.setId(99);
		md.mimages = 4;
		JsonWorkAreaActivity1 act = Robolectric.buildActivity(JsonWorkAreaActivity1.class, new Intent().putExtra("modeldata", md)).setup().get();
		Intent album = shadowOf(act).getNextStartedActivity();
		for (int i = 0; i < 4; i++) Bimp.drr.put(pic(i), pic(i));
		shadowOf(act).receiveResult(album, Activity.RESULT_OK, null);
		waitFor(act::isFinishing);
		assertEquals("模板文件读取失败！", ShadowToast.getTextOfLatestToast());
		// The failure leaves no work stored.
		assertTrue(sql.getallworks(-1).isEmpty());
	}

	/**
	 * Gives the page numbers in the order getoneworks returns the pages.
	 */
	private List<Integer> nums(int zpid) {
		List<Integer> n = new ArrayList<>();
		for (OneWorksdata one : sql.getoneworks(zpid)) n.add(one.pagenum);
		return n;
	}
}
