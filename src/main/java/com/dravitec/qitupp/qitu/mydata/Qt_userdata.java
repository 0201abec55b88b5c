package com.dravitec.qitupp.qitu.mydata;

/**
 * The signed-in user. qyid and qyname name the user's enterprise, downloadnum is how many
 * enterprise models the user may download in 30 days.
 */
public class Qt_userdata {
    public int id;
    public String name;
    public int qyid;
    public int downloadnum;
    public String qyname;
}
