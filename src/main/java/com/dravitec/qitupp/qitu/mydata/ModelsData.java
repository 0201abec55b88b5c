package com.dravitec.qitupp.qitu.mydata;

import java.util.List;

/**
 * One entry (page layout) of a model's Default.json. myId is the model id, clips are in wr_z
 * order, maskSize counts the clips that take a picture and textSize the text clips.
 */
public class ModelsData {
    public int myId;
    public int id;
    public List<Clips> clips;
    public int maskSize;
    public int textSize;
    public MyBackground myBackgrounds;
    public String $$hashKey;
}
