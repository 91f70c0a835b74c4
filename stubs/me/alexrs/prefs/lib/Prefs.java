// Stand-in for the Prefs SharedPreferences helper library (me.alexrs.prefs.lib.Prefs).
package me.alexrs.prefs.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

/**
 * One shared instance over the app's default SharedPreferences file.
 *
 * <p>{@link #with(Context)} may be called from an Activity field initialiser, before the Activity
 * has a base context; there the given context cannot name its application, so the process's
 * current Application is used instead. The shared instance is made anew whenever the current
 * Application differs from the one it was made from, so it never keeps an Application that is
 * gone (as when several app instances are created one after another in one JVM).
 */
public final class Prefs {

    private static Prefs shared;

    /** Application context this instance reads from; null until one could be found. */
    private final Context appContext;

    private Prefs(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized Prefs with(Context context) {
        Context app = applicationOf(context);
        if (app == null) {
            app = currentApplication();
        }
        if (shared == null || (app != null && app != shared.appContext)) {
            shared = new Prefs(app);
        }
        return shared;
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public void save(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void save(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /** The default preferences file, the one a PreferenceFragment writes to as well. */
    private SharedPreferences prefs() {
        Context context = appContext != null ? appContext : currentApplication();
        if (context == null) {
            throw new IllegalStateException("Prefs: no application context available yet");
        }
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The context's application, or null when it has none yet (a not yet attached Activity). */
    private static Context applicationOf(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Application) {
            return context;
        }
        try {
            return context.getApplicationContext();
        } catch (RuntimeException notAttachedYet) {
            return null;
        }
    }

    /** The Application of this process, through the framework's ActivityThread; null if none. */
    private static Context currentApplication() {
        try {
            Method current = Class.forName("android.app.ActivityThread").getMethod("currentApplication");
            return (Context) current.invoke(null);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
