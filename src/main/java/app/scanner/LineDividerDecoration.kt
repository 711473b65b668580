/*
 * Draws a divider drawable just below each child row of a recycler view, inset by the recycler's
 * left and right padding and as tall as the drawable's intrinsic height. For the adapter's last
 * item it also enlarges the recycler's bottom padding so the final line has room.
 */
package app.scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import corp.logistics.matrixmobilescan.Support.R

/**
 * Draws the line divider drawable under each recycler view row.
 */
class LineDividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Loaded once per decoration and its bounds are reset for every row before drawing.
     */
    private val divider: Drawable = ContextCompat.getDrawable(context, R.drawable.line_divider)!!

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val dim = 0..parent.childCount
        for (i in dim) {
            // For an index with no child, getChildAt returns null and the row is skipped.
            val child = parent.getChildAt(i) ?: continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            val lineTop = child.bottom + params.bottomMargin
            val lineBottom = lineTop + divider.intrinsicHeight
            divider.setBounds(left, lineTop, right, lineBottom)
            val pos = parent.getChildAdapterPosition(child)
            if (pos == parent.adapter!!.itemCount - 1) {
                //add padding to the end
                val bottom = parent.bottom
                // With lineBottom 1010 and a parent bottom of 1000, the bottom padding becomes 10.
                if (bottom < lineBottom) {
                    parent.setPadding(
                        parent.paddingLeft,
                        parent.paddingTop,
                        parent.paddingRight,
                        lineBottom - parent.bottom
                    )
                }
            }
            divider.draw(c)
        }
    }
}
