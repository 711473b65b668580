/*
 * Sealed root for this package's main-thread coroutine dispatchers, such as HandlerDispatcher.
 */
package app.dispatch

import kotlinx.coroutines.MainCoroutineDispatcher

sealed class DispatcherBase : MainCoroutineDispatcher()
