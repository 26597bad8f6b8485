package com.renvirex.xmobile.platform1.logger;

import android.support.annotation.NonNull;
import android.util.Log;

import timber.log.Timber;

/**
 * A tree which does not use Timbers logging. But it logs errors.
 *
 */
public class NotLoggingTree extends Timber.Tree {
    @Override
        /**
         * We just log errors.
         */
    protected void log(int priority, String tag, @NonNull String message, Throwable t) {
        // Every priority below ERROR (verbose, debug, info, warn) is dropped; only ERROR reaches
        // the Android log, with its throwable.
        if (priority == Log.ERROR) {
            Log.e(tag, message, t);
        }
    }
}
