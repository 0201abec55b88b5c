package com.dravitec.qitupp.qitu.menu3;

import android.app.Activity;

/**
 * Intent target named by the result intents of TextEditActivity and GroupModels.
 */
public class QtmakeimageActivity extends Activity {
}
