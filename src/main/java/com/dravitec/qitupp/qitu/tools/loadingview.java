package com.dravitec.qitupp.qitu.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The spinning busy view shown while a list loads.
 */
public class loadingview extends ProgressBar {
	public loadingview(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIndeterminate(true);
	}
}
