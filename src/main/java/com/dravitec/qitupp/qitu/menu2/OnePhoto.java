/*
 * A compound view that inflates R.layout.layout into itself and forwards both image setters to the
 * ImageView found inside it.
 */
package com.dravitec.qitupp.qitu.menu2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravitec.qitupp.qitu.R;

public class OnePhoto extends LinearLayout {
    private ImageView imageView;
    public OnePhoto(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children, which lets findViewById below
        // locate R.id.imageView.
        inflater.inflate(R.layout.layout, this); // Set the specified layout for
        // the parent container
        imageView = (ImageView) findViewById(R.id.imageView);
    }
    public void setImageResource(int resId) {
        imageView.setImageResource(resId);

    }
    public void setImageBitmap(Bitmap bitmap)
    {
        imageView.setImageBitmap(bitmap);
    }
}
