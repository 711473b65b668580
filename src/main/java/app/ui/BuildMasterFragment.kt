/*
 * Shows the master-building modes as a list and reports the chosen mode to the host activity.
 * onAttach requires the context to implement OnFragmentInteractionListener and keeps it until
 * onDetach. onCreateView sets up the list's layout manager and divider, and onActivityCreated
 * fills the list with a MapItemAdapter built from the mode labels. View lookups use an id-to-view
 * cache that onDestroyView clears.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import corp.logistics.matrixmobilescan.Support.R

import app.scanner.LineDividerDecoration

class BuildMasterFragment : Fragment() {

    private var listener: OnFragmentInteractionListener? = null
    val viewCache = mutableMapOf<Int, View>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that is not a listener throws at once, and onAttach runs before
        // onActivityCreated, so listener!! there finds it set.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Build the options from the Mode enum
        val options = hashMapOf(
            Pair(Mode.Create, "(1) Create Master"),
            Pair(Mode.Break, "(2) Break Master"),
            Pair(Mode.Add, "(3) Add Packages to Master"),
            Pair(Mode.Remove, "(4) Remove Packages from Master"),
            Pair(Mode.Combine, "(5) Combine Masters"),
            Pair(Mode.Review, "(6) Review Master")
        ).toList().sortedBy { it.second }.toMap()
        (findCachedView(R.id.lstMode) as RecyclerView).adapter = MapItemAdapter(options, listener!!)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_build_master_mode, container, false)

        // Set the layout manager and divider
        with(view.findViewById<RecyclerView>(R.id.lstMode)) {
            layoutManager = LinearLayoutManager(activity)
            // activity!! assumes the fragment is attached when its view is created.
            addItemDecoration(LineDividerDecoration(activity!!))
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    fun clearViewCache()
    {
        viewCache.clear()
    }

    /**
     * Only non-null lookups are cached, so a call made before the view exists returns null and
     * tries again next time.
     */
    fun findCachedView(id: Int) : View? {
        var view = viewCache[id]
        if(view == null) {
            view = this.view?.findViewById<View>(id)
            if(view != null)
            {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * The declaration order differs from the numbered labels, so the list order comes only from
     * the label sort in onActivityCreated.
     */
    enum class Mode {
        Create,
        Break,
        Remove,
        Combine,
        Review,
        Add
    }

    interface OnFragmentInteractionListener {
        fun onModeSelected(mode: Mode)
    }

    companion object {
        fun create(): BuildMasterFragment {
            return BuildMasterFragment()
        }
    }

}
