package com.dravitec.qitupp.qitu.mydata;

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

    public void setLikenum(int likenum) {
        this.likenum = likenum;
    }

    public String getMyurl() {
        return myurl;
    }

    public void setMyurl(String myurl) {
        this.myurl = myurl;
    }
}
