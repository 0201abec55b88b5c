/*
 * Plain data holder for text style fields and the text; mycolor starts at 0.
 */
package com.dravitec.qitupp.qitu.menu3;

public class Typeface {
	public int ziti;
	public int Msize;
	public int mycolor=0;
	public boolean cuti;
	public boolean yy;
	public String mytext;
}
