/*
 * Tests SqliteHelper against a real SQLite database named qitudb in the Robolectric application
 * context. It covers schema creation at version 13 and upgrades from older versions. It also
 * covers the helpers for works and their pages, albums and photos, user-owned work images, the
 * enterprise download quota, run-once keys, menus, the user row, the push code, the message flag
 * and fonts. Several helpers scope rows by the static Bimp.userdata, so setUp clears it and tests
 * set it before those calls. Each test opens its own helper into sql, and tearDown closes it.
 */
package com.dravitec.qitupp.qitu.mydata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravitec.qitupp.qitu.menu2.Bimp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SqliteHelperTest {
    private Context context;
    private SqliteHelper sql;

    /**
     * Clears static Bimp state that an earlier test may have left behind.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Bimp.userdata = null;
        Bimp.resetvalue();
    }

    @After
    public void tearDown() {
        // Closes the helper the test opened; the null check covers a test that failed before
        // creating it.
        if (sql != null) sql.close();
    }

    private List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // In LIKE, '_' matches any single character, so this lists tables named "qt" plus any
        // character, which includes every qt_ table.
        Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name like 'qt_%'", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    private File file(String name) throws IOException {
        File f = new File(context.getFilesDir(), name);
        // Makes an empty file so later deletes can be checked with exists(); it leaves an existing
        // file as it is.
        f.createNewFile();
        return f;
    }

    private Qt_userdata user(int id, int downloadnum) {
        Qt_userdata u = new Qt_userdata();
        u.id = id;
        u.name = "u" + id;
        u.downloadnum = downloadnum;
        u.qyname = "qy";
        return u;
    }

    @Test
    public void freshDatabaseHasEveryTable() {
        sql = new SqliteHelper(context);
        SQLiteDatabase db = sql.getWritableDatabase();
        // A fresh database is created directly at version 13 with all fifteen tables.
        assertEquals(13, db.getVersion());
        List<String> names = tables(db);
        for (String t : new String[]{"qt_xiangce", "qt_photos", "qt_zpphotos", "qt_menu", "qt_user",
                "qt_pushcode", "qt_havemessage", "qt_typeface", "qt_exeonece", "qt_menu2", "qt_worksdata",
                "qt_oneworksdata", "qt_download_qy", "qt_downloadmodel", "qt_jsonzpimg"}) {
            assertTrue(t, names.contains(t));
        }
    }

    @Test
    public void upgradeFromVersion10AddsTheLaterTablesAndKeepsData() {
        // Builds a version-10 file by hand with two tables and one user row. Opening it through
        // SqliteHelper must upgrade to 13, adding the five later tables while keeping qt_user's
        // row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("qitudb"), null);
        old.execSQL("CREATE TABLE qt_user (id integer primary key,name varchar,phonenumber varchar,"
                + "qyid int,downloadnum int,qyname varchar)");
        old.execSQL("CREATE TABLE qt_exeonece (id integer primary key autoincrement,mkey varchar)");
        old.execSQL("INSERT INTO qt_user (id,name,qyid,downloadnum,qyname) VALUES (7,'old',2,5,'qy')");
        old.setVersion(10);
        old.close();

        sql = new SqliteHelper(context);
        SQLiteDatabase db = sql.getWritableDatabase();
        assertEquals(13, db.getVersion());
        List<String> names = tables(db);
        for (String t : new String[]{"qt_worksdata", "qt_oneworksdata", "qt_download_qy",
                "qt_downloadmodel", "qt_jsonzpimg"}) {
            assertTrue(t, names.contains(t));
        }
        assertEquals("old", sql.getuser().name);
    }

    @Test
    public void upgradeFromVersion4Or5HasTheMessageTableAndTheUserColumns() {
        // The database is deleted on each pass so each version starts from this schema alone. Its
        // qt_user lacks downloadnum, so reading back 5 shows the upgrade added the user columns.
        for (int version : new int[]{4, 5}) {
            context.deleteDatabase("qitudb");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("qitudb"), null);
            old.execSQL("CREATE TABLE qt_user (id integer primary key,name varchar,phonenumber varchar)");
            old.execSQL("CREATE TABLE qt_havemessage (id integer primary key autoincrement,havemsg int,userid int)");
            old.setVersion(version);
            old.close();

            sql = new SqliteHelper(context);
            Bimp.userdata = user(3, 5);
            sql.insertuser(Bimp.userdata);
            sql.sethavemessage(1);
            assertEquals(1, sql.gethavemessage());
            assertEquals(5, sql.getuser().downloadnum);
            assertTrue(tables(sql.getWritableDatabase()).contains("qt_jsonzpimg"));
            sql.close();
        }
    }

    /**
     * Inserts a work for the user and keeps the returned row id in myid, which page() and the
     * lookups use.
     */
    private Worksdata newWork(int userid, String title) {
        Worksdata w = new Worksdata();
        w.usemodel = 3;
        w.userid = userid;
        w.html5num = 2;
        w.date = "2024-01-01-10:00:00";
        w.sharetitle = title;
        w.sharetext = "text";
        w.myid = sql.insertnewworksdata(w).intValue();
        return w;
    }

    private OneWorksdata page(Worksdata w, int pagenum) {
        OneWorksdata p = new OneWorksdata();
        p.inWorks = w;
        p.pagenum = pagenum;
        // Page number 1888 gets usemodel 2; every other page gets 1.
        p.usemodel = pagenum == 1888 ? 2 : 1;
        p.bigimg = "/p/" + pagenum + ".jpg";
        p.imgseting = "a◇1◇2◇1.0◆";
        p.myid = sql.insertonework(p).intValue();
        return p;
    }

    private List<Integer> pagenums(List<OneWorksdata> pages) {
        List<Integer> nums = new ArrayList<>();
        for (OneWorksdata p : pages) nums.add(p.pagenum);
        return nums;
    }

    @Test
    public void worksAndPages() {
        sql = new SqliteHelper(context);
        Worksdata w = newWork(5, "first");
        newWork(6, "other user");
        Worksdata w2 = newWork(5, "second");
        page(w, 1888);
        OneWorksdata p1 = page(w, 1);
        OneWorksdata p0 = page(w, 0);
        page(w2, 0);

        // Only user 5's two works come back, with the later insert first.
        List<Worksdata> mine = sql.getallworks(5);
        assertEquals(2, mine.size());
        assertEquals("second", mine.get(0).sharetitle);
        assertEquals(3, sql.getworksfromzpid(w.myid).usemodel);

        w.musicid = 4;
        w.coverimg = "/p/0.jpg";
        w.shareurl = "http://x/h/1";
        w.uploadimagesid = 1;
        sql.updatenewworkstouser(w);
        sql.updatenewworksshare("t2", "s2", w.myid);
        Worksdata back = sql.getworksfromzpid(w.myid);
        assertEquals(4, back.musicid);
        assertEquals("http://x/h/1", back.shareurl);
        assertEquals("t2", back.sharetitle);

        List<OneWorksdata> pages = sql.getoneworks(w.myid);
        // Pages inserted as 1888, 1, 0 are read back sorted by page number.
        assertEquals(Arrays.asList(0, 1, 1888), pagenums(pages));

        // the page moved to the front becomes page 0
        Collections.swap(pages, 0, 1);
        // Renumbering follows list position, so p0, now at position 1, becomes page 1.
        sql.updateworksindex(pages);
        pages = sql.getoneworks(w.myid);
        assertEquals(p1.myid, pages.get(0).myid);
        assertEquals(p0.myid, pages.get(1).myid);
        assertEquals(w.myid, sql.getoneworksfromid(p1.myid).inWorks.myid);

        p1.imgseting = "b◇0◇0◇2.0◆";
        p1.textsetting = "hi◇1◇1◆";
        sql.updateoneworks(p1);
        assertEquals("hi◇1◇1◆", sql.getoneworksfromid(p1.myid).textsetting);

        // Deleting a page leaves the other two. Deleting the work removes it, leaving user 5 with
        // one work.
        sql.deleteonework(p0.myid);
        assertEquals(2, sql.getoneworks(w.myid).size());
        assertNull(sql.getoneworksfromid(p0.myid));
        sql.deleteworks(w.myid);
        assertNull(sql.getworksfromzpid(w.myid));
        assertEquals(1, sql.getallworks(5).size());
    }

    @Test
    public void albumsAndPhotos() throws IOException {
        sql = new SqliteHelper(context);
        int a = sql.insertonefolder("A").intValue();
        int b = sql.insertonefolder("B").intValue();
        File a1 = file("a1.jpg"), a1t = file("a1t.jpg"), a2 = file("a2.jpg"), a2t = file("a2t.jpg");
        File b1 = file("b1.jpg"), b1t = file("b1t.jpg");
        // insertoneimage returns the row id. getAllFolders lists folders in insert order with
        // their image count and images; the first image's thumbnail path and its id as a string
        // are checked.
        int ia1 = sql.insertoneimage(a1.getPath(), a1t.getPath(), a).intValue();
        sql.insertoneimage(a2.getPath(), a2t.getPath(), a);
        sql.insertoneimage(b1.getPath(), b1t.getPath(), b);

        List<ImageBucket> folders = sql.getAllFolders();
        assertEquals(2, folders.size());
        assertEquals(a, folders.get(0).id);
        assertEquals("A", folders.get(0).bucketName);
        assertEquals(2, folders.get(0).count);
        assertEquals(a1t.getPath(), folders.get(0).imageList.get(0).thumbnailPath);
        assertEquals(String.valueOf(ia1), folders.get(0).imageList.get(0).imageId);

        // Deleting an image removes both its file and its thumbnail file.
        sql.deleteoneimage(ia1);
        assertFalse(a1.exists());
        assertFalse(a1t.exists());
        assertEquals(1, sql.getfolderimages(a).size());

        // Deleting a folder removes its images' files but leaves the other folder's files alone.
        sql.deleteonefolder(a);
        assertFalse(a2.exists());
        assertFalse(a2t.exists());
        assertTrue(b1.exists());
        folders = sql.getAllFolders();
        assertEquals(1, folders.size());
        assertEquals("B", folders.get(0).bucketName);
    }

    @Test
    public void workImagesBelongToTheUser() throws IOException {
        sql = new SqliteHelper(context);
        // insertonezp records the current Bimp.userdata as owner. Switching back to user 1 lists
        // only that user's two images, newest first (z2 before z1).
        Bimp.userdata = user(1, 0);
        File f1 = file("z1.jpg");
        int id1 = sql.insertonezp(f1.getPath()).intValue();
        sql.insertonezp(file("z2.jpg").getPath());
        Bimp.userdata = user(2, 0);
        sql.insertonezp(file("z3.jpg").getPath());

        Bimp.userdata = user(1, 0);
        List<ImageItem> mine = sql.getzpimages();
        assertEquals(2, mine.size());
        assertTrue(mine.get(0).imagePath.endsWith("z2.jpg"));

        sql.deleteonezpimage(id1);
        assertFalse(f1.exists());
        assertEquals(1, sql.getzpimages().size());
    }

    @Test
    public void enterpriseDownloadQuota() {
        sql = new SqliteHelper(context);
        // A downloadnum of 2 sets the quota. downloadqymodel returns 1 when a download is granted
        // and 100 when the quota is spent; a refused model is not recorded as downloaded.
        Bimp.userdata = user(1, 2);
        assertFalse(sql.chackdownloadedmodel(11));
        assertEquals(1, sql.downloadqymodel(11));
        assertTrue(sql.chackdownloadedmodel(11));
        assertEquals(1, sql.downloadqymodel(12));
        // two downloads in this window are the user's limit
        assertEquals(100, sql.downloadqymodel(13));
        assertFalse(sql.chackdownloadedmodel(13));

        // 31 days later a new window starts, counting this download as its first
        ContentValues values = new ContentValues();
        // Backdates lastdate on every qt_download_qy row, since the where clause is null. The 31L
        // keeps the product in long: 31 × 24 × 3600 × 1000 = 2,678,400,000, which exceeds the int
        // maximum of 2,147,483,647.
        values.put("lastdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000)));
        sql.getWritableDatabase().update("qt_download_qy", values, null, null);
        // In the new window, 13 is granted as the first download and 14 as the second, so 15 is
        // refused again.
        assertEquals(1, sql.downloadqymodel(13));
        assertTrue(sql.chackdownloadedmodel(13));
        assertEquals(1, sql.downloadqymodel(14));
        assertEquals(100, sql.downloadqymodel(15));
    }

    @Test
    public void runOnceKeys() {
        sql = new SqliteHelper(context);
        // Each key returns true on its first call only; keys are tracked independently.
        assertTrue(sql.exeonece("guide"));
        assertFalse(sql.exeonece("guide"));
        assertTrue(sql.exeonece("fonts"));
    }

    private Menuclass menu(int id, String name, int groupid) {
        Menuclass m = new Menuclass();
        m.id = id;
        m.name = name;
        m.groupid = groupid;
        return m;
    }

    @Test
    public void menusByGroup() {
        sql = new SqliteHelper(context);
        // renewmenu2 replaces all rows, so after the second call getmenus2(10) returns d and f in
        // insert order, with their groupid kept.
        sql.renewmenu2(Arrays.asList(menu(1, "a", 10), menu(2, "b", 20), menu(3, "c", 10)));
        sql.renewmenu2(Arrays.asList(menu(4, "d", 10), menu(5, "e", 20), menu(6, "f", 10)));
        List<Menuclass> g = sql.getmenus2(10);
        assertEquals(2, g.size());
        assertEquals("d", g.get(0).name);
        assertEquals(6, g.get(1).id);
        assertEquals(10, g.get(1).groupid);

        // renewmenu also replaces everything, so only menu 3 remains.
        sql.renewmenu(Arrays.asList(menu(1, "x", 0), menu(2, "y", 0)));
        sql.renewmenu(Arrays.asList(menu(3, "z", 0)));
        assertEquals(1, sql.getmenus().size());
        assertEquals(3, sql.getmenus().get(0).id);
    }

    @Test
    public void userPushCodeMessageFlagAndFonts() {
        sql = new SqliteHelper(context);
        // On an empty database with no user set, getuser is null and sethavemessage returns 0.
        assertNull(sql.getuser());
        assertEquals(0, sql.sethavemessage(1));
        // The second insert replaces the first, so getuser returns user 2 with every field kept.
        sql.insertuser(user(1, 3));
        sql.insertuser(user(2, 4));
        Qt_userdata u = sql.getuser();
        assertEquals(2, u.id);
        assertEquals(4, u.downloadnum);
        assertEquals("qy", u.qyname);

        Bimp.userdata = u;
        assertEquals(0, sql.gethavemessage());
        sql.sethavemessage(1);
        assertEquals(1, sql.gethavemessage());
        sql.sethavemessage(0);
        assertEquals(0, sql.gethavemessage());
        // The flag is stored per user: setting it for user 3 leaves user 2's flag at 0.
        Bimp.userdata = user(3, 0);
        sql.sethavemessage(1);
        Bimp.userdata = u;
        assertEquals(0, sql.gethavemessage());

        sql.deleteuser();
        assertNull(sql.getuser());

        assertNull(sql.getpushcode());
        // The latest push code replaces the earlier one, and each insertfont call replaces the
        // whole font list.
        sql.insertpushcode("c1");
        sql.insertpushcode("c2");
        assertEquals("c2", sql.getpushcode());

        sql.insertfont(Arrays.asList("f1", "f2"));
        sql.insertfont(Arrays.asList("f3"));
        assertEquals(Arrays.asList("f3"), sql.getfonts());
    }
}
