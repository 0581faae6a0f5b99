package com.smaato.sdk.flow;

import androidx.annotation.NonNull;

final class FlowPlugins {
    private FlowPlugins() {
    }

    /** Takes an error that can no longer go downstream to the thread's uncaught exception handler. */
    static void onError(@NonNull Throwable t) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, t);
    }
}
