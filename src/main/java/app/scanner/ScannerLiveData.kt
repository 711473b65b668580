/*
 * Turns hardware barcode scans into LiveData string values while the data has active observers. On
 * Datalogic devices it registers a read listener with the vendor BarcodeManager; on other devices
 * it registers a DataWedgeReceiver with an intent filter chosen by manufacturer, plus a Bluetooth
 * scan action when a device is known. Both paths publish through postValue, so callbacks may
 * arrive on any thread. onInactive undoes whichever registration onActive made.
 */
package app.scanner

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import com.datalogic.decode.BarcodeManager
import com.datalogic.decode.DecodeException
import com.datalogic.decode.ReadListener

class ScannerLiveData(
    private var context: Context,
    private val device: BluetoothDevice?
) : LiveData<String>() {

    private var receiver: DataWedgeReceiver? = null
    private var manager: BarcodeManager? = null

    companion object

    /**
     * Forwards text extracted by DataWedgeReceiver unchanged.
     */
    private val listener = object : DataWedgeReceiver.DataListener {
        override fun onDataReceived(data: String) {
            postValue(data)
        }
    }

    private val readListener = ReadListener { decodeResult ->
        Log.d("ScannerLiveData", "Datalogic value: ${decodeResult?.text}")
        val lineEnd = "\n"
        var result = decodeResult?.text!!
        // Strips a single trailing newline, so "12345\n" is posted as "12345"; other whitespace is
        // kept.
        if (result.endsWith(lineEnd)) {
            result = result.substring(0, result.length - lineEnd.length)
        }
        postValue(result)
    }

    override fun onActive() {
        Log.d("ScannerLiveData", "Active")
        val manufacturer = Build.MANUFACTURER
        // Datalogic needs an exact manufacturer match, while the other vendors below are matched
        // by substring.
        if (manufacturer == "Datalogic") {
            try {
                // The null check stops a second BarcodeManager and duplicate read listener;
                // onInactive resets manager to null, so each activation builds a fresh one.
                if (manager == null) {
                    manager = BarcodeManager()
                    manager?.addReadListener(readListener)
                    Log.d("ScannerLiveData", "Using Datalogic")
                }
            } catch (de: DecodeException) {
                de.printStackTrace()
            }
        }
        else {
            receiver = DataWedgeReceiver()
            // register for receiving broadcasts from DataWedge
            var filter =
                when {
                    manufacturer.contains("Zebra Technologies") ||
                            manufacturer.contains("Motorola Solutions") ||
                            manufacturer.contains("GIGABYTE")
                    -> {
                        IntentFilter("com.sysmbol.emdk.RECVRBI").also {
                            it.addCategory(Intent.CATEGORY_DEFAULT)
                            it.addAction("corp.logistics.scan")
                        }
                    }
                    // For alps devices a trigger broadcast is sent first, then the result action
                    // is listened for.
                    manufacturer.contains("alps") -> {
                        Log.d("ScannerLiveData", "Sending alps scan message")
                        val intent = Intent("nlscan.action.SCANNER_TRIG").also {
                            it.putExtra("SCAN_TIMEOUT", 6)
                            it.putExtra("SCAN_TYPE ", 1)
                        }
                        context.sendBroadcast(intent)
                        IntentFilter("nlscan.action.SCANNER_RESULT")
                    }
                    else -> null
                }

            // The Bluetooth scan action is added when either this instance or the application
            // holds a device, creating a filter if no manufacturer matched.
            if (device != null || MatrixApplication.getInstance()?.bluetoothDevice != null) {
                if (filter == null) {
                    filter = IntentFilter("matrix.bluetooth.scan")
                } else {
                    filter.addAction("matrix.bluetooth.scan")
                }
            }
            receiver?.setListener(listener)
            // Register the broadcast receiver with the intent filter object
            if (filter != null) {
                context.registerReceiver(receiver, filter)
            } else {
                // With no filter the receiver is never registered, so it is dropped and onInactive
                // does not try to unregister it.
                receiver = null
            }
        }
    }

    override fun onInactive() {
        if (receiver != null) {
            context.unregisterReceiver(receiver)
        }
        if (manager != null) {
            manager?.removeReadListener(readListener)
        }
        // The manager is released and cleared so the next onActive starts over.
        manager?.release()
        manager = null
        Log.d("ScannerLiveData", "Inactive")
    }
}
