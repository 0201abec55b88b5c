package com.dravitec.qitupp.qitu.mydata;

/**
 * The wr_active effect of a Default.json background.
 */
public class Active {
    public String name;
    public String shade;
    public String $$hashKey;
}
