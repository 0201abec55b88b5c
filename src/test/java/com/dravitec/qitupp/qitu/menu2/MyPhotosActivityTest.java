/*
 * Tests the screen that shows one of the user's photo folders. It lists the folder's photos and
 * deletes one through a long press and its mark. From a popup it opens the camera or the album for
 * the same folder. photo writes tiny real PNGs so the cells can decode them, and popButton opens
 * the popup and has find locate a button in it by tag. The last part walks an album import through
 * AlbumActivity and back to this screen.
 */
package com.dravitec.qitupp.qitu.menu2;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyPhotosActivityTest {
	Context ctx = RuntimeEnvironment.getApplication();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes an 8 by 8 PNG at the root of external storage and returns its file.
	 */
	static File photo(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream fo = new FileOutputStream(f);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fo);
		fo.close();
		return f;
	}

	static View popButton(MyPhotosActivity a, int index) {
		a.findViewById(R.id.imageView2).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return find((ViewGroup) pw.getContentView(), index);
	}

	/**
	 * Depth-first search for the view whose R.string.popbutton tag equals index; returns null when
	 * no view matches.
	 */
	static View find(ViewGroup g, int index) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (Integer.valueOf(index).equals(v.getTag(R.string.popbutton)))
				return v;
			View in = v instanceof ViewGroup ? find((ViewGroup) v, index) : null;
			if (in != null)
				return in;
		}
		return null;
	}

	@Test
	public void showsDeletesAndAddsPhotos() throws Exception {
		SqliteHelper sql = new SqliteHelper(ctx);
		int folder = sql.insertonefolder("Family").intValue();
		File f1 = photo("a.png"), f2 = photo("b.png");
		sql.insertoneimage(f1.getPath(), "", folder);
		sql.insertoneimage(f2.getPath(), "", folder);
		Intent intent = new Intent(ctx, MyPhotosActivity.class)
				.putExtra("xiangcelujing", new ArrayList<>(sql.getfolderimages(folder)))
				.putExtra("folderid", folder).putExtra("foldername", "Family");
		ActivityController<MyPhotosActivity> c = Robolectric.buildActivity(MyPhotosActivity.class, intent).setup();
		MyPhotosActivity a = c.get();
		GridView grid = a.findViewById(R.id.gridview);
		idle();
		assertEquals("Family", ((TextView) a.findViewById(R.id.textView3)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.imageView3).getVisibility());
		assertEquals(2, grid.getCount());
		ImageView second = grid.getChildAt(1).findViewById(R.id.imageView);
		waitFor(() -> second.getDrawable() != null); // decoded on BitmapCache's threads

		// A long press shows the delete mark; its click removes the row and the file on disk and
		// shows a toast.
		grid.getChildAt(0).performLongClick();
		idle();
		View mark = grid.getChildAt(0).findViewById(R.id.deletemark);
		assertEquals(View.VISIBLE, mark.getVisibility());
		mark.performClick();
		idle();
		assertEquals("成功删除了！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getCount());
		assertEquals(f2.getPath(), sql.getfolderimages(folder).get(0).imagePath);
		assertFalse(f1.exists());
		assertTrue(f2.exists());

		popButton(a, 0).performClick();
		assertEquals(MyCameraActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(folder, Bimp.folderid);
		// Zeroing folderid shows that the album button sets it again rather than leaving the
		// camera button's value.
		Bimp.folderid = 0;
		popButton(a, 1).performClick();
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(folder, Bimp.folderid);

		// imported from album Trip, the photo is copied: deleting it here leaves Trip's file
		File f3 = photo("c.png");
		sql.insertoneimage(f3.getPath(), "", sql.insertonefolder("Trip").intValue());
		// The album is built from the intent the popup started; row 1 is tapped, and the pick of
		// f3 is recorded in Bimp.drr before the picture grid's OK comes back.
		AlbumActivity al = Robolectric.buildActivity(AlbumActivity.class, album).setup().get();
		shadowOf((ListView) al.findViewById(R.id.list)).performItemClick(1);
		Bimp.drr.put(f3.getPath(), f3.getPath());
		shadowOf(al).receiveResult(shadowOf(al).getNextStartedActivity(), Activity.RESULT_OK, null);
		// Pausing and resuming makes the screen read the folder again, so the imported photo
		// appears as the second cell.
		c.pause().resume();
		idle();
		assertEquals(2, grid.getCount());
		grid.getChildAt(1).findViewById(R.id.deletemark).performClick();
		assertEquals(1, grid.getCount());
		assertTrue(f3.exists());
	}

	@Test
	public void onePhotoShowsItsImage() {
		OnePhoto p = new OnePhoto(ctx);
		Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		p.setImageBitmap(bm);
		ImageView iv = p.findViewById(R.id.imageView);
		// assertSame shows the cell displays the very Bitmap it was given.
		assertSame(bm, ((BitmapDrawable) iv.getDrawable()).getBitmap());
	}
}
