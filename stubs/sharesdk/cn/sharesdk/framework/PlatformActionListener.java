// Stand-in for the social sign-in and share SDK's PlatformActionListener (see README, "Stand-ins").
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Told the outcome of an action on a platform; action is one of Platform's ACTION_ codes.
 */
public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
