package app.network

import android.net.NetworkInfo

interface UpdateListener {

    /**
     * Returns the [NetworkInfo] object for the current Network.
     */
    fun getNetworkInfo(): NetworkInfo?

    /**
     * Gets triggered when the update check has an answer.
     *
     * @param updateAvailable Indicates whether the server's version differs from the installed one.
     */
    fun onUpdateChecked(updateAvailable: Boolean)

    /**
     * Reports progress as a current value and a maximum.
     */
    fun onProgress(progress: Int, max: Int)

    fun onError(statusCode: String)

    fun onReset()

    interface StateHolder {
        object LevelCode {
            private const val UNKNOWN = -1
            private const val NONE = 0
            private const val FIRST = 1
            private const val SECOND = 2
            private const val THIRD = 3
            private const val FOURTH = 4
            private const val FIFTH = 5

            /**
             * Only these four levels are readable outside the object; the other constants stay
             * private to LevelCode.
             */
            val first get() = FIRST
            val fourth get() = FOURTH
            val fifth get() = FIFTH
            val none get() = NONE
        }

        companion object {
            /**
             * This is the LevelCode singleton itself, so HOLDER.first and LevelCode.first return
             * the same value.
             */
            val HOLDER: LevelCode = LevelCode
        }
    }
}
