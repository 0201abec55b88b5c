package com.dravitec.qitupp.qitu.mydata;

import android.graphics.Point;

/**
 * A text of a template. Typeface is the font number the server draws with.
 */
public class Mtext {
    public String mytext;
    public boolean Moveable;
    public int Typeface;
    public int Msize;
    public int Mcolor;
    public boolean bold;
    public boolean shadow;
    public Point position;
}
