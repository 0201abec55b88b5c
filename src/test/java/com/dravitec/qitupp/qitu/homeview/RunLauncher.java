/*
 * Starts AppServer and the launcher activity, polls until the group list has children, then prints
 * the visible screen as text, one view per line.
 */
package com.dravitec.qitupp.qitu.homeview;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AppServer;

/** The README's run command: the launcher under Robolectric, printing its screen (not a test). */
@RunWith(RobolectricTestRunner.class)
public class RunLauncher {

    @Test
    public void run() throws InterruptedException {
        AppServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup groups = (ViewGroup) main.findViewById(R.id.groupcontent);
        // At most 200 rounds of 50 ms, about ten seconds; each round idles the main looper so
        // results posted from background work reach the views.
        for (int i = 0; i < 200 && groups.getChildCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(main.getWindow().getDecorView());
    }

    /**
     * Depth-first walk that skips any view with no visible area on screen, along with all its
     * children.
     */
    private static void print(View v) {
        if (!v.getGlobalVisibleRect(new Rect())) return;
        // TextView is tested first, so text views and their subclasses print their text, or their
        // hint in parentheses when the text is empty; only other ViewGroups are descended into.
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) System.out.println(t.getText());
            else if (t.getHint() != null) System.out.println("(" + t.getHint() + ")");
        } else if (v instanceof ImageView && v.getContentDescription() != null) {
            System.out.println("[" + v.getContentDescription() + "]");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
