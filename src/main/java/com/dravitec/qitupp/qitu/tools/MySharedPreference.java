package com.dravitec.qitupp.qitu.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept per model in the app's preferences.
 */
public class MySharedPreference {
	private static final String NAME = "qitu";

	/** The model's type, 0 when none was kept. */
	public static int getType(Context context, int modelid) {
		SharedPreferences sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		return sp.getInt("type" + modelid, 0);
	}
}
