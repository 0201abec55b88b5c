/*
 * Drives TextEditActivity under Robolectric against AppServer. Typed text is sent off for
 * rendering, and the preview ImageView is polled until a new bitmap arrives. The test then checks
 * how the shadow toggle changes that bitmap's size, and that the OK control hands the shadowed
 * image back as the activity result. The preview helper takes the previously shown bitmap so it
 * waits for a fresh one instead of returning the stale drawable.
 */
package com.dravitec.qitupp.qitu.menu3;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dravitec.qitupp.qitu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class TextEditActivityTest {

	/**
	 * Clicks the preview button and polls until imageView2 holds a bitmap that is a different
	 * object from before. Passing null accepts the first bitmap shown. Comparing by identity is
	 * what tells a new server response apart from the old image still on screen.
	 */
	private Bitmap preview(TextEditActivity act, Bitmap before) throws Exception {
		act.findViewById(R.id.button4).performClick();
		ImageView iv = (ImageView) act.findViewById(R.id.imageView2);
		waitFor(() -> iv.getDrawable() != null && ((BitmapDrawable) iv.getDrawable()).getBitmap() != before);
		return ((BitmapDrawable) iv.getDrawable()).getBitmap();
	}

	@Test
	public void theServerDrawsTheTextForPreviewAndOkReturnsIt() throws Exception {
		// The server must be running before setup, because the preview request goes to it.
		AppServer.start();
		TextEditActivity act = Robolectric.buildActivity(TextEditActivity.class).setup().get();
		((EditText) act.findViewById(R.id.editTextNum)).setText("企图 Qitu");
		Bitmap plain = preview(act, null);
		assertEquals(View.GONE, act.findViewById(R.id.textView4).getVisibility());

		// with shadow the server's image grows by the shadow's offset (fsize 100 / 16 = 6)
		act.findViewById(R.id.button2).performClick();
		Bitmap shadowed = preview(act, plain);
		assertEquals(plain.getHeight() + 6, shadowed.getHeight());
		assertEquals(plain.getWidth() + 6, shadowed.getWidth());

		act.findViewById(R.id.textView2).performClick();
		ShadowActivity sa = shadowOf(act);
		assertTrue(act.isFinishing());
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		// The result intent carries the rendered bitmap under "image". Matching its height to the
		// shadowed preview, not the plain one, shows the shadow setting was kept.
		Bitmap result = sa.getResultIntent().getParcelableExtra("image");
		assertEquals(shadowed.getHeight(), result.getHeight());
	}
}
