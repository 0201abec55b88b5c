/*
 * Keeps the app's local data in one SQLite database: photo folders and their images, saved works
 * with their pages and per-page layouts, menus, the signed-in user, a push code, font names,
 * one-time flags and a download quota record. Each public method gets the database from
 * getWritableDatabase on every call and either builds SQL from its arguments or uses
 * ContentValues. Several tables hold one replaceable set of rows: the method deletes every row,
 * then inserts the new data. Some methods read the shared static Bimp.userdata, and getImgFromZpid
 * refills Bimp.drr3, so these depend on state set elsewhere.
 */
package com.dravitec.qitupp.qitu.mydata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravitec.qitupp.qitu.menu2.Bimp;
import com.dravitec.qitupp.qitu.tools.FileDoHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One helper object serves every table, so any screen holding an instance reaches all of them.
 * Raising DATABASE_VERSION makes the platform call onUpgrade on an existing file instead of
 * onCreate.
 */
public class SqliteHelper extends SQLiteOpenHelper{


    private static final String DATABASE_NAME = "qitudb";
    private static final int DATABASE_VERSION = 13;


    private long row;

    /**
     * No CursorFactory is passed, so the default cursor type is used. The file is opened lazily,
     * on the first getWritableDatabase call.
     */
    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Runs only when the database file does not exist yet, and builds the full current schema of
     * fifteen tables. Any table added here must also be added as a new case at the end of
     * onUpgrade, or devices that upgrade will not get it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建数据库
        String sql = "CREATE TABLE IF NOT EXISTS qt_xiangce" + " (id integer primary key autoincrement," +
                "Foldername varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_photos"
                + " (id integer primary key autoincrement,Folder int,"
                + "path varchar,"
                + "thumbnailPath varchar"
                + ")";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_zpphotos"
                + " (id integer primary key autoincrement,"
                + "path varchar,"
                + "thumbnailPath varchar,"
                + "userid int)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_menu"
                + " (id integer primary key autoincrement,"
                + "name varchar,"
                + "menuid int)";
        db.execSQL(sql);
        // Unlike the other tables, id has no autoincrement; insertuser writes the user's own id
        // into it.
        sql = "CREATE TABLE IF NOT EXISTS qt_user"
                + " (id integer primary key,"
                + "name varchar,"
                + "phonenumber varchar,"
                + "qyid int,"
                + "downloadnum int,"
                + "qyname varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_pushcode"
                + " (id integer primary key autoincrement,"
                + "codename varchar)";
        db.execSQL(sql);

        sql = "CREATE TABLE IF NOT EXISTS qt_havemessage"
                + " (id integer primary key autoincrement,"
                + "havemsg int,"
                + "userid int)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_typeface"
                + " (id integer primary key autoincrement,"
                + "fname varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_exeonece"
                + " (id integer primary key autoincrement,"
                + "mkey varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_menu2"
                + " (id integer primary key autoincrement,"
                + "name varchar,"
                + "menuid int,groupid int)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_worksdata"
                + " (id integer primary key autoincrement,"
                + "usemodel int,"
                + "userid int,"
                + "musicid int,"
                + "html5num int,"
                + "uploadimagesid int,"
                + "date varchar,"
                + "sharedate varchar,"
                + "coverimg varchar,"
                + "shareurl varchar,"
                + "sharetitle varchar,"
                + "sharetext varchar)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_oneworksdata"
                + " (id integer primary key autoincrement,"
                + "inWorks int,"
                + "usemodel int,"
                + "bigimg varchar,"
                + "imgseting varchar,"
                + "textsetting varchar,"
                + "pagenum int)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_download_qy"
                + " (id integer primary key autoincrement,"
                + "downloadnum int,"
                + "lastdate date)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_downloadmodel"
                + " (id integer primary key autoincrement,"
                + "mid int)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS qt_jsonzpimg"
                + " (id integer primary key autoincrement,"
                + "zpid int,"
                + "usemodel int,"
                + "pagenum int,"
                + "masksetting varchar,"
                + "tietusetting varchar,"
                + "back varchar)";
        db.execSQL(sql);
    }

    /**
     * The cases have no break, so control falls through: an upgrade from oldVersion runs its own
     * case and every later one down to case 12. For example, oldVersion 10 runs cases 10, 11 and
     * 12, which create qt_worksdata, qt_oneworksdata, qt_download_qy, qt_downloadmodel and
     * qt_jsonzpimg. A new version needs a new case after case 12 and no break, so that every older
     * start point still reaches it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql;

        switch (oldVersion){
            case 3:
                //增加推送代码
                sql = "CREATE TABLE IF NOT EXISTS qt_pushcode"
                        + " (id integer primary key autoincrement,"
                        + "codename varchar)";
                db.execSQL(sql);
                //添加是否有消息表
                sql = "CREATE TABLE IF NOT EXISTS qt_havemessage"
                        + " (id integer primary key autoincrement,"
                        + "havemsg int,"
                        + "userid int)";
                db.execSQL(sql);
            // The version 4 table is dropped and case 5 creates it again in its present form.
            case 4:
                //删除无用表
                sql = "DROP TABLE IF EXISTS qt_havemessage";
                db.execSQL(sql);
            case 5:
                sql = "CREATE TABLE IF NOT EXISTS qt_havemessage"
                        + " (id integer primary key autoincrement,"
                        + "havemsg int,"
                        + "userid int)";
                db.execSQL(sql);
            case 6:
                //添加可用字体表
                sql = "CREATE TABLE IF NOT EXISTS qt_typeface"
                        + " (id integer primary key autoincrement,"
                        + "fname varchar)";
                db.execSQL(sql);
            case 7:
                //添加只执行一次的表
                sql = "CREATE TABLE IF NOT EXISTS qt_exeonece"
                        + " (id integer primary key autoincrement,"
                        + "mkey varchar)";
                db.execSQL(sql);
            case 8:
                //添加多个菜单表
                sql = "CREATE TABLE IF NOT EXISTS qt_menu2"
                        + " (id integer primary key autoincrement,"
                        + "name varchar,"
                        + "menuid int,groupid int)";
                db.execSQL(sql);

            // ALTER TABLE ADD has no IF NOT EXISTS form, so this step fails if qt_user already has
            // these columns. It is safe only because version 9 tables were created without them.
            case 9:
                //更新user表
                sql = "alter table qt_user add qyid int";
                db.execSQL(sql);
                sql = "alter table qt_user add downloadnum int";
                db.execSQL(sql);
                sql = "alter table qt_user add qyname varchar";
                db.execSQL(sql);
            case 10:
                //创建作品表
                sql = "CREATE TABLE IF NOT EXISTS qt_worksdata"
                        + " (id integer primary key autoincrement,"
                        + "usemodel int,"
                        + "userid int,"
                        + "musicid int,"
                        + "html5num int,"
                        + "uploadimagesid int,"
                        + "date varchar,"
                        + "sharedate varchar,"
                        + "coverimg varchar,"
                        + "shareurl varchar,"
                        + "sharetitle varchar,"
                        + "sharetext varchar)";
                db.execSQL(sql);
                sql = "CREATE TABLE IF NOT EXISTS qt_oneworksdata"
                        + " (id integer primary key autoincrement,"
                        + "inWorks int,"
                        + "usemodel int,"
                        + "bigimg varchar,"
                        + "imgseting varchar,"
                        + "textsetting varchar,"
                        + "pagenum int)";
                db.execSQL(sql);
            case 11:
                //企业模版下载次数记录表
                sql = "CREATE TABLE IF NOT EXISTS qt_download_qy"
                        + " (id integer primary key autoincrement,"
                        + "downloadnum int,"
                        + "lastdate date)";
                db.execSQL(sql);
                //已下载模版记录表
                sql = "CREATE TABLE IF NOT EXISTS qt_downloadmodel"
                        + " (id integer primary key autoincrement,"
                        + "mid int)";
                db.execSQL(sql);
            case 12:
                //JSON作品每页的布局表
                sql = "CREATE TABLE IF NOT EXISTS qt_jsonzpimg"
                        + " (id integer primary key autoincrement,"
                        + "zpid int,"
                        + "usemodel int,"
                        + "pagenum int,"
                        + "masksetting varchar,"
                        + "tietusetting varchar,"
                        + "back varchar)";
                db.execSQL(sql);
        }

    }

    /**
     * 查看是否下载过模版
     * @param modelid
     * @return
     */
    public Boolean chackdownloadedmodel(int modelid){
        // Reports a hit when at least one row has this mid. Rows written twice for the same model,
        // as downloadqymodel can do, do not change the answer.
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_downloadmodel where mid="+Integer.toString(modelid), null);
        if (cursor.getCount()>0)
        {
            cursor.close();
            return true;
        }else {
            cursor.close();
            return false;
        }
    }


    /**
     * 添加下载的模版id
     * @param modelid
     * @return
     */
    public long adddownloadrecord(int modelid){
        // Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mid", modelid);
        Long id = db.insert("qt_downloadmodel", null, values);
        return id;
    }

    /**
     * 检查企业下载
     * @param modelid
     * @return 0-不可下载
     *          1-可下载
     *          100-下载数量不够
     */
    public int downloadqymodel(int modelid){
        // Result codes follow the method comment: 0 is also what a caller gets when the stored
        // date cannot be parsed, because the catch block leaves resultnum unchanged.
        int resultnum = 0;
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        // Only the first row is ever used. The table holds a single quota record, created here on
        // the first call and updated in place afterwards.
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_download_qy", null);
        if (cursor.getCount()==0)
        {
            ContentValues values = new ContentValues();
            values.put("downloadnum", 1);
            // The same pattern is used for writing and for parsing below. If one changes without
            // the other, stored dates stop parsing and every later call returns 0.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            values.put("lastdate", formatter.format(curDate));
            // This branch starts the quota at one download and returns 1 at once. resultnum is set
            // to 1 so the check below skips the read path on the same cursor. The row id returned
            // by insert is not kept.
            Long.valueOf(sqliteDatabase.insert("qt_download_qy", null, values));
            adddownloadrecord(modelid);
            resultnum = 1;
        }
        if (resultnum==0){
            if (cursor.moveToNext())
            {
                int idid = cursor.getInt(cursor.getColumnIndex("id"));
                int downnum =cursor.getInt(cursor.getColumnIndex("downloadnum"));
                String lasttimestr= cursor.getString(cursor.getColumnIndex("lastdate"));
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = formatter.parse(lasttimestr);
                    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                    Calendar nowCal = Calendar.getInstance();
                    nowCal.setTime(curDate);
                    Calendar lastCal = Calendar.getInstance();
                    lastCal.setTime(date);
                    long nowMillis = nowCal.getTimeInMillis();
                    long lastMillis = lastCal.getTimeInMillis();
                    // The elapsed milliseconds are divided by 10000 using integer division. For
                    // example, 2,592,010,000 ms gives 259201, which exceeds needtime and resets
                    // the count. 2,592,009,999 ms gives exactly 259200, which does not, so the
                    // count check below applies.
                    long times = (nowMillis-lastMillis)/10000;
                    long needtime = 259200;
                    if (times>needtime){
                        // A reset writes downloadnum 1 rather than 0, because this call's download
                        // counts against the new period. It also moves lastdate to now, so the
                        // period restarts from this download.
                        ContentValues values = new ContentValues();
                        values.put("downloadnum", 1);
                        values.put("lastdate", formatter.format(curDate));
                        sqliteDatabase.update("qt_download_qy",values,"id=" + Integer.toString(idid),null);
                        adddownloadrecord(modelid);
                        resultnum = 1;
                    }else {
                        //未达到用户的下载次数上限时，下载次数加一
                        if (downnum<Bimp.userdata.downloadnum){
                            ContentValues values = new ContentValues();
                            values.put("downloadnum",downnum+1);
                            sqliteDatabase.update("qt_download_qy",values,"id=" + Integer.toString(idid),null);
                            adddownloadrecord(modelid);
                            resultnum = 1;
                        }else {
                            resultnum = 100;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }
        cursor.close();

        return resultnum;

    }

    //工作作品表修改方法
    //=====================================================================================工作表修改开始

    /**
     * 获取所有作品
     * @param userid
     * @return
     */
    public List<Worksdata> getallworks(int userid){
        // Results come newest first, since ids grow with each insert. An unknown userid gives an
        // empty list, never null.
        List<Worksdata> allworks = new ArrayList<>();
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_worksdata where userid="
                + Integer.toString(userid)+" order by id desc", null);
        while (cursor.moveToNext())
        {
            Worksdata one = new Worksdata();
            one.myid = cursor.getInt(cursor.getColumnIndex("id"));
            one.musicid =cursor.getInt(cursor.getColumnIndex("musicid"));
            one.usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            one.userid = cursor.getInt(cursor.getColumnIndex("userid"));
            one.html5num = cursor.getInt(cursor.getColumnIndex("html5num"));
            one.date = cursor.getString(cursor.getColumnIndex("date"));
            one.sharedate = cursor.getString(cursor.getColumnIndex("sharedate"));
            one.sharetitle = cursor.getString(cursor.getColumnIndex("sharetitle"));
            one.sharetext = cursor.getString(cursor.getColumnIndex("sharetext"));
            one.uploadimagesid = cursor.getInt(cursor.getColumnIndex("uploadimagesid"));
            one.coverimg = cursor.getString(cursor.getColumnIndex("coverimg"));
            one.shareurl = cursor.getString(cursor.getColumnIndex("shareurl"));
            allworks.add(one);
        }
        cursor.close();
        return allworks;
    }

    /**
     * Returns null when no work has this id. Because id is the primary key, at most one row
     * matches, and the order clause has no effect on the result.
     */
    public Worksdata getworksfromzpid(int zpid){
        Worksdata one = null;
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_worksdata where id="
                + Integer.toString(zpid)+" order by id desc", null);
        if (cursor.moveToNext())
        {
            one = new Worksdata();
            one.myid = cursor.getInt(cursor.getColumnIndex("id"));
            one.musicid =cursor.getInt(cursor.getColumnIndex("musicid"));
            one.usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            one.userid = cursor.getInt(cursor.getColumnIndex("userid"));
            one.html5num = cursor.getInt(cursor.getColumnIndex("html5num"));
            one.date = cursor.getString(cursor.getColumnIndex("date"));
            one.sharedate = cursor.getString(cursor.getColumnIndex("sharedate"));
            one.sharetitle = cursor.getString(cursor.getColumnIndex("sharetitle"));
            one.sharetext = cursor.getString(cursor.getColumnIndex("sharetext"));
            one.uploadimagesid = cursor.getInt(cursor.getColumnIndex("uploadimagesid"));
            one.coverimg = cursor.getString(cursor.getColumnIndex("coverimg"));
            one.shareurl = cursor.getString(cursor.getColumnIndex("shareurl"));
        }
        cursor.close();
        return one;
    }


    /*
    修改作品分享标题和文字
     */
    public int updatenewworksshare(String sharetitle,String sharetext,int worksid) {
        // Returns the number of rows changed, which is 0 when worksid does not exist.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sharetitle", sharetitle);
        values.put("sharetext", sharetext);
        return db.update("qt_worksdata", values, "id=" + Integer.toString(worksid), null);
    }

    /**
     * 修改作品数据
     * @param myworksdata
     * @return
     */
    public int updatenewworkstouser(Worksdata myworksdata) {
        // Only these five columns are written. usemodel, html5num, date and the share text keep
        // their stored values, and the row is chosen by myworksdata.myid, so myid must come from
        // an earlier insert or read.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userid", myworksdata.userid);
        values.put("musicid", myworksdata.musicid);
        values.put("coverimg", myworksdata.coverimg);
        values.put("shareurl", myworksdata.shareurl);
        values.put("uploadimagesid", myworksdata.uploadimagesid);
        return db.update("qt_worksdata", values, "id=" + Integer.toString(myworksdata.myid), null);
    }

    /*
     * 添加新作品信息
     * @param myworksdata 作品数据
     * @return
     */
    public Long insertnewworksdata(Worksdata myworksdata) {
        // musicid, coverimg, shareurl, uploadimagesid and sharedate are left null here;
        // updatenewworkstouser fills some of them later. The returned id should be stored as the
        // work's myid, since the update methods look rows up by it.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("usemodel", myworksdata.usemodel);
        values.put("userid", myworksdata.userid);
        values.put("html5num", myworksdata.html5num);
        values.put("date", myworksdata.date);
        values.put("sharetitle", myworksdata.sharetitle);
        values.put("sharetext", myworksdata.sharetext);
        return db.insert("qt_worksdata", null, values);
    }

    //=====================================================================================工作表修改结束
    //单个图片数据库修改方法
    //=====================================================================================单个图片数据库修改开始

    /**
     * 修改单个图片数据
     * @param onework
     * @return
     */
    public int updateoneworks(OneWorksdata onework){
        // Only the two setting columns change, and the page number and image stay as they are. The
        // row is matched by onework.myid.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("imgseting", onework.imgseting);
        values.put("textsetting", onework.textsetting);
        return db.update("qt_oneworksdata", values, "id=" + Integer.toString(onework.myid), null);
    }

    /**
     * 添加新的单个图片数据作品
     * @param onework
     * @return
     */
    public Long insertonework(OneWorksdata onework){
        // onework.inWorks must be set, because only its myid is stored; a null inWorks throws
        // before any insert.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("inWorks", onework.inWorks.myid);
        values.put("pagenum", onework.pagenum);
        values.put("bigimg", onework.bigimg);
        values.put("usemodel", onework.usemodel);
        values.put("imgseting", onework.imgseting);
        values.put("textsetting", onework.textsetting);
        return db.insert("qt_oneworksdata", null, values);
    }

    /**
     * 删除作品
     * @param id
     */
    public void deleteworks(int id){
        // Deletes the work row alone. Page rows in qt_oneworksdata and layout rows in qt_jsonzpimg
        // that point to this id are not touched here.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_worksdata", "id=" + Integer.toString(id), null);
    }

    /**
     * 删除单个图片数据
     * @param id
     */
    public void deleteonework(int id){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_oneworksdata", "id=" + Integer.toString(id), null);
    }

    /**
     * The where clause is on the primary key, so the loop body runs at most once and the break
     * stops it after that row. The Worksdata placed in inWorks carries only myid; its other fields
     * are not loaded. Returns null for an unknown id.
     */
    public OneWorksdata getoneworksfromid(int photoid){
        OneWorksdata one = null;
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_oneworksdata where id="
                + Integer.toString(photoid)+" order by pagenum", null);
        while (cursor.moveToNext())
        {
            one = new OneWorksdata();
            one.myid = cursor.getInt(cursor.getColumnIndex("id"));
            one.usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            one.bigimg = cursor.getString(cursor.getColumnIndex("bigimg"));
            one.pagenum = cursor.getInt(cursor.getColumnIndex("pagenum"));
            one.imgseting = cursor.getString(cursor.getColumnIndex("imgseting"));
            Worksdata inwork = new Worksdata();
            inwork.myid = cursor.getInt(cursor.getColumnIndex("inWorks"));
            one.inWorks = inwork;
            one.textsetting =  cursor.getString(cursor.getColumnIndex("textsetting"));
            break;
        }
        cursor.close();
        return one;
    }

    /**
     * 按列表顺序更新页码
     * @param wlist
     */
    public void updateworksindex(List<OneWorksdata> wlist){
        // Each row's pagenum becomes its position in the list. For example, a list holding ids 7
        // then 4 sets id 7 to page 0 and id 4 to page 1. Rows not in the list keep their old
        // numbers, so two rows of one work can end up sharing a number.
        SQLiteDatabase db = getWritableDatabase();
        for (int i=0;i<wlist.size();i++){
            OneWorksdata one = wlist.get(i);
            ContentValues values = new ContentValues();
            values.put("pagenum", i);
            db.update("qt_oneworksdata",values,"id=" + Integer.toString(one.myid),null);
        }
    }

    /**
     * Pages come in pagenum order, so the list index follows the stored page order. inWorks is not
     * read back here, and an unknown work gives an empty list.
     */
    public List<OneWorksdata> getoneworks(int inworks){
        List<OneWorksdata> works = new ArrayList<>();
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_oneworksdata where inWorks="
                + Integer.toString(inworks)+" order by pagenum", null);
        while (cursor.moveToNext())
        {
            OneWorksdata one = new OneWorksdata();
            one.myid = cursor.getInt(cursor.getColumnIndex("id"));
            one.usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            one.bigimg = cursor.getString(cursor.getColumnIndex("bigimg"));
            one.pagenum = cursor.getInt(cursor.getColumnIndex("pagenum"));
            one.imgseting = cursor.getString(cursor.getColumnIndex("imgseting"));
            one.textsetting =  cursor.getString(cursor.getColumnIndex("textsetting"));
            works.add(one);
        }
        cursor.close();
        return works;
    }
    //=====================================================================================单个图片数据库修改完成

    //JSON作品页面布局表修改方法

    /**
     * 添加JSON作品单页布局
     * @param onework
     * @return
     */
    public Long insertonework(Jsonzpimg onework){
        // An overload of insertonework, chosen by the argument type. It writes to qt_jsonzpimg
        // rather than qt_oneworksdata, and it stores zpid directly instead of through an object.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("zpid", onework.zpid);
        values.put("usemodel", onework.usemodel);
        values.put("pagenum", onework.pagenum);
        values.put("masksetting", onework.masksetting);
        values.put("tietusetting", onework.tietusetting);
        values.put("back", onework.back);
        return db.insert("qt_jsonzpimg", null, values);
    }

    /**
     * Reads the work's layout rows in page order and puts each page's mask files into Bimp.drr3,
     * keyed "mask" + pagenum + "_" + the mask's index.
     */
    public List<Jsonzpimg> getImgFromZpid(int zpid){
        List<Jsonzpimg> imgs = new ArrayList<>();
        // Cleared first, so after the call the map holds only masks of this zpid. Entries from an
        // earlier work are gone, even when this work has no rows.
        Bimp.drr3.clear();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from qt_jsonzpimg where zpid=? order by pagenum",
                new String[]{String.valueOf(zpid)});
        while (cursor.moveToNext()){
            Jsonzpimg one = new Jsonzpimg();
            one.myid = cursor.getInt(cursor.getColumnIndex("id"));
            one.zpid = cursor.getInt(cursor.getColumnIndex("zpid"));
            one.usemodel = cursor.getInt(cursor.getColumnIndex("usemodel"));
            one.pagenum = cursor.getInt(cursor.getColumnIndex("pagenum"));
            one.masksetting = cursor.getString(cursor.getColumnIndex("masksetting"));
            one.tietusetting = cursor.getString(cursor.getColumnIndex("tietusetting"));
            one.back = cursor.getString(cursor.getColumnIndex("back"));
            if (one.masksetting != null){
                // Masks are separated by ◆, and the text before the first ◇ in each is the file
                // path. For example, on page 3, "a.png◇x◆◇y◆b.png" stores mask3_0 = a.png and
                // mask3_2 = b.png. The middle entry has an empty path and is skipped, but its
                // index is still used up.
                String[] masks = one.masksetting.split("◆");
                for (int i=0;i<masks.length;i++){
                    String path = masks[i].split("◇")[0];
                    if (path.length() > 0){
                        Bimp.drr3.put("mask" + one.pagenum + "_" + i, path);
                    }
                }
            }
            imgs.add(one);
        }
        cursor.close();
        return imgs;
    }

    /**
     * Row ids of the work's layout rows in page order, matching getoneworks item for item.
     */
    public List<Integer> getimgIdfromzpid(int zpid){
        // The ids come in the same pagenum order as getImgFromZpid, so they can be reordered and
        // passed to updatezppagenum.
        List<Integer> ids = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select id from qt_jsonzpimg where zpid=? order by pagenum",
                new String[]{String.valueOf(zpid)});
        while (cursor.moveToNext()){
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * 删除JSON作品单页布局
     */
    public void deletezpimg(int zpid,int pagenum){
        // Every row matching both the work and the page number is removed, so duplicate page
        // numbers are all deleted together.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_jsonzpimg", "zpid=? and pagenum=?",
                new String[]{String.valueOf(zpid), String.valueOf(pagenum)});
    }

    /**
     * After page pagenum of a work with size pages is deleted, the pages after it up to size move
     * down by one. The closing page 1888 keeps its number.
     */
    public void updatepagenum(int pagenum,int zpid,int size){
        // Both bounds are strict. For example, with pagenum 2 and size 5, rows on pages 3 and 4
        // become 2 and 3, while page 2 itself and pages 5 and above are unchanged. Run it after
        // the page row is deleted, or the deleted page's neighbour will share its number.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("update qt_oneworksdata set pagenum=pagenum-1 where inWorks=? and pagenum>? and pagenum<?",
                new Object[]{zpid, pagenum, size});
    }

    /**
     * The same move as updatepagenum, on the work's layout rows.
     */
    public void updatezpimgpagenum(int pagenum,int zpid,int size){
        // Uses the same strict bounds as updatepagenum, on zpid instead of inWorks. Calling both
        // with the same arguments keeps page rows and layout rows numbered alike.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("update qt_jsonzpimg set pagenum=pagenum-1 where zpid=? and pagenum>? and pagenum<?",
                new Object[]{zpid, pagenum, size});
    }

    /**
     * 按列表顺序更新布局页码, as updateworksindex does for the pages.
     */
    public void updatezppagenum(List<Integer> idlist){
        // Like updateworksindex, each id gets its list position as its page number, and ids
        // missing from the list keep their old page numbers.
        SQLiteDatabase db = getWritableDatabase();
        for (int i=0;i<idlist.size();i++){
            ContentValues values = new ContentValues();
            values.put("pagenum", i);
            db.update("qt_jsonzpimg", values, "id=?", new String[]{String.valueOf(idlist.get(i))});
        }
    }

    /**
     * 检查是否是第一次执行次方法
     * @return true-第一次执行
     *         false-已经执行
     */
    public Boolean exeonece(String key){
        // The check and the insert are separate statements. The key is stored on the first call,
        // so the true result is given once per key for the life of the database file, across app
        // restarts.
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_exeonece where mkey=?", new String[]{String.valueOf(key)});
        if (cursor.moveToNext())
        {
            cursor.close();
            return false;
        }else {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("mkey", key);
            sqliteDatabase.insert("qt_exeonece", null, values);
            return true;
        }
    }
    /**
     * 获取字体
     * @return
     */
    public List<String> getfonts(){
        // Names come back in table order with no sorting; an empty table gives an empty list.
        List<String> fonts = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String str;
        Cursor cursor = db.rawQuery("select * from qt_typeface",null);
        while (cursor.moveToNext()){
            str = cursor.getString(cursor.getColumnIndex("fname"));
            fonts.add(str);
        }
        cursor.close();
        return  fonts;
    }

    /**
     * 添加字体表
     * @param fontNames
     * @return
     */
    public int insertfont(List<String> fontNames){
        // The whole table is replaced. Autoincrement ids start at 1, so id>-1 matches every row,
        // and an empty list leaves the table empty. The result is 1 whatever the inserts return.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_typeface","id>-1",null);

        for (int i=0;i<fontNames.size();i++){
            String str = fontNames.get(i);
            ContentValues values = new ContentValues();
            values.put("fname",str);
            db.insert("qt_typeface",null,values);
        }
        return  1;
    }

    /**
     * 获取是否有消息
     * @return
     */
    public int gethavemessage(){
        // Returns 0 both when no user is signed in and when the user has no row, so callers cannot
        // tell those cases from a stored 0.
        int i = 0;
        if (Bimp.userdata != null){
            SQLiteDatabase sqliteDatabase = getWritableDatabase();
            Cursor cursor = sqliteDatabase.rawQuery("select * from qt_havemessage where userid="+ Bimp.userdata.id , null);
            if (cursor.moveToNext()){
                i = cursor.getInt(cursor.getColumnIndex("havemsg"));
            }
            cursor.close();
        }
        return i;
    }

    /**
     * The delete-then-insert keeps at most one row per user. Returns the new row id, 0 when
     * Bimp.userdata is null, and -1 if the insert fails.
     */
    public long sethavemessage(int have){
        long i = 0;
        if (Bimp.userdata != null){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_havemessage","userid="+Bimp.userdata.id,null);

        ContentValues values = new ContentValues();
        values.put("havemsg",have);
        values.put("userid",Bimp.userdata.id);
        Long id = db.insert("qt_havemessage",null,values);
        i = id;
            }
        return i;
    }

    /**
     * 讲推送代码存入数据库
     * @param code
     * @return
     */
    public Long insertpushcode(String code){
        // Only one push code is kept; each call deletes all earlier rows first.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_pushcode","id>-1",null);
        ContentValues values = new ContentValues();
        values.put("codename", code);
        return db.insert("qt_pushcode", null, values);
    }

    /**
     * Returns null until insertpushcode has stored a code.
     */
    public String getpushcode(){
        String code = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from qt_pushcode",null);
        if (cursor.moveToNext()){
            code = cursor.getString(cursor.getColumnIndex("codename"));
        }
        cursor.close();
        return  code;
    }

    /**
     * 把用户信息存入数据库
     * @param one
     * @return
     */
    public Long insertuser(Qt_userdata one){
        // Deleting every row first keeps a single user record, and the user's id goes into the
        // primary key column. phonenumber is never written, so it stays null.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_user","id>-1",null);
        ContentValues values = new ContentValues();
        values.put("id", one.id);
        values.put("name", one.name);
        values.put("qyid", one.qyid);
        values.put("downloadnum", one.downloadnum);
        values.put("qyname", one.qyname);
        return db.insert("qt_user", null, values);
    }
    /**
     * Empties qt_user, so getuser returns null afterwards.
     */
    public void deleteuser(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_user","id>-1",null);
    }

    /**
     * The loop keeps the last row read. Since insertuser leaves only one row, that is normally the
     * sole user; null means none is stored.
     */
    public Qt_userdata getuser(){
        Qt_userdata one = null;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from qt_user",null);
        while (cursor.moveToNext()){
            one = new Qt_userdata();
            one.id = cursor.getInt(cursor.getColumnIndex("id"));
            one.name = cursor.getString(cursor.getColumnIndex("name"));
            one.qyid = cursor.getInt(cursor.getColumnIndex("qyid"));
            one.downloadnum = cursor.getInt(cursor.getColumnIndex("downloadnum"));
            one.qyname = cursor.getString(cursor.getColumnIndex("qyname"));
        }
        cursor.close();
        return  one;
    }

    /**
     * 存储菜单单数据
     * @param menus
     */
    public void renewmenu(List<Menuclass> menus) {
        // One ContentValues object is reused. Each put replaces the previous value under the same
        // key, so every insert carries only the current menu's name and id.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_menu","id>-1",null);
        ContentValues values = new ContentValues();
        for (int i=0;i<menus.size();i++){
            Menuclass onemenu = menus.get(i);
            values.put("name",onemenu.name);
            values.put("menuid",onemenu.id);
            db.insert("qt_menu",null,values);
        }

    }

    /**
     * The whole table is replaced across all groups, so the list must contain the menus of every
     * group, not just one.
     */
    public void renewmenu2(List<Menuclass> menus){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("qt_menu2","id>-1",null);
        ContentValues values = new ContentValues();
        for (int i=0;i<menus.size();i++){
            Menuclass onemenu = menus.get(i);
            values.put("name",onemenu.name);
            values.put("menuid",onemenu.id);
            values.put("groupid",onemenu.groupid);
            db.insert("qt_menu2",null,values);
        }
    }

    /**
     * Only menus saved with this groupid are returned, in table order. An unknown group gives an
     * empty list.
     */
    public List<Menuclass> getmenus2(int groupid){
        List<Menuclass> tmpmenus = new ArrayList<>();
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_menu2 where groupid="
                + Integer.toString(groupid), null);
        while (cursor.moveToNext())
        {
            Menuclass onemenu = new Menuclass();
            onemenu.name =  cursor.getString(cursor.getColumnIndex("name"));
            onemenu.id = cursor.getInt(cursor.getColumnIndex("menuid"));
            onemenu.groupid = cursor.getInt(cursor.getColumnIndex("groupid"));
            tmpmenus.add(onemenu);
        }
        cursor.close();
        return tmpmenus;

    }


    /**
     * 获取菜单数据
     * @return
     */
    public List<Menuclass> getmenus(){
        // groupid is not a column of qt_menu, so the returned items carry only name and id.
        List<Menuclass> tmpmenus = new ArrayList<>();
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_menu",null);
        while (cursor.moveToNext()){
            Menuclass onemenu = new Menuclass();
            onemenu.name = cursor.getString(cursor.getColumnIndex("name"));
            onemenu.id = cursor.getInt(cursor.getColumnIndex("menuid"));
            tmpmenus.add(onemenu);
        }
        cursor.close();
        return tmpmenus;
    }

    /**
     * Bimp.userdata is dereferenced without a check, so a signed-in user must exist. thumbnailPath
     * is not written for these rows.
     */
    public Long insertonezp(String Path){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", Path);
        values.put("userid", Bimp.userdata.id);
        return db.insert("qt_zpphotos", null, values);
    }

    /**
     * With no user signed in, userid stays 0, so only rows saved with userid 0 are returned.
     * Newest rows come first, and thumbnailPath is not read.
     */
    public List<ImageItem> getzpimages(){
        List<ImageItem> tmpList = new ArrayList<>();
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        int userid = 0;
        if (Bimp.userdata != null){
            userid = Bimp.userdata.id;
        }

        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_zpphotos where userid="
                + userid+ " order by id desc", null);
        while (cursor.moveToNext())
        {
            ImageItem oneimage = new ImageItem();
            oneimage.imageId = cursor.getString(cursor.getColumnIndex("id"));
            oneimage.imagePath = cursor.getString(cursor.getColumnIndex("path"));
            tmpList.add(oneimage);
        }
        cursor.close();
        return tmpList;
    }


    /**
     * File paths are read before the rows are deleted, because the rows are the only record of
     * them. Photos go first, then the folder row itself.
     */
    public void deleteonefolder(int id){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from qt_photos where Folder="+Integer.toString(id),null);
        while (cursor.moveToNext()){
            String imagePath = cursor.getString(cursor.getColumnIndex("path"));
            String thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnailPath"));
            FileDoHelper.delete(imagePath);
            FileDoHelper.delete(thumbnailPath);
        }
        cursor.close();
        db.delete("qt_photos","Folder="+Integer.toString(id),null);
        db.delete("qt_xiangce","id="+Integer.toString(id),null);
    }

    /**
     * Removes the stored image file, then the row. Only path is deleted on disk, since these rows
     * are written without a thumbnail.
     */
    public void deleteonezpimage(int id){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from qt_zpphotos where id="
                +Integer.toString(id),null);

        while (cursor.moveToNext()){
            String imagePath = cursor.getString(cursor.getColumnIndex("path"));
            FileDoHelper.delete(imagePath);
        }
        cursor.close();
        db.delete("qt_zpphotos","id="+Integer.toString(id),null);
    }

    /**
     * Both the image and its thumbnail file are removed before the row, for the same reason as in
     * deleteonefolder.
     */
    public void deleteoneimage(int id){
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from qt_photos where id="
                                                    +Integer.toString(id),null);

        while (cursor.moveToNext()){
            String imagePath = cursor.getString(cursor.getColumnIndex("path"));
            String thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnailPath"));
            FileDoHelper.delete(imagePath);
            FileDoHelper.delete(thumbnailPath);
        }
        cursor.close();
        db.delete("qt_photos","id="+Integer.toString(id),null);
    }

    /**
     * folderid should be an id returned by insertonefolder, because getfolderimages and
     * deleteonefolder match photos on the Folder column.
     */
    public Long insertoneimage(String Path,String thumbnailPath,int folderid){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", Path);
        values.put("thumbnailPath", thumbnailPath);
        values.put("Folder", folderid);
        return db.insert("qt_photos", null, values);
    }

    /**
     * Returns the new folder id, or -1 on failure. That id is what insertoneimage expects as
     * folderid.
     */
    public Long insertonefolder(String foldername){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Foldername", foldername);
        return db.insert("qt_xiangce", null, values);
    }

    /**
     * Column 0 of select * is id, since id is declared first in qt_xiangce. With no rows,
     * moveToFirst fails, isAfterLast is true and the list comes back empty. Each folder runs one
     * more query through getfolderimages, and count is simply that list's size.
     */
    public List<ImageBucket> getAllFolders(){
        List<ImageBucket> arrayList = new ArrayList<ImageBucket>();
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from qt_xiangce";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
        }
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            ImageBucket bucket = new ImageBucket();
            bucket.id = cursor.getInt(0);
            bucket.bucketName = cursor.getString(cursor
                    .getColumnIndex("Foldername"));
            bucket.imageList = getfolderimages(cursor.getInt(0));
            bucket.count = bucket.imageList.size();
            arrayList.add(bucket);

            cursor.moveToNext();
        }
        cursor.close();
        // The database is closed here after the read. Later calls get it back through
        // getWritableDatabase, which SQLiteOpenHelper reopens when it is closed.
        db.close();
        return arrayList;
    }

    /**
     * imageId is read as a string even though id is an integer column, because ImageItem is filled
     * that way. Rows come in table order, with no sorting.
     */
    public List<ImageItem> getfolderimages(int id){
        List<ImageItem> tmpList = new ArrayList<>();
        SQLiteDatabase sqliteDatabase = getWritableDatabase();
        Cursor cursor = sqliteDatabase.rawQuery("select * from qt_photos where Folder="
                + Integer.toString(id), null);
        while (cursor.moveToNext())
        {
            ImageItem oneimage = new ImageItem();
            oneimage.imageId = cursor.getString(cursor.getColumnIndex("id"));
            oneimage.imagePath = cursor.getString(cursor.getColumnIndex("path"));
            oneimage.thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnailPath"));
            tmpList.add(oneimage);
        }
        cursor.close();
        return tmpList;
    }

}
