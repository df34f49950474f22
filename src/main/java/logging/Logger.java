/*
 * Declares the logging contract, which takes message lambdas so that strings are built only when
 * they are needed. An implementation supplies the four two-argument methods. The one-argument
 * defaults pass them a null throwable. DefaultImpls gives the same forwarding to callers that mark
 * left-out arguments with a bit mask.
 */
package logging;

import kotlin.jvm.functions.Function0;

/**
 * Logs at four levels. Messages are built lazily: a message function runs only when its level is
 * logged. The throwable may be null.
 */
public interface Logger {
    void debug(Throwable throwable, Function0<String> message);

    void info(Throwable throwable, Function0<String> message);

    void warn(Throwable throwable, Function0<String> message);

    void error(Throwable throwable, Function0<String> message);

    default void debug(Function0<String> message) {
        debug(null, message);
    }

    default void info(Function0<String> message) {
        info(null, message);
    }

    default void warn(Function0<String> message) {
        warn(null, message);
    }

    default void error(Function0<String> message) {
        error(null, message);
    }

    /**
     * Default-argument bridges: bit 1 of mask leaves out the throwable. A non-null marker is not
     * supported.
     */
    final class DefaultImpls {
        /**
         * Private, because the class holds only static bridges.
         */
        private DefaultImpls() {
        }

        public static void debug$default(Logger logger, Throwable throwable, Function0<String> message, int mask, Object marker) {
            // Any non-null marker ends the call with UnsupportedOperationException before anything
            // is logged. The other three bridges check it in the same way.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: debug");
            }
            // Only bit 1 is read. A mask of 1 passes null whatever throwable was given, and a mask
            // of 0 passes the throwable on. The message is always passed as given.
            logger.debug((mask & 1) != 0 ? null : throwable, message);
        }

        public static void info$default(Logger logger, Throwable throwable, Function0<String> message, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: info");
            }
            logger.info((mask & 1) != 0 ? null : throwable, message);
        }

        public static void warn$default(Logger logger, Throwable throwable, Function0<String> message, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: warn");
            }
            logger.warn((mask & 1) != 0 ? null : throwable, message);
        }

        public static void error$default(Logger logger, Throwable throwable, Function0<String> message, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: error");
            }
            logger.error((mask & 1) != 0 ? null : throwable, message);
        }
    }
}
