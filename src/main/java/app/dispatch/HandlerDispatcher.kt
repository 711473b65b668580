/*
 * Runs coroutine work by posting it to an Android Handler. Each instance holds an immediate
 * variant on the same handler, and the two compare equal because equality rests only on handler
 * identity.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.cancel

class HandlerDispatcher private constructor(
    private val handler: Handler,
    private val name: String?,
    private val isImmediate: Boolean
) : DispatcherBase() {

    constructor(handler: Handler, name: String? = null) : this(handler, name, false)

    /**
     * The plain dispatcher always posts. The immediate one posts only from a thread whose looper
     * differs from the handler's.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !isImmediate || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, runnable: Runnable) {
        // post fails when the looper is quitting. The job is then cancelled and the runnable
        // handed to Dispatchers.IO, so it still runs and can finish its cancellation.
        if (!handler.post(runnable)) {
            context.cancel(CancellationException("Handler for dispatcher '$this' was closed"))
            Dispatchers.IO.dispatch(context, runnable)
        }
    }

    override val immediate: HandlerDispatcher get() = immediateDispatcher

    override fun equals(other: Any?): Boolean =
        other is HandlerDispatcher && other.handler === handler

    override fun hashCode(): Int = System.identityHashCode(handler)

    @OptIn(InternalCoroutinesApi::class)
    override fun toString(): String = toStringInternalImpl()
        ?: (name ?: handler.toString()).let { if (isImmediate) "$it.immediate" else it }

    // An immediate dispatcher is its own immediate variant; otherwise one is created lazily once
    @Volatile
    private var _immediate: HandlerDispatcher? = if (isImmediate) this else null

    /**
     * Declared after _immediate because properties initialize in order. An immediate instance
     * reads itself here, while a plain one builds its immediate twin during construction.
     */
    private val immediateDispatcher = _immediate ?: HandlerDispatcher(
        handler,
        name,
        true
    ).also { _immediate = it }
}
