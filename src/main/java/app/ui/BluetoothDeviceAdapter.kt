/*
 * Shows Bluetooth devices by name in a list or drop-down. Both getView and getDropDownView go
 * through getItemView, which inflates a new row from layoutResId on every call, ignores any
 * recycled view, and writes the device name into the row's text1.
 */
package app.ui

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * A null context throws NullPointerException here because of the !! operator.
 */
class BluetoothDeviceAdapter(context: Context?, private val layoutResId: Int) : ArrayAdapter<BluetoothDevice>(context!!, layoutResId) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private fun getItemView(i: Int, group: ViewGroup?): View {
        val view = this.inflater.inflate(this.layoutResId, group, false)
        val text1 = view.findViewById<TextView>(android.R.id.text1)
        // If the position holds no device, the row shows an empty string.
        if (getItem(i) != null) {
            text1.text = getItem(i)?.getName()
        } else {
            text1.text = ""
        }
        // setPadding takes pixel values, so the row height varies with screen density.
        text1.setPadding(8, 30, 8, 30)
        return view
    }

    override fun getDropDownView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        return getItemView(i, viewGroup)
    }

    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        return getItemView(i, parent)
    }
}
