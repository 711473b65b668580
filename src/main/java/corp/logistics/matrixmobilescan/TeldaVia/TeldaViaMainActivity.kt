/*
 * Displays the header of the order response passed in by TeldaViaActivity and hosts the part list
 * fragment in frmContainer. The list calls back through onPutAwayRequested, which swaps in a
 * PutAwayFragment on the back stack. The Up button pops that fragment before leaving the activity.
 * Scans go to whichever fragment currently fills the container. LocalDataStore's session is saved
 * and restored alongside the instance state.
 */
package corp.logistics.matrixmobilescan.TeldaVia

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import app.teldavia.FGOMSPartListFragment
import app.teldavia.PutAwayFragment
import app.teldavia.SplitFragment
import app.brarofen.LocalDataStore
import app.scanner.ScanActivity
import corp.logistics.matrix.domainobjects.MatrixMobileUtils
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSOrderResponse
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSPart
import corp.logistics.matrixmobilescan.Support.R

class TeldaViaMainActivity : ScanActivity(), FGOMSPartListFragment.PutAwayListener {

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mTeldaVia: FGOMSOrderResponse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_finished_goods_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // This is non-null because setSupportActionBar was called just above.
        val actionbar = supportActionBar!!
        actionbar.setDisplayHomeAsUpEnabled(true)

        // Requires the "fg" extra set by TeldaViaActivity; without it the cast throws and
        // onCreate fails.
        mTeldaVia = intent.getSerializableExtra("fg") as FGOMSOrderResponse

        // FG_OMS_ORDER is nullable in the type, so the safe calls leave views empty instead of
        // throwing. TeldaViaActivity only starts this screen when the order is non-null.
        findViewById<TextView>(R.id.txtShipFrom).text = mTeldaVia.FG_OMS_ORDER?.SHIPFROM_ALIAS
        findViewById<TextView>(R.id.txtShipTo).text = mTeldaVia.FG_OMS_ORDER?.SHIPTO_ALIAS
        findViewById<TextView>(R.id.txtWorkUnitNumber).text = mTeldaVia.FG_OMS_ORDER?.WORK_UNIT_NUMBER
        findViewById<TextView>(R.id.txtSerialNumber).text = mTeldaVia.FG_OMS_ORDER?.SERIAL_NUMBER
        findViewById<TextView>(R.id.txtShipDate).text = MatrixMobileUtils.stringFromDate(mTeldaVia.FG_OMS_ORDER?.SHIP_DATETIME)
        findViewById<TextView>(R.id.txtDeliveryDate).text = MatrixMobileUtils.stringFromDate(mTeldaVia.FG_OMS_ORDER?.DELIVERY_DATETIME)
        findViewById<TextView>(R.id.txtAuthor).text = mTeldaVia.FG_OMS_ORDER?.AUTHOR

        // This runs only on first creation. After recreation the fragment manager restores the
        // existing fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.frmContainer, FGOMSPartListFragment.newInstance()).commit()
        }

        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        // If the order were null, the string concatenation would produce "Work #: null".
        collapsingToolbar.title = "Work #: " + mTeldaVia.FG_OMS_ORDER?.WORK_UNIT_NUMBER
        // The transparent expanded colour means the title only shows once the toolbar collapses.
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent))

        findViewById<ImageButton>(R.id.btnCollapse).setOnClickListener {
            findViewById<AppBarLayout>(R.id.appBar).setExpanded(false, true)
        }

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        LocalDataStore.restoreSession(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        LocalDataStore.saveSession(outState)
    }

    override fun onSupportNavigateUp(): Boolean {
        // This pops the put-away fragment back to the part list. With an empty back stack, the
        // default Up behaviour applies.
        if (supportFragmentManager.backStackEntryCount >= 1) {
            supportFragmentManager.popBackStack()
            return true
        }

        return super.onSupportNavigateUp()
    }

    override fun onScan(errorMsg: String?) {
        // The scan is routed by fragment type. The !! throws on a null scan only for these two
        // fragments, and anything else falls to the base handling.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.frmContainer)
        when (currentFragment) {
            is PutAwayFragment -> currentFragment.setScannedLocation(errorMsg!!)
            is SplitFragment -> currentFragment.setLocationText(errorMsg!!)
            else -> super.onScan(errorMsg)
        }
    }

    override fun onPutAwayRequested(part: FGOMSPart) {
        findViewById<AppBarLayout>(R.id.appBar).setExpanded(false, true)
        // The app bar collapses first. addToBackStack lets Back or Up return to the list that
        // replace removes from the container.
        supportFragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frmContainer, PutAwayFragment.newInstance(part)).commit()
    }
}
