package com.dravitec.qitupp.qitu.menu2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.dravitec.qitupp.qitu.mydata.SqliteHelper;

import java.io.File;

/**
 * Takes a photo with the device's camera (the system capture intent writing to a file under
 * qt_photos/ on external storage); on success the photo is added to album Bimp.folderid. Closes
 * either way.
 */
public class MyCameraActivity extends Activity {
	public static final int CAMERA_RESULT = 8888;
	String mPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/qt_photos");
		dir.mkdirs();
		mPhotoPath = dir.getPath() + "/" + System.currentTimeMillis() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
		startActivityForResult(intent, CAMERA_RESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//拍照返回后存入数据库
		if (requestCode == CAMERA_RESULT && resultCode == RESULT_OK) {
			SqliteHelper tpsql = new SqliteHelper(this);
			tpsql.insertoneimage(mPhotoPath, "", Bimp.folderid);
		}
		finish();
	}
}
