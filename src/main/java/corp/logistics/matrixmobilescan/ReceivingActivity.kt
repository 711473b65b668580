/*
 * Shows a three-tab receiving screen for the first stop of the application's current trip and
 * sends that stop's arrival, departure and delivery data as one background upload. Tapping the
 * floating button stamps the departure with the current time and opens a Complete dialog. Each
 * date or time button in that dialog closes it and opens a picker. The picker writes the chosen
 * value back into the stop and rebuilds the dialog. Confirming builds a stop-update document and a
 * delivery document, queues them for a network-bound worker and closes the activity. Scans go to
 * whichever pager fragment currently reports itself visible.
 */
package corp.logistics.matrixmobilescan

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import app.brarofen.ReceivingFragment
import app.brarofen.TripDetailsFragment
import app.scanner.ScanActivity
import app.scanner.AppUtils

import com.github.clans.fab.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import corp.logistics.matrix.domainobjects.MBLAudit
import corp.logistics.matrix.domainobjects.MatrixMobileUtils
import corp.logistics.matrix.domainobjects.ShipmentDeliveryDoc
import corp.logistics.matrix.domainobjects.StopArriveDepartDoc
import corp.logistics.matrix.domainobjects.StopUpdateDoc
import corp.logistics.matrixmobilescan.Support.R
import corp.logistics.matrixmobilescan.dispatchers.ReceivingWorker

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class ReceivingActivity : ScanActivity()
{
    /**
     * One listener serves all four date and time buttons of the Complete dialog;
     * showDateTimePicker tells them apart by view id.
     */
    private val clickListener: View.OnClickListener = View.OnClickListener {  v -> showDateTimePicker(v) }
    /**
     * Holds the most recently shown Complete dialog so that opening a picker can close it;
     * showCompleteDialog replaces it on every rebuild.
     */
    private var completeDialog: AlertDialog ?= null

    private val dateSetListener: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear,
                                                                                                   dayOfMonth
        ->
        applyDate(view, year, monthOfYear, dayOfMonth)
    }

    private val timeSetListener: TimePickerDialog.OnTimeSetListener = TimePickerDialog.OnTimeSetListener { view, hour, minute
        ->
        applyTime(view, hour, minute)
    }

    /**
     * Set when a picker opens and read when it returns, so applyDate and applyTime know whether to
     * edit the arrival or the departure of stop 0.
     */
    private var arriveSelected: Boolean= false
    /**
     * Seeds the picker with the stored stop time rather than the clock, so an unchanged picker
     * returns the same value.
     */
    private fun showDateTimePicker(v: View) {
        val btn = v as Button
        val rightNow = GregorianCalendar()
        var initDate: Date ?= null
        if (btn.id == R.id.btnArriveDate || btn.id == R.id.btnArriveTime)
        {
            arriveSelected = true
            initDate = (app as BraroFenApplication).currentTrip.stops[0].actuaL_ARRV_DATETIME
        }
        else if (btn.id == R.id.btnDepartDate || btn.id == R.id.btnDepartTime)
        {
            arriveSelected = false
            initDate = (app as BraroFenApplication).currentTrip.stops[0].actuaL_DEPART_DATETIME
        }
        // initDate is only assigned for the four known button ids, and those buttons exist only
        // inside the Complete dialog.
        rightNow.time = initDate

        if (btn.id == R.id.btnArriveDate || btn.id == R.id.btnDepartDate)
        {
            // DatePickerDialog takes a zero-based month, which matches Calendar.MONTH, so no
            // adjustment is needed here or in applyDate.
            DatePickerDialog(this, dateSetListener, rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH),
                    rightNow.get(Calendar.DAY_OF_MONTH)).show()
        }
        else
        {
            // The false argument selects the 12-hour display, but the listener still receives
            // hours in the 0-23 range.
            TimePickerDialog(this, timeSetListener, rightNow.get(Calendar.HOUR_OF_DAY), rightNow.get(Calendar.MINUTE), false).show()
        }

        // The dialog is closed because applyDate or applyTime rebuilds it with fresh button text
        // once a value is picked; the !! relies on the dialog having been shown first, which holds
        // since these buttons live in it.
        completeDialog!!.dismiss()
    }

    /**
     * Rebuilds the dialog each time from the values stored in stop 0, so the button labels always
     * show the latest edits.
     */
    private fun showCompleteDialog() {

        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dlg_complete_stop, null)

        val btnArriveDate = dialogView.findViewById<Button>(R.id.btnArriveDate)
        val btnArriveTime = dialogView.findViewById<Button>(R.id.btnArriveTime)
        val btnDepartDate = dialogView.findViewById<Button>(R.id.btnDepartDate)
        val btnDepartTime = dialogView.findViewById<Button>(R.id.btnDepartTime)

        val arriveTime = (app as BraroFenApplication).currentTrip.stops[0].actuaL_ARRV_DATETIME
        // The stop's departure is set to the current moment when Complete is tapped (onFabClicked),
        // so a departure picked in the dialog is kept when the dialog is rebuilt.
        val departTime = (app as BraroFenApplication).currentTrip.stops[0].actuaL_DEPART_DATETIME

        // The short date and time formats follow the device locale, so labels differ from one
        // device to another.
        btnArriveDate.text = DateFormat.getDateInstance(DateFormat.SHORT).format(arriveTime)
        btnArriveTime.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(arriveTime)
        btnDepartDate.text = DateFormat.getDateInstance(DateFormat.SHORT).format(departTime)
        btnDepartTime.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(departTime)

        btnArriveDate.setOnClickListener(clickListener)
        btnArriveTime.setOnClickListener(clickListener)
        btnDepartDate.setOnClickListener(clickListener)
        btnDepartTime.setOnClickListener(clickListener)

        val builder = AlertDialog.Builder(this@ReceivingActivity)
        builder.setTitle("Complete")
        builder.setView(dialogView)
        // OK submits the stop. Cancel only closes the dialog, and any times already picked stay in
        // stop 0 in memory.
        builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which -> onCompleteConfirmed(dialog, which) })
        builder.setNegativeButton(android.R.string.cancel, null)
        completeDialog = builder.show()
    }

    private fun onCompleteConfirmed(dialog: DialogInterface, which: Int) {
        submitArriveDepart()
    }

    /**
     * Only the year, month and day change; the time of day is kept. For example, an arrival at
     * 14:30 moved to another day stays at 14:30.
     */
    private fun applyDate(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val c = GregorianCalendar()
        if (arriveSelected)
        {
            c.time = (app  as BraroFenApplication).currentTrip.stops[0].actuaL_ARRV_DATETIME
        }
        else
        {
            c.time = (app as BraroFenApplication).currentTrip.stops[0].actuaL_DEPART_DATETIME
        }
        c.set(year, monthOfYear, dayOfMonth)
        if (arriveSelected)
        {
            (app as BraroFenApplication).currentTrip.stops[0].actuaL_ARRV_DATETIME = c.time
        }
        else
        {
            (app as BraroFenApplication).currentTrip.stops[0].actuaL_DEPART_DATETIME = c.time
        }
        showCompleteDialog()
    }

    /**
     * Exposed as a plain Java field. Its contents are copied into an array when the delivery
     * document is built, so later changes to the list do not reach a document already queued.
     */
    @JvmField var audits: ArrayList<MBLAudit> = ArrayList()

    /**
     * Overwrites any earlier departure with the current moment before the dialog opens, so each
     * press of the button resets the departure time.
     */
    private fun onFabClicked(view: View) {
        (app as BraroFenApplication).currentTrip.stops[0].actuaL_DEPART_DATETIME = Date()
        showCompleteDialog()
    }

    /**
     * Builds one combined document from stop 0 and hands it to WorkManager; nothing is sent from
     * this thread.
     */
    private fun submitArriveDepart() {
        val arriveDepartDoc = StopArriveDepartDoc()
        val stopUpdateDoc = StopUpdateDoc()

        val currentTrip = (app as BraroFenApplication).currentTrip

        stopUpdateDoc.businesS_UNIT_ID = app.user.selectedBU.businesS_UNIT_ID
        stopUpdateDoc.handhelD_EQUIPMENT_ID = MatrixMobileUtils.getDeviceId()
        stopUpdateDoc.stoP_DETAIL_INSTANCE_ID = currentTrip.stops[0].stoP_DETAIL_INSTANCE_ID
        stopUpdateDoc.actuaL_ARRIVAL_DATETIME = currentTrip.stops[0].actuaL_ARRV_DATETIME
        stopUpdateDoc.setACTUAL_ARRIVAL_DATETIMEIsNull(false)
        stopUpdateDoc.actuaL_DEPARTURE_DATETIME = currentTrip.stops[0].actuaL_DEPART_DATETIME
        stopUpdateDoc.setACTUAL_DEPARTURE_DATETIMEIsNull(false)
        // The same update object serves as both the arrive and the depart part, so both parts
        // carry both times.
        arriveDepartDoc.arriveDoc = stopUpdateDoc
        arriveDepartDoc.departDoc = stopUpdateDoc

        val s = currentTrip.stops[0]

        val deliveryDoc = ShipmentDeliveryDoc()
        deliveryDoc.shipments = s.deliverY_SHIPMENTS
        // The delivery is stamped with the departure time, not the arrival time.
        deliveryDoc.deliverY_DATETIME = s.actuaL_DEPART_DATETIME
        deliveryDoc.author = MatrixMobileUtils.getTripDriverName(currentTrip)
        deliveryDoc.businesS_UNIT_ID = app.user.selectedBU.businesS_UNIT_ID
        deliveryDoc.handhelD_EQUIPMENT_ID = MatrixMobileUtils.getDeviceId()
        deliveryDoc.stoP_DETAIL_INSTANCE_ID = s.stoP_DETAIL_INSTANCE_ID
        deliveryDoc.triP_INSTANCE_ID = s.triP_INSTANCE_ID
        deliveryDoc.audits = audits.toTypedArray()

        arriveDepartDoc.deliveryDoc = deliveryDoc

        val workManager = WorkManager.getInstance(this)
        val wRequest: OneTimeWorkRequest
        // The whole document travels as one JSON string under the key doc.
        val inputData = workDataOf("doc" to AppUtils.createGson().toJson(arriveDepartDoc))

        // WorkManager holds the request until a network connection exists, so it can run after
        // this activity is gone.
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

        wRequest = OneTimeWorkRequest
                .Builder(ReceivingWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()

        workManager.enqueue(wRequest)
        // The activity closes right after queuing and does not wait for the upload to finish.
        finish()
    }

    /**
     * Hour and minute are replaced while seconds and milliseconds stay. A departure stamped at
     * 16:42:37 and then set to 17:00 becomes 17:00:37.
     */
    private fun applyTime(view: TimePicker, hour: Int, minute: Int) {
        val c = GregorianCalendar()
        if (arriveSelected)
        {
            c.time = (app as BraroFenApplication).currentTrip.stops[0].actuaL_ARRV_DATETIME
        }
        else
        {
            c.time = (app as BraroFenApplication).currentTrip.stops[0].actuaL_DEPART_DATETIME
        }

        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, minute)
        if (arriveSelected)
        {
            (app as BraroFenApplication).currentTrip.stops[0].actuaL_ARRV_DATETIME = c.time
        }
        else
        {
            (app as BraroFenApplication).currentTrip.stops[0].actuaL_DEPART_DATETIME = c.time
        }

        showCompleteDialog()
    }

    /**
     * Filled in onCreate with three entries whose order matches the page titles: receiving,
     * undo-mode receiving titled Complete, and trip details.
     */
    private var fragments: ArrayList<Fragment> = ArrayList()

    inner class ReceivingPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // Indexes the activity's list directly, so the list must hold an entry for every
            // position up to getCount.
            return fragments[position]
        }

        override fun getCount(): Int {
            // Show 3 total pages.
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Any position outside 0 to 2 has no title and returns null.
            when (position) {
                0 -> return "Receiving"
                1 -> return "Complete"
                2 -> return "Trip Details"
            }
            return null
        }
    }

    /**
     * The adapter that will provide fragments for each of the sections.
     */
    private var pagerAdapter: ReceivingPagerAdapter? = null

    /**
     * The [ViewPager] that will host the section contents.
     */
    private var viewPager: ViewPager ?= null

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receiving)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        var actBar = supportActionBar
        // setSupportActionBar has just installed the toolbar, which is what the !! relies on; the
        // flag shows the up arrow.
        actBar!!.setDisplayHomeAsUpEnabled(true)

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        pagerAdapter = ReceivingPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById<ViewPager>(R.id.container)
        viewPager!!.adapter = pagerAdapter

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { view ->  onFabClicked(view) }

        // The adapter is attached before these fragments are added; the pager asks for its items
        // only at layout, after onCreate has finished.
        val fragment = ReceivingFragment()
        fragment.setUndoMode(false)
        fragments.add(fragment)
        val undoFragment = ReceivingFragment()
        undoFragment.setUndoMode(true)
        fragments.add(undoFragment)
        val tripDetailsFragment = TripDetailsFragment()
        fragments.add(tripDetailsFragment)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_receiving, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The settings item is consumed without doing anything; every other item, including the up
        // arrow, goes to the superclass.
        return if (id == R.id.action_settings) {
            true
        } else super.onOptionsItemSelected(item)

    }

    /**
     * A barcode goes to the first fragment whose userVisibleHint is true, and the loop stops there. If no
     * fragment matches, the barcode is dropped.
     */
    override fun onScan(barCode: String?) {

        // Pages 0 and 1 are both ReceivingFragment instances and differ only in undo mode. The
        // trip-details page sends its scans to the superclass handler.
        for (fragment in fragments)
        {
            if (fragment.userVisibleHint)
            {
                if (fragment is ReceivingFragment)
                {
                    fragment.receiveByLabel(barCode)
                }
                else
                    super.onScan(barCode)
                break;
            }
        }
    }
}
