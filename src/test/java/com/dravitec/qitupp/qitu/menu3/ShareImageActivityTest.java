/*
 * Tests the share screen. setUp registers upload 7001 on AppServer, stores a works row with an old
 * title and creates an empty image file. open starts the screen with those ids and prefilled
 * texts. One test shares and checks the toast, the text and link handed on, the title saved both
 * locally and on the server, and the back button. The other deletes the image and expects the
 * failure toast.
 */
package com.dravitec.qitupp.qitu.menu3;

import static com.dravitec.qitupp.qitu.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.mydata.Worksdata;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {
	private int worksid;
	private File image;

	@Before
	public void setUp() throws Exception {
		AppServer.start();
		// uploads is shared with server threads, so it is changed under the lock on
		// AppServer.class.
		synchronized (AppServer.class) {
			AppServer.Upload u = new AppServer.Upload();
			u.id = 7001;
			AppServer.uploads.put(u.id, u);
		}
		Worksdata w = new Worksdata();
		w.sharetitle = "旧标题";
		worksid = new SqliteHelper(RuntimeEnvironment.getApplication()).insertnewworksdata(w).intValue();
		image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "work.png");
		// An empty file is enough for the share in the first test to succeed.
		new FileOutputStream(image).close();
	}

	private ShareImageActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareImageActivity.class);
		intent.putExtra("imagename", image.getPath());
		intent.putExtra("url", "7001");
		intent.putExtra("worksid", worksid);
		intent.putExtra("uploadimagesid", 7001);
		intent.putExtra("sharetitle", "我的作品");
		intent.putExtra("sharetext", "看看");
		return Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
	}

	@Test
	public void sharingSavesTheTextsAndSharesTheWorksLink() throws Exception {
		ShareImageActivity act = open();
		EditText title = (EditText) act.findViewById(R.id.editText5);
		assertEquals("我的作品", title.getText().toString());
		assertEquals("看看", ((EditText) act.findViewById(R.id.editText6)).getText().toString());
		title.setText("新标题");

		act.findViewById(R.id.imageView3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
		// The shared text is the share text followed by the work's showa.php link, built from the
		// url extra 7001.
		assertEquals("看看http://qitu.example/showa.php?ld=7001", act.oks.getText());
		// The local works row takes the edited title at once; the server's copy follows
		// asynchronously, hence the wait.
		assertEquals("新标题", new SqliteHelper(act).getworksfromzpid(worksid).sharetitle);
		waitFor(() -> { synchronized (AppServer.class) { return "新标题".equals(AppServer.uploads.get(7001).sharetitle); } });
		assertEquals("看看", AppServer.uploads.get(7001).sharetext);

		Bimp.gotopage = -1;
		act.findViewById(R.id.button).performClick();
		// The back button sets gotopage to 0 and finishes.
		assertEquals(0, Bimp.gotopage);
		assertTrue(act.isFinishing());
	}

	@Test
	public void aMissingImageFails() {
		ShareImageActivity act = open();
		// The file is deleted after the screen opened, so the failure comes at share time.
		image.delete();
		act.findViewById(R.id.imageView7).performClick();
		assertEquals("分享失败！", ShadowToast.getTextOfLatestToast());
	}
}
