package com.dravitec.qitupp.qitu.mydata;

import java.util.List;

/**
 * One template of a model's Template.xml. myid is the model id, paths are relative to the model's
 * folder.
 */
public class Modelxml {
    public int myid;
    public String Backgroundimage;
    public List<Lvjing> Lvjings;
    public List<Mmap> Mmaps;
    public List<Mtext> Mtexts;
}
