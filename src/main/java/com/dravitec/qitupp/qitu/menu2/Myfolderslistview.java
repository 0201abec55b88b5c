package com.dravitec.qitupp.qitu.menu2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView of SlideView rows: each touch gesture is also handed to the row it starts on, whose
 * adapter's getItem returns that row.
 */
public class Myfolderslistview extends ListView {

    private SlideView mFocusedItemView;

    public Myfolderslistview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            mFocusedItemView = null;
            if (position != INVALID_POSITION) {
                mFocusedItemView = (SlideView) getItemAtPosition(position);
            }
        }
        if (mFocusedItemView != null) {
            mFocusedItemView.onRequireTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
