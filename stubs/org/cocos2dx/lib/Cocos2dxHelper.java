/*
 * Stand-in for the cocos2d-x engine's helper. The engine is served by no registry and is not rebuilt
 * here; this holds only the members the project calls. Keys are kept in the app's SharedPreferences,
 * and the writable path is the app's own files folder.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
    private static SharedPreferences sPreferences;
    private static String sWritablePath;

    public static void init(Context context) {
        // Keys go to a preferences file named Cocos2dxHelper here, unlike cocos2d-x, whose helper
        // uses Cocos2dxPrefsFile; the change-listening test opens this name.
        sPreferences = context.getSharedPreferences("Cocos2dxHelper", Context.MODE_PRIVATE);
        sWritablePath = context.getFilesDir().getAbsolutePath();
    }

    public static boolean getBoolForKey(String key, boolean defaultValue) {
        return sPreferences.getBoolean(key, defaultValue);
    }

    public static void setBoolForKey(String key, boolean value) {
        sPreferences.edit().putBoolean(key, value).apply();
    }

    public static int getIntegerForKey(String key, int defaultValue) {
        return sPreferences.getInt(key, defaultValue);
    }

    public static void setIntegerForKey(String key, int value) {
        sPreferences.edit().putInt(key, value).apply();
    }

    public static String getCocos2dxWritablePath() {
        return sWritablePath;
    }
}
