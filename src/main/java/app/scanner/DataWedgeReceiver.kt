package app.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * Global BroadcastReceiver class to handle scan events.
 * For each type of scanner, the data comes as an intent extra inside a bundle; this class filters out
 * the data to only contain relevant text.
 */
class DataWedgeReceiver: BroadcastReceiver() {

    private var listener: DataListener? = null

    interface DataListener {
        fun onDataReceived(data: String)
    }

    fun setListener(listener: DataListener) {
        this.listener = listener
    }

    /**
     * These extras are the default intent extras that each scanner broadcasts.
     */
    private val ZEBRA_DATA_STRING_TAG = "com.motorolasolutions.emdk.datawedge.data_string"
    private val ZEBRA_V2_DATA_STRING_TAG = "com.symbol.datawedge.data_string"
    private val NEWLAND_DATA_STRING = "SCAN_BARCODE1"
    private val BLUETOOTH = "matrix.bluetooth.scan.data"

    override fun onReceive(context: Context?, intent: Intent?) {
        var bundle: Bundle = intent?.extras!!
        for (key in bundle.keySet()) {
            Log.v("DataWedgeValues", "$key")
        }
        val result = when {
            intent.hasExtra(ZEBRA_DATA_STRING_TAG) -> intent.getStringExtra(ZEBRA_DATA_STRING_TAG)!!
            intent.hasExtra(ZEBRA_V2_DATA_STRING_TAG) -> intent.getStringExtra(ZEBRA_V2_DATA_STRING_TAG)!!
            intent.hasExtra(NEWLAND_DATA_STRING) -> intent.getStringExtra(NEWLAND_DATA_STRING)!!
            intent.hasExtra(BLUETOOTH) -> intent.getStringExtra(BLUETOOTH)!!
            else -> ""
        }
        Log.d("receiver", "data found: $result")
        listener?.onDataReceived(result)
    }

}
