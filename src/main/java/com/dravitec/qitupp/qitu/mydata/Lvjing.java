package com.dravitec.qitupp.qitu.mydata;

import android.graphics.Point;

/**
 * A mask of a template: its image and where it sits, in template pixels.
 */
public class Lvjing {
    public String background;
    public Point position;
}
