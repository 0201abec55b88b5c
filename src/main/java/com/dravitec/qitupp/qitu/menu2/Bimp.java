package com.dravitec.qitupp.qitu.menu2;

import com.dravitec.qitupp.qitu.mydata.Modeldata;
import com.dravitec.qitupp.qitu.mydata.Qt_userdata;
import com.dravitec.qitupp.qitu.tools.QT_RestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
     * Loads the default models, the first menu's models on the server, into dfmodels. The server
     * answers later, so dfmodels stays empty until then.
     */
    public static void loadModeldata() {
        QT_RestClient.get("modelgroup.php", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray menus = response.getJSONArray("groups").getJSONObject(0).getJSONArray("menus");
                    int menuid = menus.getJSONObject(0).getInt("id");
                    QT_RestClient.get("models.php?modelgroup=" + menuid, null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                JSONArray arr = response.getJSONArray("models");
                                List<Modeldata> models = new ArrayList<Modeldata>();
                                for (int i = 0; i < arr.length(); i++) {
                                    models.add(Modeldata.fromJson(arr.getJSONObject(i)));
                                }
                                dfmodels = models;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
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
