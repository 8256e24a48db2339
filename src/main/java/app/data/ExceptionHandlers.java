/*
 * Creates a coroutine exception handler that sends each exception it receives to the given logger.
 */
package app.data;

import app.Logger;

import kotlinx.coroutines.CoroutineExceptionHandler;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;

public final class ExceptionHandlers {
    public static final CoroutineExceptionHandler createExceptionHandler(Logger logger) {
        Intrinsics.checkParameterIsNotNull(logger, "logger");
        // Logs every uncaught coroutine exception instead of rethrowing it
        final class LoggingExceptionHandler extends kotlin.coroutines.AbstractCoroutineContextElement implements CoroutineExceptionHandler {
            /**
             * The element is registered under CoroutineExceptionHandler.Key, so a coroutine
             * context finds it when it looks up its exception handler.
             */
            public LoggingExceptionHandler(CoroutineContext.Key<?> key) {
                super(key);
            }

            @Override
            public void handleException(CoroutineContext context, Throwable exception) {
                Intrinsics.checkParameterIsNotNull(context, "context");
                Intrinsics.checkParameterIsNotNull(exception, "exception");
                // The message carries only the exception's toString, which is its class and
                // message, without the stack trace.
                logger.log("Caught coroutine exception " + exception);
            }
        }
        return new LoggingExceptionHandler(CoroutineExceptionHandler.Key);
    }
}
