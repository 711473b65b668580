/*
 * Keeps the scan screens' shared state in private MutableLiveData fields and exposes them through
 * getters, some as read-only LiveData. The package lists and goods-condition lists stay mutable to
 * callers. The alias getters return the same backing objects, so writing through either name
 * updates both. Setters assign value directly, so they must run on the main thread.
 * quarantineEnabled is derived from the location area and mode through QuarantineFilter.
 */
package app.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import corp.logistics.matrix.domainobjects.MBLPackageGC
import corp.logistics.matrix.domainobjects.ReasonCode
import corp.logistics.matrixmobilescan.DomainObjects.GoodsConditionsStatusType
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLFreightBond
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage

class ScanViewModel : ViewModel() {
    private val functionTypeData: MutableLiveData<LocationAreaFunctionType> = MutableLiveData()
    private val reasonCodeData: MutableLiveData<ReasonCode> = MutableLiveData()
    private val locationAreaData: MutableLiveData<MBLXDockLocationArea> = MutableLiveData()
    private val scanMessageData: MutableLiveData<ScanMessage> = MutableLiveData()
    private val xdockPackageListData: MutableLiveData<ArrayList<MBLXDockPkg>> = MutableLiveData()
    private val gcPackageListData: MutableLiveData<ArrayList<MBLPackageGC>> = MutableLiveData()
    private val freightBondListData: MutableLiveData<ArrayList<MBLFreightBond>> = MutableLiveData()
    private val xdockPackageData: MutableLiveData<MBLXDockPkg> = MutableLiveData()
    private val gcPackageData: MutableLiveData<MBLPackageGC> = MutableLiveData()
    private val selectedLocationAreaData: MutableLiveData<MBLXDockLocationArea> = MutableLiveData()

    val functionType: LiveData<LocationAreaFunctionType>  get() = functionTypeData
    val reasonCode: LiveData<ReasonCode>  get() = reasonCodeData
    val locationArea: LiveData<MBLXDockLocationArea>  get() = locationAreaData
    val scanMessage: LiveData<ScanMessage>  get() = scanMessageData
    val xdockPackageList: MutableLiveData<ArrayList<MBLXDockPkg>> get() = xdockPackageListData
    val gcPackageList: MutableLiveData<ArrayList<MBLPackageGC>> get() = gcPackageListData
    val freightBondList: LiveData<ArrayList<MBLFreightBond>> get() = freightBondListData
    /**
     * Each read builds a new MediatorLiveData, so an observer should keep the instance it gets
     * rather than reading the property again.
     */
    val quarantineEnabled: LiveData<Boolean> get() = combineLiveData(locationAreaData, functionTypeData, QuarantineFilter)
    val xdockPackage: LiveData<MBLXDockPkg> get() = xdockPackageData
    val gcPackage: LiveData<MBLPackageGC> get() = gcPackageData
    val selectedLocationArea: LiveData<MBLXDockLocationArea> get() = selectedLocationAreaData
    /**
     * The names the screens use for the package list, the mode and the goods conditions.
     */
    val getPackages: MutableLiveData<ArrayList<MBLXDockPkg>> get() = xdockPackageListData
    val getModeType: LiveData<LocationAreaFunctionType> get() = functionTypeData
    val getGoodsConditions: MutableLiveData<ArrayList<MBLPackageGC>> get() = gcPackageListData

    /**
     * These plain fields survive configuration changes with the ViewModel but notify no observers.
     */
    var searchText: String? = null
    var filterType: PackageListFragment.FilterOption = PackageListFragment.FilterOption.Count
    var sortBy: PackageListAdapter.FilterType = PackageListAdapter.FilterType.Package
    var filterText: String? = null

    fun setSelectedLocationArea(locationArea: MBLXDockLocationArea) {
        selectedLocationAreaData.value = locationArea
    }

    fun setGcPackage(pkg: MBLPackageGC){
        gcPackageData.value = pkg
    }

    fun setLocationArea(area: MBLXDockLocationArea?){
        locationAreaData.value = area
    }

    fun setFunctionType(modeType: LocationAreaFunctionType) {
        functionTypeData.value = modeType
    }

    fun setXdockPackage(pkg: MBLXDockPkg) {
        xdockPackageData.value = pkg
    }

    fun setReasonCode(code: ReasonCode?) {
        reasonCodeData.value = code
    }

    fun setScanMessage(scanMessage: ScanMessage) {
        scanMessageData.value = scanMessage
    }

    fun setFreightBondList(list: ArrayList<MBLFreightBond>?) {
        freightBondListData.value = list
    }

    fun setGcPackageList(list: ArrayList<MBLPackageGC>?) {
        gcPackageListData.value = list
    }

    fun setXdockPackageList(list: ArrayList<MBLXDockPkg>?) {
        xdockPackageListData.value = list
    }

    fun setPackages(list: ArrayList<MBLXDockPkg>?) = setXdockPackageList(list)

    fun setGoodsConditions(list: ArrayList<MBLPackageGC>?) = setGcPackageList(list)

    fun setGoodsCondition(gc: MBLPackageGC) = setGcPackage(gc)

    /**
     * For each condition a clear-goods-condition answer returns, removes the first listed one of the
     * same shipment whose status is not NOT_RESOLVED; only one entry goes per returned item.
     */
    fun removeClearedGoodsConditions(returned: ArrayList<MBLPackageGC>?) {
        // Requires the goods-condition list to hold a value whenever returned is non-empty. Items
        // are removed in place without reassigning value, so observers are not notified. For
        // example, two returned items for shipment S against a list holding S resolved a, S
        // resolved b and S unresolved removes a and then b.
        if (returned != null && returned.size > 0) {
            for (gc in returned) {
                val found = getGoodsConditions.value!!.firstOrNull { it.EM_SHIPMENT_ID == gc.EM_SHIPMENT_ID && it.GOODS_CONDITION_STATUS_TYPE_ID != GoodsConditionsStatusType.NOT_RESOLVED.typeId }
                if (found != null) getGoodsConditions.value!!.remove(found)
            }
        }
    }

    /**
     * Recomputes whenever either source emits, passing both sources' current values. A source that
     * has not been set yet arrives as null. The sources are only observed while the result itself
     * has an active observer.
     */
    private fun <T, K, R> combineLiveData(data: LiveData<T>, data1: LiveData<K>, block: (T?, K?)->R): LiveData<R> {
        val result = MediatorLiveData<R>()
        result.addSource(data){
            result.value = block(data.value, data1.value)
        }
        result.addSource(data1){
            result.value = block(data.value, data1.value)
        }

        return result
    }
}
