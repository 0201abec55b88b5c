/*
 * Holds one model from the server's list, built by fromJson from one JSON object. Because it is
 * Serializable, it can travel in an Intent extra. id, name, likenum and the preview address are
 * reached through accessors; price, package address, image count and big image are read directly.
 */
package com.dravitec.qitupp.qitu.mydata;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One model (page template) as the server lists it. It travels between screens in an Intent.
 */
public class Modeldata implements Serializable {
    private int id;
    private String name;
    private int likenum;
    //模版预览图
    private String myurl;
    public int price;
    //模版压缩包地址
    public String box;
    //最少需要的图片数
    public int mimages;
    public int html5num;
    public String bigimg;

    /**
     * One model of the server's models.php list.
     */
    public static Modeldata fromJson(JSONObject jb) throws JSONException {
        // Each field uses getInt or getString, which throw JSONException for a missing key or a
        // value that cannot be read as the wanted type. So one incomplete object fails as a whole.
        Modeldata one = new Modeldata();
        one.id = jb.getInt("id");
        one.name = jb.getString("name");
        one.myurl = jb.getString("myurl");
        one.likenum = jb.getInt("likenum");
        one.bigimg = jb.getString("bigimg");
        one.box = jb.getString("box");
        one.price = jb.getInt("price");
        one.mimages = jb.getInt("mimages");
        one.html5num = jb.getInt("html5num");
        return one;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLikenum() {
        return likenum;
    }

    public String getMyurl() {
        return myurl;
    }

    public void setMyurl(String myurl) {
        this.myurl = myurl;
    }
}
