/*
 * Keeps the app's state on the device. Session fields go into a Bundle, and config data and the
 * user go to JSON files that restoreSession reads back. Trips, dealers and crossdock packages are
 * stored as Gson JSON, one .dat file each, in three folders under filesDir named by trip number or
 * package id. A single crossdock response file is written by saveCrossdockResponse and removed on
 * its next load. Small helpers trim check digits from scans and switch an EditText between number
 * and text keyboards.
 */
package app.brarofen

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.EditText
import app.scanner.AppUtils
import app.scanner.MatrixApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.reflect.TypeToken
import corp.logistics.matrix.core.DomainObjects.MatrixMobileUser
import corp.logistics.matrix.domainobjects.Trip
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockRequest
import corp.logistics.matrixmobilescan.DomainObjects.CrossdockResponse
import corp.logistics.matrixmobilescan.DomainObjects.Dealer
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc
import corp.logistics.matrixmobilescan.BraroFenApplication
import java.io.File
import java.io.FileNotFoundException
import java.util.ArrayList

object LocalDataStore {

    /**
     * The three folder paths are built once, when the object is first used. A trip number names a
     * file in both Trips and Dealer, which is why deleteTrip removes both files.
     */
    private val tripsDir = MatrixApplication.getInstance().filesDir.toString() + "/Trips"

    private val dealersDir = MatrixApplication.getInstance().filesDir.toString() + "/Dealer"

    private val packagesDir = MatrixApplication.getInstance().filesDir.toString() + "/Packages"

    /**
     * A null bundle skips only the field restore; the config and user files are still read.
     * Missing keys fall back to 0 for the ids and an empty alias.
     */
    fun restoreSession(savedInstanceState: Bundle?) {

        if (savedInstanceState != null) {

            val application = BraroFenApplication.getInstance()

            application.setCustomerId(savedInstanceState.getInt("CustomerId", 0))

            application.setAlias(savedInstanceState.getString("LocationAlias", ""))

            application.setUserName(savedInstanceState.getString("UserName"))

            application.setPassword(savedInstanceState.getString("Password"))

            application.setEntityId(savedInstanceState.getInt("EntityId", 0))

        }

        // Each document is applied only when its file gave non-empty text. Any read or parse error
        // is logged and ends the block, so a broken config file also leaves the user unrestored.
        try {

            val configDataJson = AppUtils.readFile(BraroFenApplication.getInstance().applicationContext, "ConfigDataDoc", false)

            val userCtxJson = AppUtils.readFile(BraroFenApplication.getInstance().applicationContext, "UserCtx", false)

            if (configDataJson.length > 0)

                BraroFenApplication.getInstance().setConfigData(AppUtils.createGson().fromJson<MatrixBraroFenConfigDataDoc>(configDataJson, MatrixBraroFenConfigDataDoc::class.java))

            if (userCtxJson.length > 0)

                BraroFenApplication.getInstance().setUser(AppUtils.createGson().fromJson<MatrixMobileUser>(userCtxJson, MatrixMobileUser::class.java))

        } catch (e: Exception) {

            Log.d("error",":"+e.message)

        }

    }

    /**
     * Uses the same keys that restoreSession reads. The alias is stored through aliasUpper, so
     * after a restore the app holds the upper-case form. Both JSON files are rewritten even when
     * outState is null.
     */
    fun saveSession(outState: Bundle?) {

        if (outState != null) {

            val application = BraroFenApplication.getInstance()

            outState.putInt("CustomerId", application.getCustomerId())

            outState.putString("LocationAlias", application.aliasUpper)

            outState.putString("UserName", application.getUserName())

            outState.putString("Password", application.getPassword())

            outState.putInt("EntityId", application.getEntityId())

        }

        var configDataJson = AppUtils.createGson().toJson(BraroFenApplication.getInstance().getConfigData())

        AppUtils.writeFile(BraroFenApplication.getInstance().applicationContext, "ConfigDataDoc", configDataJson)

        var userCtxJson = AppUtils.createGson().toJson(BraroFenApplication.getInstance().getUser())

        AppUtils.writeFile(BraroFenApplication.getInstance().applicationContext, "UserCtx", userCtxJson)

    }

    /**
     * Every file in the folder counts, whatever its extension, in the order listFiles returns. A
     * missing folder or a failed listing gives an empty list.
     */
    fun listTripIds(): List<String> {

        val dir = File(tripsDir)

        val trips = ArrayList<String>()

        if (dir.exists()) {

            val files = dir.listFiles()

            if (files != null) {

                for (file in files) {

                    // The name up to its last '.', or the whole name without one.
                    // For example, "1234.dat" gives "1234".
                    val fileName = file.getName().substringBeforeLast('.')

                    trips.add(fileName)

                }

            }

        }

        return trips

    }

    fun listPackageNames(): List<String> {

        return AppUtils.listFileBaseNames(packagesDir)

    }

    /**
     * The subclass keeps the List<Dealer> type argument at run time, so Gson builds Dealer
     * elements instead of untyped maps.
     */
    private class DealerListType : TypeToken<List<Dealer>>()

    /**
     * One file per trip, replaced on each save; loadDealers reads the same path.
     */
    fun saveDealers(tripNumber: Int, dealerList: List<Dealer>) {

        AppUtils.writeFile(BraroFenApplication.getInstance().applicationContext, dealersDir + "/" + tripNumber + ".dat", AppUtils.createGson().toJson(dealerList))

    }

    fun loadDealers(tripNumber: Int): List<Dealer> {

        // Unlike loadTrip, this method does not catch read and parse errors, so they reach the
        // caller.
        val json = AppUtils.readFile(BraroFenApplication.getInstance().applicationContext, dealersDir + "/" + tripNumber + ".dat", false)

        return AppUtils.createGson().fromJson<List<Dealer>>(json, DealerListType().getType())

    }

    /**
     * Any failure while reading or parsing gives null, and the error is sent to Crashlytics with
     * the trip number as a custom key.
     */
    fun loadTrip(tripNumber: Int): Trip? {

        var trip: Trip?
        try {

            val json = AppUtils.readFile(BraroFenApplication.getInstance().applicationContext, tripsDir + "/" + tripNumber + ".dat", false)

            trip = AppUtils.createGson().fromJson(json, Trip::class.java)

        } catch (e: Exception) {

            e.printStackTrace()
            FirebaseCrashlytics.getInstance().setCustomKey("Trip Id", tripNumber)
            FirebaseCrashlytics.getInstance().recordException(e);
            trip = null

        }

        return trip

    }

    fun loadCrossdockRequest(emShipmentPackageId: String): CrossdockRequest {

        // The id is the EM_SHIPMENT_PACKAGE_ID of the first package, as written by savePackage.
        val json = AppUtils.readFile(BraroFenApplication.getInstance().applicationContext, packagesDir + "/" + emShipmentPackageId + ".dat", false)

        return AppUtils.createGson().fromJson(json, CrossdockRequest::class.java)

    }

    /**
     * A missing file gives null; any other exception propagates.
     */
    fun loadCrossdockResponse(): CrossdockResponse? {

        try {

            val json = AppUtils.readFile(BraroFenApplication.getInstance().applicationContext, "XDoc.dat", false)

            // The stored response is read only once
            AppUtils.deleteFile(BraroFenApplication.getInstance().applicationContext, "XDoc.dat", false)

            // Parsing runs after the delete, so a response that fails to parse is not kept.
            return AppUtils.createGson().fromJson(json, CrossdockResponse::class.java)

        } catch (fe: FileNotFoundException) {

            return null

        }

    }

    fun saveTrip(tripNumber: Int, tripDetails: Trip) {

        // Builds the same path that loadTrip reads; for example, tripNumber 42 gives Trips/42.dat.
        AppUtils.writeFile(BraroFenApplication.getInstance().applicationContext, String.format("%s/%s.%s", tripsDir, tripNumber, "dat"), AppUtils.createGson().toJson(tripDetails))

    }

    /**
     * Only the first package names the file. An empty PACKAGES list throws.
     */
    fun savePackage(doc: CrossdockRequest) {

        val firstPackage = doc.getPACKAGES()[0]

        AppUtils.writeFile(BraroFenApplication.getInstance().applicationContext, packagesDir + "/" + firstPackage.EM_SHIPMENT_PACKAGE_ID + ".dat", AppUtils.createGson().toJson(doc))

    }

    fun deletePackage(pkgId: Int) {

        val path = packagesDir + "/" + pkgId + ".dat"

        AppUtils.deleteFile(BraroFenApplication.getInstance().applicationContext, path, false)

    }

    fun saveCrossdockResponse(doc: CrossdockResponse) {

        // Writes the single response slot, replacing any earlier one until loadCrossdockResponse
        // consumes it.
        AppUtils.writeFile(BraroFenApplication.getInstance().applicationContext, "XDoc.dat", AppUtils.createGson().toJson(doc))

    }

    fun deleteTrip(tripId: Int) {

        // File.delete reports failure only by returning false, which is ignored here, so a trip
        // without a dealers file is still deleted without error.
        File("$tripsDir/$tripId.dat").delete()

        File(String.format("%s/%s.%s", dealersDir, tripId, "dat")).delete()

    }

    fun clearDealers() {

        val dir = File(dealersDir)

        if (dir.exists()) {

            for (file in dir.listFiles())

                file.delete()

        }

    }

    fun clearPackages() {

        AppUtils.deleteFile(BraroFenApplication.getInstance().applicationContext, packagesDir, false)

    }

    /**
     * Drops the last character only when both flags are true; for example, 123456 becomes 12345.
     * Otherwise the input comes back unchanged. With both flags set, an empty string throws
     * because substring gets an end of -1.
     */
    fun stripCheckDigit(scanData: String, isCheckDigitRequired: Boolean, isStripCheckDigit: Boolean): String {

        var data = scanData

        if (isCheckDigitRequired &&  isStripCheckDigit) {
            data = scanData.substring(0, scanData.length - 1)

            Log.d("CheckDigit",scanData)
        }

        return data
    }

    /**
     * setRawInputType switches the keyboard to digits without changing the transformation method.
     * enableTextInput does the same with a text keyboard.
     */
    fun enableNumericInput(etScanData: EditText) {

        etScanData.setRawInputType(InputType.TYPE_CLASS_NUMBER)

        etScanData.setTextIsSelectable(true)

    }

    fun enableTextInput(etScanData: EditText) {

        etScanData.setRawInputType(InputType.TYPE_CLASS_TEXT)

        etScanData.setTextIsSelectable(true)

    }

}
