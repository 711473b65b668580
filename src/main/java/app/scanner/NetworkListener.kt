/*
 * Callback contract through which the network fragment's task reports integer state codes, signals
 * completion and delivers result or error text, and asks the host for current connectivity;
 * NetworkStates exposes the codes passed to updateStatus.
 */
package app.scanner

import android.net.NetworkInfo

/**
 * Callback through which the fragment reports network state and results to its FragmentActivity
 */
interface NetworkListener {
    fun getNetworkInfo(): NetworkInfo?
    fun updateStatus(state : Int, progress : Int)
    fun finishLoading()
    fun onNetworkResult(result : String)

    interface NetworkStates {
        companion object {
            private const val connecting = 0
            private const val connected = 1
            private const val reading = 2
            private const val finished = 3
            private const val failed = -1

            val Connecting: Int
                get() = connecting

            val Connected: Int
                get() = connected

            val Failed: Int
                get() = failed

        }
    }
}
