package com.dravitec.qitupp.qitu.mydata;

/**
 * One background music track. iurl is where the file is served.
 */
public class onemusic {
    public int id;
    public String mname;
    public String iurl;
}
