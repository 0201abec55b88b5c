package com.dravitec.qitupp.qitu.mydata;

import java.io.Serializable;

/**
 * One picture of an album. imageId holds the row id as a string.
 */
public class ImageItem implements Serializable {
    public String imageId;
    public String thumbnailPath;
    public String imagePath;
    public boolean isSelected = false;
}
