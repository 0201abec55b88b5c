// Stand-in for the social sign-in and share SDK's Platform (see README, "Stand-ins"). No real
// service is reached: signing in is kept as a flag per platform in the app's preferences.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * One social platform, known by its name.
 */
public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final SharedPreferences accounts;
    private boolean ssoDisabled;
    private PlatformActionListener listener;

    public Platform(Context context, String name) {
        this.name = name;
        this.accounts = context.getSharedPreferences("ShareSDK", Context.MODE_PRIVATE);
    }

    public String getName() {
        return name;
    }

    /** True while this platform is signed in. */
    public boolean isValid() {
        return accounts.getBoolean(name, false);
    }

    /** Signs this platform out. */
    public void removeAccount() {
        accounts.edit().remove(name).commit();
    }

    /** true turns off signing in through the platform's own app. */
    public void SSOSetting(boolean disabled) {
        ssoDisabled = disabled;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Signs this platform in if it is not yet, then reports the user's info (account null: the
     * signed-in user) to the listener.
     */
    public void showUser(String account) {
        accounts.edit().putBoolean(name, true).commit();
        HashMap<String, Object> user = new HashMap<String, Object>();
        if (account != null) {
            user.put("id", account);
        }
        if (listener != null) {
            listener.onComplete(this, ACTION_USER_INFOR, user);
        }
    }
}
