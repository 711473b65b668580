/*
 * Shows a full-screen dialog where the user picks a discrepancy status code and an optional
 * comment for one cross-dock package, then builds a goods-condition record from them. The package
 * travels in the fragment arguments, so a recreated dialog gets it back in onCreate. onViewCreated
 * fills the spinner with a placeholder at position 0 followed by the configured codes, and wires
 * the toolbar menu to onMenuItemClick. That method checks the selection and hands the record to
 * the listener, which is taken from the context in onAttach and cleared in onDetach.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import app.scanner.MatrixApplication
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.MBLDiscrepancyStatusCode
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.Support.R

class AddGoodsConditionDialog(private var pkg: MBLXDockPkg) : DialogFragment() {
    // The system rebuilds the dialog through a no-argument constructor; onCreate then takes pkg
    // back from the arguments.
    constructor() : this(MBLXDockPkg())

    /**
     * Runs for both constructors, so the empty package from the no-argument constructor is stored
     * too; on recreation the fragment manager sets the saved arguments after construction, and
     * onCreate reads whichever bundle is current.
     */
    init {
        arguments = Bundle().apply { putSerializable("pkg", pkg) }
    }

    /**
     * Set in onAttach and nulled in onDetach, so a save after detach reaches no one.
     */
    private var listener: ConditionListener? = null
    /**
     * The cast throws if the application is not a BraroFenApplication.
     */
    private val app = MatrixApplication.getInstance() as BraroFenApplication

    /**
     * Called once per accepted save; the dialog does not dismiss itself afterwards, so closing it
     * is up to the receiver.
     */
    interface ConditionListener {
        fun onConditionSaved(dialog: DialogFragment, pkg: MBLXDockPkg, gc: MBLPackageGC)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pkg = requireArguments().getSerializable("pkg") as MBLXDockPkg
        // setStyle only takes effect before the dialog is built, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dlg_add_goods_condition, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.setNavigationOnClickListener { v ->
            dismiss()
        }

        val toolbarTitle = view.findViewById<Toolbar>(R.id.toolbar)
        toolbarTitle?.title = "Add Goods Condition"
        view.findViewById<Toolbar>(R.id.toolbar)?.inflateMenu(R.menu.menu_close_load)

        // The placeholder must stay at position 0, because onMenuItemClick treats position 0 as
        // "nothing chosen".
        val codeAdapter = DiscrepancyStatusAdapter(context, android.R.layout.simple_spinner_item)
        val select = MBLDiscrepancyStatusCode()
        select.DESCRIPTION = "- Not Selected -"
        codeAdapter.add(select)

        // When the code list is null, only the placeholder is shown and no save can pass the
        // check.
        app.configData.CrossdockResponse.DiscrepancyStatusCodes?.forEach { codeAdapter.add(it) }

        val spnCode = view.findViewById<Spinner>(R.id.spnCode)
        codeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnCode?.adapter = codeAdapter

        val txtComment = view.findViewById<TextView>(R.id.txtComment)
        val errCode = view.findViewById<TextView>(R.id.lblCodeError)

        view.findViewById<Toolbar>(R.id.toolbar)?.setOnMenuItemClickListener { item ->
            onMenuItemClick(spnCode, errCode, txtComment, item)
        }
    }

    /**
     * Ignores which menu item was tapped. Position 0 shows the error and returns false, and a
     * positive position builds and sends the record. A position of -1 passes neither check and
     * returns true with nothing sent.
     */
    private fun onMenuItemClick(spnCode: Spinner, errCode: TextView, txtComment: TextView, item: MenuItem): Boolean {
        if (spnCode.selectedItemPosition == 0){
            errCode.visibility = View.VISIBLE
            errCode.text = "Please select code"
            return false
        }

        if (spnCode.selectedItemPosition > 0){
            val gc = MBLPackageGC()

            val comment = txtComment.text
            // The emptiness test is on the raw text, so a comment of "  " is stored as "" after
            // trim and COMMENTSIsNull stays false.
            if(comment != null && comment.isNotEmpty()){
                gc.COMMENTS = comment.trim().toString()
            }else{
                gc.COMMENTS = null
            }

            gc.COMMENTSIsNull = comment == null || comment.isEmpty()
            // The code's DESCRIPTION is stored as the status code, next to its numeric id.
            gc.DISCREPANCY_STATUS_CODE = (spnCode.selectedItem as MBLDiscrepancyStatusCode).DESCRIPTION
            gc.DISCREPANCY_STATUS_CODE_ID = (spnCode.selectedItem as MBLDiscrepancyStatusCode).DISCREPANCY_STATUS_CODE_ID
            gc.EM_SHIPMENT_PACKAGE_ID = pkg.EM_SHIPMENT_PACKAGE_ID
            gc.EM_SHIPMENT_ID = pkg.EM_SHIPMENT_ID
            // Every record from this dialog has type "Goods" and a quantity of 1.
            gc.DISCREPANCY_TYPE_CODE = "Goods"
            gc.DISCREPANCY_QUANTITY = 1
            gc.DISCREPANCY_QUANTITYIsNull = false
            gc.IS_MINE = true

            listener?.onConditionSaved(this, pkg, gc)
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart because the dialog window exists by then; the window!! calls throw if it
        // does not.
        val dialog = getDialog()
        if (dialog != null) {
            val width: Int = ViewGroup.LayoutParams.MATCH_PARENT
            val height: Int = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.setLayout(width, height)
            dialog.window!!.setWindowAnimations(R.style.Slide)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException when the attached context does not implement
        // ConditionListener.
        listener = context as ConditionListener
    }
}
