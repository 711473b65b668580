package app.dispatch

import r7.h1_2

/**
 * Sealed, so every subclass, such as HandlerDispatcher, must be declared in this package and
 * module.
 */
sealed class DispatcherBase : h1_2()
