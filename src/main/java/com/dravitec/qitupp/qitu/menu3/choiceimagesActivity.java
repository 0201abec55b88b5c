package com.dravitec.qitupp.qitu.menu3;

import android.app.Activity;

/**
 * Opened from Model2Activity's menu ("选择图片").
 */
public class choiceimagesActivity extends Activity {
}
