package com.dravitec.qitupp.qitu.menu2;

import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state the screens share. drr and drr2 keep the picked images in the order they were picked.
 */
public class Bimp {
    //选中的图片
    public static Map<String, String> drr = new LinkedHashMap<String, String>();
    public static Map<String, String> drr2 = new LinkedHashMap<String, String>();
    //JSON作品每页的蒙板图片
    public static Map<String, String> drr3 = new LinkedHashMap<String, String>();
    //JSON作品每页使用的模版
    public static List<Integer> usemodel = new ArrayList<Integer>();
    public static int maxnum = 15;
    public static int minnum = 1;
    public static boolean act_bool = true;
    public static int folderid;
    public static int modelid;
    public static int musicid;
    public static String sharetitle;
    public static String sharetext;
    public static int havemessage;
    // A screen that comes back while this is not -1 closes itself.
    public static int gotopage = -1;
    public static Qt_userdata userdata;
    //当前版本
    public static String version = "1.0";
    public static Modeldata selectedmodel;
    //默认模版
    public static List<Modeldata> dfmodels = new ArrayList<Modeldata>();

    /**
     * Loads the default models into dfmodels.
     */
    public static void loadModeldata() {
    }

    /**
     * Clears the picks before a new flow.
     */
    public static void resetvalue() {
        drr.clear();
        drr2.clear();
        drr3.clear();
        usemodel.clear();
    }
}
