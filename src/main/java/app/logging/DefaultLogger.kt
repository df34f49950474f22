/*
 * Logger singleton that forwards four levels to android.util.Log under one tag, filtered by one
 * shared level.
 */
package app.logging

import android.util.Log
import logging.Logger

/**
 * Writes to android.util.Log. Messages below the log level (an android.util.Log priority) are
 * dropped without building them.
 */
object DefaultLogger : Logger {
    private const val TAG = "AudienceSdk"

    /**
     * Volatile so that a level set on one thread reaches logging calls on other threads. Log
     * priorities rise from DEBUG to ERROR, so the default WARN writes warn and error messages but
     * drops debug and info.
     */
    @Volatile
    private var logLevel = Log.WARN

    fun setLogLevel(level: Int) {
        logLevel = level
    }

    override fun debug(throwable: Throwable?, message: () -> String) {
        if (logLevel <= Log.DEBUG) Log.d(TAG, message(), throwable)
    }

    override fun info(throwable: Throwable?, message: () -> String) {
        if (logLevel <= Log.INFO) Log.i(TAG, message(), throwable)
    }

    override fun warn(throwable: Throwable?, message: () -> String) {
        if (logLevel <= Log.WARN) Log.w(TAG, message(), throwable)
    }

    override fun error(throwable: Throwable?, message: () -> String) {
        if (logLevel <= Log.ERROR) Log.e(TAG, message(), throwable)
    }
}
