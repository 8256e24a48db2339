package androidx.room

import java.util.concurrent.Callable
import kotlin.coroutines.coroutineContext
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
         * @param inTransaction `true` to use the transaction context, otherwise the query
         *                      context is used, unless the current coroutine already carries
         *                      a transaction dispatcher.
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
            // A TransactionElement in the context means the caller is inside a transaction scope.
            // Its dispatcher is reused so the work stays on that transaction's thread, whatever
            // inTransaction says.
            val ctxt = coroutineContext[TransactionElement]?.transactionDispatcher()
                ?: if (inTransaction) {
                    RoomContexts.createTransactionContext(db)
                } else {
                    RoomContexts.createQueryContext(db)
                }
            // Suspends until the callable returns. An exception it throws propagates to the
            // caller.
            return withContext(ctxt) {
                callable.call()
            }
        }
    }
}
