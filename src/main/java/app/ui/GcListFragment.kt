/*
 * Shows the goods conditions of one package, using an activity-scoped ScanViewModel. Each
 * gcPackageList emission rebuilds the local list, keeping only this package's entries, and creates
 * a new adapter. Each gcPackage emission removes that entry from the local list and refreshes the
 * count. Remove taps in the adapter do not change the list here; they are passed to the host
 * activity, which onAttach requires to implement OnGcRemoveListener. Both observers are registered
 * when the view is built and unregistered in onDestroyView.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.scanner.LineDividerDecoration
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.Support.R
import kotlinx.android.synthetic.main.fragment_gc_list.*
import kotlinx.android.synthetic.main.fragment_gc_list.view.*

class GcListFragment : Fragment(), GoodsConditionAdapter.GoodsConditionRemoveListener {

    companion object Factory {
        /**
         * onCreate reads these argument keys back, so the key strings must match there.
         */
        fun newInstance(pkg: MBLXDockPkg, readOnly: Boolean): GcListFragment {
            return GcListFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("pkg", pkg)
                    putBoolean("read_only", readOnly)
                }
            }
        }
    }

    private lateinit var pkg: MBLXDockPkg
    private lateinit var viewModel: ScanViewModel
    // The observers are kept as fields so onDestroyView can remove the same instances it
    // registered.
    private lateinit var gcListObserver: Observer<ArrayList<MBLPackageGC>>
    private lateinit var gcProcessObserver: Observer<MBLPackageGC>
    private var removeListener: OnGcRemoveListener? = null
    private var readOnly: Boolean = false
    private lateinit var gcList: ArrayList<MBLPackageGC>
    interface OnGcRemoveListener {
        fun onGcRemoved(gc: MBLPackageGC)
    }

    // Keeps only the goods conditions that belong to this package
    private fun setupGcList(view: View, list: ArrayList<MBLPackageGC>) {
        // For example, entries with package ids 5, 5 and 7 and a pkg id of 5 leave two entries,
        // and the count shows "Count: 2".
        gcList = ArrayList(list.filter { it.EM_SHIPMENT_PACKAGE_ID == pkg.EM_SHIPMENT_PACKAGE_ID })
        view.recyclerView.adapter = GoodsConditionAdapter(gcList, pkg, readOnly, this)
        view.countText.text = "Count: ${gcList.size}"
        // setupGcList runs on every list emission, so this check keeps the divider from being
        // added again each time.
        if (view.recyclerView.itemDecorationCount == 0) view.recyclerView.addItemDecoration(
            LineDividerDecoration(
                requireActivity()
            )
        )
    }

    private fun removeGc(view: View, gc: MBLPackageGC) {
        // gcList is lateinit, so nothing is removed until setupGcList has run.
        if (!::gcList.isInitialized) return
        // remove matches by equals. If gc is not in the list, nothing changes and the count stays
        // the same.
        gcList.remove(gc)
        view.recyclerView.adapter?.notifyDataSetChanged()
        view.countText.text = "Count: ${gcList.size}"
    }

    private fun showGcConditionDialog(view: View) {
        val list = (recyclerView.adapter as GoodsConditionAdapter).items
        (GoodsConditionDialog(list, pkg)).show(requireActivity().supportFragmentManager, "Goods Condition")
    }

    private fun navigateToGcList(view: View) {
        // Pops the back stack down to the entry named "GCList", and removes that entry as well.
        requireActivity().supportFragmentManager.popBackStack("GCList", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    // The local list changes only when the view model later emits gcPackage or a new list.
    override fun onRemove(gc: MBLPackageGC) {
        removeListener?.onGcRemoved(gc)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is GcListFragment.OnGcRemoveListener) {
            removeListener = context
        } else {
            throw RuntimeException("$context must implement OnGCFragmentRemoveListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pkg = it.getSerializable("pkg") as MBLXDockPkg
            readOnly = it.getBoolean("read_only")
        }
        // Scoping the view model to the activity shares its LiveData with the host and with other
        // fragments of that activity.
        viewModel =
            ViewModelProvider(requireActivity()).get(ScanViewModel::class.java)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
            R.layout.fragment_gc_list,
            container,
            false
        ).apply {
            gcProcessObserver = Observer { removeGc(this, it) }
            gcListObserver = Observer { setupGcList(this, it) }

            // The activity is the lifecycle owner, so these observers outlive the view and must be
            // removed in onDestroyView. A value the LiveData already holds can arrive right away.
            // Because gcPackage is registered first, removeGc may run before gcList exists.
            viewModel.gcPackage.observe(requireActivity(), gcProcessObserver)
            viewModel.gcPackageList.observe(requireActivity(), gcListObserver)

            // INVISIBLE hides the button but keeps its space in the layout.
            if (readOnly) gcConditionButton.visibility = View.INVISIBLE
            else gcConditionButton.visibility = View.VISIBLE

            gcConditionButton.setOnClickListener { showGcConditionDialog(it) }

            // This is set when the view is built; setupGcList and removeGc update it.
            countText.text =  "Count: ${recyclerView.adapter?.getItemCount() ?: 0}"

            gcListButton.setOnClickListener { navigateToGcList(it) }
        }
    }

    override fun onDestroyView() {
        // If these calls were skipped, the observers would keep firing against a destroyed view
        // for the rest of the activity's life.
        viewModel.gcPackageList.removeObserver(gcListObserver)
        viewModel.gcPackage.removeObserver(gcProcessObserver)
        super.onDestroyView()
    }
}
