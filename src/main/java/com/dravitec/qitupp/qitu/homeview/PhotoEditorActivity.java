/*
 * Loads one saved work and its page template, shows an editable scaled preview of the page, and on
 * save re-renders the page at full size to an image file. onCreate reads the work record by
 * photoid and the template list from Template.xml, then adds the background, one photo-in-mask
 * view per mask, the frame images and one text sticker per template text, all scaled by bili. Taps
 * on a mask open an album picker whose result swaps that mask's photo; taps on a text sticker open
 * an edit box whose Enter re-renders its text image. Saving turns view positions back into
 * template units, stores them as "◇"-joined fields and "◆"-ended entries, then calls creadpicture
 * to draw a 720x1068 bitmap. Text images may arrive later, so addtietu counts them and saves the
 * page once the last one is drawn.
 */
package com.dravitec.qitupp.qitu.homeview;

import android.app.Activity;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.AlbumActivity;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu3.Typeface;
import com.dravitec.qitupp.qitu.menu3.testimagezoom;
import com.dravitec.qitupp.qitu.menu3.tietutimagezoom;
import com.dravitec.qitupp.qitu.mydata.Lvjing;
import com.dravitec.qitupp.qitu.mydata.Mmap;
import com.dravitec.qitupp.qitu.mydata.Modelxml;
import com.dravitec.qitupp.qitu.mydata.Mtext;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.tools.FileDoHelper;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;
import com.dravitec.qitupp.qitu.tools.QT_network;
import com.dravitec.qitupp.qitu.tools.elseclass;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PhotoEditorActivity extends Activity {
	
	/**
	 * Page container sized to the template's aspect ratio; every layer is added here with margins
	 * in screen pixels.
	 */
	private RelativeLayout imagecontent;
	private Button changeimagebutton;
	/**
	 * Row id of the work being edited, read from the intent and used for loading and updating the
	 * record.
	 */
	private int photoid;
	/**
	 * Template folder number under Models on external storage.
	 */
	private int modelid;
	/**
	 * Index into the template list returned by readxml, taken from the record's usemodel.
	 */
	private int dijiz;
	/**
	 * Text stickers in the order they were added; saving pairs the i-th sticker with the i-th
	 * template text.
	 */
	private List<tietutimagezoom> onettzoomimageList = new ArrayList();
	/**
	 * One photo-in-mask view per template mask, added in the template's mask order.
	 */
	private List<testimagezoom> onezoomimageList = new ArrayList();
	/**
	 * Sticker last added or touched; Enter edits and setcurrentziti act on it.
	 */
	private tietutimagezoom currenttextzoom;
	private EditText wenzhiv;
	/**
	 * Set once a touch on a text sticker drifts far enough to count as a drag, which stops the
	 * edit box from opening on release.
	 */
	private boolean djwzyd = false;
	/**
	 * A touch on a mask counts its move events in movenum, and more than 10 marks it as a drag in
	 * moved.
	 */
	private Boolean moved;
	private int movenum;
	/**
	 * Mask last tapped without dragging; onActivityResult replaces its photo.
	 */
	private testimagezoom current;
	/**
	 * bigimgpath's file name supplies the page number; imagesetting is rebuilt by creadpicture
	 * from the mask entries.
	 */
	private String bigimgpath,imagesetting;
	/**
	 * Id of the works that owns this page, passed on to saveZpImage.
	 */
	private int zpid;
	/**
	 * Loader for text images; creadpicture replaces it with a new one.
	 */
	private QT_network syncImageLoader;
	/**
	 * Screen pixels per template unit: content width over 720. On a 1080-pixel-wide page, bili is
	 * 1.5, so template x 100 becomes a margin of 150, and saving turns 150 back into 100.
	 */
	float bili;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoeditor);
		imagecontent= (RelativeLayout)findViewById(R.id.maincontent);
		LinearLayout backbutton=(LinearLayout)findViewById(R.id.linearLayout6);
		backbutton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoEditorActivity.this.finish();
			}
		});
		TextView savebutton=(TextView)findViewById(R.id.textView23);
		savebutton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

			    // The template is read again so that positions and texts are written into fresh
			    // values, not into the Msize values onCreate scaled by bili.
			    List<Modelxml> templatexmls = null;
				try {
					templatexmls = readxml(modelid);
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (SAXException e1) {
					e1.printStackTrace();
				} catch (ParserConfigurationException e1) {
					e1.printStackTrace();
				}
			    Modelxml onetemplate = templatexmls.get(dijiz);
				Map<String, String> thisdrr = new LinkedHashMap();
				String textsetting="";
				// Each sticker's margins are divided by bili and kept as "text◇x◇y◆", for example
				// "Hi◇100◇200◆". The template's i-th text is also overwritten, so creadpicture
				// draws the edited text at its new place.
				for(int i=0;i<onettzoomimageList.size();i++){
					tietutimagezoom onezi = onettzoomimageList.get(i);
					String textt = onezi.mytypeface.mytext;
					RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) onezi.getLayoutParams();
					int xx=(int)(param1.leftMargin/bili);
					int yy=(int)(param1.topMargin/bili);
					String onetextsetting=textt+"◇"+Integer.toString(xx)+"◇"+Integer.toString(yy);
					textsetting=textsetting+onetextsetting+"◆";
					onetemplate.Mtexts.get(i).mytext=textt;
					onetemplate.Mtexts.get(i).position.x=xx;
					onetemplate.Mtexts.get(i).position.y=yy;
				}
                String imgsetting="";
				// Each mask gives "path◇x◇y◇scale◆"; the position is turned back into template
				// units and the scale is stored as is.
				for(int i=0;i<onezoomimageList.size();i++){
					testimagezoom oneimg = onezoomimageList.get(i);
					Point pp = oneimg.getposition();
					float sz=oneimg.getscale();
					String tpstr=oneimg.imagepath+"◇"+Integer.toString((int)(pp.x/ bili))+"◇"+Integer.toString((int)(pp.y/ bili))+"◇" + Float.toString(sz);
					imgsetting=imgsetting+tpstr+"◆";
					// Keyed by the mask's index, so two masks with the same setting string keep
					// an entry each. LinkedHashMap keeps insertion order, so creadpicture's next()
					// calls meet the masks in the same order they were shown, one entry per mask.
					thisdrr.put(Integer.toString(i), tpstr);
				}
				// The record is updated before the page is rendered, so the stored settings do not
				// wait on the text images.
				SqliteHelper sql = new SqliteHelper(PhotoEditorActivity.this);
				OneWorksdata thisworks = new OneWorksdata();
				thisworks.myid=photoid;
				thisworks.imgseting=imgsetting;
				thisworks.textsetting=textsetting;
				sql.updateoneworks(thisworks);
				Iterator<String> it2 = thisdrr.values().iterator();

				//自定义函数创建图片
				//*************************
				int xgwz = bigimgpath.lastIndexOf("/")+1;
				int dwz = bigimgpath.lastIndexOf(".");
				int pagenum=Integer.valueOf(bigimgpath.substring(xgwz, dwz));
				creadpicture(onetemplate, zpid, pagenum, it2);

				//*************************
				return;
			}
		});
		// Kept hidden until a mask is tapped without dragging.
		changeimagebutton=(Button)findViewById(R.id.button6);
		changeimagebutton.setVisibility(View.GONE);
		changeimagebutton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(PhotoEditorActivity.this, AlbumActivity.class);
				// Limits the album to exactly one picture; the choice comes back through Bimp.drr
				// in onActivityResult.
				Bimp.minnum=1;
				Bimp.maxnum=1;
				startActivityForResult(intent, 0);
			}
		});


		// Both ids default to 0 when the intent lacks them.
		modelid=getIntent().getIntExtra("modelid",0);
        photoid=getIntent().getIntExtra("photoid",0);
		SqliteHelper sql = new SqliteHelper(PhotoEditorActivity.this);
		OneWorksdata thisworks = sql.getoneworksfromid(photoid);
		bigimgpath = thisworks.bigimg;
		dijiz = thisworks.usemodel;
		zpid = thisworks.inWorks.myid;
		try {

			List<Modelxml> templatexmls = readxml(modelid);
			Modelxml onetemplate = templatexmls.get(dijiz);

			//照片视图
			int contentvw=0,contentvh=0;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int zoomwidth = dm.widthPixels;
			int stagebar = elseclass.getStatusBarHeight(this);
			// The usable height leaves out 50dp and the status bar.
			int zoomheight = dm.heightPixels - elseclass.dip2px(this, 50.0F) - stagebar;
			int margin = 0;
			// A screen narrower than the 720:1068 template fits the width and centres the page
			// vertically; a wider one fits the height.
			if ((float) zoomwidth / zoomheight < 720F / 1068) {
				contentvw = zoomwidth;
				contentvh = zoomwidth * 1068 / 720;
				margin = (zoomheight - contentvh) / 2;
				RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(contentvw, contentvh);
				param1.topMargin = margin;
				imagecontent.setLayoutParams(param1);
			} else {
				contentvh = zoomheight;
				contentvw = zoomheight * 720 / 1068;
				margin = (zoomwidth - contentvw) / 2;
				RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(contentvw, contentvh);
				param1.leftMargin = margin;
				imagecontent.setLayoutParams(param1);
			}

			bili = (float) contentvw / 720;//按比例显示的倍数


			//参数初始化结束
        	//创建页面显示***********************************************************
		    //************************************************************


			//主画面
			if (onetemplate.Backgroundimage != null) {
				String url = getfullpath(onetemplate.myid, onetemplate.Backgroundimage);
				Bitmap backimg = getBitmapByWidth(url, contentvw, contentvh);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(contentvw, contentvh);
				ImageView onett = new ImageView(this);
				onett.setImageBitmap(backimg);
				imagecontent.addView(onett, param);
				onett.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyBoard();
					}
				});
			}
			//蒙板画面
			if (onetemplate.Lvjings != null) {
				// The record's mask settings are split on "◆", and entry i is used for mask i, so
				// the record needs at least as many entries as the template has masks.
				String imgsetingstr = thisworks.imgseting;
				String[] imgarr = imgsetingstr.split("◆");
				for (int i = 0; i < onetemplate.Lvjings.size(); i++) {
					Lvjing onezz = onetemplate.Lvjings.get(i);

					String ljpath=getfullpath(onetemplate.myid, onezz.background);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// Decoding only the bounds gives the mask's native size, which is then scaled
					// by bili.
					BitmapFactory.decodeFile(ljpath, options);
					int outWidth=(int)(options.outWidth*bili);
					int outHeight=(int)(options.outHeight*bili);
					Bitmap ljimg=getBitmapByWidth(ljpath,outWidth,outHeight);

					int resultwidth,resultheight,resultx,resulty;
					// The first field of the entry is the photo's file path; the same options
					// object reads its bounds.
					String[] tpwzsf=imgarr[i].split("◇");
					BitmapFactory.decodeFile(tpwzsf[0], options);
					int bimgwidth=(int)(options.outWidth*bili);
					int bimgheight=(int)(options.outHeight*bili);
					// This is a cover fit: the photo fills the mask on both axes and is centred. A
					// 300x300 mask and a 400x200 photo take the else branch and give 600x300 at x
					// -150, y 0.
					if(((float)outWidth/outHeight)>((float)bimgwidth/bimgheight)){
						resultwidth=outWidth;
						resultheight=(outWidth*bimgheight)/bimgwidth;
						resultx=0;
						resulty=(outHeight-resultheight)/2;
					}else{
						resultheight=outHeight;
						resultwidth=(outHeight*bimgwidth)/bimgheight;
						resulty=0;
						resultx=(outWidth-resultwidth)/2;
					}
					Point tpwz;
					float tpsize;
					// Four fields mean a stored position and scale, where the position is in
					// template units and so is multiplied by bili; otherwise the centred cover
					// position is used with scale 1.
					if(tpwzsf.length==4){
						tpwz=new Point((int)(Integer.valueOf(tpwzsf[1])*bili),(int)(Integer.valueOf(tpwzsf[2])*bili));
						tpsize=Float.valueOf(tpwzsf[3]);
					}else{
						tpwz=new Point(resultx,resulty);
						tpsize=1;
					}
					Bitmap smimg=getBitmapByWidth(tpwzsf[0],resultwidth,resultheight);
					testimagezoom ts = new testimagezoom(PhotoEditorActivity.this, smimg, ljimg,outWidth,outHeight);
					ts.setpositionandsize(tpwz,tpsize);
					ts.imagepath=tpwzsf[0];
					RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(outWidth, outHeight);
					param2.setMargins((int) (onezz.position.x * bili), (int) (onezz.position.y * bili), 0, 0);
					// Mask view ids start at 1.
					ts.myid = i + 1;
					imagecontent.addView(ts, param2);
					onezoomimageList.add(ts);
					ts.setlistener(new testimagezoom.onimagezoomclickListener() {
						@Override
						public void onimagezoomclick(MotionEvent event, testimagezoom imagezoom) {
							// A press resets the drag count, and a release that did not drag
							// toggles the change-image button for this mask.
							switch (event.getAction()) {
								//按下、抬起、移动
								case MotionEvent.ACTION_DOWN:
									moved = false;
									//隐藏文字编辑
									hideKeyBoard();
									//是否拖动
									movenum = 0;
									break;
								case MotionEvent.ACTION_MOVE:
									movenum++;
									if (movenum > 10) {
										moved = true;
									}
									break;
								case MotionEvent.ACTION_UP:
									if (!moved) {

										//弹出更换图片按钮
										current = imagezoom;
										if (changeimagebutton.getVisibility() != View.VISIBLE) {
											changeimagebutton.setVisibility(View.VISIBLE);
											Animation operatingAnim = AnimationUtils.loadAnimation(PhotoEditorActivity.this, R.anim.push_bottom_in);
											changeimagebutton.startAnimation(operatingAnim);
										} else {
											changeimagebutton.setVisibility(View.GONE);
										}
									}
									break;
							}
						}
					});
				}
			}
			//图片格子画面
			if (onetemplate.Mmaps != null) {
				for (int i = 0; i < onetemplate.Mmaps.size(); i++) {
					Mmap onemap = onetemplate.Mmaps.get(i);
					String ttpath=getfullpath(onetemplate.myid, onemap.background);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(ttpath, options);
					int outWidth=(int)(options.outWidth*bili);
					int outHeight=(int)(options.outHeight*bili);
					Bitmap ttimg=getBitmapByWidth(ttpath,outWidth,outHeight);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(outWidth, outHeight);
					param.setMargins((int) (onemap.position.x * bili), (int) (onemap.position.y * bili), 0, 0);
					ImageView onett = new ImageView(this);
					onett.setImageBitmap(ttimg);
					imagecontent.addView(onett, param);
				}
			}
			//文字画面
			if (onetemplate.Mtexts != null) {
				// A fresh loader is made for the preview's text images.
				syncImageLoader = new QT_network();
				syncImageLoader.sfhc = false;
				String textsetting=thisworks.textsetting;
				String[] textarr=null;
				// Stored texts replace the template text and position by index, so entry i of the
				// text settings belongs to template text i.
				if(textsetting!=null){
					textarr=textsetting.split("◆");
				}
				for (int i = 0; i < onetemplate.Mtexts.size(); i++) {
					Mtext onetext = onetemplate.Mtexts.get(i);
					if(textsetting!=null){
						String[] xxyy=textarr[i].split("◇");
						onetext.mytext=xxyy[0];
						onetext.position.x=Integer.valueOf(xxyy[1]);
						onetext.position.y=Integer.valueOf(xxyy[2]);
					}
					// The font size is scaled to screen pixels and rounded up before it goes into
					// the image URL; size 18 with bili 1.5 becomes 27.
					onetext.Msize=(int) Math.ceil(onetext.Msize * bili);
					viewaddtextzoom(onetext, false);
				}

			}
			wenzhiv=(EditText)findViewById(R.id.editText7);
			wenzhiv.setVisibility(View.GONE);
			// Enter builds a new Mtext from the box's text and the current sticker's style.
			// Passing true makes viewaddtextzoom replace that sticker's bitmap instead of adding a
			// sticker.
			wenzhiv.setOnKeyListener(new EditText.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Returning false lets the EditText still handle the key.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						Mtext onetext =new Mtext();
						onetext.mytext=wenzhiv.getText().toString();
						onetext.Mcolor=currenttextzoom.mytypeface.mycolor;
						onetext.bold=currenttextzoom.mytypeface.cuti;
						onetext.Typeface=currenttextzoom.mytypeface.ziti;
						onetext.shadow=currenttextzoom.mytypeface.yy;
						onetext.Msize=currenttextzoom.mytypeface.Msize;
						viewaddtextzoom(onetext,true);
						hideKeyBoard();
					}
					return false;
				}});
			imagecontent.setOnClickListener(new RelativeLayout.OnClickListener(){
				@Override
				public void onClick(View v) {
					hideKeyBoard();
				}});
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Each picked path is cover-fitted into the current mask's size, which is already in screen
	 * pixels so bili is not applied. The mask's bitmap is swapped, its position reset to the
	 * centred offset with scale 1, and the album selection cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			// Other results leave the selection untouched.
			case RESULT_OK:
				Iterator<String> iterator = Bimp.drr.values().iterator();
				while (iterator.hasNext()) {
					String fpath = iterator.next();
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(fpath, options);

					//根据宽高，计算出放大或缩小到合适尺寸后的实际宽高，并返回中间值的偏移位置
					RelativeLayout.LayoutParams ly =(RelativeLayout.LayoutParams) current.getLayoutParams();
					int outWidth=ly.width;
					int outHeight=ly.height;
					int bimgwidth=options.outWidth;
					int bimgheight=options.outHeight;
					int resultwidth,resultheight,resultx,resulty;
					if(((float)outWidth/outHeight)>((float)bimgwidth/bimgheight)){
						resultwidth=outWidth;
						resultheight=(outWidth*bimgheight)/bimgwidth;
						resultx=0;
						resulty=(outHeight-resultheight)/2;
					}else{
						resultheight=outHeight;
						resultwidth=(outHeight*bimgwidth)/bimgheight;
						resulty=0;
						resultx=(outWidth-resultwidth)/2;
					}

					Bitmap smimg = getBitmapByWidth(fpath, resultwidth, resultheight);
					current.imagepath=fpath;
					// The old bitmap is recycled before the new one takes its place.
					current.mainBmp.recycle();
					System.gc();
					current.mainBmp = null;
					current.mainBmp = smimg;
					current.setpositionandsize(new Point(resultx,resulty),1);
					current.invalidate();
					changeimagebutton.setVisibility(View.GONE);
				}
				Bimp.resetvalue();
				break;
		}
	}
	/**
	 * Hides the text edit box and closes the soft keyboard on its window.
	 */
	private void hideKeyBoard(){
		wenzhiv.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(wenzhiv.getWindowToken(), 0);
	}
	/**
	 * Builds the text-image URL from the URL-encoded text, typeface, size, bold and shadow flags,
	 * and colour. A drawable returned at once by loadDrawable is used straight away; one given to
	 * the callback is handled the same way there.
	 */
	private void viewaddtextzoom(Mtext onetext,final boolean isediting){
		String strr=onetext.mytext;
		try {
			strr=URLEncoder.encode(strr,"utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String bold=onetext.bold?"1":"0";
		String yy=onetext.shadow?"1":"0";
		int rgb=onetext.Mcolor;
		int red = Color.red(rgb);
		int green = Color.green(rgb);
		int blue = Color.blue(rgb);
		String rgbstr="";
		// A colour int of 0 leaves out the colour parameters; white from readxml is 0xFFFFFFFF, so
		// it is sent as r=255, g=255, b=255.
		if(rgb!=0){
			rgbstr="&r="+red+"&g="+green+"&b="+blue;
		}
		String url=QT_RestClient.BASE_URL+"/zhi.php?ziti="+onetext.Typeface+
		"&str="+strr+"&fsize="+onetext.Msize+"&bold="+bold+"&yy="+yy+rgbstr;
		Drawable cacheImage = syncImageLoader.loadDrawable(url, new QT_network.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				if (imageDrawable != null) {
					BitmapDrawable bd=(BitmapDrawable)imageDrawable;
					Bitmap bm=bd.getBitmap();
					if (isediting){
						currenttextzoom.mainBmp.recycle();
						System.gc();
						currenttextzoom.mainBmp = null;
						currenttextzoom.mainBmp = bm;
						currenttextzoom.resettext();
						currenttextzoom.invalidate();
					}else{
						// Adding a sticker makes it currenttextzoom, so the setcurrentziti that
						// follows stores the style on the new sticker.
						viewaddtietu(bm,onetext.position);}
					setcurrentziti(onetext);
				}
			}
		});
		if (cacheImage!=null){
			BitmapDrawable bd=(BitmapDrawable)cacheImage;
			Bitmap bm=bd.getBitmap();
			if (isediting){
				currenttextzoom.mainBmp.recycle();
				System.gc();
				currenttextzoom.mainBmp = null;
				currenttextzoom.mainBmp = bm;
				currenttextzoom.resettext();
				currenttextzoom.invalidate();
			}else{
				viewaddtietu(bm,onetext.position);}
			setcurrentziti(onetext);
		}
	}
	/**
	 * Copies the text and style into a new Typeface on currenttextzoom; saving reads the text from
	 * there and Enter reads the style.
	 */
	private void setcurrentziti(Mtext onetext){
		Typeface mytypeface=new Typeface();
		mytypeface.mytext=onetext.mytext;
		mytypeface.mycolor=onetext.Mcolor;
		mytypeface.cuti=onetext.bold;
		mytypeface.ziti=onetext.Typeface;
		mytypeface.yy=onetext.shadow;
		mytypeface.Msize=onetext.Msize;
		currenttextzoom.mytypeface=mytypeface;
	}
	//填充编辑过的文本条
     public void viewaddtietu(Bitmap bimp,Point position){
		 tietutimagezoom ts = new tietutimagezoom(PhotoEditorActivity.this,bimp,bimp.getWidth(),bimp.getHeight(),1);
		 RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(bimp.getWidth(), bimp.getHeight());
		 ts.istext=true;
		 ts.moveable=true;
		 int xx=88;int yy=272;
		 if (position!=null)
		 {
			 xx=position.x;
			 yy=position.y;
		 }
		 param2.setMargins((int)(xx*bili),(int)(yy*bili),0,0);
		 imagecontent.addView(ts, param2);
		 ts.resetbitmap();
		 onettzoomimageList.add(ts);
		 currenttextzoom=ts;
		 ts.setChacked(true);
		 ts.setlistener(new tietutimagezoom.onttimagezoomclickListener() {
			 // Each sticker's listener keeps its own press point for drag detection.
			 int lastX, lastY;
			 @Override
			 public void onttimagezoomclick(MotionEvent event, tietutimagezoom ttimagezoom) {
				 switch (event.getAction()) {
					 case MotionEvent.ACTION_DOWN:
						 djwzyd=false;
						 lastX = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
						 lastY = (int) event.getRawY();
						 // Removing the view and adding it back with the same layout params brings
						 // it to the front.
						 RelativeLayout.LayoutParams param3 =(RelativeLayout.LayoutParams)ttimagezoom.getLayoutParams();
						 imagecontent.removeView(ttimagezoom);
						 imagecontent.addView(ttimagezoom, param3);
						 currenttextzoom=ttimagezoom;
						 Typeface tp=ttimagezoom.mytypeface;
						 // The edit box is filled with the touched sticker's text, ready for the
						 // release.
						 wenzhiv.setText(tp.mytext);
						 break;
					 case MotionEvent.ACTION_UP:
						 //弹出文字编辑框
						 if (!djwzyd)
						 {
							 if(wenzhiv.getVisibility()!=View.VISIBLE) {
								 wenzhiv.setVisibility(View.VISIBLE);
								 Animation operatingAnim = AnimationUtils.loadAnimation(PhotoEditorActivity.this, R.anim.push_bottom_in);
								 wenzhiv.startAnimation(operatingAnim);
								 wenzhiv.requestFocus();
								 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								 imm.showSoftInput(wenzhiv, InputMethodManager.SHOW_FORCED);
							 }
						 }
						 break;
					 case MotionEvent.ACTION_MOVE:
						 int xx = (int) event.getRawX();// 获取触摸事件触摸位置的原始X坐标
						 int yy = (int) event.getRawY();
						 // A squared distance over 100 means the finger moved more than 10 raw
						 // pixels from the press.
						 if ((Math.abs(lastX - xx)*Math.abs(lastX - xx))+(Math.abs(lastY - yy)*Math.abs(lastY - yy))>100){djwzyd=true;}//正在移动不运行
						 break;
				 }
			 }

			 @Override
			 public void onttdelclick(tietutimagezoom ttimagezoom) {
			 }
		 });
	 }

	//经典图片加载, 读取分辨率压缩图片
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		// For a 4000x3000 image and a 1000x750 target, the halves are 2000x1500. The loop doubles
		// the size to 2 and then stops because 2000/2 is not above 1000, so decoding gives
		// 2000x1500.
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// 按2的倍数增大，直到缩小后的宽或高不再大于目标的两倍
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	private static Bitmap createScaleBitmap(Bitmap src, int dstWidth,
											int dstHeight) {
		// Scales to the exact size given, without keeping the aspect ratio; callers pass
		// aspect-kept sizes.
		Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);

		if (src != dst) { // 如果没有缩放，那么不回收
			src.recycle(); // 释放Bitmap的native像素数组
		}
		return dst;
	}

	/***
	 * 经典算法 根据path返回的Bitmap对象 根据需求width和 height 两个参数自动处理bitmap显示
	 *
	 * @param localImagePath
	 * @param width
	 * @param height
	 */
	public Bitmap getBitmapByWidth(String localImagePath, int width, int height) {
		Bitmap temBitmap;
		if (TextUtils.isEmpty(localImagePath)) {
			temBitmap = null;
		} else {
			temBitmap = null;
			BitmapFactory.Options outOptions = null;
			try {
				outOptions = new BitmapFactory.Options();
				outOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(localImagePath, outOptions);

				// 调用上面定义的方法计算inSampleSize值
				int sampleSize = calculateInSampleSize(outOptions, width, height);
				// 使用获取到的inSampleSize值再次解析图片
				outOptions.inSampleSize = sampleSize;
				outOptions.inJustDecodeBounds = false;
				outOptions.inPurgeable = true;
				outOptions.inInputShareable = true;
				temBitmap = BitmapFactory.decodeFile(localImagePath, outOptions);
				// 调整显示内容
				temBitmap = createScaleBitmap(temBitmap, width, height);

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return temBitmap;
	}

	/**
	 * Parses Models/<id>/Template.xml from external storage. Each element child of the root
	 * becomes one Modelxml, and its list index is what usemodel selects. Background gives a path.
	 * Mask, Map and Text elements are found anywhere under their group and read their "x,y"
	 * position from their first child's text.
	 */
	private List readxml(int mymodelid) throws IOException, SAXException, ParserConfigurationException {
		//获取xml
		String sdkpath= Environment.getExternalStorageDirectory().getPath();
		String path= sdkpath+"/Models/"+String.valueOf(mymodelid)+"/Template.xml";
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		FileInputStream fin = new FileInputStream(path);
		Document doc;
		try {
			doc = builder.parse(fin);
		} finally {
			fin.close();
		}
		Element rootElement = doc.getDocumentElement();
		NodeList items = rootElement.getChildNodes();//根据Templates元素获得子节点
		List<Modelxml> templatexmls = new ArrayList();

		for (int i = 0; i < items.getLength(); i++) {//遍历Template的子节点
			if(items.item(i).getNodeType()==Node.ELEMENT_NODE) {
				Element onetemplatexml = (Element) items.item(i);//获得当前模板节点
				Modelxml onetemplate = new Modelxml();
				onetemplate.myid=mymodelid;
				NodeList nodeitems = onetemplatexml.getChildNodes();//获得Template的子节点
				for (int y = 0; y < nodeitems.getLength(); y++) {//遍历子项
					if(nodeitems.item(y).getNodeType()==Node.ELEMENT_NODE) {
						Element childElement = (Element) nodeitems.item(y);
						if (childElement.getNodeName().equals("Background")) {//背景
							onetemplate.Backgroundimage = (childElement.getAttribute("path"));
						}
						if (childElement.getNodeName().equals("Masks")) {//蒙板
							NodeList masks = childElement.getElementsByTagName("Mask");
							List<Lvjing> lvjing = new ArrayList();
							for (int z = 0; z < masks.getLength(); z++) {
								if(masks.item(z).getNodeType()==Node.ELEMENT_NODE) {
									Element mask = (Element) masks.item(z);
									Lvjing onlj = new Lvjing();
									onlj.background =mask.getAttribute("path");
									String point = mask.getFirstChild().getNodeValue();
									String[] chaifen = point.split(",");
									onlj.position =new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
									lvjing.add(onlj);
								}
							}
							onetemplate.Lvjings=lvjing;
						}
						if (childElement.getNodeName().equals("Maps")) {//贴图
							NodeList maps = childElement.getElementsByTagName("Map");
							List<Mmap> mmaps = new ArrayList();
							for (int z = 0; z < maps.getLength(); z++) {
								if(maps.item(z).getNodeType()==Node.ELEMENT_NODE) {
									Element map = (Element) maps.item(z);
									Mmap onemap = new Mmap();
									onemap.background = map.getAttribute("path");
									String point = map.getFirstChild().getNodeValue();
									String[] chaifen = point.split(",");
									onemap.position = new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
									mmaps.add(onemap);
								}
							}
							onetemplate.Mmaps=mmaps;
						}
						if (childElement.getNodeName().equals("Texts")) {//文字
							NodeList textnodes = childElement.getElementsByTagName("Text");
							List<Mtext> texts = new ArrayList();
							for (int z = 0; z < textnodes.getLength(); z++) {
								if(textnodes.item(z).getNodeType()==Node.ELEMENT_NODE) {
									Element textnode = (Element) textnodes.item(z);
									Mtext onetext = new Mtext();
									onetext.mytext = textnode.getAttribute("str");
									onetext.Moveable = textnode.getAttribute("Moveable").equals("true");
									onetext.Typeface = Integer.parseInt(textnode.getAttribute("Typeface"));
									//获取到通过 dpi 获取到的模板文件大小。24dpi 大概是18像素。
									onetext.Msize = Integer.parseInt(textnode.getAttribute("size")) * 72 / 96;
									// Only a six-digit value is read as a colour; anything else
									// gives white.
									if (textnode.getAttribute("color").length() == 6) {
										onetext.Mcolor = Color.parseColor("#" + textnode.getAttribute("color"));
									} else {
										onetext.Mcolor = Color.parseColor("#ffffff");
									}
									onetext.bold = textnode.getAttribute("bold").equals("true");
									onetext.shadow = textnode.getAttribute("shadow").equals("true");
									String point = textnode.getFirstChild().getNodeValue();
									String[] chaifen = point.split(",");
									onetext.position = new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
									texts.add(onetext);
								}
							}
							onetemplate.Mtexts=texts;
						}
					}
				}
				templatexmls.add(onetemplate);
			}
		}
		return  templatexmls;
	}

	/**
	 * When no listener is set, the activity finishes once the page is saved.
	 */
	private onmakefinishListener mylistener;

	public interface onmakefinishListener {
		public void onmakefinish(String setting);
	}

	public void setlistener(onmakefinishListener listener) {
		mylistener = listener;
	}

	/**
	 * Kept in fields because the page may be finished later in addtietu, after the text images
	 * arrive.
	 */
	int mypageindex;
	int myzpid;

	Bitmap resultimg;
	/**
	 * Draws the page at 720x1068 in template units: the background, each mask with its photo, the
	 * frames, then the texts. it2 must yield one settings entry per mask, in mask order; each
	 * entry is added to imagesetting for the listener.
	 */
	public void creadpicture(Modelxml modelxml, int zpid, int pageindex, Iterator<String> it2) {
		mypageindex=pageindex;
		myzpid=zpid;
		syncImageLoader = new QT_network();
		syncImageLoader.sfhc = false;
		resultimg = Bitmap.createBitmap(720, 1068, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultimg);
		Paint paint = new Paint();
		//背景图画
		if (modelxml.Backgroundimage != null) {
			String url = getfullpath(modelxml.myid, modelxml.Backgroundimage);

			Bitmap backimg = getImageBitmap(url);
			canvas.drawBitmap(backimg, 0, 0, paint);
		}
		//图片蒙板画面
		imagesetting="";
		if (modelxml.Lvjings != null) {
			for (int i = 0; i < modelxml.Lvjings.size(); i++) {
				//画布，装载所有图层
				Lvjing onezz = modelxml.Lvjings.get(i);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(getfullpath(modelxml.myid, onezz.background), options);
				int outWidth=options.outWidth;
				int outHeight=options.outHeight;
				// A transparent layer the mask's native size holds the clipped photo.
				Bitmap zzlayer = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

				//备用图片的加入============
				int resultwidth, resultheight, resultx, resulty;
				String imagepath=it2.next();
				String[] tpwzsf = imagepath.split("◇");
				imagesetting=imagesetting+imagepath+"◆";
				BitmapFactory.decodeFile(tpwzsf[0], options);
				int bimgwidth = options.outWidth;
				int bimgheight = options.outHeight;
				// The same cover fit as the preview, at native size, giving a zero or negative
				// offset that centres the overflow.
				if (((float) outWidth / outHeight) > ((float) bimgwidth / bimgheight)) {
					resultwidth = outWidth;
					resultheight = (outWidth * bimgheight) / bimgwidth;
					resultx = 0;
					resulty = -(resultheight - outHeight) / 2;
				} else {
					resultheight = outHeight;
					resultwidth = (outHeight * bimgwidth) / bimgheight;
					resulty = 0;
					resultx = -(resultwidth - outWidth) / 2;
				}
				Point tpwz;
				float tpsize;
				// Stored positions are already in template units, so no bili is applied here; the
				// scale multiplies the decoded photo's size.
				if (tpwzsf.length == 4) {
					tpwz = new Point(Integer.valueOf(tpwzsf[1]), Integer.valueOf(tpwzsf[2]));
					tpsize = Float.valueOf(tpwzsf[3]);
				} else {
					tpwz = new Point(resultx, resulty);
					tpsize = 1;
				}

				Bitmap smimg = getBitmapByWidth(tpwzsf[0], (int) (resultwidth * tpsize), (int) (resultheight * tpsize));
				//============
				Canvas mCanvas = new Canvas(zzlayer);
				// The mask is drawn onto the page, the photo is drawn onto the layer, and the mask
				// is then drawn over it with DST_IN, which keeps photo pixels only where the mask
				// has alpha. The clipped layer is then drawn at the mask's place.
				Bitmap mask = getImageBitmap(getfullpath(modelxml.myid, onezz.background));
				canvas.drawBitmap(mask, onezz.position.x, onezz.position.y, paint);
				Paint maskpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				maskpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				mCanvas.drawBitmap(smimg, tpwz.x, tpwz.y, null);
				mCanvas.drawBitmap(mask, 0, 0, maskpaint);
				maskpaint.setXfermode(null);
				canvas.drawBitmap(zzlayer, onezz.position.x, onezz.position.y, paint);
			}
		}

		//照片格子画面
		if (modelxml.Mmaps != null) {
			for (int i = 0; i < modelxml.Mmaps.size(); i++) {
				Mmap onemap = modelxml.Mmaps.get(i);
				Bitmap onebmp = getImageBitmap(getfullpath(modelxml.myid, onemap.background));
				canvas.drawBitmap(onebmp, onemap.position.x, onemap.position.y, paint);
			}
		}

		// Each text ends in one addtietu call, which finishes the page on the last one; with no
		// texts the page is saved straight away.
		if (modelxml.Mtexts != null) {
			textcount=modelxml.Mtexts.size();
			havetext=0;
			for (int i = 0; i < modelxml.Mtexts.size(); i++) {
				Mtext onetext = modelxml.Mtexts.get(i);
				addtextzoom(onetext);
			}
		}else{
			// The page is saved as "<page number>.jpg" under the works id, then its bitmap is
			// released.
			String name = String.valueOf(mypageindex) + ".jpg";
			FileDoHelper.saveZpImage(resultimg, name, myzpid);
			resultimg.recycle();
			System.gc();
			resultimg = null;
			if (mylistener != null) {
				mylistener.onmakefinish(imagesetting);
			} else {
				finish();
			}
		}
	}
	/**
	 * textcount is the number of template texts and havetext how many have been drawn so far.
	 */
	int textcount;
	int havetext;
	public void addtietu(Bitmap bimp, Point position) {
		Canvas canvas = new Canvas(resultimg);
		Paint paint = new Paint();
		if (bimp != null) canvas.drawBitmap(bimp, position.x, position.y, paint);

		// This must be called exactly once per template text; a null bimp draws nothing. Each call
		// adds one to havetext, and the page is saved and resultimg released when the count is
		// reached.
		havetext++;
		if(havetext==textcount){
			String name = String.valueOf(mypageindex) + ".jpg";
			FileDoHelper.saveZpImage(resultimg, name, myzpid);
			resultimg.recycle();
			System.gc();
			resultimg = null;
			if (mylistener != null) {
				mylistener.onmakefinish(imagesetting);
			} else {
				finish();
			}
		}
	}
	/**
	 * Asks for the same kind of text image as viewaddtextzoom, but with the template's unscaled
	 * size, since the template was read again at save time.
	 */
	private void addtextzoom(final Mtext onetext){
		String strr=onetext.mytext;
		try {
			strr= URLEncoder.encode(strr,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String bold=onetext.bold?"1":"0";
		String yy=onetext.shadow?"1":"0";
		int rgb=onetext.Mcolor;
		int red = Color.red(rgb);
		int green = Color.green(rgb);
		int blue = Color.blue(rgb);
		String rgbstr="";
		if(rgb!=0){
			rgbstr="&r="+red+"&g="+green+"&b="+blue;
		}

		String url=QT_RestClient.BASE_URL+"/zhi.php?ziti="+onetext.Typeface+
				"&str="+strr+"&fsize="+onetext.Msize+"&bold="+bold+"&yy="+yy+rgbstr;
		Drawable cacheImage = syncImageLoader.loadDrawable(url, new QT_network.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable) {
				// A text whose image could not be had is counted without being drawn, so the
				// page is still saved once every text has answered.
				if (imageDrawable == null) {
					addtietu(null,onetext.position);
				}else {
					BitmapDrawable bd=(BitmapDrawable)imageDrawable;
					Bitmap bm=bd.getBitmap();
					addtietu(bm,onetext.position);
				}
			}
		});
		// A drawable returned at once is drawn immediately.
		if (cacheImage!=null){
			BitmapDrawable bd=(BitmapDrawable)cacheImage;
			Bitmap bm=bd.getBitmap();
			addtietu(bm,onetext.position);
		}
	}
	/**
	 * Joins a template-relative path onto Models/<id>/ under external storage.
	 */
	private String getfullpath(int modelid,String path){
		//获取模板文件的完整路径
		String sdkpath= Environment.getExternalStorageDirectory().getPath();
		return sdkpath+"/Models/"+String.valueOf(modelid)+"/"+path;
	}
	/**
	 * Decodes the whole file at full size; an IOException gives null.
	 */
	private Bitmap getImageBitmap(String url) {
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try {
			fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
