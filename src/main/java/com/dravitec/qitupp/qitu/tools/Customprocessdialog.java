package com.dravitec.qitupp.qitu.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;

/**
 * A small busy dialog of width x height dp with its text, and the percent done when set.
 */
public class Customprocessdialog extends Dialog {
	private TextView percent;

	public Customprocessdialog(Context context, int width, int height, String text) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_customprocessdialog);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setLayout(elseclass.dip2px(context, width), elseclass.dip2px(context, height));
		((TextView) findViewById(R.id.processtext)).setText(text);
		percent = (TextView) findViewById(R.id.processpercent);
	}

	/** Shows how far the work is, 0 to 100. */
	public void setProcess(int process) {
		percent.setText(String.valueOf(process) + "%");
		percent.setVisibility(View.VISIBLE);
	}
}
