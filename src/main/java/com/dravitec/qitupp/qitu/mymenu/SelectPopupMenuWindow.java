package com.dravitec.qitupp.qitu.mymenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dravitec.qitupp.qitu.R;

import java.util.List;

/**
 * A menu that pops up at the bottom with one button per text. Each button is tagged
 * R.string.popbutton with its index in the list, which the click listener reads.
 */
public class SelectPopupMenuWindow extends PopupWindow {

	public SelectPopupMenuWindow(Context context, List<String> buttons, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View mMenuView = inflater.inflate(R.layout.view_selectpopupmenu, null);
		LinearLayout layout = (LinearLayout) mMenuView.findViewById(R.id.pop_layout);
		for (int i = 0; i < buttons.size(); i++) {
			Button button = (Button) inflater.inflate(R.layout.lite_popbutton, layout, false);
			button.setText(buttons.get(i));
			button.setTag(R.string.popbutton, i);
			button.setOnClickListener(itemsOnClick);
			layout.addView(button);
		}
		setContentView(mMenuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// A tap outside the menu closes it.
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
