/*
 * Keeps the Application instance in a static context at onCreate, so that static helpers such as
 * globalConfig and getBoolean can reach the private "global" settings file. They work only after
 * onCreate has run.
 */
package com.selvetor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.selvetor.store.SpfConfig;

/**
 * The application: keeps its context for the helpers that have none and reads the app's settings.
 */
public class Scene extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static SharedPreferences globalConfig() {
        return context.getSharedPreferences(SpfConfig.GLOBAL_SPF, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return globalConfig().getBoolean(key, defaultValue);
    }
}
