/*
 * Declares the single sink that failures are reported to.
 */
package errorreport

/**
 * Takes reports of unexpected errors. The throwable may be null.
 */
interface AppInfoProvider {
    fun report(message: String, throwable: Throwable?)
}
