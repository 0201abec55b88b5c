/*
 * A list tile that inflates its own layout and shows one model's image, name, price and like
 * count. Calling setmodelmydata stores the model and fills the three text fields; the image is set
 * separately with setImageResource or setImageBitmap.
 */
package com.dravitec.qitupp.qitu.homeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.mydata.Modeldata;

public class Onemodel extends LinearLayout {
	/**
	 * 控件们。
	 */
	private ImageView imageView;
	private TextView textView,price,downnum;
	/**
	 * Public and set only through setmodelmydata, so a caller can read back which model this tile
	 * shows.
	 */
	public Modeldata mydata;
	private Context mcontext;
	
	/**
	 * Inflates the tile's views. A tile declared in a layout file comes here, and so does the
	 * one-argument constructor.
	 */
	public Onemodel(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.onemodel_layout, this);
		imageView = (ImageView) findViewById(R.id.imageView);
		price = (TextView) findViewById(R.id.textView2);
		textView = (TextView) findViewById(R.id.wyfx);
		downnum = (TextView) findViewById(R.id.textView3);
		mcontext = context;
	}
	
	public Onemodel(Context context) {
		this(context, null);
	}
	
	public void setmodelmydata(Modeldata data) {
		// Must be non-null, because setcontrol reads its name, price and like count straight away.
		mydata = data;
		setcontrol();
	}
	
	/**
	 * 给控件赋值
	 */
	private void setcontrol() {
		textView.setText(mydata.getName());
		price.setText(Integer.toString(mydata.price));
		// The like count goes into the view named downnum.
		downnum.setText(Integer.toString(mydata.getLikenum()));
	}
	
	/**
	 * 给图片设置资源。
	 */
	public void setImageResource(int resId) {
		imageView.setImageResource(resId);
	}
	
	public void setImageBitmap(Bitmap bitmap){
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * 给上排的文字赋值
	 */
	public void setTextViewText(String text) {
		// Replaces the name shown by setcontrol without changing mydata.
		textView.setText(text);
	}
}
