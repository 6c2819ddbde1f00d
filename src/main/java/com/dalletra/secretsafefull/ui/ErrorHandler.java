/*
 * Builds the message text on the calling thread, then posts the Toast to the main looper, so
 * report can be called from any thread.
 */
package com.dalletra.secretsafefull.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Logs an error and shows it in a Toast, from any thread.
 */
public abstract class ErrorHandler {

    public static void report(Context context, String message, Throwable throwable) {
        Log.e("secretsafefull.UI", message, throwable);
        // The exception's message is added on its own line only when it exists, e.g. "Save
        // failed\ndisk full".
        final String text = throwable == null || throwable.getMessage() == null
            ? message : message + "\n" + throwable.getMessage();
        // The posted Toast uses the application context rather than the caller's, which may be
        // gone by the time it runs.
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(
            () -> Toast.makeText(appContext, text, Toast.LENGTH_LONG).show());
    }
}
