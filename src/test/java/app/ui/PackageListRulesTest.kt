/*
 * Exercises PackageListAdapter, the PackageListFragment comparators and ScanViewModel directly,
 * without a hosting screen. Each adapter is built by hand with a sort, the listener, a location
 * area function type, and optional freight bonds or goods-condition records. bind() creates one
 * holder in a bare FrameLayout and binds a position, and the assertions read TextViews from that
 * row. setUp() installs config data whose crossdock settings display the package count, and a test
 * may then set further flags on settings, such as GC_DTQ. The listener records only package
 * selections, in selected, so a row tap can be checked.
 */
package app.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum
import corp.logistics.matrixmobilescan.BraroFenApplication
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc
import corp.logistics.matrixmobilescan.DomainObjects.MatrixMobileCrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentRouting
import corp.logistics.matrixmobilescan.Support.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageListRulesTest {
    private val settings = MatrixMobileCrossdockResponse()
    /**
     * Every (package, bond) pair passed to onPackageSelected, in call order.
     */
    private val selected = ArrayList<Pair<MBLXDockPkg, MBLFreightBond?>>()
    /**
     * Only onPackageSelected records anything; no test here checks the other callbacks, so they
     * are left empty.
     */
    private val listener = object : PackageListFragment.OnListFragmentInteractionListener {
        override fun onPackageListRefreshRequested() {}
        override fun onPackageClicked(item: MBLXDockPkg) {}
        override fun onBarcodeSubmitted(barcode: String) {}
        override fun onPackageSelected(item: MBLXDockPkg, bond: MBLFreightBond?) { selected.add(item to bond) }
        override fun onUndoRequested() {}
        override fun onScanRequested() {}
    }

    @Before
    fun setUp() {
        // PACKAGE_COUNT is the only entry in the display list for every test in this class.
        settings.PACKAGE_LIST_DISPLAY = listOf("PACKAGE_COUNT")
        BraroFenApplication.getInstance().setConfigData(MatrixBraroFenConfigDataDoc().apply { CrossdockResponse = settings })
    }

    /**
     * Derives the shipment package id as shipment * 10 and the destination alias as D plus the
     * shipment number. For example, pkg("P1") has shipment 1, package id 10 and destination D1. A
     * null label also sets PACKAGE_LABELIsNull.
     */
    private fun pkg(label: String?, master: String? = null, shipment: Int = 1, so: String? = null) = MBLXDockPkg(
        PACKAGE_LABEL = label, PACKAGE_LABELIsNull = label == null, MASTER_LABEL = master, MASTER_LABELIsNull = master == null,
        EM_SHIPMENT_ID = shipment, EM_SHIPMENT_PACKAGE_ID = shipment * 10, SHIPPING_ORDER_NUMBER = so,
        ULTIMATE_DEST_ALIAS = "D$shipment", ULTIMATE_DEST_ALIASIsNull = false)

    /**
     * Calls onCreateViewHolder and onBindViewHolder directly with a detached FrameLayout as
     * parent, so no RecyclerView or layout pass is involved.
     */
    private fun bind(adapter: PackageListAdapter, position: Int = 0): View {
        val holder = adapter.onCreateViewHolder(FrameLayout(ApplicationProvider.getApplicationContext()), 0)
        adapter.onBindViewHolder(holder, position)
        return holder.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun rowLabelFollowsTheSortAndRowTapPassesTheShipmentBond() {
        val p = pkg("P1", master = "M1", so = "SO7")
        // Of the two bonds, only the second is an EMSHIPMENT bond with id 1, which matches the
        // package's EM_SHIPMENT_ID. The tap below must pick that one, not the trip bond that comes
        // first in the list.
        val tripBond = MBLFreightBond().apply { TMS_ENTITY_TYPE_ID = TMSEntityTypeEnum.TRIP_INSTANCE.numericType; TMS_ENTITY_ID = 5 }
        val shipmentBond = MBLFreightBond().apply { TMS_ENTITY_TYPE_ID = TMSEntityTypeEnum.EMSHIPMENT.numericType; TMS_ENTITY_ID = 1 }
        // Builds a fresh adapter on each call, so only the sort differs between rows; the
        // Receiving function type and both bonds stay the same.
        fun row(sort: PackageListAdapter.FilterType) = bind(PackageListAdapter(listOf(p), listener, sort, false,
            functionType = LocationAreaFunctionType.Receiving, freightBonds = arrayListOf(tripBond, shipmentBond)))
        assertEquals("P1", row(PackageListAdapter.FilterType.Package).text(R.id.lblMain))
        // The content line for the package sort shows the master and destination, then the SO
        // number, then STI with shipment id 1.
        assertEquals("M1 - Dest: D1\nSO: SO7\nSTI: 1", row(PackageListAdapter.FilterType.Package).text(R.id.lblContent))
        assertEquals("M1", row(PackageListAdapter.FilterType.Master).text(R.id.lblMain))
        val so = row(PackageListAdapter.FilterType.SO)
        assertEquals("SO: SO7", so.text(R.id.lblMain))
        so.performClick()
        // Checked after the tap: exactly one selection, the package paired with the shipment bond.
        assertEquals(listOf(p to shipmentBond), selected)
    }

    @Test
    fun goodsConditionSendsThePackageToQuarantineInsteadOfItsRouting() {
        // Set before any adapter is built. With it on, a goods-condition record whose
        // EM_SHIPMENT_PACKAGE_ID (10) matches the package's id is expected to route the row to
        // Quarantine.
        settings.GC_DTQ = true
        val p = pkg("P1").apply { shipmentRouting = ShipmentRouting().apply { STAGING_LOCATION_AREA_NAME = "S1" } }
        val gc = MBLPackageGC().apply { EM_SHIPMENT_PACKAGE_ID = 10 }
        // alertOnly is the positional argument after the sort and the boolean flag. The goods list
        // goes in as packageGoods and can be null.
        fun row(gcs: ArrayList<MBLPackageGC>?, alertOnly: Boolean) = bind(PackageListAdapter(listOf(p), listener,
            PackageListAdapter.FilterType.Package, false, alertOnly, LocationAreaFunctionType.Staging, packageGoods = gcs))
        // With no goods records, the staging route from the package's shipmentRouting is shown.
        assertEquals("Take to Stage: S1", row(null, false).text(R.id.lblRouting))
        assertEquals("Take to: Quarantine", row(arrayListOf(gc), false).text(R.id.lblRouting))
        // With alertOnly set, the routing line is hidden and the alert image is shown instead.
        val alert = row(arrayListOf(gc), true)
        assertEquals(View.GONE, alert.findViewById<TextView>(R.id.lblRouting).visibility)
        assertEquals(View.VISIBLE, alert.findViewById<ImageView>(R.id.imgAlert).visibility)
    }

    @Test
    fun sortsPutMissingKeysFirstAndPendingPackagesLast() {
        // Package a is pending and has the highest keys, b has no label or master and the lowest
        // shipment id, and c sits between them.
        val a = pkg("B2", master = "M2", shipment = 3).apply { isPending = true }
        val b = pkg(null, shipment = 1)
        val c = pkg("A1", master = "M1", shipment = 2)
        fun labels(list: List<MBLXDockPkg>) = list.map { it.PACKAGE_LABEL }
        // The package, master and shipment-id comparators all put b first, because of its null
        // keys or lowest id. The shipment-id case starts from a different input order, so its
        // result does not just echo the input.
        assertEquals(listOf(null, "A1", "B2"), labels(listOf(a, b, c).sortedWith(PackageListFragment.PackageLabelComparator())))
        assertEquals(listOf(null, "A1", "B2"), labels(listOf(a, b, c).sortedWith(PackageListFragment.MasterLabelComparator())))
        assertEquals(listOf(null, "A1", "B2"), labels(listOf(a, c, b).sortedWith(PackageListFragment.ShipmentIdComparator())))
        // PendingComparator moves only the pending a to the end. sortedWith is stable, so c and b
        // keep their input order, which is why the null label is not first here.
        assertEquals(listOf("A1", null, "B2"), labels(listOf(a, c, b).sortedWith(PackageListFragment.PendingComparator())))
    }

    @Test
    fun quarantineBackgroundIsOffInQuarantineAreasAndWhileRemovingFromQuarantine() {
        // A plain ScanViewModel with no owner; observeForever records every value
        // quarantineEnabled emits, in order.
        val model = ScanViewModel()
        val seen = ArrayList<Boolean>()
        model.quarantineEnabled.observeForever { seen.add(it) }
        // The four steps yield true, false, true, false. A staging area enables quarantine,
        // switching to Remove_From_Quarantine disables it, switching back to Staging enables it
        // again, and a quarantine area disables it.
        model.setLocationArea(MBLXDockLocationArea(LOCATION_AREA_FUNCTION_TYPE_ID = LocationAreaFunctionType.Staging.typeId))
        model.setFunctionType(LocationAreaFunctionType.Remove_From_Quarantine)
        model.setFunctionType(LocationAreaFunctionType.Staging)
        model.setLocationArea(MBLXDockLocationArea(LOCATION_AREA_FUNCTION_TYPE_ID = LocationAreaFunctionType.Quarantine.typeId))
        assertEquals(listOf(true, false, true, false), seen)
    }
}
