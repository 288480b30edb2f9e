/*
 * Holds process-wide static state: the application context and a map of unviewed counts keyed by
 * DocumentType. After the framework creates the application, onCreate stores the context and
 * passes it to Utils.restoreUnviewed.
 */
package com.raldalin.TorsaTro;

import android.app.Application;
import android.content.Context;

import com.raldalin.utils.DocumentType;
import com.raldalin.utils.Utils;

import java.util.HashMap;

@SuppressWarnings("FieldCanBeLocal")
public class App extends Application {

    public static Context appContext;

    public static HashMap<DocumentType, Integer> unviewed;

    static {
        // Built in a static initializer, so the map exists before onCreate runs and is never null
        // for static readers.
        unviewed = new HashMap<>();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        Utils.restoreUnviewed(appContext);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
