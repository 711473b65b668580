/*
 * Shows a full-screen dialog where the user enters the trip's reference numbers before closing the
 * load, and hands them to the hosting activity. There is one text field per qualifier type taken
 * from the arguments. create packs the qualifier array and the required-type map into the
 * arguments. onCreate reads them back before onCreateView builds the list through RefTypeAdapter.
 * A toolbar menu click runs validateAndCollectRefs, which reads each row's text and its required
 * tag, and calls the listener only if no required field is empty.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import corp.logistics.matrix.domainobjects.MBLTripReference
import corp.logistics.matrix.domainobjects.ReferenceNumberQualifier
import corp.logistics.matrixmobilescan.Support.R

class CloseLoadDialog : DialogFragment() {

    /**
     * Implemented by the host activity; it receives the clicked menu item, this dialog and the
     * references gathered by the validation that just passed.
     */
    interface CloseLoadListener {
        fun saveTripReferences(item: MenuItem, dialog: DialogFragment, refs: ArrayList<MBLTripReference>)
    }

    /**
     * Assigned only inside validateAndCollectRefs, which builds a new list on each pass, so it is
     * read only after that call.
     */
    private lateinit var tripRefs: ArrayList<MBLTripReference>
    private var listener: CloseLoadListener? = null
    private var toolbar: Toolbar? = null

    /**
     * Set in onCreate from the arguments; the row count comes from requiredRefMap's size, while
     * row content comes from refList by position, as in RefTypeAdapter.
     */
    private lateinit var refList: Array<ReferenceNumberQualifier>
    private lateinit var requiredRefMap: Map<Int, Boolean>
    private lateinit var viewModel: ScanViewModel

    /**
     * Walks every list row, marks empty required fields with an error and rebuilds tripRefs from
     * the filled fields; returns true only when no required field was empty. Example: with row 0
     * required and blank and row 1 optional holding "123", row 0 gets an error, row 1 is also
     * skipped because hasError is already set, and the result is false.
     */
    private fun validateAndCollectRefs(): Boolean {

        tripRefs = ArrayList()
        var hasError = false

        for (listPosition in 0 until requiredRefMap.size) {
            val refRV = requireView().findViewById<RecyclerView>(R.id.rcyRefTypes)
            val txtRefType =
                refRV.findViewHolderForAdapterPosition(listPosition)!!.itemView.findViewById<TextInputEditText>(
                    R.id.txtRefType
                )

            val refLayout =
                refRV.findViewHolderForAdapterPosition(listPosition)!!.itemView.findViewById<TextInputLayout>(
                    R.id.txtLayoutRefType
                )

            // If required and no text entered catch it and don't log the reference
            val required = refLayout.tag
            // The tag is true only when RefTypeAdapter bound the row as required; whitespace-only
            // text counts as missing here, though it passes the later emptiness check.
            if ((required != null && required == true) && (txtRefType.text == null || txtRefType.text!!.isEmpty() || txtRefType.text!!.isBlank())) {
                txtRefType.error = "Reference Required"
                hasError = true
                continue
            }

            // Don't log the reference if there is no contents in the textbox
            if (hasError || txtRefType.text == null || txtRefType.text!!.isEmpty()) continue

            // Save the reference
            val mblTripReference = MBLTripReference()
            mblTripReference.REFERENCE_NUMBER = txtRefType.text.toString()
            // The type id is found by matching the field's hint against each qualifier's
            // DESCRIPTION, so qualifiers sharing a description resolve to the first match.
            mblTripReference.REFERENCE_TYPE_ID = refList.firstOrNull { it.DESCRIPTION == refLayout.hint }!!.TYPE_ID
            tripRefs.add(mblTripReference)
        }

        return !hasError
    }

    companion object {
        /**
         * Both collections travel as Serializable values in the arguments Bundle, so onCreate can
         * read them when the fragment is recreated too.
         */
        fun create(refList: Array<ReferenceNumberQualifier>, reqRefs: HashMap<Int, Boolean>): CloseLoadDialog {
            val dialog = CloseLoadDialog()
            val args = Bundle()
            args.putSerializable("referenceList", refList)
            args.putSerializable("requiredRefs", reqRefs)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Stretches the window to fill the screen; done in onStart because the dialog's window
            // exists by then.
            dialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
            dialog.window!!.setWindowAnimations(R.style.Slide)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar?.setNavigationOnClickListener {
            dismiss()
        }

        toolbar?.title = "Close Load"
        toolbar?.inflateMenu(R.menu.menu_close_load)
        // Returning true consumes the click only when validation passed; on failure the field
        // errors stay visible and the listener is not called.
        toolbar?.setOnMenuItemClickListener { item ->
            if (validateAndCollectRefs()) {
                listener?.saveTripReferences(item, this, tripRefs)
                true
            } else {
                false
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host context must implement the listener; otherwise attaching fails with
        // ClassCastException.
        if (context is CloseLoadListener) {
            listener = context
        } else {
            throw ClassCastException("$context must implement CloseLoadDialogListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog)

        arguments?.apply {
            refList = getSerializable("referenceList") as Array<ReferenceNumberQualifier>
            requiredRefMap = getSerializable("requiredRefs") as Map<Int, Boolean>
        }

        // Scoped to the activity, so the package list read in onCreateView is the activity's
        // shared one.
        viewModel = ViewModelProvider(requireActivity()).get(ScanViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val v = inflater.inflate(R.layout.dlg_close_load, container, false)
        v.findViewById<RecyclerView>(R.id.rcyRefTypes).layoutManager = LinearLayoutManager(context)

        toolbar = v.findViewById(R.id.toolbar)

        // The hazmat section is shown only if the current package list holds at least one
        // hazardous package; this is checked once, when the view is created.
        val mblXDockPkgs = viewModel.xdockPackageList.value?.filter { it.HAZARDOUS_MATERIAL }

        v.findViewById<RecyclerView>(R.id.rcyRefTypes).adapter = RefTypeAdapter(refList, requiredRefMap)

        if (mblXDockPkgs != null && mblXDockPkgs.isNotEmpty())
            v.findViewById<LinearLayout>(R.id.layoutHazmat).visibility = View.VISIBLE

        return v
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the reference to the host once detached.
        listener = null
    }
}
