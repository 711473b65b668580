package corp.logistics.matrixmobilescan.crossdock

import android.util.Log
import corp.logistics.matrixmobilescan.DomainObjects.MBLBlindReceipt
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockLocationArea
import corp.logistics.matrixmobilescan.DomainObjects.MBLXDockPkg
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentRouting
import java.util.ArrayList
import app.brarofen.LocalDataStore
import app.brarofen.BraroFenService
import app.scanner.NetworkListener
import app.scanner.ScanActivity
import scanner.Utils
import app.ui.AddGoodsConditionDialog
import app.ui.BlindReceivingFragment
import app.ui.CloseLoadDialog
import app.ui.CrossdockHelper
import app.ui.DirectReceivingFragment
import app.ui.GcListFragment
import app.ui.LocationFragment
import app.ui.LocationModeFragment
import app.ui.NotFoundBottomSheet
import app.ui.PkgReviewFragment
import app.ui.PackageListFragment

class ReceivingLoadingActivity : ScanActivity(), PackageListFragment.OnListFragmentInteractionListener,
    NotFoundBottomSheet.OnNotFoundResultListener, NetworkListener, LocationModeFragment.OnModeListener,
    PkgReviewFragment.OnPkgFragmentInteractionListener, BlindReceivingFragment.OnConveyanceIdListener,
    CloseLoadDialog.CloseLoadListener, LocationFragment.LocationSelectionListener,
    DirectReceivingFragment.TripListener, GcListFragment.OnGcRemoveListener,
    AddGoodsConditionDialog.ConditionListener {

    /**
     * This must be set before submitRequest runs, or the first access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mMode: Mode

    private var blindReceipt: MBLBlindReceipt? = null
    private var isMaster = false
    private val requestSet = HashSet<String>()
    private var action: RequestType? = null

    private var locationArea: MBLXDockLocationArea? = null

    private var blindEnabled = false

    private val delayedRunnable = Runnable {
    }

    enum class Mode {
        Receiving,
        Loading,
        BlindReceiving,
        DirectReceiving,
        GatewayReceiving,
        GatewayLoading,
        DirectStaging,
    }

    private enum class RequestType {
        Normal,
        CreateBlind,
        VerifyBlind,
        CancelBlind,
        GetBlindForReview,
        AddRemoveFromTrip,
        VASGateway,
        GetLocationPackages,
        InsertPackageGC,
        DeletePackageGC,
    }

    /**
     * Several paths read PACKAGES[0] or pkgIdentifierList[0], so an empty list throws
     * IndexOutOfBoundsException.
     */
    private fun submitRequest(pkgIdentifierList: ArrayList<MBLXDockPkg>, scan: String, cancelled: Boolean) {
        val request = CrossdockHelper.buildCrossdockRequest()
        request.PACKAGES = pkgIdentifierList
        request.COMMENTS = viewModel.searchText

        when (mMode) {
            Mode.DirectReceiving,
            Mode.DirectStaging ->
                for (pak in pkgIdentifierList) {
                    viewModel.setXdockPackage(pak)
                }

            else -> {
                // When a staging area is set outside the direct modes, the view model receives an
                // empty package rather than the scanned ones.
                if (locationArea != null) {
                    viewModel.setXdockPackage(MBLXDockPkg())
                } else {
                    for (pak in pkgIdentifierList) {
                        viewModel.setXdockPackage(pak)
                    }
                }
            }
        }

        Log.d("ReceivingLoading", "Package count list ${pkgIdentifierList.size}")

        if (!cancelled) {
            // This is read on every non-cancelled request, so a null function type throws even for
            // scans that are only stored locally.
            request.LOCATION_AREA_FUNCTION_TYPE_ID =
                viewModel.functionType.value!!.typeId
            // Only "BG" scans outside the gateway modes go to the server now. Every other case is
            // saved locally and marked pending.
            if (scan == "BG" && mMode != Mode.GatewayReceiving && mMode != Mode.GatewayLoading) {
                when (mMode) {
                    Mode.BlindReceiving -> {
                        request.BLIND_RECEIPT_ID = blindReceipt!!.BLIND_RECEIPT_ID
                        request.LOCATION_AREA_ID = viewModel.locationArea.value?.LOCATION_AREA_ID!!
                        CrossdockHelper.uploadDocument(
                            this,
                            BraroFenService.blindReceivePackagesEndpoint(),
                            Utils.gson.toJson(request)
                        )
                        // This mirrors the removal done on blind cancel, so the list tracks what
                        // the server has accepted.
                        viewModel.xdockPackageList.value?.add(request.PACKAGES[0])
                        return
                    }

                    Mode.DirectReceiving,
                    Mode.DirectStaging -> {
                    }

                    else -> {
                        // A set staging area takes priority over the receive or load endpoints and
                        // ends the request here.
                        if (locationArea != null) {
                            request.LOCATION_AREA_ID = locationArea!!.LOCATION_AREA_ID
                            CrossdockHelper.uploadDocument(
                                this,
                                BraroFenService.stagePackagesEndpoint(),
                                Utils.gson.toJson(request)
                            )
                            return
                        }
                    }
                }

                when (mMode) {
                    Mode.DirectStaging,
                    Mode.DirectReceiving -> {
                        if (mMode == Mode.DirectReceiving) {
                            request.ACTION = "DIRECT_RECEIVING"
                            // Packages carrying quarantine reason 101703 are received into the
                            // selected location area; all others go to the current location area.
                            if (request.PACKAGES[0].QUARANTINE_REASON_CODE_ID == 101703) {
                                request.LOCATION_AREA_ID =
                                    viewModel.selectedLocationArea.value!!.LOCATION_AREA_ID
                            } else {
                                request.LOCATION_AREA_ID = viewModel.locationArea.value!!.LOCATION_AREA_ID
                            }
                        } else {
                            // In DirectStaging at the load location (area 1), LOCATION_AREA_ID is
                            // left unset and the trip id below is sent instead.
                            if (viewModel.locationArea.value?.LOCATION_AREA_ID != 1) {
                                request.LOCATION_AREA_ID =
                                    viewModel.selectedLocationArea.value!!.LOCATION_AREA_ID
                            }
                        }

                        // Location area 1 is the load location, and its name holds the trip
                        // instance id. For example, the name "4521" becomes trip 4521. A
                        // non-numeric name makes toInt throw NumberFormatException.
                        if (viewModel.locationArea.value?.LOCATION_AREA_ID == 1) {
                            val routing = ShipmentRouting()
                            routing.TRIP_INSTANCE_ID =
                                viewModel.locationArea.value!!.LOCATION_AREA_NAME!!.toInt()
                            routing.TRIP_INSTANCE_IDIsNull = false
                            request.SHIPMENT_ROUTING = routing

                            if (mMode == Mode.DirectStaging) {
                                request.TRIP_INSTANCE_ID =
                                    viewModel.locationArea.value!!.LOCATION_AREA_NAME!!.toInt()
                            }
                        }
                    }

                    else -> {
                    }
                }

                // Only Receiving, Loading and DirectReceiving can reach this upload, because
                // BlindReceiving and staged scans have already returned. Packages already marked
                // isReceivedAdded skip it and are staged or loaded below.
                if (mMode != Mode.DirectStaging && !request.PACKAGES[0].isReceivedAdded) {
                    CrossdockHelper.uploadDocument(
                        this,
                        when (mMode) {
                            Mode.Loading -> BraroFenService.loadPackagesEndpoint()
                            Mode.Receiving -> BraroFenService.receivePackagesEndpoint()
                            Mode.DirectReceiving -> BraroFenService.receivePackagesEndpoint()
                            else -> BraroFenService.loadPackagesEndpoint()
                        },
                        Utils.gson.toJson(request)
                    )
                    return
                }

                // For an already received package, the request targets the selected area while the
                // package itself carries the current area.
                if (request.PACKAGES[0].isReceivedAdded) {
                    request.LOCATION_AREA_ID = viewModel.selectedLocationArea.value!!.LOCATION_AREA_ID
                    request.PACKAGES[0].LOCATION_AREA_ID =
                        viewModel.locationArea.value!!.LOCATION_AREA_ID
                }

                // if load location, just add to load
                // otherwise stage
                val isLoad = viewModel.locationArea.value?.LOCATION_AREA_ID == 1
                CrossdockHelper.uploadDocument(
                    this,
                    if (isLoad) BraroFenService.loadPackagesEndpoint() else BraroFenService.stagePackagesEndpoint(),
                    Utils.gson.toJson(request)
                )
                return
            }

            // other scans and gateway modes are stored locally
            LocalDataStore.savePackage(request)
            for (pkg in pkgIdentifierList) {
                // The pending flag marks packages that are held locally and not yet sent.
                pkg.isPending = true
            }
        } else {
            // Cancels follow the same routing as submits. Direct and plain receiving use the
            // cancel-received endpoint, and loading uses cancel-loaded.
            if (scan == "BG" && mMode != Mode.GatewayReceiving && mMode != Mode.GatewayLoading) {
                when (mMode) {
                    Mode.BlindReceiving -> {
                        request.BLIND_RECEIPT_ID = blindReceipt!!.BLIND_RECEIPT_ID
                        request.LOCATION_AREA_ID = viewModel.locationArea.value?.LOCATION_AREA_ID!!
                        CrossdockHelper.uploadDocument(
                            this,
                            BraroFenService.cancelBlindReceivedPackagesEndpoint(),
                            Utils.gson.toJson(request)
                        )
                        viewModel.xdockPackageList.value?.remove(request.PACKAGES[0])
                        return
                    }

                    else -> {
                        CrossdockHelper.uploadDocument(
                            this,
                            when (mMode) {
                                Mode.DirectReceiving -> BraroFenService.cancelReceivedPackagesEndpoint()
                                Mode.Loading -> BraroFenService.cancelLoadedPackagesEndpoint()
                                Mode.Receiving -> BraroFenService.cancelReceivedPackagesEndpoint()
                                Mode.DirectStaging -> BraroFenService.cancelReceivedPackagesEndpoint()
                                else -> BraroFenService.cancelLoadedPackagesEndpoint()
                            },
                            Utils.gson.toJson(request)
                        )
                        return
                    }
                }
            }

            // Cancelling a locally stored scan deletes only the first package's stored copy.
            LocalDataStore.deletePackage(pkgIdentifierList[0].EM_SHIPMENT_PACKAGE_ID)
        }
    }

}
