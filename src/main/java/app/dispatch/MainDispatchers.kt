/*
 * Supplies the main-thread dispatcher, built on an asynchronous Handler for the main looper, or
 * null when building it throws.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper

val Main: DispatcherBase? = runCatching {
    HandlerDispatcher(Looper.getMainLooper().asHandler(async = true))
}.getOrNull()

@Suppress("DEPRECATION")
fun Looper.asHandler(async: Boolean): Handler {
    // Async handlers are not held back by synchronization barriers. API 28 and later call
    // Handler.createAsync, and API 16 to 27 use the hidden constructor. A missing constructor
    // falls back to a plain Handler, as do async false and older versions.
    if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, this) as Handler
        } else {
            // The async constructor is hidden, so it is reached through reflection
            try {
                val ctor = Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                ctor.newInstance(this, null, true)
            } catch (e: NoSuchMethodException) {

                Handler(this)
            }
        }
    }
    return Handler(this)
}
