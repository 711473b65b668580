/*
 * Shows a fixed list of scan messages in a RecyclerView, one row per item with the message text
 * and its time. Each row inflates list_item_message, and the holder looks up its two labels once
 * when it is created. Error messages get a red row with white text.
 */
package app.brarofen

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import corp.logistics.matrixmobilescan.Support.R
import java.util.Locale

class ScanMessageAdapter(private val items: List<ScanMessage>) : RecyclerView.Adapter<ScanMessageAdapter.ScanMessageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanMessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_message,
            parent, false
        )
        return ScanMessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScanMessageViewHolder, position: Int) {

        holder.message = items[position]
        holder.messageView.text = items[position].message
        // A new formatter is made on each bind. Locale.US keeps the 24-hour time, such as
        // 14:05:09, in ASCII digits whatever the device locale.
        holder.eventDateView.text = java.text.SimpleDateFormat("HH:mm:ss", Locale.US)
            .format(items[position].eventDate)

        // Both branches set the colors because holders are reused; without the else, a recycled
        // row that once showed an error would stay red.
        if (holder.message!!.isError) {
            holder.messageView.setBackgroundColor(Color.RED)
            holder.messageView.setTextColor(Color.WHITE)
        } else {
            holder.messageView.setBackgroundColor(Color.TRANSPARENT)
            holder.messageView.setTextColor(Color.BLACK)
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ScanMessageViewHolder(mView: View) :
        RecyclerView.ViewHolder(mView) {
        val messageView: TextView
        val eventDateView: TextView
        var message: ScanMessage? = null

        init {
            messageView = mView.findViewById<View>(R.id.lblMessage) as TextView
            eventDateView = mView.findViewById<View>(R.id.lblEventDate) as TextView
        }
    }
}
