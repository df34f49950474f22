/*
 * Both engine classes route every call through this helper, so their failures are wrapped and
 * reported in the same way.
 */
package com.permutive.android.rhinoengine

import engine.EngineException
import engine.OutOfMemoryException
import errorreport.AppInfoProvider

/**
 * Runs a call of the script engine; its errors are reported with the call they came from, then
 * thrown on.
 */
internal inline fun <T> AppInfoProvider.engineCall(context: String, block: () -> T): T =
    try {
        block()
    } catch (oom: OutOfMemoryError) {
        // This clause comes before the Throwable clause, which would also match, so memory
        // failures keep their own exception type and message.
        OutOfMemoryException(oom).let {
            report("Engine out of memory in $context", it)
            throw it
        }
    } catch (t: Throwable) {
        EngineException(context, t).let {
            report("Engine error in $context", it)
            throw it
        }
    }
