/*
 * A full-screen dialog sets a Resolved or Not Resolved goods-condition status and an optional
 * comment on a list of packages, then reports the change to the hosting activity. The packages and
 * the related MBLXDockPkg travel through the fragment arguments: the init block stores them there
 * and onCreate reads them back, so the fields hold the real values after the system recreates the
 * dialog. onViewCreated builds a three-entry status spinner and a toolbar menu. Clicking that menu
 * validates the choice, changes every package in place and passes the same list to
 * OnStatusSelectedListener.
 */
package app.ui

import android.app.Dialog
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
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrixmobilescan.DomainObjects.GoodsConditionsStatusType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.Support.R

class GoodsConditionDialog(packages: ArrayList<MBLPackageGC>, pkg: MBLXDockPkg) : DialogFragment() {
    // The system rebuilds the dialog through a no-argument constructor; onCreate then takes both
    // back from the arguments.
    constructor() : this(ArrayList(), MBLXDockPkg())

    private var listener: OnStatusSelectedListener? = null
    private var pkg: MBLXDockPkg
    private var packages: ArrayList<MBLPackageGC>



    interface OnStatusSelectedListener{
        // Receives the clicked menu item, this dialog, the label package and the list whose
        // entries already carry the new status and comment. This dialog does not dismiss itself
        // after calling it.
        fun onGoodsConditionsUpdated(item: MenuItem, dialog: DialogFragment, label: MBLXDockPkg, packages: ArrayList<MBLPackageGC>)

    }

    init{
        this.packages = packages
        this.pkg = pkg
        // Both values go into the argument Bundle through putSerializable, so MBLXDockPkg and the
        // list contents must be Serializable.
        arguments = Bundle().apply { putSerializable("packages", packages); putSerializable("pkg", pkg) }
    }

    override fun onStart() {
        super.onStart()
        // There is nothing to size when the fragment is shown without a dialog. Otherwise the
        // window fills the screen in both directions and uses the Slide animation style.
        val dialog: Dialog = getDialog() ?: return
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setLayout(width, height)

        dialog.window!!.setWindowAnimations(R.style.Slide)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { v: View? -> dismiss() }
        requireView().findViewById<Toolbar>(R.id.toolbar)?.setTitle("GC Status")
        requireView().findViewById<Toolbar>(R.id.toolbar)?.inflateMenu(corp.logistics.matrixmobilescan.Support.R.menu.menu_close_load)

        // The first entry is a placeholder that stands for "no status chosen"
        var adapter: LocationAreaAdapter = LocationAreaAdapter(context , android.R.layout.simple_spinner_item)
        var item: MBLXDockLocationArea = MBLXDockLocationArea()
        item.LOCATION_AREA_NAME = "- Not Selected -"
        adapter.add(item)

        item = MBLXDockLocationArea()
        item.LOCATION_AREA_NAME = "Resolved"
        item.LOCATION_AREA_FUNCTION_TYPE_ID = GoodsConditionsStatusType.RESOLVED.typeId
        adapter.add(item)

        item = MBLXDockLocationArea()
        item.LOCATION_AREA_NAME = "Not Resolved"
        item.LOCATION_AREA_FUNCTION_TYPE_ID = GoodsConditionsStatusType.NOT_RESOLVED.typeId
        adapter.add(item)


        val spnStatus = view.findViewById<Spinner>(R.id.spnStatus)
        val txtComment = view.findViewById<TextView>(R.id.txtComment)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnStatus?.adapter = adapter

        requireView().findViewById<Toolbar>(R.id.toolbar)?.setOnMenuItemClickListener { item->
            if(spnStatus.selectedItemPosition == 0){
                requireView().findViewById<TextView>(R.id.txtError).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txtError).text = "Please select status"
                return@setOnMenuItemClickListener false
            }
            else if(spnStatus.selectedItemPosition > 0){
                for(pkg in packages){
                    // Every package gets the same trimmed comment. An empty field stores null,
                    // while a whitespace-only field stores an empty string, and in both cases
                    // STATUS_COMMENTSIsNull becomes true.
                    pkg.STATUS_COMMENTS = if(txtComment.text.isNullOrEmpty()) null else txtComment.text.trim().toString()
                    pkg.STATUS_COMMENTSIsNull = pkg.STATUS_COMMENTS.isNullOrEmpty()
                    // The status id comes from the type id set on the chosen entry: RESOLVED for
                    // position 1 and NOT_RESOLVED for position 2.
                    pkg.GOODS_CONDITION_STATUS_TYPE_ID = (spnStatus.selectedItem as MBLXDockLocationArea).LOCATION_AREA_FUNCTION_TYPE_ID
                }

                listener?.onGoodsConditionsUpdated(item, this, pkg,packages)
            }

            true

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the context is non-null and does not implement the listener, this cast throws
        // ClassCastException.
        listener = context as OnStatusSelectedListener?

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads back what the init block stored, replacing the empty defaults from the no-argument
        // constructor when the dialog is recreated.
        packages = requireArguments().getSerializable("packages") as ArrayList<MBLPackageGC>
        pkg = requireArguments().getSerializable("pkg") as MBLXDockPkg
        setStyle(STYLE_NORMAL, corp.logistics.matrixmobilescan.Support.R.style.FullScreenDialog);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dlg_goods_condition, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }




}
