package app.data;

import app.Logger;

import kotlinx.coroutines.CoroutineExceptionHandler;

import o.b0.g;
import o.e0.d.q_2;

public final class ExceptionHandlers {
    /**
     * Each call returns a new handler that captures the logger. Only the exception's string form
     * is logged, not its stack trace.
     */
    public static final CoroutineExceptionHandler createExceptionHandler(Logger logger) {
        q_2.f(logger, "logger");
        // Logs every uncaught coroutine exception instead of rethrowing it
        final class LoggingExceptionHandler extends o.b0.a implements CoroutineExceptionHandler {
            public LoggingExceptionHandler(g.c key) {
                super(key);
            }

            @Override
            public void handleException(g context, Throwable exception) {
                q_2.f(context, "context");
                q_2.f(exception, "exception");
                logger.log("Caught coroutine exception " + exception);
            }
        }
        // Registering under CoroutineExceptionHandler.Key is what lets a coroutine context find
        // this handler.
        return new LoggingExceptionHandler(CoroutineExceptionHandler.Key);
    }
}
