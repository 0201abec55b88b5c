package com.dravitec.qitupp.qitu.mydata;

import android.graphics.Point;

/**
 * One clip of a Default.json entry. type 1 is an image (a mask when wr_ismask), any other type
 * is a text drawn at point.
 */
public class Clips {
    public int type;
    public String wr_effect;
    public int wr_opacity;
    public double wr_speed;
    public double wr_delay;
    public int wr_x;
    public int wr_y;
    public int wr_z;
    public int wr_width;
    public int wr_height;
    public String wr_background;
    public String wr_link;
    public String wr_img;
    public boolean wr_ismask;
    public String wr_text;
    public String wr_textColor;
    public int wr_ftsize;
    public double wr_lineheight;
    public int wr_font;
    public int textAlign;
    public Point point;
    public String $$hashKey;
}
