package app.ui

import androidx.fragment.app.Fragment

/**
 * Barcode entry screen of the crossdock screens. Its host implements [BarcodeEntryListener];
 * only the listener is used, no screen shows this fragment.
 */
class BarcodeEntryFragment : Fragment() {
    interface BarcodeEntryListener {
        fun onBarcodeSubmitted(data: String)
        fun onInputCleared()
        fun onCloseRequested()
        fun cancelTask()
    }
}
