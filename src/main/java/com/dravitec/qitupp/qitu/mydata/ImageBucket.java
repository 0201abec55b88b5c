package com.dravitec.qitupp.qitu.mydata;

import java.util.List;

/**
 * One album (qt_xiangce row) with its pictures.
 */
public class ImageBucket {
    public int id;
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;
}
