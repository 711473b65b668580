/*
 * Shows a list of strings in a RecyclerView, one bold row per string, and reports taps back by
 * position. onCreateViewHolder inflates the row, and the holder looks up its label once.
 * onBindViewHolder then fills that label and, when a listener was given, wires the row click.
 */
package app.simplelist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import corp.logistics.matrixmobilescan.Support.R

class SimpleAdapter2(private val values: List<String>, private val listener: OnItemClickListener?) : RecyclerView.Adapter<SimpleAdapter2.SimpleViewHolder>()
{
    override fun getItemCount(): Int {
        return values.size
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        holder.label.text = values[position]

        // With a null listener, rows get no click handler at all.
        if (listener != null) {
            holder.view.setOnClickListener { listener.onItemClick(position) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val listItem = LayoutInflater.from(parent.context).inflate(R.layout.list_item_simple_bold, parent, false)
        return SimpleViewHolder(listItem)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    inner class SimpleViewHolder
        (listItem: View) : RecyclerView.ViewHolder(listItem)
    {
        val view: View
        val label: TextView

        init {
            view = listItem
            // The cast assumes that lblMain in the row layout is a TextView.
            label = listItem.findViewById<View>(R.id.lblMain) as TextView
        }
    }
}
