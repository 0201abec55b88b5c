// Stand-in for the social sign-in and share SDK's entry point ShareSDK (see README, "Stand-ins").
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

public class ShareSDK {

    /** Nothing to set up here: the stand-in has no app key and keeps its state per app. */
    public static void initSDK(Context context) {
    }

    /** The platform of that name; names without a class of their own (e.g. "Wechat") too. */
    public static Platform getPlatform(Context context, String name) {
        if (QQ.NAME.equals(name)) {
            return new QQ(context);
        } else if (QZone.NAME.equals(name)) {
            return new QZone(context);
        } else if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo(context);
        } else if (TencentWeibo.NAME.equals(name)) {
            return new TencentWeibo(context);
        }
        return new Platform(context, name);
    }
}
