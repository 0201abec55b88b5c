package com.dravitec.qitupp.qitu.mydata;

/**
 * One work (qt_worksdata row). myid is the row id. iurl and musicUrl are kept in memory only.
 */
public class Worksdata {
    public int myid;
    public int usemodel;
    public int userid;
    public int musicid;
    public int html5num;
    public int uploadimagesid;
    public String date;
    public String sharedate;
    public String coverimg;
    public String shareurl;
    public String sharetitle;
    public String sharetext;
    public String iurl;
    public String musicUrl;
}
