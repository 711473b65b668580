package corp.logistics.matrixmobilescan.crossdock

import android.graphics.Color
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import brarofen.ScanMessageAdapter
import brarofen.ViewIds
import app.scanner.AppUtils
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import app.ui.AddGoodsConditionDialog
import app.ui.BlindReceivingFragment
import app.ui.CloseLoadDialog
import app.ui.DirectReceivingFragment
import app.ui.GcListFragment
import app.ui.LocationFragment
import app.ui.LocationModeFragment
import app.ui.NotFoundBottomSheet
import app.ui.PackageListFragment
import app.ui.PkgReviewFragment
import corp.logistics.matrixmobilescan.DomainObjects.LocationAreaFunctionType
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ScanMessage
import java.util.Date

class ReceivingLoadingActivity : ScanActivity(), PackageListFragment.OnListFragmentInteractionListener, NotFoundBottomSheet.OnNotFoundResultListener, NetworkListener,
        LocationModeFragment.OnModeListener, PkgReviewFragment.OnPkgFragmentInteractionListener,
        BlindReceivingFragment.OnConveyanceIdListener, CloseLoadDialog.CloseLoadListener,
        LocationFragment.LocationSelectionListener, DirectReceivingFragment.TripListener, GcListFragment.OnGcRemoveListener, AddGoodsConditionDialog.ConditionListener {

    enum class Mode { Receiving, Loading, BlindReceiving, DirectReceiving, GatewayReceiving, GatewayLoading, DirectStaging }
    private enum class RequestType { Normal, CreateBlind, VerifyBlind, CancelBlind, GetBlindForReview, AddRemoveFromTrip, VASGateway, GetLocationPackages, InsertPackageGC, DeletePackageGC }

    private lateinit var mMode: Mode
    private var isMaster: Boolean = false
    private var isProcessing: Boolean = false
    private var scanMessages: MutableList<ScanMessage> = ArrayList()


    // Refreshes the package's milestone, location, reason code and pending fields for a scan or an undo (isOMS)
    private fun updatePackageState(pkg: MBLXDockPkg, isOMS: Boolean = false, marshall: Boolean = false, notFound: Boolean = false, isScanned: Boolean = false) {

          // Modes in which an undo clears the package's location, event and master-scan data
          fun isReceivingMode() = mMode == Mode.Receiving || mMode ==
                                            Mode.GatewayReceiving || mMode == Mode.DirectReceiving ||
                                            mMode == Mode.DirectStaging

        // On an undo the milestone instance id becomes 0 and is flagged null, while a scan sets it
        // to 1.
        pkg.setMILESTONE_INSTANCE_ID(if(isOMS) 0 else 1)
        pkg.setMILESTONE_INSTANCE_IDIsNull(isOMS)


        pkg.setLAST_UPDATE_SOURCE(UpdateSource.current())
        // The update source is always written, but is flagged null for an undo or a not-found
        // package.
        pkg.setLAST_UPDATE_SOURCEIsNull(isOMS || notFound)

        // Order matters: a receiving-mode undo, then a scan of a package not yet scanned, both
        // give 0, which line 75 flags as null. Otherwise the current location area is used, or the
        // direct one for a not-found package in DirectReceiving. checkNotNull throws
        // IllegalStateException if that area is unset.
        pkg.setLOCATION_AREA_ID(
                if(isOMS && isReceivingMode()) 0
                else if(isScanned && !pkg.isScanned()) 0
                else if(notFound) {
                    if(mMode == Mode.DirectReceiving) {
                      val OMS = viewModel.directLocationArea()
                       checkNotNull(OMS.value).getLOCATION_AREA_ID()
                    }
                    else {
                      val OMS = viewModel.locationArea()
                      checkNotNull(OMS.value).getLOCATION_AREA_ID()
                    }
                } else {
                    val OMS = viewModel.locationArea()
                    checkNotNull(OMS.value).getLOCATION_AREA_ID()
                })

        pkg.setLOCATION_AREA_IDIsNull(
                pkg.getLOCATION_AREA_ID() <= 0)

        // In work when scanned and not an undo, or when scanned and the package was already
        // scanned.
        pkg.setInWork(
                 if(isScanned && !isOMS ||isScanned&&pkg.isScanned()) true else false
        )

        if(isOMS && (mMode == Mode.Receiving || mMode ==
                      Mode.GatewayReceiving)) {
          pkg.setLOCATION_AREA_NAME(null)
          pkg.setLOCATION_AREA_NAMEIsNull(true)
          pkg.setLOCATION_AREA_CODE(null)
          pkg.setLOCATION_AREA_CODEIsNull(true)
        } else {
          // Name and code are copied only when a not-found package arrives in DirectReceiving, or
          // when a location area is set and this is not an undo in a direct mode.
          if((notFound && mMode == Mode.DirectReceiving) ||
              (viewModel.locationArea().value != null && !(isOMS && (mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)))) {
                 pkg.setLOCATION_AREA_NAME(
                      if(notFound) {
                          if(mMode== Mode.DirectReceiving) {
                              val OMS = viewModel.directLocationArea()
                               checkNotNull(OMS.value).getLOCATION_AREA_NAME()
                          } else {
                              val OMS = viewModel.locationArea()
                               checkNotNull(OMS.value).getLOCATION_AREA_NAME()
                          }
                      } else {

                      val OMS = viewModel.locationArea()
                       checkNotNull(OMS.value).getLOCATION_AREA_NAME()
                      })
                        pkg.setLOCATION_AREA_NAMEIsNull(false)

                 pkg.setLOCATION_AREA_CODE(
                      if(notFound) {
                          if(mMode== Mode.DirectReceiving) {
                              val OMS = viewModel.directLocationArea()
                               checkNotNull(OMS.value).getLOCATION_AREA_CODE()
                          } else {
                              val OMS = viewModel.locationArea()
                               checkNotNull(OMS.value).getLOCATION_AREA_CODE()
                          }
                      } else {

                      val OMS = viewModel.locationArea()
                       checkNotNull(OMS.value).getLOCATION_AREA_CODE()
                      })
                       pkg.setLOCATION_AREA_CODEIsNull(false)
            }
        }
        // This overrides the name null flag set above, so a receiving-mode undo always leaves the
        // name flagged null.
        pkg.setLOCATION_AREA_NAMEIsNull(isOMS && isReceivingMode())

        pkg.setEVENT_DATETIME(Date())
        pkg.setEVENT_DATETIMEIsNull((isOMS && isReceivingMode()) || notFound)

        pkg.setMASTER_SCANNED(
                if( marshall)
                    "Y"
                else
                    "N"
        )
        pkg.setMASTER_SCANNEDIsNull((isOMS && isReceivingMode()) ||  notFound)


        // A not-found package always gets the fixed code 101703. Otherwise the code is 0 when no
        // reason code is selected or on a receiving-mode undo.
        var reasonCode =
                if(!(notFound)) {
                    if (viewModel.reasonCode().value == null || (isOMS && isReceivingMode())) 0
                    else {
                        val thisVal = viewModel.reasonCode().value
                        checkNotNull(thisVal?.getREASON_CODE_ID())
                    }
                } else 101703


        Log.d("ReceivingLoading", "Reason code $reasonCode and not found is $notFound and undo is $isOMS")

        // Runs after the log, so the logged value may differ. While processing, 100098 replaces
        // every non-undo code in these modes, including the not-found code.
        if(!isOMS && isProcessing && (mMode == Mode.Receiving || mMode == Mode.DirectReceiving || mMode == Mode.DirectStaging)) reasonCode = 100098

        // Quarantine function types and not-found packages put the code in the quarantine fields
        // and clear the regular reason. All other cases do the reverse.
        if((viewModel.locationFunctionType().value == LocationAreaFunctionType.Quarantine ||
                        viewModel.locationFunctionType().value == LocationAreaFunctionType.UndoQuarantine) || notFound) {
            pkg.setQUARANTINE_REASON_CODE_ID(reasonCode)
            pkg.setQUARANTINE_REASON_CODE_IDIsNull(reasonCode <= 0)
            pkg.setQUARANTINE_EVENT_DATETIME(Date())
            pkg.setQUARANTINE_EVENT_DATETIMEIsNull(reasonCode <= 0)
            pkg.setREASON_CODE_ID(0)
            pkg.setREASON_CODE_IDIsNull(true)
        } else {
        pkg.setREASON_CODE_ID(reasonCode)
        pkg.setREASON_CODE_IDIsNull(reasonCode <= 0)
        pkg.setQUARANTINE_REASON_CODE_ID(0)
        pkg.setQUARANTINE_REASON_CODE_IDIsNull(true)
        pkg.setQUARANTINE_EVENT_DATETIME(null)
        pkg.setQUARANTINE_EVENT_DATETIMEIsNull(true)
        }

        // Any scan marks the package scanned. An undo keeps it scanned only in DirectReceiving,
        // when it is scanned and was already scanned.
        pkg.setScanned((mMode == Mode.DirectReceiving && isScanned && pkg.isScanned()) || !isOMS)

        if(mMode != Mode.DirectReceiving && mMode != Mode.DirectStaging) {
            pkg.setPending(true)
        } else {if(!isScanned) pkg.setPending(true)}

        // Must stay last: an undo in these modes clears any pending flag set above.
        if(isOMS && (mMode == Mode.GatewayLoading || mMode == Mode.DirectReceiving
                        || mMode == Mode.DirectStaging || mMode == Mode.GatewayReceiving)) pkg.setPending(false)
    }
 
  
  private fun handleBackClick() {
    openTripDetails()
  }

  private fun handleCancelClick() {
    openTripDetails()
  }

  private fun onVisibilityChanged(visibility: Int) {
    Log.d("ReceivingLoading", "Visibility is $visibility")
    // The fullscreen flag was cleared, so a delayed re-hide is scheduled.
    if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
      scheduleDelayed(100)
      Log.d("ReceivingLoading", "Hiding again")
    }
  }





  private fun showScanMessage(message: ScanMessage) {

    if (message.isError) {
      // Only errors are kept in the list, newest first. The adapter is rebuilt on every call.
      scanMessages.add(0, message)
      AppUtils.instance.alertUser(this)
    }

    (getCachedView(ViewIds.scanMessageList) as RecyclerView).adapter = ScanMessageAdapter(scanMessages)

    (getCachedView(ViewIds.scanMessageText) as TextView).text = message.message

    if (message.isError)  {
      (getCachedView(ViewIds.scanMessageText) as TextView).setBackgroundColor(Color.RED)
      (getCachedView(ViewIds.scanMessageText) as TextView).setTextColor(Color.WHITE)
    } else {
      (getCachedView(ViewIds.scanMessageText) as TextView).setBackgroundColor(Color.WHITE)
      (getCachedView(ViewIds.scanMessageText) as TextView).setTextColor(Color.BLACK)
    }

    // A message color overrides the error or normal background set just above.
    if (message.color != null)
      (getCachedView(ViewIds.scanMessageText) as TextView).setBackgroundColor(message.color!!)
  }


}
