package com.tt.inovanex;

import android.app.Application;
import android.content.Context;

import com.orm.SugarContext;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

/**
 * Holds the application instance for code that has no Context of its own, opens Sugar's database
 * and installs the leak watcher that HomeActivity hands its destroyed instance to.
 */
public class InovanexApplication extends Application {

    private static InovanexApplication instance;
    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SugarContext.init(this);
        refWatcher = LeakCanary.install(this);
    }

    @Override
    public void onTerminate() {
        SugarContext.terminate();
        super.onTerminate();
    }

    public static InovanexApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public RefWatcher getRefWatcher() {
        return refWatcher;
    }
}
