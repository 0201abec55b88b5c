package com.dravitec.qitupp.qitu.mydata;

/**
 * The background of a Default.json entry. wr_color is a colour int.
 */
public class MyBackground {
    public String wr_opacity;
    public Active actives;
    public String wr_img;
    public String webPage;
    public int wr_color;
}
