// Stand-in for the social sign-in and share SDK's TencentWeibo platform (see README, "Stand-ins").
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {
    public static final String NAME = "TencentWeibo";

    public TencentWeibo(Context context) {
        super(context, NAME);
    }
}
