package org.cynodor.coffeecounter;

import android.app.Application;
import android.content.Context;

/**
 * Holds the context that Controller, Settings and Api use outside of an activity.
 */
public class CoffeeCounterApplication extends Application {
    private static Context context = null;

    public static Context getContext() {
        return context;
    }

    /**
     * Only the first context is kept. Later calls change nothing, even when they pass another
     * context.
     */
    public static void setContextIfNotSet(Context newContext) {
        if (context == null) {
            context = newContext;
        }
    }
}
