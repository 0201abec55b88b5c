package com.dravitec.qitupp.qitu.mydata;

/**
 * The layout row of one page of a work made from a JSON model (qt_jsonzpimg). zpid is the work's
 * id, usemodel the Default.json entry and pagenum the page, as in the page's qt_oneworksdata row.
 * masksetting holds one entry per mask clip, each ended by "◆", whose first "◇" field is the
 * file the page keeps for that mask; deleting the page deletes those files.
 */
public class Jsonzpimg {
    public int myid;
    public int zpid;
    public int usemodel;
    public int pagenum;
    public String masksetting;
    public String tietusetting;
    public String back;
}
