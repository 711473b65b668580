/*
 * Shows the packages held by the activity-scoped PackageListViewModel in a RecyclerView, with a
 * count label, pull-to-refresh and two decision buttons whose captions depend on a DisplayType
 * passed in the arguments bundle. newInstance stores the type, onCreate reads it back and starts
 * observing the view model, and onCreateView sets up the buttons for that type. Each data change,
 * and the activity's creation, runs refreshList, which builds a fresh adapter and wires the
 * buttons to the list just shown. Refresh requests and review decisions go to the host activity,
 * which must implement OnPkgFragmentInteractionListener.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.scanner.LineDividerDecoration
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.Support.R
import kotlinx.android.synthetic.main.fragment_pkgreview_list.*
import kotlinx.android.synthetic.main.fragment_pkgreview_list.view.*
import java.util.Comparator

class PkgReviewFragment : Fragment() {
    // Activities containing this fragment must implement its callbacks.
    private var listener: OnPkgFragmentInteractionListener? = null

    enum class DisplayType {
        Review,
        Break,
        FacilityReview,
        BlindReview
    }

    private lateinit var displayType: DisplayType

    private lateinit var viewModel: PackageListViewModel

    @SuppressLint("SetTextI18n")
    private fun refreshList() {
        // FacilityReview rows are sorted into a new ArrayList, so the view model's list keeps its
        // order; if the LiveData holds null, the adapter and count are left unchanged.
        var pkgs = viewModel.packages.value
        if (displayType == DisplayType.FacilityReview)
            pkgs = pkgs?.sortedWith(MasterLabelComparator())?.let { ArrayList(it) }
        if (pkgs != null) {
            recyclerView.adapter = PkgListAdapter(pkgs, displayType)
            recyclerView.addItemDecoration(LineDividerDecoration(requireActivity()))
            lblCount.text = "Count: ${pkgs.size}"
        }
        // Both buttons hand over the same list shown on screen, which may be null; btnNo sends
        // true and btnYes sends false as performReview.
        btnNo.setOnClickListener { listener?.onReviewDecision(true, pkgs) }
        btnYes.setOnClickListener { listener?.onReviewDecision(false, pkgs) }
    }

    class MasterLabelComparator : Comparator<MBLXDockPkg?> {
        override fun compare(o1: MBLXDockPkg?, o2: MBLXDockPkg?): Int {
            // Items must not be null; compareValues puts a null MASTER_LABEL first, so labels B,
            // null, A sort to null, A, B.
            return compareValues(o1!!.MASTER_LABEL, o2!!.MASTER_LABEL)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Setup pull-to-refresh
        swipeContainer.setOnRefreshListener { listener?.onRefreshRequested() }

        refreshList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnPkgFragmentInteractionListener) {
            listener = context
        } else {
            // Attaching to any host that lacks the listener throws, so listener is set whenever
            // the fragment is attached.
            throw RuntimeException("$context must implement OnPkgFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize args of this class
        arguments?.let {
            // If no arguments are set, displayType stays uninitialized and onCreateView throws
            // when it reads it; newInstance always supplies it.
            displayType = it.getSerializable("displayType") as DisplayType
        }

        // Register for viewModel data change events
        viewModel = ViewModelProvider(requireActivity()).get(PackageListViewModel::class.java)
        // Each new package list stops the refresh spinner and rebuilds the list.
        viewModel.packages.observe(this, Observer<ArrayList<MBLXDockPkg>> {
            swipeContainer.isRefreshing = false   // Kill spinner
            refreshList()
        })
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_pkgreview_list, container, false)
        with(rootView.recyclerView) {
            layoutManager = LinearLayoutManager(this@PkgReviewFragment.context)
        }
        // Flip button text value depending on type of data being displayed
        when (displayType) {
            DisplayType.Review -> {
                rootView.btnYes.setText("Print Label")
            }
            DisplayType.Break -> {

            }
            DisplayType.FacilityReview -> {
                rootView.btnYes.setText(android.R.string.ok)
                // INVISIBLE keeps the hidden button's space in the layout.
                rootView.btnNo.visibility = View.INVISIBLE
            }
            DisplayType.BlindReview -> {
                rootView.btnYes.setText("Verify")
            }
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that later clicks or refreshes reach no detached activity, since every use
        // goes through a safe call.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnPkgFragmentInteractionListener {
        fun onRefreshRequested()
        fun onReviewDecision(performReview: Boolean, pkgs: ArrayList<MBLXDockPkg>?)
    }

    companion object {
        fun newInstance(displayType: DisplayType): PkgReviewFragment {
            val fragment = PkgReviewFragment()
            fragment.arguments = Bundle().apply {
                putSerializable("displayType", displayType)
            }
            return fragment
        }
    }
}
