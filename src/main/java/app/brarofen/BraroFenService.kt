/*
 * Sends each server operation as one request and reply. The request object is turned into JSON
 * with AppUtils.createGson and passed to UrlChecker.sendRequest, along with the application's user
 * name, password and the INTERNAL_ONLY value from its configuration data. The reply is then parsed
 * into the matching response type. Two error styles are used: most methods guard only the parse
 * and catch JsonSyntaxException, so send failures reach the caller, while the container and FGOMS
 * methods wrap the whole exchange and catch any Exception. Failures caught in either style come
 * back inside the response with errorCode set to 1 instead of being thrown. Apart from the
 * application instance and the endpoint strings set at initialization, no state is kept between
 * calls.
 */
package app.brarofen

import com.google.gson.JsonSyntaxException

import corp.logistics.matrix.core.DomainObjects.BaseResponse
import corp.logistics.matrix.domainobjects.GetTripRequest
import corp.logistics.matrix.domainobjects.GetTripResponse
import corp.logistics.matrix.domainobjects.MasterDataRequest
import corp.logistics.matrix.domainobjects.MasterDataResponse
import corp.logistics.matrixmobilescan.DomainObjects.ContainerRequest
import corp.logistics.matrixmobilescan.DomainObjects.ContainerResponse
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSOrderRequest
import corp.logistics.matrixmobilescan.DomainObjects.FGOMSOrderResponse
import corp.logistics.matrixmobilescan.DomainObjects.FreightLoadingRequest
import corp.logistics.matrixmobilescan.DomainObjects.FreightLoadingResponse
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingRequest
import corp.logistics.matrixmobilescan.DomainObjects.FreightStagingResponse
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentReceiptRequest
import corp.logistics.matrixmobilescan.DomainObjects.ShipmentReceiptResponse
import corp.logistics.matrixmobilescan.BraroFenApplication

import java.io.PrintWriter
import java.io.StringWriter

import app.scanner.AppUtils
import app.scanner.UrlChecker

/**
 * Provides access to the BraroFen RESTful server.
 */
object BraroFenService {
    /**
     * Copied once from EndpointUrls when this object is first accessed.
     */
    private val appCode = EndpointUrls.appCode
    /**
     * Captured once at first access. The methods read userName, password and configData from it on
     * every call, so later requests use the values those properties hold at call time.
     */
    private val application = BraroFenApplication.getInstance()
    /**
     * These endpoint strings are built once, at first access of the object, by appending an
     * operation name to a base URL from EndpointUrls, for example scanCommonApiUrl followed by
     * /IsAlive. If the base URLs can change afterwards, these strings keep the values seen at
     * initialization, while the methods below build their URLs on each call.
     */
    val isAliveEndpoint = "${EndpointUrls.scanCommonApiUrl}/IsAlive"
    val authenticateUserEndpoint = "${EndpointUrls.scanCommonApiUrl}/AuthenticateUser"
    val configurationEndpoint = "${EndpointUrls.scanCommonApiUrl}/GetConfiguration"
    /**
     * From here on the base is crossdockApiUrl, except isLocationValidForBusinessUnitEndpoint,
     * which uses scanCommonApiUrl.
     */
    val packagesForReceivingEndpoint = "${EndpointUrls.crossdockApiUrl}/GetPackagesForReceiving"
    /**
     * Holds the same address that isLocationValidForBusinessUnit builds inline for its request.
     */
    val isLocationValidForBusinessUnitEndpoint = "${EndpointUrls.scanCommonApiUrl}/IsLocationValidForBusinessUnit"
    val locationAreaEndpoint = "${EndpointUrls.crossdockApiUrl}/GetLocationArea"
    val receivePackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/ReceivePackages"
    val scanNotFoundOnStopEndpoint = "${EndpointUrls.crossdockApiUrl}/ScanNotFoundOnStop"
    val cancelReceivedPackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/CancelReceivedPackages"
    val verifyReceiptEndpoint = "${EndpointUrls.crossdockApiUrl}/VerifyReceipt"
    val cancelReceiptVerifiedEndpoint = "${EndpointUrls.crossdockApiUrl}/CancelReceiptVerified"
    val activePackagesForLocationAreaEndpoint = "${EndpointUrls.crossdockApiUrl}/GetActivePackagesForLocationArea"
    val packagesForMasterLabelEndpoint = "${EndpointUrls.crossdockApiUrl}/GetPackagesForMasterLabel"
    val packagesForPackageLabelEndpoint = "${EndpointUrls.crossdockApiUrl}/GetPackagesForPackageLabel"
    val stagePackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/StagePackages"
    val quarantinePackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/QuarantinePackages"
    val removePackagesFromQuarantineEndpoint = "${EndpointUrls.crossdockApiUrl}/RemovePackagesFromQuarantine"
    val removePackagesFromMasterEndpoint = "${EndpointUrls.crossdockApiUrl}/RemovePackagesFromMaster"
    val generateMasterLabelEndpoint = "${EndpointUrls.crossdockApiUrl}/GenerateMasterLabel"
    val printMasterLabelEndpoint = "${EndpointUrls.crossdockApiUrl}/PrintMasterLabel"
    val addPackagesToMasterEndpoint = "${EndpointUrls.crossdockApiUrl}/AddPackagesToMaster"
    val packagesForLoadingEndpoint = "${EndpointUrls.crossdockApiUrl}/GetPackagesForLoading"
    val verifyLoadEndpoint = "${EndpointUrls.crossdockApiUrl}/VerifyLoad"
    val cancelLoadVerifiedEndpoint = "${EndpointUrls.crossdockApiUrl}/CancelLoadVerified"
    val loadPackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/LoadPackages"
    val cancelLoadedPackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/CancelLoadedPackages"
    val packagesForShipmentsInQuarantineEndpoint = "${EndpointUrls.crossdockApiUrl}/GetPackagesForShipmentsInQuarantine"
    val relatedMasterAndSOEndpoint = "${EndpointUrls.crossdockApiUrl}/GetRelatedMasterAndSO"
    val activeBlindReceiptsEndpoint = "${EndpointUrls.crossdockApiUrl}/GetActiveBlindReceipts"
    val cancelBlindReceiptEndpoint = "${EndpointUrls.crossdockApiUrl}/CancelBlindReceipt"
    val blindReceivePackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/BlindReceivePackages"
    val cancelBlindReceivedPackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/CancelBlindReceivedPackages"
    val blindReceiptForReviewEndpoint = "${EndpointUrls.crossdockApiUrl}/GetBlindReceiptForReview"
    val verifyBlindReceiptEndpoint = "${EndpointUrls.crossdockApiUrl}/VerifyBlindReceipt"
    val createBlindReceiptEndpoint = "${EndpointUrls.crossdockApiUrl}/CreateBlindReceipt"
    val addShipmentsToTripEndpoint = "${EndpointUrls.crossdockApiUrl}/AddShipmentsToTrip"
    val removeShipmentsFromTripEndpoint = "${EndpointUrls.crossdockApiUrl}/RemoveShipmentsFromTrip"
    val doorCheckInEndpoint = "${EndpointUrls.crossdockApiUrl}/DoorCheckIn"
    val doorCheckOutEndpoint = "${EndpointUrls.crossdockApiUrl}/DoorCheckOut"
    val clearGoodsConditionEndpoint = "${EndpointUrls.crossdockApiUrl}/ClearGoodsCondition"
    val packagesForVASEndpoint = "${EndpointUrls.crossdockApiUrl}/GetPackagesForVAS"
    val vasReceivePackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/VASReceivePackages"
    val vasReleasePackagesEndpoint = "${EndpointUrls.crossdockApiUrl}/VASReleasePackages"
    val packagesForReceivingDeliveryExceptionsEndpoint = "${EndpointUrls.crossdockApiUrl}/GetPackagesForReceivingDeliveryExceptions"
    val packageForRecvOrStagingEndpoint = "${EndpointUrls.crossdockApiUrl}/GetPackageForRecvOrStaging"
    val insertPackageGCEndpoint = "${EndpointUrls.crossdockApiUrl}/InsertPackageGC"
    val deletePackageGCEndpoint = "${EndpointUrls.crossdockApiUrl}/DeletePackageGC"

    /**
     * Serializes the request, sends it to the crossdock GetShipmentsToBeReceivedForStop operation
     * and parses the reply as ShipmentReceiptResponse. Only the parse is inside the try, so an
     * exception from toJson or sendRequest propagates to the caller.
     */
    fun getShipmentsToBeReceivedForStop(request: ShipmentReceiptRequest): ShipmentReceiptResponse {
        val methodUrl = "${EndpointUrls.crossdockApiUrl}/GetShipmentsToBeReceivedForStop"
        val reqJSON = AppUtils.createGson().toJson(request)
        // The credentials and the INTERNAL_ONLY value are read from the application instance at
        // call time. Every method in this object passes this same argument list.
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: ShipmentReceiptResponse
        try {
            // A body that is not valid JSON, or whose shape does not match the response type,
            // makes Gson throw JsonSyntaxException, which is turned into an error response below.
            // Other exception types are not caught here.
            response = AppUtils.createGson().fromJson(respJSON, ShipmentReceiptResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = ShipmentReceiptResponse().apply {
                // Both the parse message and the raw body are kept, separated by a newline. For a
                // body of Bad Gateway, the text is the exception message, a line break, then Bad
                // Gateway. If the exception has no message, the text starts with null, because
                // Kotlin concatenates a null String? as the word null.
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Same send-and-parse sequence, against the load manager getTripByID operation. GetTripRequest
     * and GetTripResponse are shared with every getTripsBy method in this object.
     */
    fun getTripById(request: GetTripRequest): GetTripResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/getTripByID"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: GetTripResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, GetTripResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = GetTripResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Trip search by conveyance number and date. The whole request object is serialized as passed;
     * this method sets none of its fields, so the caller must fill the ones the search needs.
     */
    fun getTripsByConveyanceIdNumberAndDate(request: GetTripRequest): GetTripResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/getTripsByConveyanceIDNumberAndDate"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: GetTripResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, GetTripResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = GetTripResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Trip search by location and date. Error handling matches getTripById: a reply that cannot be
     * parsed gives errorCode 1, and a failed send throws.
     */
    fun getTripsByLocationAndDate(request: GetTripRequest): GetTripResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/getTripsByLocationAndDate"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: GetTripResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, GetTripResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = GetTripResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Trip search by master route number and date, with the same parse-only guard as the other
     * trip methods.
     */
    fun getTripsByMasterRouteIdNumberAndDate(request: GetTripRequest): GetTripResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/getTripsByMasterRouteIDNumberAndDate"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: GetTripResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, GetTripResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = GetTripResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Unlike the trip methods, serialization, sending and parsing all sit inside one try that
     * catches any Exception. A failure in any of those steps is therefore reported in the returned
     * response rather than thrown.
     */
    fun bulkContainerAddVerify(request: ContainerRequest): ContainerResponse {
        // Created up front so the catch block has an object to mark. When parsing succeeds, it is
        // replaced by the parsed instance.
        var response = ContainerResponse()
        try {
            val methodUrl = "${EndpointUrls.loadManagerApiUrl}/BulkContainerAddVerify"
            val reqJSON = AppUtils.createGson().toJson(request)
            var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
            response = AppUtils.createGson().fromJson(respJSON, ContainerResponse::class.java)
        } catch(e: Exception) {
            // Prints the stack trace to standard error, in addition to reporting the failure in
            // the response.
            e.printStackTrace()
            response.errorCode = 1
            // When the exception carries no message, the full stack trace is rendered into a
            // string instead, so the text is not just null. For example, a failure with message
            // Connection reset yields errorMessage "Error: Connection reset".
            val message = (e.message ?: StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
            response.errorMessage = "Error: $message"
            // Keeps the exception object itself, so callers can inspect its type or cause as well
            // as the text.
            response.fullException = e
        }
        return response
    }

    /**
     * Trip search by route number and date. It sits between the container and FGOMS methods but
     * uses the parse-only guard of the other trip methods.
     */
    fun getTripsByRouteIdNumberAndDate(request: GetTripRequest): GetTripResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/getTripsByRouteIDNumberAndDate"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: GetTripResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, GetTripResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = GetTripResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Sends to the teldaViaApiUrl base rather than the load manager or crossdock base. It uses the
     * catch-everything style, so a failed send comes back as errorCode 1 with the "Error: "
     * prefix.
     */
    fun fgomsOrderUpdate(request: FGOMSOrderRequest): FGOMSOrderResponse {
        var response = FGOMSOrderResponse()
        try {
            val methodUrl = "${EndpointUrls.teldaViaApiUrl}/FGOMSOrderUpdate"
            val reqJSON = AppUtils.createGson().toJson(request)
            var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
            response = AppUtils.createGson().fromJson(respJSON, FGOMSOrderResponse::class.java)
        } catch(e: Exception) {
            e.printStackTrace()
            response.errorCode = 1
            val message = (e.message ?: StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
            response.errorMessage = "Error: $message"
            response.fullException = e
        }
        return response
    }

    /**
     * Reads the active freight staging packages for a stop from load manager. Send failures
     * propagate; parse failures come back as errorCode 1 with the raw body in errorMessage.
     */
    fun getActiveFreightStagingPackagesForStop(request: FreightStagingRequest): FreightStagingResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/getActiveFreightStagingPackagesForStop"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: FreightStagingResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, FreightStagingResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = FreightStagingResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Starts freight staging through initiateFreightStaging. This object does not enforce any
     * order between this call and insertFreightStaging; each is an independent request.
     */
    fun initiateFreightStaging(request: FreightStagingRequest): FreightStagingResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/initiateFreightStaging"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: FreightStagingResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, FreightStagingResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = FreightStagingResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Sends the staging request to insertFreightStaging and parses the reply as
     * FreightStagingResponse, with the same parse-only error handling.
     */
    fun insertFreightStaging(request: FreightStagingRequest): FreightStagingResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/insertFreightStaging"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: FreightStagingResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, FreightStagingResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = FreightStagingResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * The only method here that uses FreightLoadingRequest and FreightLoadingResponse. Otherwise
     * it follows the same serialize, send and parse steps.
     */
    fun insertShipment(request: FreightLoadingRequest): FreightLoadingResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/insertShipment"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: FreightLoadingResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, FreightLoadingResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = FreightLoadingResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Builds the same URL as isLocationValidForBusinessUnitEndpoint, but evaluates it from
     * scanCommonApiUrl on each call. The reply is parsed as MasterDataResponse.
     */
    fun isLocationValidForBusinessUnit(request: MasterDataRequest): MasterDataResponse {
        val methodUrl = "${EndpointUrls.scanCommonApiUrl}/IsLocationValidForBusinessUnit"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: MasterDataResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, MasterDataResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = MasterDataResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Sends a FreightStagingRequest to movePackages. As with the other staging calls, callers must
     * check errorCode and expect exceptions from sendRequest.
     */
    fun movePackages(request: FreightStagingRequest): FreightStagingResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/movePackages"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: FreightStagingResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, FreightStagingResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = FreightStagingResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Takes a request that is already a JSON string and sends it unchanged, so the caller is
     * responsible for its content and format. The reply is parsed only as the generic
     * BaseResponse.
     */
    fun receiveShipmentsForStop(request: String): BaseResponse {
        val methodUrl = "${EndpointUrls.crossdockApiUrl}/ReceiveShipmentsForStop"
        var respJSON = UrlChecker.sendRequest(methodUrl, request, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: BaseResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, BaseResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = BaseResponse().apply {
                // Here the error text is the raw body alone, without the parse exception message
                // that the other parse-only methods put before it.
                errorMessage = respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Sends the staging request to releaseDelivery. unreleaseDelivery below takes the same request
     * type and error handling, and this object does not track which of the two was called last.
     */
    fun releaseDelivery(request: FreightStagingRequest): FreightStagingResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/releaseDelivery"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: FreightStagingResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, FreightStagingResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = FreightStagingResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Sends the staging request to removePackages, with the parse-only guard shared by the other
     * staging calls.
     */
    fun removePackages(request: FreightStagingRequest): FreightStagingResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/removePackages"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: FreightStagingResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, FreightStagingResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = FreightStagingResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Counterpart of releaseDelivery against unreleaseDelivery. A parse failure gives errorCode 1,
     * and a send failure propagates.
     */
    fun unreleaseDelivery(request: FreightStagingRequest): FreightStagingResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/unreleaseDelivery"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: FreightStagingResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, FreightStagingResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = FreightStagingResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }

    /**
     * Nests two handlers. A JSON syntax error in the reply is caught first, and its message keeps
     * the raw body without the "Error: " prefix. Any other Exception, including one from
     * serializing or sending, reaches the outer handler.
     */
    fun updateSerialNumber(request: ContainerRequest): ContainerResponse {
        var response = ContainerResponse()
        try {
            val methodUrl = "${EndpointUrls.loadManagerApiUrl}/UpdateSerialNumber"
            val reqJSON = AppUtils.createGson().toJson(request)
            var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
            try {
                response = AppUtils.createGson().fromJson(respJSON, ContainerResponse::class.java)
            } catch(e: JsonSyntaxException) {
                // Marks the response created above, since the assignment from fromJson never
                // completed. Unlike the parse handlers in the staging and trip methods, this one
                // also sets fullException.
                response.errorMessage = e.message + "\n" + respJSON
                response.errorCode = 1
                response.fullException = e
            }
        } catch(e: Exception) {
            // Reached for failures outside the inner parse handler. It reports them the same way
            // as bulkContainerAddVerify.
            e.printStackTrace()
            response.errorCode = 1
            val message = (e.message ?: StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
            response.errorMessage = "Error: $message"
            response.fullException = e
        }
        return response
    }

    /**
     * Sends a container request to UploadContainerReturnsVerify. Any Exception from serializing,
     * sending or parsing is caught and reported in the response.
     */
    fun uploadContainerReturnsVerify(request: ContainerRequest): ContainerResponse {
        var response = ContainerResponse()
        try {
            val methodUrl = "${EndpointUrls.loadManagerApiUrl}/UploadContainerReturnsVerify"
            val reqJSON = AppUtils.createGson().toJson(request)
            var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
            response = AppUtils.createGson().fromJson(respJSON, ContainerResponse::class.java)
        } catch(e: Exception) {
            e.printStackTrace()
            response.errorCode = 1
            val message = (e.message ?: StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
            response.errorMessage = "Error: $message"
            response.fullException = e
        }
        return response
    }

    /**
     * Same as uploadContainerReturnsVerify, but against UploadContainerShipmentVerify. The
     * response starts as a fresh ContainerResponse that is replaced only on a successful parse.
     */
    fun uploadContainerShipmentVerify(request: ContainerRequest): ContainerResponse {
        var response = ContainerResponse()
        try {
            val methodUrl = "${EndpointUrls.loadManagerApiUrl}/UploadContainerShipmentVerify"
            val reqJSON = AppUtils.createGson().toJson(request)
            var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
            response = AppUtils.createGson().fromJson(respJSON, ContainerResponse::class.java)
        } catch(e: Exception) {
            e.printStackTrace()
            response.errorCode = 1
            val message = (e.message ?: StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
            response.errorMessage = "Error: $message"
            response.fullException = e
        }
        return response
    }

    /**
     * Looks up an FGOMS order through the teldaViaApiUrl base. Like fgomsOrderUpdate, it catches
     * any Exception and reports it with errorCode 1 and the "Error: " prefix.
     */
    fun getFgomsOrderByReference(request: FGOMSOrderRequest): FGOMSOrderResponse {
        var response = FGOMSOrderResponse()
        try {
            val methodUrl = "${EndpointUrls.teldaViaApiUrl}/GetFGOMSOrderByReference"
            val reqJSON = AppUtils.createGson().toJson(request)
            var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
            response = AppUtils.createGson().fromJson(respJSON, FGOMSOrderResponse::class.java)
        } catch(e: Exception) {
            e.printStackTrace()
            response.errorCode = 1
            val message = (e.message ?: StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString())
            response.errorMessage = "Error: $message"
            response.fullException = e
        }
        return response
    }

    /**
     * Fetches freight staging data from load manager with the parse-only guard. A reply that
     * cannot be parsed gives errorCode 1 with the parse message and raw body, and a failed send
     * reaches the caller as an exception.
     */
    fun getFreightStaging(request: FreightStagingRequest): FreightStagingResponse {
        val methodUrl = "${EndpointUrls.loadManagerApiUrl}/getFreightStaging"
        val reqJSON = AppUtils.createGson().toJson(request)
        var respJSON = UrlChecker.sendRequest(methodUrl, reqJSON, application.userName, application.password, application.configData.BraroFenResponse.INTERNAL_ONLY)
        var response: FreightStagingResponse
        try {
            response = AppUtils.createGson().fromJson(respJSON, FreightStagingResponse::class.java)
        } catch (ex: JsonSyntaxException) {
            response = FreightStagingResponse().apply {
                errorMessage = ex.message + "\n" + respJSON
                errorCode = 1
            }
        }
        return response
    }
}
