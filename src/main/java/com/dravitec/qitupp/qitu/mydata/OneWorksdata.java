package com.dravitec.qitupp.qitu.mydata;

/**
 * One page of a work (qt_oneworksdata row). usemodel is the template entry the page was made from.
 */
public class OneWorksdata {
    public int myid;
    public Worksdata inWorks;
    public int usemodel;
    public String bigimg;
    public String imgseting;
    public String textsetting;
    public int pagenum;
}
