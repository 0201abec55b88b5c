package com.dravitec.qitupp.qitu.mydata;

/**
 * One menu of models. groupid is the group the menu belongs to (qt_menu2).
 */
public class Menuclass {
    public int id;
    public String name;
    public int groupid;
}
