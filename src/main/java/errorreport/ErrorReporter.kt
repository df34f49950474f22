/*
 * Stores error reports in a local database, capped at a set number per time window. Each call
 * ignores HTTP exceptions. It then waits for the first identity, the first configuration and the
 * first script value, and builds one entity from them plus device, app and truncated message data.
 * That entity is inserted only when the count for the window is under the limit, and older entries
 * are deleted afterwards. Failures are logged through fixed message objects instead of being
 * thrown.
 */
package errorreport

import android.annotation.SuppressLint
import config.ConfigProvider
import db.ErrorDbStore
import engine.ScriptSource
import identity.alias.IdentityStreamSource
import io.reactivex.rxkotlin.Singles
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger
import model.ErrorEntity
import retrofit2.HttpException
import app.storage.UserAgentProvider

internal class ErrorReporter(
    private val configProvider: ConfigProvider,
    private val scriptProvider: ScriptSource,
    private val dao: ErrorDbStore,
    private val userIdProvider: IdentityStreamSource,
    private val userAgentProvider: UserAgentProvider,
    private val manufacturer: String,
    private val osVersion: String,
    private val appId: String,
    private val appVersion: String,
    private val logger: Logger,
    private val currentTimeFunc: () -> Long,
) : AppInfoProvider {
    /**
     * Is true only while a call sets up and subscribes its chain, and is reset in the finally
     * block.
     */
    private val loopGuard = AtomicBoolean()

    /**
     * The lock is reentrant, so another thread waits here, while a nested call on the same thread
     * gets in and finds the guard set.
     */
    @Synchronized
    @SuppressLint("CheckResult")
    override fun report(message: String, t: Throwable?) {
        // HTTP errors are not reported
        if (t is HttpException) return

        // A report triggered again on the same thread while the chain is being set up is logged
        // and dropped rather than recursing.
        if (loopGuard.get()) {
            logger.error(IllegalStateException("Loop detected"), LoopMessage)
            return
        }

        try {
            loopGuard.set(true)

            // A failing script stream becomes "" via fallbackScript, so it does not fail the whole
            // report.
            Singles.zip(
                userIdProvider.observeIdentity().firstOrError(),
                configProvider.configuration.firstOrError(),
                scriptProvider.scriptStream.firstOrError().map(::extractScript).onErrorReturn(::fallbackScript),
            )
                .flatMapCompletable { (userId, sdkConfig, script) ->
                    val beforeTime = Date(currentTimeFunc() - sdkConfig.errorReportWindowSeconds * 1000L)

                    // With errorReportWindowSeconds 60, beforeTime is 60,000 ms before
                    // currentTimeFunc(), and the count is compared with maxErrorsPerWindow.
                    dao.countErrors(beforeTime)
                        .firstOrError()
                        .doOnSuccess { recentLogCount ->
                            if (recentLogCount < sdkConfig.maxErrorsPerWindow) {
                                val now = Date(currentTimeFunc())
                                dao.insertError(
                                    ErrorEntity(
                                        timestamp = now,
                                        published = false,
                                        userId = userId,
                                        hostApp = "$appId ($appVersion)",
                                        device = "$manufacturer ($osVersion)",
                                        scriptVersion = script,
                                        message = message.take(10240),
                                        stackTrace = t?.let(::stackTraceOf),
                                        sdkVersion = "Android SDK v1.5.12 (37)",
                                        userAgent = userAgentProvider.userAgent(),
                                    ),
                                )
                            }
                            // Runs whether or not the insert happened, trimming entries older than
                            // the window.
                            dao.deleteErrorsBefore(beforeTime)
                        }
                        .ignoreElement()
                }
                .subscribe(
                    { },
                    { logger.error(it, CouldNotReportMessage) },
                )
        } catch (error: Throwable) {
            logger.error(error, UnhandledStartMessage)
        } finally {
            loopGuard.set(false)
        }
    }

    private fun fallbackScript(it: Throwable): String {
        return ""
    }

    private object LoopMessage : () -> String {
        override fun invoke(): String {
            return "Cycle detected when reporting error"
        }
    }

    private object UnhandledStartMessage : () -> String {
        override fun invoke(): String {
            return "Unhandled exception starting reporting error"
        }
    }

    private object CouldNotReportMessage : () -> String {
        override fun invoke(): String {
            return "Could not report error"
        }
    }

    private fun stackTraceOf(t: Throwable): String {
        // The stack trace is printed into an in-memory buffer and decoded as UTF-8.
        return ByteArrayOutputStream().apply { t.printStackTrace(PrintStream(this)) }.toString("UTF-8")
    }

    companion object {
        private val commentPattern = Regex("""/\*! (.*) \*/.*""", RegexOption.DOT_MATCHES_ALL)

        private fun extractScript(script: String): String =
            commentPattern.find(script)?.let {
                val (metaTags) = it.destructured
                metaTags.take(100)
            } ?: ""
    }
}
