/*
 * Holds the package list in LiveData; setPackages assigns value, so it must run on the main
 * thread.
 */
package app.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg

class PackageListViewModel : ViewModel() {
    val packages = MutableLiveData<ArrayList<MBLXDockPkg>>()

    fun setPackages(list: ArrayList<MBLXDockPkg>) {
        packages.value = list
    }
}
