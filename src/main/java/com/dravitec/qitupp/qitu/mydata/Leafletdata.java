package com.dravitec.qitupp.qitu.mydata;

/**
 * One uploaded leaflet as the server lists it.
 */
public class Leafletdata {
    public int id;
    public String uploadtime;
    public int clicknum;
}
