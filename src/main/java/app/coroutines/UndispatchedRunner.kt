/*
 * Runs a suspending block at once on the calling thread, without dispatching, with the completion
 * context's thread-local elements installed for the call and restored afterwards. A returned value
 * or a thrown exception is passed on to completion.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

object UndispatchedRunner {

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <R, T> runUndispatched(
        block: (R, Continuation<T>) -> Any?,
        receiver: R,
        completion: Continuation<T>
    ) {

        val probedCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)

            try {
                block(receiver, probedCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            probedCompletion.resumeWith(Result.failure(e))
            return
        }

        // COROUTINE_SUSPENDED means the block will resume probedCompletion later itself, so
        // resuming it here as well would complete it twice.
        if (result !== COROUTINE_SUSPENDED) {
            probedCompletion.resumeWith(Result.success(result as T))
        }
    }
}
