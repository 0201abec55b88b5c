/*
 * Tests the camera screen, which starts an image-capture intent for result during setup. On the
 * result it adds the photo's path to the folder in Bimp.folderid, or adds nothing when cancelled,
 * and finishes either way.
 */
package com.dravitec.qitupp.qitu.menu2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import com.dravitec.qitupp.qitu.mydata.ImageItem;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCameraActivityTest {
	SqliteHelper sql = new SqliteHelper(RuntimeEnvironment.getApplication());

	/**
	 * Reads the pending capture start and checks that its action is image capture.
	 */
	ShadowActivity.IntentForResult capture(MyCameraActivity a) {
		ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		return capture;
	}

	@Test
	public void photoGoesToAlbum() throws Exception {
		Bimp.folderid = sql.insertonefolder("Cam").intValue();
		MyCameraActivity a = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
		ShadowActivity.IntentForResult capture = capture(a);
		Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the host's camera writes the photo there
		FileOutputStream fo = new FileOutputStream(out.getPath());
		// Three bytes are enough here, since only the stored path is checked, not the image.
		fo.write(new byte[] {1, 2, 3});
		fo.close();
		shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
		List<ImageItem> photos = sql.getfolderimages(Bimp.folderid);
		assertEquals(1, photos.size());
		// The album row keeps the path the capture intent named as its output.
		assertEquals(out.getPath(), photos.get(0).imagePath);
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelledCaptureAddsNothing() {
		Bimp.folderid = sql.insertonefolder("Cam").intValue();
		MyCameraActivity a = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
		// A cancelled capture still finishes the screen.
		shadowOf(a).receiveResult(capture(a).intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, sql.getfolderimages(Bimp.folderid).size());
		assertTrue(a.isFinishing());
	}
}
