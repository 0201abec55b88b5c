// Stand-in for the social sign-in and share SDK's QQ platform (see README, "Stand-ins").
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ(Context context) {
        super(context, NAME);
    }
}
