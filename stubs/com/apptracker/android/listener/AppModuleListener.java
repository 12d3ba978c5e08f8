// Plain stand-in for AppTracker's module callbacks (com.apptracker.android.listener).
package com.apptracker.android.listener;

public interface AppModuleListener {
    void onModuleLoaded(String placement);

    void onModuleFailed(String placement, String error, boolean isCached);

    void onModuleClosed(String placement, boolean isCached);

    void onModuleCached(String placement);

    void onModuleClicked(String placement);
}
