/*
 * Builds a finished page image and its setting strings from a model entry, and also serves as the
 * screen that edits such a page. creadText counts the entry's text clips and asks the server for
 * an image of each, and makepage runs once all have answered, or at once if there are none. It
 * draws the background, then the clips; each mask clip gets the next picture from the iterator,
 * cut to the mask's shape. It writes the mask layers and the page JPEG under qt_images/<zpid>/ and
 * then hands the strings to jsonlistener or closes. When editing, onCreate lays the page out
 * scaled by bili, and save converts the views back to template pixels and calls creadText with the
 * same pagename, so the page's files are replaced.
 */
package com.dravitec.qitupp.qitu.app.production;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.menu2.AlbumActivity;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu3.testimagezoom;
import com.dravitec.qitupp.qitu.menu3.tietutimagezoom;
import com.dravitec.qitupp.qitu.mydata.Clips;
import com.dravitec.qitupp.qitu.mydata.ModelsData;
import com.dravitec.qitupp.qitu.mydata.MyBackground;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.FileDoHelper;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;
import com.dravitec.qitupp.qitu.tools.QT_network;
import com.dravitec.qitupp.qitu.tools.elseclass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of a work made from a JSON model (720x1068 template pixels). creadText renders a page
 * from its Default.json entry; opened with photoid (the page row), pagenum, myId (the work) and
 * modelid, the screen edits that page as PhotoEditorActivity edits an XML page: the photos move and
 * zoom in their masks and can be changed, the texts move and are rewritten, and save renders the
 * page again over its old files.
 */
public class JsonPhotoEditorActivity extends ActBase {

	/**
	 * Receives makepage's result when a caller sets a listener; without one, the screen closes
	 * itself after rendering.
	 */
	public interface onmakeJsonfinishListener {
		/**
		 * imgsetting: the pictures of the masks, each ended by "◆"; bigimg: the page's JPEG in
		 * qt_images/<zpid>/; masksetting: "file◇x◇y◇w◇h◆" per mask, file the cut photo kept for it;
		 * tietusetting: "image◇x◇y◇w◇h◆" per other image clip; back: "image◇colour".
		 */
		public void onmakefinish(String imgsetting, String bigimg, String masksetting, String tietusetting, String back);
	}

	/**
	 * When this is null, makepage calls finish().
	 */
	private onmakeJsonfinishListener jsonlistener;

	public void setJsonlistener(onmakeJsonfinishListener listener) {
		jsonlistener = listener;
	}

	//页面文件名（不含扩展名），为空时生成新的
	private String pagename;
	/**
	 * The entry being rendered or edited; myId is the model id, used to find images under
	 * Models/<myId>/.
	 */
	private ModelsData myentry;
	/**
	 * The work id, which names the qt_images/<zpid>/ folder that the page files go to.
	 */
	private int myzpid;
	/**
	 * Pictures for the mask clips, used one per mask in clip order; it is consumed during
	 * makepage.
	 */
	private Iterator<String> mypictures;
	/**
	 * Text images keyed by clip; makepage runs when its size reaches textcount, so it is cleared
	 * for every render.
	 */
	private Map<Clips, Bitmap> textimgs = new HashMap<Clips, Bitmap>();
	/**
	 * Fetches and caches the server's text images; sfhc is set to false right after each new
	 * instance is made.
	 */
	private QT_network syncImageLoader;

	/**
	 * Renders page pageindex of work zpid from entry: its background colour and image, then its
	 * clips in wr_z order; a mask clip takes the next picture ("path" or "path◇x◇y◇scale"), another
	 * image clip is drawn as it is, a text clip is the server's image of its text at its point.
	 */
	public void creadText(ModelsData entry, int zpid, int pageindex, Iterator<String> pictures) {
		// pagename is kept when already set: the editor sets it from the page's JPEG name, so a
		// re-render writes over the same files, while a first render makes "pageindex_millis".
		myentry = entry;
		myzpid = zpid;
		mypictures = pictures;
		if (pagename == null) pagename = pageindex + "_" + System.currentTimeMillis();
		syncImageLoader = new QT_network();
		syncImageLoader.sfhc = false;
		textimgs.clear();
		textcount = 0;
		for (Clips clip : entry.clips) {
			if (clip.type != 1) textcount++;
		}
		if (textcount == 0) makepage();
		for (Clips clip : entry.clips) {
			if (clip.type != 1) loadtext(clip);
		}
	}

	private int textcount;

	//文字图片全部到齐后合成页面
	private void loadtext(final Clips clip) {
		// The loader either returns a cached image at once or calls back later. Both branches
		// record the image and check the count, so whichever text arrives last triggers makepage.
		Drawable cacheImage = syncImageLoader.loadDrawable(texturl(clip, clip.wr_ftsize), new QT_network.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				// A text that did not come is kept as null and left out, so the page is still made
				// once every text has answered.
				textimgs.put(clip, imageDrawable == null ? null : ((BitmapDrawable) imageDrawable).getBitmap());
				if (textimgs.size() == textcount) makepage();
			}
		});
		if (cacheImage != null) {
			textimgs.put(clip, ((BitmapDrawable) cacheImage).getBitmap());
			if (textimgs.size() == textcount) makepage();
		}
	}

	/**
	 * The canvas is always 720x1068 template pixels, so text is drawn at its point without
	 * scaling, and images are stretched to their boxes. Clips are drawn in list order, so later
	 * clips cover earlier ones.
	 */
	private void makepage() {
		String dir = Environment.getExternalStorageDirectory().getPath() + "/qt_images/" + myzpid + "/";
		Bitmap resultimg = Bitmap.createBitmap(720, 1068, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultimg);
		Paint paint = new Paint();
		MyBackground bg = myentry.myBackgrounds;
		canvas.drawColor(bg.wr_color);
		Bitmap backimg = getImageBitmap(getfullpath(myentry.myId, bg.wr_img));
		if (backimg != null) canvas.drawBitmap(backimg, null, new Rect(0, 0, 720, 1068), paint);
		String imgsetting = "", masksetting = "", tietusetting = "";
		int m = 0;
		for (Clips clip : myentry.clips) {
			if (clip.type != 1) {
				if (textimgs.get(clip) != null) canvas.drawBitmap(textimgs.get(clip), clip.point.x, clip.point.y, paint);
				continue;
			}
			Bitmap img = getImageBitmap(getfullpath(myentry.myId, clip.wr_img));
			String place = "◇" + clip.wr_x + "◇" + clip.wr_y + "◇" + clip.wr_width + "◇" + clip.wr_height + "◆";
			if (!clip.wr_ismask) {
				if (img != null) canvas.drawBitmap(img, null, new Rect(clip.wr_x, clip.wr_y, clip.wr_x + clip.wr_width, clip.wr_y + clip.wr_height), paint);
				tietusetting = tietusetting + clip.wr_img + place;
				continue;
			}
			//蒙板：照片铺满框，再按蒙板图裁剪
			Bitmap layer = Bitmap.createBitmap(clip.wr_width, clip.wr_height, Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas(layer);
			String picture = mypictures.hasNext() ? mypictures.next() : null;
			if (picture != null) {
				// imgsetting gets an entry only for masks that received a picture, while
				// masksetting gets one for every mask.
				imgsetting = imgsetting + picture + "◆";
				String[] tpwzsf = picture.split("◇");
				Rect fit = coverfit(tpwzsf, clip.wr_width, clip.wr_height);
				Bitmap photo = getImageBitmap(tpwzsf[0]);
				if (photo != null) mCanvas.drawBitmap(photo, null, fit, null);
			}
			if (img != null) {
				Paint maskpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// DST_IN keeps the photo only where the mask image is opaque, scaled by the mask's
				// alpha, so everything outside the mask's shape becomes transparent.
				maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				mCanvas.drawBitmap(img, null, new Rect(0, 0, clip.wr_width, clip.wr_height), maskpaint);
			}
			canvas.drawBitmap(layer, clip.wr_x, clip.wr_y, paint);
			// Mask files are numbered by m, which counts only mask clips: the third mask of page
			// "2_99" is 2_99_2.png.
			String maskfile = dir + pagename + "_" + m + ".png";
			// PNG is used so the transparency around the mask's shape is kept.
			savepng(layer, maskfile);
			masksetting = masksetting + maskfile + place;
			m++;
		}
		String bigimg = pagename + ".jpg";
		FileDoHelper.saveZpImage(resultimg, bigimg, myzpid);
		String back = bg.wr_img + "◇" + bg.wr_color;
		if (jsonlistener != null) {
			jsonlistener.onmakefinish(imgsetting, bigimg, masksetting, tietusetting, back);
		} else {
			finish();
		}
	}

	/**
	 * Where the picture goes in a w x h box: saved "path◇x◇y◇scale" is kept, else the picture
	 * covers the box, centred, its overflow cut (a 400x400 photo in 300x200 sits at y -50).
	 */
	static Rect coverfit(String[] tpwzsf, int w, int h) {
		// inJustDecodeBounds reads only the size without loading the pixels. If the decode fails,
		// the size is clamped to 1 so the divisions below stay defined.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(tpwzsf[0], options);
		int bw = Math.max(1, options.outWidth), bh = Math.max(1, options.outHeight);
		int rw, rh;
		// A box wider than the photo fits the photo's width and lets its height overflow, and
		// otherwise the reverse. For an 800x600 photo in a 300x300 box: 1.0 < 1.33, so rh = 300
		// and rw = 300*800/600 = 400, and left = -50.
		if ((float) w / h > (float) bw / bh) {
			rw = w;
			rh = w * bh / bw;
		} else {
			rh = h;
			rw = h * bw / bh;
		}
		// A saved place uses its own x and y, with the covering size multiplied by the saved
		// scale: scale 1.5 on a 300x200 cover gives a 450x300 rect at x,y.
		if (tpwzsf.length == 4) {
			float size = Float.valueOf(tpwzsf[3]);
			int x = Integer.valueOf(tpwzsf[1]), y = Integer.valueOf(tpwzsf[2]);
			return new Rect(x, y, x + (int) (rw * size), y + (int) (rh * size));
		}
		return new Rect((w - rw) / 2, (h - rh) / 2, (w - rw) / 2 + rw, (h - rh) / 2 + rh);
	}

	/**
	 * The server returns the text drawn as an image in the clip's font id, at pixel size size, in
	 * the clip's colour.
	 */
	private String texturl(Clips clip, int size) {
		String strr = clip.wr_text;
		try {
			// If the encoding fails, the raw text is sent instead.
			strr = URLEncoder.encode(strr, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int rgb = parsecolor(clip.wr_textColor, Color.BLACK);
		return QT_RestClient.BASE_URL + "/zhi.php?ziti=" + clip.wr_font + "&str=" + strr + "&fsize=" + size
				+ "&bold=0&yy=0&r=" + Color.red(rgb) + "&g=" + Color.green(rgb) + "&b=" + Color.blue(rgb);
	}

	/** "rgb(r,g,b)" or any colour Color.parseColor takes; def when there is none. */
	static int parsecolor(String rgbs, int def) {
		// Null or empty gives def, so a text without a colour is drawn black and a background
		// without one is white.
		if (rgbs == null || rgbs.length() == 0) return def;
		if (rgbs.contains("rgb")) {
			// "rgb(12, 34, 56)" is cut between the first "(" and the last ")", split on commas,
			// and trimmed to 12, 34, 56. Any other string goes to Color.parseColor, which throws
			// on a form it does not know.
			String[] s = rgbs.substring(rgbs.indexOf("(") + 1, rgbs.lastIndexOf(")")).split(",");
			return Color.rgb(Integer.valueOf(s[0].trim()), Integer.valueOf(s[1].trim()), Integer.valueOf(s[2].trim()));
		}
		return Color.parseColor(rgbs);
	}

	/**
	 * Model files live under Models/<modelid>/ on external storage, with path relative to it.
	 */
	private static String getfullpath(int modelid, String path) {
		return Environment.getExternalStorageDirectory().getPath() + "/Models/" + modelid + "/" + path;
	}

	/**
	 * Returns null, without trying to decode, when the path is not a regular file, as happens with
	 * a missing model image or an empty name.
	 */
	private static Bitmap getImageBitmap(String path) {
		return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
	}

	/**
	 * On a write error the file may be partly written; the error is only printed.
	 */
	private static void savepng(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//编辑页面=====================================================================================
	private RelativeLayout imagecontent;
	/**
	 * Hidden until a photo is tapped; it opens the album for exactly one picture.
	 */
	private Button changeimagebutton;
	/**
	 * The field for rewriting the text that was tapped last; it is shown only while typing.
	 */
	private EditText wenzhiv;
	private OneWorksdata thisworks;
	/**
	 * Screen pixels per template pixel. Every position is multiplied by this for display and
	 * divided by it in save.
	 */
	private float bili;
	/**
	 * Mask photo views in the same order as the masks that got a view; save writes their places in
	 * this order.
	 */
	private List<testimagezoom> onezoomimageList = new ArrayList<testimagezoom>();
	/**
	 * Parallel to textclips: index i of both lists is the same text. showtext and save depend on
	 * this pairing.
	 */
	private List<tietutimagezoom> onettzoomimageList = new ArrayList<tietutimagezoom>();
	private List<Clips> textclips = new ArrayList<Clips>();
	private testimagezoom current;
	/**
	 * The text view last touched; Enter in wenzhiv writes into this one.
	 */
	private tietutimagezoom currenttextzoom;
	/**
	 * Counts move events since the finger went down; 10 or fewer counts as a tap.
	 */
	private int movenum;

	/**
	 * Needs the extras myId, photoid and modelid. The entry is read from the work's json.txt using
	 * the row's usemodel as the index, and its myId is then replaced by modelid so model images
	 * resolve.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoeditor);
		imagecontent = (RelativeLayout) findViewById(R.id.maincontent);
		findViewById(R.id.linearLayout6).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.textView23).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		changeimagebutton = (Button) findViewById(R.id.button6);
		changeimagebutton.setVisibility(View.GONE);
		changeimagebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bimp.minnum = 1;
				Bimp.maxnum = 1;
				startActivityForResult(new Intent(JsonPhotoEditorActivity.this, AlbumActivity.class), 0);
			}
		});
		wenzhiv = (EditText) findViewById(R.id.editText7);
		wenzhiv.setVisibility(View.GONE);
		wenzhiv.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts on key-up only, so one Enter press applies the text once. Returning false
				// still lets the field handle the key itself.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && currenttextzoom != null) {
					currenttextzoom.mytypeface.mytext = wenzhiv.getText().toString();
					showtext(currenttextzoom);
					hideKeyBoard();
				}
				return false;
			}
		});

		int myId = getIntent().getIntExtra("myId", 0);
		thisworks = new SqliteHelper(this).getoneworksfromid(getIntent().getIntExtra("photoid", 0));
		myentry = readentry(myId, thisworks.usemodel);
		myentry.myId = getIntent().getIntExtra("modelid", 0);
		myzpid = myId;
		String big = thisworks.bigimg;
		// "…/qt_images/7/2_99.jpg" gives pagename "2_99", the same name creadText made, so save
		// overwrites that page's files.
		pagename = big.substring(big.lastIndexOf("/") + 1, big.lastIndexOf("."));

		//页面按720:1068放进编辑区
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int zoomwidth = dm.widthPixels;
		int zoomheight = dm.heightPixels - elseclass.dip2px(this, 50.0F) - elseclass.getStatusBarHeight(this);
		// The smaller ratio keeps the whole page visible. For example, a 1080-pixel-wide area with
		// 1698 pixels of height: 1080/720 = 1.5 and 1698/1068 ≈ 1.59, so bili is 1.5 and the page
		// is 1080x1602.
		bili = Math.min((float) zoomwidth / 720, (float) zoomheight / 1068);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams((int) (720 * bili), (int) (1068 * bili));
		param1.leftMargin = (zoomwidth - param1.width) / 2;
		imagecontent.setLayoutParams(param1);
		imagecontent.setBackgroundColor(myentry.myBackgrounds.wr_color);
		imagecontent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
			}
		});
		Bitmap backimg = getImageBitmap(getfullpath(myentry.myId, myentry.myBackgrounds.wr_img));
		// Added first, so it lies under every view added later.
		if (backimg != null) addimage(backimg, 0, 0, 720, 1068);

		// String.split drops trailing empty strings, so the final "◆" adds no empty entry.
		String[] imgarr = thisworks.imgseting == null ? new String[0] : thisworks.imgseting.split("◆");
		String[] textarr = thisworks.textsetting == null ? null : thisworks.textsetting.split("◆");
		syncImageLoader = new QT_network();
		syncImageLoader.sfhc = false;
		int m = 0;
		for (Clips clip : myentry.clips) {
			if (clip.type != 1) {
				// Saved texts are matched to the entry's texts by index: "text◇x◇y".
				if (textarr != null && textclips.size() < textarr.length) {
					String[] xxyy = textarr[textclips.size()].split("◇");
					clip.wr_text = xxyy[0];
					clip.point = new Point(Integer.valueOf(xxyy[1]), Integer.valueOf(xxyy[2]));
				}
				addtext(clip);
			} else if (!clip.wr_ismask) {
				Bitmap img = getImageBitmap(getfullpath(myentry.myId, clip.wr_img));
				if (img != null) addimage(img, clip.wr_x, clip.wr_y, clip.wr_width, clip.wr_height);
			} else if (m < imgarr.length && imgarr[m].length() > 0) {
				// m moves on only when a mask gets a view; a mask clip with no saved picture left
				// gets no view.
				addmask(clip, imgarr[m++].split("◇"));
			}
		}
	}

	/**
	 * Positions are in template pixels and are scaled by bili; FIT_XY stretches the image to fill
	 * its box.
	 */
	private void addimage(Bitmap img, int x, int y, int w, int h) {
		ImageView onett = new ImageView(this);
		onett.setScaleType(ImageView.ScaleType.FIT_XY);
		onett.setImageBitmap(img);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int) (w * bili), (int) (h * bili));
		param.setMargins((int) (x * bili), (int) (y * bili), 0, 0);
		imagecontent.addView(onett, param);
	}

	private void addmask(Clips clip, String[] tpwzsf) {
		// Mask views are sized in screen pixels; the photo inside is sized to match in setphoto.
		int outWidth = (int) (clip.wr_width * bili), outHeight = (int) (clip.wr_height * bili);
		Bitmap mask = getImageBitmap(getfullpath(myentry.myId, clip.wr_img));
		testimagezoom ts = new testimagezoom(this, null, mask, outWidth, outHeight);
		ts.imagepath = tpwzsf[0];
		setphoto(ts, tpwzsf, outWidth, outHeight);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(outWidth, outHeight);
		param2.setMargins((int) (clip.wr_x * bili), (int) (clip.wr_y * bili), 0, 0);
		// ids start at 1, in the order the masks were added.
		ts.myid = onezoomimageList.size() + 1;
		imagecontent.addView(ts, param2);
		onezoomimageList.add(ts);
		ts.setlistener(new testimagezoom.onimagezoomclickListener() {
			@Override
			public void onimagezoomclick(MotionEvent event, testimagezoom imagezoom) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					movenum = 0;
					hideKeyBoard();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					movenum++;
				} else if (event.getAction() == MotionEvent.ACTION_UP && movenum <= 10) {
					// A tap (not a drag) shows or hides the change-image button for this photo.
					current = imagezoom;
					if (changeimagebutton.getVisibility() != View.VISIBLE) {
						changeimagebutton.setVisibility(View.VISIBLE);
						changeimagebutton.startAnimation(AnimationUtils.loadAnimation(JsonPhotoEditorActivity.this, R.anim.push_bottom_in));
					} else {
						changeimagebutton.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	//照片按框的屏幕大小铺满，保存过的位置和缩放换回屏幕像素
	private void setphoto(testimagezoom ts, String[] tpwzsf, int outWidth, int outHeight) {
		// Only the path is passed, so coverfit always gives the centred cover in screen pixels
		// here, and the bitmap is scaled once to that size.
		Rect fit = coverfit(new String[]{tpwzsf[0]}, outWidth, outHeight);
		Bitmap photo = getImageBitmap(tpwzsf[0]);
		ts.mainBmp = photo == null ? null : Bitmap.createScaledBitmap(photo, Math.max(1, fit.width()), Math.max(1, fit.height()), false);
		if (tpwzsf.length == 4) {
			// Saved x and y are template pixels turned into screen pixels: x 40 at bili 1.5
			// becomes 60. The scale is passed on unchanged, and save divides the position back the
			// same way.
			ts.setpositionandsize(new Point((int) (Integer.valueOf(tpwzsf[1]) * bili), (int) (Integer.valueOf(tpwzsf[2]) * bili)), Float.valueOf(tpwzsf[3]));
		} else {
			ts.setpositionandsize(new Point(fit.left, fit.top), 1);
		}
		ts.invalidate();
	}

	private void addtext(final Clips clip) {
		// The view starts at 1x1, and its placement comes from the layout margins set below.
		final tietutimagezoom ts = new tietutimagezoom(this, null, 1, 1, 1);
		ts.istext = true;
		ts.moveable = true;
		ts.mytypeface.mytext = clip.wr_text;
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(1, 1);
		param2.setMargins((int) (clip.point.x * bili), (int) (clip.point.y * bili), 0, 0);
		imagecontent.addView(ts, param2);
		onettzoomimageList.add(ts);
		textclips.add(clip);
		showtext(ts);
		ts.setlistener(new tietutimagezoom.onttimagezoomclickListener() {
			int lastX, lastY;
			boolean moved;

			@Override
			public void onttimagezoomclick(MotionEvent event, tietutimagezoom ttimagezoom) {
				int xx = (int) event.getRawX(), yy = (int) event.getRawY();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moved = false;
					lastX = xx;
					lastY = yy;
					currenttextzoom = ttimagezoom;
					wenzhiv.setText(ttimagezoom.mytypeface.mytext);
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Raw screen coordinates are used, and a squared distance over 100 means the
					// finger went more than 10 pixels from where it pressed.
					if ((lastX - xx) * (lastX - xx) + (lastY - yy) * (lastY - yy) > 100) moved = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP && !moved) {
					// A tap opens the text for writing; Enter puts the new text on the page.
					wenzhiv.setVisibility(View.VISIBLE);
					wenzhiv.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(wenzhiv, InputMethodManager.SHOW_FORCED);
				}
			}

			@Override
			public void onttdelclick(tietutimagezoom ttimagezoom) {
			}
		});
	}

	//按文字取服务器图片，换到文字视图上
	private void showtext(final tietutimagezoom ts) {
		// Uses the pairing of onettzoomimageList and textclips to find this view's clip.
		Clips clip = textclips.get(onettzoomimageList.indexOf(ts));
		// A temporary clip holds the edited text with the entry clip's font and colour, so the
		// entry keeps its old text until save.
		final Clips shown = new Clips();
		shown.wr_text = ts.mytypeface.mytext;
		shown.wr_font = clip.wr_font;
		shown.wr_textColor = clip.wr_textColor;
		// The font size is scaled to the screen and rounded up: size 30 at bili 1.5 asks for 45.
		Drawable cacheImage = syncImageLoader.loadDrawable(texturl(shown, (int) Math.ceil(clip.wr_ftsize * bili)), new QT_network.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				// A failed load leaves the view's current image in place.
				if (imageDrawable != null) {
					ts.mainBmp = ((BitmapDrawable) imageDrawable).getBitmap();
					ts.resettext();
					ts.invalidate();
				}
			}
		});
		if (cacheImage != null) {
			ts.mainBmp = ((BitmapDrawable) cacheImage).getBitmap();
			ts.resettext();
		}
	}

	private void hideKeyBoard() {
		wenzhiv.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(wenzhiv.getWindowToken(), 0);
	}

	/**
	 * Stores the photos' places ("path◇x◇y◇scale", template pixels) and the texts ("text◇x◇y") in
	 * the page row, then renders the page again over its files and closes.
	 */
	private void save() {
		// A LinkedHashMap keyed "0", "1", … keeps the mask order, so the iterator passed to
		// creadText gives pictures to the masks in the same order.
		Map<String, String> thisdrr = new LinkedHashMap<String, String>();
		String imgsetting = "";
		for (testimagezoom oneimg : onezoomimageList) {
			Point pp = oneimg.getposition();
			// The position is divided by bili back to template pixels: 60 at bili 1.5 is stored as
			// 40. The scale is stored as the view reports it.
			String tpstr = oneimg.imagepath + "◇" + (int) (pp.x / bili) + "◇" + (int) (pp.y / bili) + "◇" + oneimg.getscale();
			imgsetting = imgsetting + tpstr + "◆";
			thisdrr.put(Integer.toString(thisdrr.size()), tpstr);
		}
		String textsetting = "";
		for (int i = 0; i < onettzoomimageList.size(); i++) {
			tietutimagezoom onezi = onettzoomimageList.get(i);
			RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) onezi.getLayoutParams();
			Clips clip = textclips.get(i);
			clip.wr_text = onezi.mytypeface.mytext;
			// The text's place is read from its layout margins, not from the view's content.
			clip.point = new Point((int) (param1.leftMargin / bili), (int) (param1.topMargin / bili));
			textsetting = textsetting + clip.wr_text + "◇" + clip.point.x + "◇" + clip.point.y + "◆";
		}
		thisworks.imgseting = imgsetting;
		thisworks.textsetting = textsetting;
		new SqliteHelper(this).updateoneworks(thisworks);
		// This renders with the same pagename over the old files. With no jsonlistener set,
		// makepage then closes the screen.
		creadText(myentry, myzpid, thisworks.pagenum, thisdrr.values().iterator());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// current is the mask photo last tapped; a cancelled pick leaves it unchanged.
		if (resultCode == RESULT_OK && current != null) {
			Iterator<String> iterator = Bimp.drr.values().iterator();
			if (iterator.hasNext()) {
				current.imagepath = iterator.next();
				RelativeLayout.LayoutParams ly = (RelativeLayout.LayoutParams) current.getLayoutParams();
				// Only the new path is passed, so the photo is placed centred and covering its
				// box, and the old position and scale are dropped.
				setphoto(current, new String[]{current.imagepath}, ly.width, ly.height);
				changeimagebutton.setVisibility(View.GONE);
			}
			// Called after any OK result, whether or not a picture came back.
			Bimp.resetvalue();
		}
	}

	/**
	 * Entry index of the work's json.txt ({"Models": [...]}, clips already in wr_z order, as
	 * JsonWorkAreaActivity1 wrote it).
	 */
	static ModelsData readentry(int myId, int index) {
		// On a read or parse error the entry is returned only as far as it was filled, and
		// myBackgrounds stays unset if the error came before it.
		ModelsData entry = new ModelsData();
		entry.clips = new ArrayList<Clips>();
		try {
			File f = new File(Environment.getExternalStorageDirectory().getPath() + "/qt_images/" + myId + "/json.txt");
			// The whole file is read into one buffer sized from its length and decoded as UTF-8.
			byte[] buffer = new byte[(int) f.length()];
			FileInputStream fis = new FileInputStream(f);
			fis.read(buffer);
			fis.close();
			JSONObject js1 = new JSONObject(new String(buffer, "UTF-8")).getJSONArray("Models").getJSONObject(index);
			JSONArray ja = js1.getJSONArray("clips");
			for (int j = 0; j < ja.length(); j++) {
				JSONObject js2 = ja.getJSONObject(j);
				Clips clip = new Clips();
				clip.type = js2.getInt("type");
				clip.wr_x = js2.getInt("wr_x");
				clip.wr_y = js2.getInt("wr_y");
				clip.wr_z = js2.getInt("wr_z");
				if (clip.type == 1) {
					clip.wr_width = js2.getInt("wr_width");
					clip.wr_height = js2.getInt("wr_height");
					clip.wr_img = js2.getString("wr_img");
					clip.wr_ismask = js2.optBoolean("wr_ismask", false);
				} else {
					clip.wr_text = js2.getString("wr_text");
					clip.wr_textColor = js2.getString("wr_textcolor");
					clip.wr_ftsize = js2.getInt("wr_ftsize");
					clip.wr_font = js2.getInt("wr_font");
					// A text's point starts at its template x and y; onCreate may replace it with
					// the saved place.
					clip.point = new Point(clip.wr_x, clip.wr_y);
				}
				entry.clips.add(clip);
			}
			JSONObject js3 = js1.getJSONArray("mybackground").getJSONObject(0);
			MyBackground bg = new MyBackground();
			bg.wr_img = js3.getString("wr_img");
			bg.wr_color = parsecolor(js3.optString("wr_color"), Color.WHITE);
			entry.myBackgrounds = bg;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entry;
	}
}
