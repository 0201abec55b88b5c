package com.dravitec.qitupp.qitu.mydata;

import android.graphics.Point;

/**
 * A fixed image of a template: its image and where it sits, in template pixels.
 */
public class Mmap {
    public String background;
    public Point position;
}
