package androidx.room

import java.util.concurrent.Callable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Helper class to support coroutines in [RoomDatabase].
 */
class CoroutinesRoom {
    companion object {

        /**
         * Executes the specified [Callable] on a database context. The calling coroutine
         * will be suspended until the callable completes successfully or fails due to an
         * exception.
         *
         * @param db         The database to execute the callable against.
         * @param inTransaction `true` to use the transaction executor, otherwise the query
         *                      executor is used.
         * @param callable   The callable to execute.
         */
        @JvmStatic
        suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R {
            // If we're in a transaction, run in the same context
            if (db.isOpen() && db.inTransaction()) {
                // The caller already holds an open transaction, so the callable runs directly on
                // the current thread instead of switching away from it.
                return callable.call()
            }
            // Transactions run on the database's transaction executor, other work on its query
            // executor.
            val ctxt = if (inTransaction) {
                    db.transactionExecutor.asCoroutineDispatcher()
                } else {
                    db.queryExecutor.asCoroutineDispatcher()
                }
            // Suspends until the callable returns. An exception it throws propagates to the
            // caller.
            return withContext(ctxt) {
                callable.call()
            }
        }
    }
}
