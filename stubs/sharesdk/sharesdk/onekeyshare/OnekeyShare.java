// Stand-in for the share SDK's one-tap share helper OnekeyShare (see README, "Stand-ins"). No real
// service is reached: show checks what is to be shared and reports the outcome to the callback.
package sharesdk.onekeyshare;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Collects what to share and to which platform, then shares it with show.
 */
public class OnekeyShare {
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private PlatformActionListener callback;

    public void setNotification(int icon, String title) {
        params.put("notificationIcon", icon);
        params.put("notificationTitle", title);
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setPlatform(String platform) {
        params.put("platform", platform);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public String getText() {
        return (String) params.get("text");
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    /** Shows the share as a dialog rather than a full page. */
    public void setDialogMode() {
        params.put("dialogMode", true);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /**
     * Shares to the chosen platform. A local image that does not exist is an error; otherwise the
     * share completes and the callback gets what was shared.
     */
    public void show(Context context) {
        Platform platform = ShareSDK.getPlatform(context, (String) params.get("platform"));
        String imagePath = (String) params.get("imagePath");
        if (imagePath != null && !new File(imagePath).exists()) {
            callback.onError(platform, Platform.ACTION_SHARE, new FileNotFoundException(imagePath));
        } else {
            callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>(params));
        }
    }
}
