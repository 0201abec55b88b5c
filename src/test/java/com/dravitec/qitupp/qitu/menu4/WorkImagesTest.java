/*
 * Checks the work-image screens under Robolectric: the WrongShowImage swipe viewer, the
 * ZpScrollView three-column grid with its Onezuopin tiles, picking in choiceimagestoshareActivity,
 * and the ShareMaltyImages template, music and upload flow. It also checks Oneleaflet's delete on
 * the server. Tests store PNGs through SqliteHelper.insertonezp via addWorkImage, and each image's
 * pixel width serves as the identity read back with width(). Tests that reach the network start
 * AppServer. Background loading is awaited with waitFor, and main-looper work is flushed with idle
 * calls.
 */
package com.dravitec.qitupp.qitu.menu4;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu3.ShareImageActivity;
import com.dravitec.qitupp.qitu.mydata.Leafletdata;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.AppServer;

/** The work images: their grid (ZpScrollView), viewer, pick, multi-image share; and Oneleaflet. */
@RunWith(RobolectricTestRunner.class)
public class WorkImagesTest {

	/** Stores a work image w pixels wide (the width tells the images apart) and gives its id. */
	private static String addWorkImage(int w) throws Exception {
		// Writes a 40 px tall RGB PNG into the app's cache, named after its width so each image
		// has its own file.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zp" + w + ".png");
		ImageIO.write(new BufferedImage(w, 40, BufferedImage.TYPE_INT_RGB), "png", f);
		// Each call installs a new default Qt_userdata, so every image in one test is owned by the
		// same user id. The new row id is returned as a string, the form the "myid" extra takes.
		Bimp.userdata = new Qt_userdata();
		return new SqliteHelper(RuntimeEnvironment.getApplication()).insertonezp(f.getPath()).toString();
	}

	private static int width(ImageView iv) {
		// Returns 0 when there is no drawable or bitmap, so callers can poll until a specific
		// width shows.
		Bitmap b = iv.getDrawable() == null ? null : ((BitmapDrawable) iv.getDrawable()).getBitmap();
		return b == null ? 0 : b.getWidth();
	}

	private static boolean recycled(ImageView iv) {
		return ((BitmapDrawable) iv.getDrawable()).getBitmap().isRecycled();
	}

	/** Swipes (again while it is not taken: the neighbours may still be loading) until done. */
	private static void swipeUntil(WrongShowImage act, float dy, java.util.function.BooleanSupplier done) throws Exception {
		// Each poll that is not yet done sends a down, a move and an up at x 100, starting from y
		// 300. A positive dy moves the finger up; for example, dy 100 ends at y 200.
		waitFor(() -> {
			if (done.getAsBoolean()) return true;
			long t = SystemClock.uptimeMillis();
			act.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
			act.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 300 - dy, 0));
			act.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300 - dy, 0));
			return false;
		});
	}

	@Test
	public void wrongShowImageShowsThatImageFirstAndSwipesThroughTheOthers() throws Exception {
		addWorkImage(30);
		String middle = addWorkImage(31);
		addWorkImage(32);
		// the arrow's hint animation repeats for ever: frames come only as the clock moves
		ShadowChoreographer.setPaused(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WrongShowImage.class).putExtra("myid", middle);
		ActivityController<WrongShowImage> c = Robolectric.buildActivity(WrongShowImage.class, intent).setup();
		WrongShowImage act = c.get();
		ImageView img = (ImageView) act.findViewById(R.id.imageView2);
		// The viewer opens on the image named by myid (width 31), not on the newest one.
		waitFor(() -> width(img) == 31);
		assertEquals(31, width(img));

		// newest first: a swipe up shows the older one, a swipe down the newer one
		swipeUntil(act, 100, () -> width(img) == 30);
		assertEquals(30, width(img));
		// At the oldest end a swipe shows a toast instead of changing the image, so the wait ends
		// on any toast.
		swipeUntil(act, 100, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("最后一张了", ShadowToast.getTextOfLatestToast());
		assertEquals(30, width(img));
		swipeUntil(act, -100, () -> width(img) == 31);
		// at either end a swipe keeps the other neighbour: the slide back shows a live picture
		assertFalse(recycled(act.findViewById(R.id.imageView3)));
		swipeUntil(act, -100, () -> width(img) == 32);
		assertEquals(32, width(img));
		swipeUntil(act, -100, () -> "到第一张了".equals(ShadowToast.getTextOfLatestToast()));
		swipeUntil(act, 100, () -> width(img) == 31);
		assertFalse(recycled(act.findViewById(R.id.imageView4)));

		// left and come back to, the viewer shows its picture again
		c.pause().stop();
		// Stopping releases the picture, so width reads 0 until restart and resume load it again.
		assertEquals(0, width(img));
		c.restart().resume();
		waitFor(() -> width(img) == 31);

		act.findViewById(R.id.textView2).performClick();
		assertEquals(choiceimagestoshareActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void zpScrollViewShowsPagesInThreeColumnsAndItsTilesDeleteOrOpen() throws Exception {
		// Sixteen images, widths 30 to 45: one more than the first page of fifteen holds.
		for (int w = 30; w < 46; w++) {
			addWorkImage(w);
		}
		// the screen that holds it: its three columns and the empty hint beside it
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The hint and the three columns are given the ids ZpScrollView expects, building by hand
		// the layout that normally holds it.
		FrameLayout root = new FrameLayout(act);
		ImageView hint = new ImageView(act);
		hint.setId(R.id.imageView5);
		root.addView(hint);
		ZpScrollView zp = new ZpScrollView(act, null);
		LinearLayout row = new LinearLayout(act);
		int[] ids = { R.id.first_column, R.id.second_column, R.id.third_column };
		final LinearLayout[] columns = new LinearLayout[3];
		for (int i = 0; i < 3; i++) {
			columns[i] = new LinearLayout(act);
			columns[i].setOrientation(LinearLayout.VERTICAL);
			columns[i].setId(ids[i]);
			// Width 0 with weight 1 splits the row equally; -2 is WRAP_CONTENT.
			row.addView(columns[i], new LinearLayout.LayoutParams(0, -2, 1));
		}
		zp.addView(row);
		root.addView(zp);
		act.setContentView(root);
		// Idling lets the first page load: fifteen tiles, five per column. The hint is hidden
		// because images exist.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, columns[0].getChildCount());
		assertEquals(5, columns[2].getChildCount());
		assertEquals(View.GONE, hint.getVisibility());

		// scrolled to the end, the next page comes
		zp.scrollTo(0, 100000);
		long t = SystemClock.uptimeMillis();
		zp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(6, columns[0].getChildCount());

		Onezuopin first = (Onezuopin) columns[0].getChildAt(0);
		final ImageView img = (ImageView) first.findViewById(R.id.imageView);
		waitFor(() -> img.getDrawable() != null);
		assertNotNull(img.getDrawable());
		// Clicking a tile opens WrongShowImage with that tile's myid.
		first.performClick();
		Intent open = shadowOf(act).getNextStartedActivity();
		assertEquals(WrongShowImage.class.getName(), open.getComponent().getClassName());
		assertEquals(first.myid, open.getStringExtra("myid"));

		// A long click on one tile shows the delete button on the others too, such as the first
		// tile of column 1.
		first.performLongClick();
		Onezuopin other = (Onezuopin) columns[1].getChildAt(0);
		assertEquals(View.VISIBLE, other.deletebutton.getVisibility());
		// The second image in getzpimages order is the one shown first in column 1. Deleting it
		// removes the tile, the database row and the file.
		File file = new File(new SqliteHelper(act).getzpimages().get(1).imagePath);
		other.deletebutton.performClick();
		assertEquals(4, columns[1].getChildCount());
		assertEquals(15, new SqliteHelper(act).getzpimages().size());
		assertFalse(file.exists());
	}

	@Test
	public void choiceimagestoshareHandsThePicksToShareMaltyImages() throws Exception {
		addWorkImage(30);
		addWorkImage(31);
		// A path left over in Bimp.drr must not count as a pick. The hidden strip and a single
		// handed-on pick below show it was dropped.
		Bimp.drr.put("left/from/an/album.png", "left/from/an/album.png");
		choiceimagestoshareActivity act = Robolectric.buildActivity(choiceimagestoshareActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		View strip = act.findViewById(R.id.myselect);
		assertEquals(View.GONE, strip.getVisibility());
		GridView grid = (GridView) act.findViewById(R.id.gridview);
		assertEquals(2, grid.getCount());

		// Tapping the second tile picks it and shows the strip. Its share button passes the picks
		// as a map whose key and value are the same path.
		grid.getChildAt(1).findViewById(R.id.image).performClick();
		assertEquals(View.VISIBLE, strip.getVisibility());
		strip.findViewById(R.id.wyfx).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ShareMaltyImages.class.getName(), next.getComponent().getClassName());
		String older = new SqliteHelper(act).getzpimages().get(1).imagePath;
		Map<String, String> picks = (Map<String, String>) next.getSerializableExtra("qzzzimage");
		assertEquals(older, picks.get(older));
		assertEquals(1, picks.size());
	}

	@Test
	public void shareMaltyImagesShowsThePicksInATemplateWithMusicAndUploadsThem() throws Exception {
		AppServer.start();
		addWorkImage(30);
		addWorkImage(31);
		Bimp.drr.clear();
		// Going from index 1 down to 0 puts the older image into drr first.
		for (int i = 1; i >= 0; i--) {
			String path = new SqliteHelper(RuntimeEnvironment.getApplication()).getzpimages().get(i).imagePath;
			Bimp.drr.put(path, path);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareMaltyImages.class)
				.putExtra("qzzzimage", new LinkedHashMap<String, String>(Bimp.drr));
		ShareMaltyImages act = Robolectric.buildActivity(ShareMaltyImages.class, intent).setup().get();
		WebView web = (WebView) act.findViewById(R.id.webView2);
		ShadowWebView sw = shadowOf(web);
		assertEquals("file:///android_asset/mod1/index.html", sw.getLastLoadedUrl());
		// Reporting 100% progress makes the activity call okok() in the loaded page.
		sw.getWebChromeClient().onProgressChanged(web, 100);
		assertEquals("javascript:okok()", sw.getLastLoadedUrl());

		act.findViewById(R.id.wyfx).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.dtmb).getVisibility());
		ViewGroup thumbs = (ViewGroup) act.findViewById(R.id.mdocontent);
		// The template strip has four thumbnails. The third loads mod3, which matches the upload's
		// modelid of 3 below.
		assertEquals(4, thumbs.getChildCount());
		thumbs.getChildAt(2).performClick();
		assertEquals("file:///android_asset/mod3/index.html", sw.getLastLoadedUrl());
		// Opening the mod4 asset fails with an exception if it is missing; closing releases the
		// stream.
		act.getAssets().open("mod4/index.html").close();

		act.findViewById(R.id.imageView2).performClick();
		ShadowActivity sa = shadowOf(act);
		Intent music = sa.getNextStartedActivity();
		assertEquals(SelectMusic.class.getName(), music.getComponent().getClassName());
		// Delivers the result SelectMusic would return (code 1, mid 1), which becomes the upload's
		// musicid.
		sa.receiveResult(music, 1, new Intent().putExtra("mid", 1));

		act.findViewById(R.id.textView2).performClick();
		final Intent[] share = new Intent[1];
		// The upload runs in the background; the one-element array lets the polling lambda keep
		// the Intent it found.
		waitFor(() -> (share[0] = sa.getNextStartedActivity()) != null);
		assertEquals(ShareImageActivity.class.getName(), share[0].getComponent().getClassName());
		// The url extra carries the upload id as a decimal string, which keys AppServer.uploads.
		AppServer.Upload up = AppServer.uploads.get(Integer.parseInt(share[0].getStringExtra("url")));
		assertEquals(2, up.pictures.size());
		assertEquals(3, up.modelid);
		assertEquals(1, up.musicid);
		// imagename is the first key in drr, which is the older image.
		assertEquals(Bimp.drr.keySet().iterator().next(), share[0].getStringExtra("imagename"));

		// a changed share title reaches that upload
		ShareImageActivity si = Robolectric.buildActivity(ShareImageActivity.class, share[0]).setup().get();
		((TextView) si.findViewById(R.id.editText5)).setText("新标题");
		si.findViewById(R.id.imageView3).performClick();
		// The title is written by the server's thread, so it is read while holding
		// AppServer.class.
		waitFor(() -> { synchronized (AppServer.class) { return "新标题".equals(up.sharetitle); } });
	}

	@Test
	public void oneleafletsDeleteDeletesItOnTheServerThenTheTile() throws Exception {
		AppServer.start();
		// Upload 7002 exists only so the delete request has a record to remove.
		synchronized (AppServer.class) {
			AppServer.Upload u = new AppServer.Upload();
			u.id = 7002;
			AppServer.uploads.put(u.id, u);
		}
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final LinearLayout list = new LinearLayout(act);
		Oneleaflet tile = new Oneleaflet(act);
		list.addView(tile);
		Leafletdata data = new Leafletdata();
		data.id = 7002;
		data.clicknum = 12;
		// A clicknum of 12 is shown as the text "12".
		tile.setmodelmydata(data);
		assertEquals("12", ((TextView) tile.findViewById(R.id.textView3)).getText().toString());

		// showdelete(true) reveals the delete control, imageView4. Clicking it deletes the upload
		// on the server and then removes the tile from its parent.
		tile.showdelete(true);
		tile.findViewById(R.id.imageView4).performClick();
		waitFor(() -> list.getChildCount() == 0);
		assertEquals(0, list.getChildCount());
		assertFalse(AppServer.uploads.containsKey(7002));
	}
}
