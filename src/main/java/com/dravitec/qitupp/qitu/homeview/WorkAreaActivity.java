/*
 * Lets the user build and manage a multi-page work from a template. Picked images become pages,
 * which are stored in SQLite through SqliteHelper, shown in a draggable grid, and shared or
 * previewed after an upload. onCreate either reloads a stored work by the "zp" extra or opens
 * AlbumActivity for a new one. The album's OK result posts runnable, which creates the work if
 * needed and starts addcontentimg; each page's onmakefinish callback then starts the next page.
 * readxml supplies the page templates, and firstpages, contentpages, lastpages, havepages and
 * nextpagenum carry the counts between those callbacks.
 */
package com.dravitec.qitupp.qitu.homeview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.menu2.AlbumActivity;
import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.menu3.ShareImageActivity;
import com.dravitec.qitupp.qitu.menu4.SelectMusic;
import com.dravitec.qitupp.qitu.mydata.Lvjing;
import com.dravitec.qitupp.qitu.mydata.Mmap;
import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mydata.Modelxml;
import com.dravitec.qitupp.qitu.mydata.Mtext;
import com.dravitec.qitupp.qitu.mydata.OneWorksdata;
import com.dravitec.qitupp.qitu.mydata.SqliteHelper;
import com.dravitec.qitupp.qitu.mydata.Worksdata;
import com.dravitec.qitupp.qitu.tools.Customprocessdialog;
import com.dravitec.qitupp.qitu.tools.DragGridView;
import com.dravitec.qitupp.qitu.tools.QT_network;
import com.dravitec.qitupp.qitu.tools.UploadShareprocessdialog;
import com.dravitec.qitupp.qitu.tools.qtwebbrowser;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WorkAreaActivity extends Activity{
	private DragGridView gridView;
	LeafleGridAdapter adapter;
	List<OneWorksdata> works;
	private Worksdata newworks;
    private ImageButton musicbutton;
    public Modeldata modeldata;
    private String sharetitle;
    private String sharetext;
    /**
     * Page number the next content page is stored under: initGridView sets it to the count of
     * stored pages, and a new work starts it at 1 after cover page 0.
     */
    private int nextpagenum;//开始的页数
    /**
     * Progress dialog created in onActivityResult and dismissed when zipLoaded arrives or when an
     * added-page run ends.
     */
    private Customprocessdialog myprod;
	/**
	 * Given to LeafleGridAdapter; a message's what value is taken as a page's photo id and opens
	 * PhotoEditorActivity for it. shareurl is cleared because the page may change, so the next
	 * share or preview uploads again.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {  
			newworks.shareurl="";
			Intent intent = new Intent(WorkAreaActivity.this,
					PhotoEditorActivity.class);
			intent.putExtra("photoid", msg.what);
			intent.putExtra("modelid", newworks.usemodel);
			startActivity(intent); 
		}};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workarea);
        LinearLayout backbutton=(LinearLayout)findViewById(R.id.linearLayout5);
        backbutton.setOnClickListener(new View.OnClickListener() {    @Override
		public void onClick(View v)
        {
        	finish();
        }
        });
        ImageButton sharebutton=(ImageButton)findViewById(R.id.imageButton2);
        sharebutton.setOnClickListener(new View.OnClickListener() {   @Override
		public void onClick(View view)
        {
        	
            // Bimp is refilled from the stored pages so the share screen or upload dialog sees
            // this work's images and settings; each page path is used as both key and value.
            if (newworks!=null) {
            	  Bimp.resetvalue();//删除历史文件
                  SqliteHelper sql=new SqliteHelper(WorkAreaActivity.this);
      			List<OneWorksdata> works =sql.getoneworks(newworks.myid);
      			for (int i =0; i <works.size(); i++) {
      				OneWorksdata one=works.get(i);
      				Bimp.drr.put(one.bigimg,one.bigimg);
      			}
                 Bimp.modelid=newworks.html5num;
                 Bimp.sharetitle=newworks.sharetitle;
                 Bimp.sharetext=newworks.sharetext;
                 Bimp.musicid=newworks.musicid;
                 //判断是否已经上传过图片
                 if (newworks.shareurl!=null&&newworks.shareurl.length()>0) {
                	 Intent intent = new Intent(WorkAreaActivity.this,
             				ShareImageActivity.class);
            	     // The earlier upload id is passed as text under "url".
            	     intent.putExtra("url", Integer.toString(newworks.uploadimagesid));//返回的多媒体id
                     Iterator<String> it=Bimp.drr.values().iterator();
                     // The first value of Bimp.drr becomes the share image, so the work is
                     // expected to have at least one page; next() on an empty iterator throws.
                     String path1=it.next();
                     intent.putExtra("imagename",path1);
                     intent.putExtra("sharetitle", newworks.sharetitle);
                     intent.putExtra("sharetext", newworks.sharetext);
                     intent.putExtra("worksid", newworks.myid);
                     intent.putExtra("uploadimagesid", newworks.uploadimagesid);
                     startActivity(intent);
                     Bimp.resetvalue();
                 }
                 else {
                	 UploadShareprocessdialog uploaddialog=new UploadShareprocessdialog(WorkAreaActivity.this);
            	     // An earlier upload id is handed to the dialog as zpid; zero means nothing
            	     // was uploaded yet.
            	     if (newworks.uploadimagesid>0) {
            	         uploaddialog.zpid=newworks.uploadimagesid;}
            		uploaddialog.setlistener(new UploadShareprocessdialog.onuploadfinishListener()
    	                 {
    	     			      @Override
    	     			      public void onuploadfinish(int id) {
    	     			    	uploaddialog.dismiss();
    	     			    	Intent intent = new Intent(WorkAreaActivity.this,
    	     		   				ShareImageActivity.class);
    	               	         intent.putExtra("url", Integer.toString(id));//返回的多媒体id
    	               	         // The link is the qituweburl string plus the returned id, e.g. id
    	               	         // 42 gives .../showa.php?ld=42. It is saved with the work so
    	               	         // later shares skip the upload.
    	               	         String shareurl=getString(R.string.qituweburl)+"/showa.php?ld="+Integer.toString(id);
    	                         newworks.uploadimagesid=id;
    	                         newworks.shareurl=shareurl;
    	                         savezp();
    	                         Iterator<String> it=Bimp.drr.values().iterator();
    	                         String path1=it.next();
    	                         intent.putExtra("imagename",path1);
    	                         intent.putExtra("sharetitle", newworks.sharetitle);
    	                         intent.putExtra("sharetext", newworks.sharetext);
    	                         intent.putExtra("worksid", newworks.myid);
    	                         intent.putExtra("uploadimagesid", newworks.uploadimagesid);
    	                     	Bimp.resetvalue();//删除历史文件
    	                        startActivity(intent);
    	     			      }
    	     			      }); 
    	                  uploaddialog.show();
                 }
            }
            else {
            	Toast.makeText(WorkAreaActivity.this, "请先添加图片", Toast.LENGTH_LONG).show();
            }
            
        }
        });
        TextView preview=(TextView)findViewById(R.id.textView21);
        preview.setOnClickListener(new View.OnClickListener() {   @Override
		public void onClick(View view)
        {
        	// Same preparation as sharing: with a stored link, qtwebbrowser opens it directly;
        	// otherwise the dialog uploads first and the new link is opened.
        	if (newworks!=null) {
        		Bimp.resetvalue();
        		SqliteHelper sql=new SqliteHelper(WorkAreaActivity.this);
    			List<OneWorksdata> works =sql.getoneworks(newworks.myid);
    			for (int i =0; i <works.size(); i++) {
    				OneWorksdata one=works.get(i);
    				Bimp.drr.put(one.bigimg,one.bigimg);
    			}
    			Bimp.modelid=newworks.html5num;
                Bimp.sharetitle=newworks.sharetitle;
                Bimp.sharetext=newworks.sharetext;
                Bimp.musicid=newworks.musicid;
            	//判断是否已经上传过图片
           if (newworks.shareurl!=null&&newworks.shareurl.length()>0) {
        	 Intent intent = new Intent(WorkAreaActivity.this,
     				qtwebbrowser.class);
        
           intent.putExtra("web_url", newworks.shareurl);
           intent.putExtra("title", "企图预览");
           
           
           startActivity(intent);
           Bimp.resetvalue();
           }
        
           else {
        	   UploadShareprocessdialog uploaddialog=new UploadShareprocessdialog(WorkAreaActivity.this);
        	   if (newworks.uploadimagesid>0) {
      	         uploaddialog.zpid=newworks.uploadimagesid;}
               uploaddialog.setlistener(new UploadShareprocessdialog.onuploadfinishListener()
                 {
     			@Override
     			public void onuploadfinish(int id) {
     			    uploaddialog.dismiss();
     			    Intent intent = new Intent(WorkAreaActivity.this,
    	     				qtwebbrowser.class);
                    String shareurl=getString(R.string.qituweburl)+"/showa.php?ld="+Integer.toString(id);
                    newworks.shareurl=shareurl;
                    newworks.uploadimagesid=id;
                    savezp();
                    intent.putExtra("web_url", shareurl);
                    intent.putExtra("title", "企图预览");
                    Bimp.resetvalue();//删除历史文件
                    startActivity(intent);
     			}
     			});           
               uploaddialog.show();
            }
        	}
        	else {
            	Toast.makeText(WorkAreaActivity.this, "请先添加图片", Toast.LENGTH_LONG).show();
            }
        	
        }
        });
        ImageButton savebutton=(ImageButton)findViewById(R.id.imageButton);
        savebutton.setOnClickListener(new View.OnClickListener() {   @Override
		public void onClick(View view)
        {
        	savezp();//保存为我的作品
        	// Bimp.gotopage is left at 1 for whichever screen resumes next; onResume here finishes
        	// whenever it is not -1.
        	Bimp.gotopage=1;
        	finish();
        }
        });
        ImageButton editbutton=(ImageButton)findViewById(R.id.imageButton4);
        editbutton.setOnClickListener(new View.OnClickListener() {   @Override
		public void onClick(View view)
        {
        	if (newworks!=null) {
        		adapter. showxx();
            }
            else {
            	Toast.makeText(WorkAreaActivity.this, "请先添加图片", Toast.LENGTH_LONG).show();
            }
        	
        }
        });
        ImageButton addimagebutton=(ImageButton)findViewById(R.id.imageButton3);
        addimagebutton.setOnClickListener(new View.OnClickListener() { @Override
		public void onClick(View view)
        {
        	// For an existing work, the album must return exactly contentpages images (the mask
        	// count of the second template), which the added-page run turns into further pages. A
        	// new work needs at least modeldata.mimages and at most 15.
        	if (newworks!=null) {
        		newworks.shareurl="";
        		Intent intent = new Intent(WorkAreaActivity.this,
        				AlbumActivity.class);
        		Bimp.minnum=contentpages;
        		Bimp.maxnum=contentpages;
        		startActivityForResult(intent,0); 
        			
            }
        	else {
        		Intent intent = new Intent(WorkAreaActivity.this,
        				AlbumActivity.class);
        		Bimp.minnum=modeldata.mimages;
        		Bimp.maxnum=15;
        		startActivityForResult(intent,0); 
            }
        	
        }
        });
        musicbutton=(ImageButton)findViewById(R.id.imageButton5);
        // SelectMusic uses request code 0 like the album; onActivityResult tells them apart by
        // result code 1.
        musicbutton.setOnClickListener(new View.OnClickListener() {   @Override
		public void onClick(View view)
        {
        	if (newworks!=null) {
        		newworks.shareurl="";
        		Intent intent = new Intent(WorkAreaActivity.this,
        				SelectMusic.class);
                intent.putExtra("mid", newworks.musicid);
        		startActivityForResult(intent,0); 
            }
            else {
            	Toast.makeText(WorkAreaActivity.this, "请先添加图片", Toast.LENGTH_LONG).show();
            }
        }
        });
        // A positive "zp" extra is the id of a stored work to reopen; otherwise a new work is
        // started from the modeldata extra.
        int zpid=getIntent().getIntExtra("zp",0);
        if (zpid>0) {
            SqliteHelper sql=new SqliteHelper(WorkAreaActivity.this);
            newworks=sql.getworksfromzpid(zpid);
            chackmusicbutton();
            initGridView();
            try {
				// Each count is a number of Mask entries: firstpages from the first template,
				// contentpages from the second, lastpages from the last, and countpages summed
				// over all. Example: templates with 1, 3, 2, 2 masks give 1, 3, 2 and 8.
				List<Modelxml> tps=readxml(newworks.usemodel);
				for (int i = 0; i <tps.size(); i++) {
					Modelxml onexml=tps.get(i);
					countpages+=onexml.Lvjings.size();
					if (i==0) {
						firstpages=onexml.Lvjings.size();
					}
					if (i==1) {
						contentpages=onexml.Lvjings.size();
					}
					if (i==tps.size()-1) {
						lastpages=onexml.Lvjings.size();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
        }
        else {
        	 modeldata=(Modeldata)getIntent().getSerializableExtra("modeldata");
        	 sharetitle=(String)getIntent().getSerializableExtra("stitle");
        	 sharetext=(String)getIntent().getSerializableExtra("stext");
     		Intent intent = new Intent(WorkAreaActivity.this,
     				AlbumActivity.class);
     		Bimp.minnum=modeldata.mimages;
     		Bimp.maxnum=15;
     		// The work row itself is created only after the album returns RESULT_OK, in runnable.
     		startActivityForResult(intent,0); 
        }
    }
    /**
     * Reloads the pages of newworks from the database and shows them. The grid and its listeners
     * are set up on the first call only; later calls just hand the new list to the adapter.
     */
    private void initGridView() {
        SqliteHelper sql=new SqliteHelper(this);
        if (works!=null) {
        	works.clear();
		}
        works=sql.getoneworks(newworks.myid);
        nextpagenum=works.size();
        if (gridView==null) {
        	 gridView = (DragGridView) findViewById(R.id.zpgridView);
             gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
             adapter = new LeafleGridAdapter(this,works,mHandler);
             gridView.setAdapter(adapter);
             adapter.setlistener(new LeafleGridAdapter.onpressxxListener()
             {
		@Override
		public void onpressxx(int imageid) {
			newworks.shareurl="";
			SqliteHelper sql=new SqliteHelper(WorkAreaActivity.this);
    		// Deleting a page rebuilds the list from the database, which also lowers nextpagenum.
    		sql.deleteonework(imageid);  
    		initGridView();
		}
             });
    		
             gridView.setOnChangeListener( new DragGridView.OnChanageListener(){   

     			@Override
     			public void onChange(int from, int to) {
     			        // Out-of-range positions are ignored. The dragged page moves by adjacent
     			        // swaps, e.g. from 0 to 2 on [A,B,C]: swap 0,1 gives [B,A,C], swap 1,2
     			        // gives [B,C,A]. The new order is then saved with updateworksindex.
     			        if(from <= works.size()-1 && to <= works.size()-1 && from >= 0 && to >= 0){
     			            OneWorksdata temp = works.get(from);
     			            if(from < to){
     			                for(int i=from; i<to; i++){
     			                    Collections.swap(works, i, i+1);
     			                }
     			            }else if(from > to){
     			                for(int i=from; i>to; i--){
     			                    Collections.swap(works, i, i-1);
     			                }
     			            }
     			            works.set(to, temp);
     			           SqliteHelper sql=new SqliteHelper(WorkAreaActivity.this);
     			           sql.updateworksindex(works);
     			            adapter.notifyDataSetChanged();
     			            newworks.shareurl="";
     			        }
     			        
     			
     		}  
     		});
         }
         else {
        	 adapter.dataList=works;
        	 adapter.notifyDataSetChanged();
         }
	}  
	/**
	 * Page counts shared between onCreate, runnable and addcontentimg; havepages is the number of
	 * picked images still left for content pages.
	 */
	int countpages = 0;
    int firstpages=0;
    int contentpages=0;
	int lastpages =0;
	int havepages=0;
	/**
	 * Marks the work as owned by the logged-in user (new works start with userid 0) and uses page
	 * 0's image file as the cover before updating the row.
	 */
	private void savezp()
	{
		if (newworks!=null) {
			SqliteHelper sql=new SqliteHelper(WorkAreaActivity.this);
	        newworks.userid=Bimp.userdata.id;//设置拥有者
	        newworks.coverimg=Environment.getExternalStorageDirectory().getPath() + "/qt_images/"+ String.valueOf(newworks.myid)+"/0.jpg";//更新封面图
	        sql.updatenewworkstouser(newworks);
		}
		else {
        	Toast.makeText(WorkAreaActivity.this, "请先添加图片", Toast.LENGTH_LONG).show();
        }
		
	}
	/**
	 * Posted from onActivityResult and run on the main thread. With a work already open, the newly
	 * picked images in Bimp.drr are appended as content pages. Otherwise the template is obtained
	 * through QT_network.getZip, and a new work row is inserted first.
	 */
	Runnable runnable = new Runnable() {
	 	     
	 	    @Override
	 	    public void run() {
	 	    	if (newworks!=null) {
	 	    		try {
	 	    			List<Modelxml> tps=readxml(newworks.usemodel);
                        // No cover or tail is produced in this path, so every picked image counts
                        // toward content pages.
                        havepages=Bimp.drr.size();
                        Iterator<String> it2= Bimp.drr.values().iterator();
                        addcontentimg(tps,newworks.myid,it2,true);
	 	     		} catch (IOException e) {
			            e.printStackTrace();
			        } catch (SAXException e) {
			            e.printStackTrace();
			        } catch (ParserConfigurationException e) {
			            e.printStackTrace();
			        }}
					else {
						 QT_network network=new QT_network();
						 network.getZip(modeldata.box, modeldata.getId(),new QT_network.ZipCallback()
                            {
				 			@Override
				 			public void zipLoaded(int myid) {
				 				myprod.dismiss();
				 				try {
				 	    			 List<Modelxml> tps=readxml(myid);
				 	    			Iterator<String> it2= Bimp.drr.values().iterator();
				 	    			SqliteHelper sql=new SqliteHelper(WorkAreaActivity.this);

				 	    			newworks=new Worksdata();
				 	    			newworks.sharetitle=sharetitle;
				 	    			newworks.sharetext=sharetext;
				 	    			// Creation time is stored as text in yyyy-MM-dd-HH:mm:ss form.
				 	    			SimpleDateFormat sDateFormat   =   new    SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
				 	  		        String    date    =    sDateFormat.format(new    Date());   
				 	    			newworks.date=date;
				 	    			newworks.html5num=modeldata.html5num;
				 	    			newworks.userid=0;//默认草稿所有者
                                    newworks.usemodel=modeldata.getId();
                                    //向数据中插入新工作包
							        newworks.myid=sql.insertnewworksdata(newworks).intValue();//获取到数据id    
							        final int zpid=newworks.myid;
							        
							        // Templates without a Masks element leave Lvjings null and are
							        // skipped in the counts.
							        for (int i = 0; i <tps.size(); i++) {
										Modelxml onexml=tps.get(i);
										if (onexml.Lvjings!=null) {
										countpages+=onexml.Lvjings.size();
										if (i==0) {
											firstpages=onexml.Lvjings.size();
										}
										if (i==1) {
											contentpages=onexml.Lvjings.size();
										}
										if (i==tps.size()-1) {
											lastpages=onexml.Lvjings.size();
										}}
									}
							        // The first template is used for page 0; nextpagenum is set to
							        // 1 for the content pages that follow.
							        Modelxml onexml=tps.get(0);
                                    PhotoEditorActivity onephoto=new PhotoEditorActivity();
                                    nextpagenum=1;
							         onephoto.setlistener(new PhotoEditorActivity.onmakefinishListener()
								        {
								 			@Override
								 			public void onmakefinish(String imgsetting) {
										        // Images left for content pages after reserving the
										        // cover's and tail's masks, e.g. 10 picked with 1
										        // cover and 2 tail masks leaves 7.
										        havepages=Bimp.drr.size()-firstpages-lastpages;
								 				insertonework(0,newworks,0,imgsetting);
									 			// isadd false means the content pages are followed
									 			// by a tail page.
									 			addcontentimg(tps, zpid,it2,false);
								 			}										        	
								        });
							         // One iterator over Bimp.drr's values is shared by every page
							         // of this run; page 0 is inserted, and the content pages
							         // begun, only from onmakefinish.
							         onephoto.creadpicture(onexml,zpid,0,it2);//生成第一页
			
							}	 	     		catch (IOException e) {
				 			            e.printStackTrace();
				 			        } catch (SAXException e) {
				 			            e.printStackTrace();
				 			        } catch (ParserConfigurationException e) {
				 			            e.printStackTrace();
				 			        }

				 			}
				        });
					}
	   
	 	       
	 	    }
	 	};
	 	
		/**
		 * Stores one page row whose image path is qt_images/<work id>/<pagenum>.jpg under external
		 * storage, e.g. work 7 page 2 gives .../qt_images/7/2.jpg; usemodel is the template index
		 * the page used.
		 */
		private void insertonework(int pagenum ,Worksdata inwork ,int usemodel,String imgsetting)
		{
	        OneWorksdata onework=new OneWorksdata();
	        onework.bigimg=Environment.getExternalStorageDirectory().getPath() + "/qt_images/"+ String.valueOf(inwork.myid)+"/"+String.valueOf(pagenum)+".jpg";
	        onework.inWorks=inwork;
	        onework.pagenum=pagenum;
	        onework.usemodel=usemodel;
	        onework.imgseting=imgsetting;
	        SqliteHelper sql=new SqliteHelper(WorkAreaActivity.this);
            sql.insertonework(onework);

		}
		/**
		 * Makes one page per call and calls itself from that page's onmakefinish, so pages are
		 * produced strictly one after another until the images run out. Content templates are
		 * those between the first and last, taken in turn by nextpagenum modulo tps.size()-2 plus
		 * one. The list therefore needs at least three templates, and with five templates the
		 * index stays within 1 to 3.
		 */
		private void addcontentimg(List<Modelxml> tps,int zpid,Iterator<String> it2,Boolean isadd)
		{
			if (isadd) {
				// Here the subtraction comes before the check, and the run stops once the result
				// goes negative. E.g. 3 images with contentpages 3 leave 0 and give one page; the
				// next subtraction goes negative and ends the run.
				havepages-=contentpages;
			       if (havepages>=0)
		        {
		      	    // Example with five templates and nextpagenum 4: 4 % 3 + 1 selects template 2.
		      	    int usemodelid=nextpagenum%(tps.size()-2)+1;
		          //有内容页+1页
		           Modelxml towxml=tps.get(usemodelid);
			      	    PhotoEditorActivity twophoto=new PhotoEditorActivity();
			      	    twophoto.setlistener(new PhotoEditorActivity.onmakefinishListener()
					        {
					 				@Override
					 				public void onmakefinish(String imgsetting) {
					 				int usemodelid2=nextpagenum%(tps.size()-2)+1;//循环使用模板
						            insertonework(nextpagenum,newworks,usemodelid2,imgsetting);
						            nextpagenum=nextpagenum+1;
						         	int usemodelid=nextpagenum%(tps.size()-2)+1;//循环使用模板
						        	Modelxml onexml=tps.get(usemodelid);//取出对应模板
						        	// contentpages is refreshed from the template the next page
						        	// will use, so the next check counts that page's masks.
						        	contentpages=onexml.Lvjings.size();
						            addcontentimg(tps,zpid,it2,true);
					 			}										        	
					        });
					         twophoto.creadpicture(towxml, zpid, nextpagenum, it2);
			         }
				       else {
				    	    // All picked images are placed: the dialog opened for this run is
				    	    // closed, and the grid reloads with the new pages.
				    	    Toast.makeText(WorkAreaActivity.this, "合成完毕！",Toast.LENGTH_SHORT).show();
				    	    Bimp.resetvalue();//删除历史文件
				    	    initGridView();
						    myprod.dismiss();
				       }
			} 
			else {
				
		        // A content page is made only while enough images remain for all its masks; the
		        // leftover images go to the tail page.
		        if (havepages>=contentpages)
		        {
		      	    havepages-=contentpages;
		      	    // This branch offsets by one, e.g. five templates and nextpagenum 1 give (1+1)
		      	    // % 3 + 1 = 3, then 1, then 2.
		      	    int usemodelid=(nextpagenum+1)%(tps.size()-2)+1;
               //有内容页+1页
                Modelxml towxml=tps.get(usemodelid);
	      	    PhotoEditorActivity twophoto=new PhotoEditorActivity();
	      	    twophoto.setlistener(new PhotoEditorActivity.onmakefinishListener()
			        {
			 			@Override
			 			public void onmakefinish(String imgsetting) {
			 				int usemodelid2=(nextpagenum+1)%(tps.size()-2)+1;//循环使用模板
				            insertonework(nextpagenum,newworks,usemodelid2,imgsetting);
				            nextpagenum=nextpagenum+1;
				            int usemodelid=(nextpagenum+1)%(tps.size()-2)+1;//循环使用模板
				        	Modelxml onexml=tps.get(usemodelid);//取出对应模板
				        	contentpages=onexml.Lvjings.size();
				            addcontentimg(tps,zpid,it2,false);
			 			}										        	
			        });
			         twophoto.creadpicture(towxml, zpid, nextpagenum, it2);
		         }
		        else {
		          {
		              //尾页使用最后一个模板，页码固定为1888
		              Modelxml threexml=tps.get(tps.size()-1);
			      	  PhotoEditorActivity threephoto=new PhotoEditorActivity();
			      	  threephoto.setlistener(new PhotoEditorActivity.onmakefinishListener()
				        {
				 			@Override
				 			public void onmakefinish(String imgsetting) {
				 				// The tail is stored under page 1888 with the last template's
				 				// index; the progress dialog was already dismissed in zipLoaded.
				 				insertonework(1888,newworks,tps.size()-1,imgsetting);
			                    Toast.makeText(WorkAreaActivity.this, "合成完毕！",Toast.LENGTH_SHORT).show();
			                    Bimp.resetvalue();//删除历史文件
			            		initGridView();
				 			}										        	
				        });
			         
				         threephoto.creadpicture(threexml, zpid, 1888, it2);}
		        
		        }
			}
		}
	 	
	@Override
	protected void onResume() {
		super.onResume();
		// 刷新图片列表
		if (adapter!=null) {
		adapter.notifyDataSetChanged();}
		if (Bimp.gotopage!=-1) {
		finish();}//设置退出flag
	}
	 
		//回调输出的代码
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// AlbumActivity and SelectMusic both use request code 0, so the result code decides:
			// RESULT_OK starts composing, 1 is a music choice.
			switch (resultCode) {
			case RESULT_OK:
				myprod=new Customprocessdialog(WorkAreaActivity.this,165, 122,"合成中...");
				myprod.show();
				 Handler handler=new Handler();
		         // runnable runs on this same thread 100 ms later, after show() has returned.
		         handler.postDelayed(runnable, 100);
			
				break;
			case 1://选择音乐返回
				// A mid of 0 means no music, which chackmusicbutton shows with the zz_music_1
				// image.
				newworks.musicid=data.getIntExtra("mid", 0);
				chackmusicbutton();
				break;
			default:
				break;
			}
			
		
		}

		//检查按钮状态
		private void chackmusicbutton()
		{
			if (newworks.musicid>0) {
				Bitmap musicimg1= BitmapFactory.decodeResource(getResources(), R.drawable.zz_music_2);
		        musicbutton.setImageBitmap(musicimg1);
			}
			else {
				Bitmap 	 musicimg1= BitmapFactory.decodeResource(getResources(), R.drawable.zz_music_1);
                musicbutton.setImageBitmap(musicimg1);
			}
			
		}
		//解析模板xml
		private List readxml(int mymodelid) throws IOException, SAXException, ParserConfigurationException 
		{
			String sdkpath=Environment.getExternalStorageDirectory().getPath();//获取绝对路径
			String path=sdkpath+"/Models/"+String.valueOf(mymodelid)+"/Template.xml";
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	        // The stream is closed in finally even if parsing throws; parse errors propagate to
	        // the callers, which print them.
	        FileInputStream fin = new FileInputStream(path);
	        Document doc;
	        try {
	        	doc = builder.parse(fin);
	        } finally {
	        	fin.close();
	        }
	        Element rootElement = doc.getDocumentElement();
	        NodeList items = rootElement.getChildNodes();
	        List<Modelxml> templatexmls= new ArrayList<Modelxml>();
	        for (int i = 0; i < items.getLength(); i++)
	        {
	        	 if (items.item(i).getNodeType()==Node.ELEMENT_NODE)
	        	 {
	        		  Element onetemplatexml=(Element)items.item(i);
	        		  Modelxml onetemplate=new Modelxml();		
	        		  onetemplate.myid=mymodelid;//把myid放入对象中
	        		  NodeList nodeitems=onetemplatexml.getChildNodes();
	        		  for(int y=0;y<nodeitems.getLength();y++)
	        		  {
	        			  if (nodeitems.item(y).getNodeType()==Node.ELEMENT_NODE) {
	        				  Element childElement = (Element) nodeitems.item(y);
	        				  if (childElement.getNodeName().equals("Background"))
		        			  {
	        					  onetemplate.Backgroundimage=childElement.getAttribute("path");
		        			  }
	        				  
	        				  //装载效果图
	        				  if (childElement.getNodeName().equals("Masks"))
		        			  {
	        					  //获取效果图和绘制区域信息
	        					  NodeList masks= childElement.getElementsByTagName("Mask");
	        					  List<Lvjing> lvjing=new ArrayList<Lvjing>();
	        					  for(int z=0;z<masks.getLength();z++)
	        					  {
	        						  if (masks.item(z).getNodeType()==Node.ELEMENT_NODE) {
	        							  Element mask=(Element)masks.item(z);
	        							  Lvjing onlj=new Lvjing();//获取信息
	        							  onlj.background=mask.getAttribute("path");//获取效果图名称
	        							  //获取其实为位置
	        							  String point=mask.getFirstChild().getNodeValue(); 
	        							  //解析数据
	        							  String[] chaifen=point.split(",");
	        							  // Text such as "120,45" gives Point(120,45); fewer than
	        							  // two numbers or non-numeric text throws an unchecked
	        							  // exception.
	        							  onlj.position=new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
	        							  lvjing.add(onlj);
	        						  }
	        					  }
	        					  //载入效果图
	        					  onetemplate.Lvjings=lvjing;  					  		        			  
		        			  }
	        				  //装载拼图信息
	        				  if (childElement.getNodeName().equals("Maps"))
		        			  {
	        					  //获取绘制区域信息
	        					  NodeList maps= childElement.getElementsByTagName("Map");
	        					  List<Mmap> mmaps=new ArrayList<Mmap>();
	        					  for(int z=0;z<maps.getLength();z++)
	        					  {
	        						  if (maps.item(z).getNodeType()==Node.ELEMENT_NODE) {
	        							  Element map=(Element)maps.item(z);
	        							  Mmap onemap=new Mmap();//获取信息
	        							  onemap.background=map.getAttribute("path");//获取绘制方式
	        							  //获取其实为位置
	        							  String point=map.getFirstChild().getNodeValue(); 
	        							  //解析数据
	        							  String[] chaifen=point.split(",");
	        							  onemap.position=new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
	        							  mmaps.add(onemap);
	        						  }
	        					  }
	        					  //载入mmaps
	        					  onetemplate.Mmaps=mmaps;  					  		        			  
		        			  }
	        				  //装载文字map
	        				  if (childElement.getNodeName().equals("Texts"))
		        			  {
	        					  //获取绘制区域信息
	        					  NodeList textnodes= childElement.getElementsByTagName("Text");
	        					  List<Mtext> texts=new ArrayList<Mtext>();
	        					  for(int z=0;z<textnodes.getLength();z++)
	        					  {
	        						  if (textnodes.item(z).getNodeType()==Node.ELEMENT_NODE) {
	        							  Element textnode=(Element)textnodes.item(z);
	        							  Mtext onetext=new Mtext();//获取信息
	        							  onetext.mytext=textnode.getAttribute("str");//获取str
	        							  onetext.Moveable=textnode.getAttribute("Moveable").equals("true");
	        							  onetext.Typeface=Integer.parseInt(textnode.getAttribute("Typeface"));
	        							  // Size is scaled by 72/96 in integer math with the
	        							  // multiplication first: 24 gives 18, 10 gives 7.
	        							  onetext.Msize=Integer.parseInt(textnode.getAttribute("size"))*72/96;
	        							  // Only a six-character value is used, with # prepended,
	        							  // e.g. ff0000; anything else, including a missing
	        							  // attribute, gives white.
	        							  if ((textnode.getAttribute("color").length()==6)) {
	        								  onetext.Mcolor=Color.parseColor("#"+textnode.getAttribute("color"));
	        							  	}//默认白色
	        							  else {
	        								  onetext.Mcolor=Color.parseColor("#ffffff");
	        							}
	        							  onetext.bold=textnode.getAttribute("bold").equals("true");
	        							  onetext.shadow=textnode.getAttribute("shadow").equals("true");
	        							  //获取其实为位置
	        							  String point=textnode.getFirstChild().getNodeValue(); 
	        							  //解析数据
	        							  String[] chaifen=point.split(",");
	        							  onetext.position=new Point(Integer.parseInt(chaifen[0]), Integer.parseInt(chaifen[1]));
	        							  texts.add(onetext);
	        						  }
	        					  }
	        					  //载入文字
	        					  onetemplate.Mtexts=texts;  	
		        			  }
	        			  }
	        		  }
	        		  // A template element with none of these children is still added, with those
	        		  // fields left unset.
	        		  templatexmls.add(onetemplate);
	        	 }
	        }
	        return templatexmls;
		}
		
    
}
