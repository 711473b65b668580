/*
 * Starts coroutines through their context's interceptor in cancellable mode and turns any
 * exception thrown while starting into a failure resumed on a continuation instead of letting it
 * reach the caller; startCancellable sends it to the separate fatalCompletion, startWithReceiver
 * to the coroutine's own completion.
 */
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

internal object CoroutineStarter {

    @JvmStatic
    fun startCancellable(
        completion: Continuation<Unit>,
        fatalCompletion: Continuation<*>
    ) {
        try {
            completion.intercepted().resumeCancellableWith(Result.success(Unit))
        } catch (e: Throwable) {
            fatalCompletion.resumeWith(Result.failure(e))
        }
    }

    @JvmStatic
    fun <R, T> startWithReceiver(
        block: suspend R.() -> T,
        receiver: R,
        completion: Continuation<T>,
        onCancellation: ((cause: Throwable) -> Unit)? = null
    ) {
        try {
            // The coroutine is only created here, and no code in block runs until the intercepted
            // resume below is dispatched.
            val coroutinewithreceiver =
                block.createCoroutineUnintercepted(receiver, completion)
            coroutinewithreceiver.intercepted()
                .resumeCancellableWith(Result.success(Unit), onCancellation)
        } catch (e: Throwable) {
            completion.resumeWith(Result.failure(e))
        }
    }
}
