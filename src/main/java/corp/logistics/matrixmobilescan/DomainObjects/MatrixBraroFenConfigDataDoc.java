/*
 * Bundles the app's configuration sections as public fields on top of BaseResponse: BraroFen,
 * crossdock, asset tracking and load-manager settings, reason codes and a code table. Any section
 * left unfilled stays null.
 */
package corp.logistics.matrixmobilescan.DomainObjects;

import corp.logistics.matrix.core.DomainObjects.BaseResponse;
import corp.logistics.matrix.domainobjects.BusinessUnitCodeTable;
import corp.logistics.matrix.domainobjects.ReasonCode;

import java.io.Serializable;

public class MatrixBraroFenConfigDataDoc extends BaseResponse implements Serializable {
    public MatrixBraroFenResponse BraroFenResponse;
    public MatrixMobileCrossdockResponse CrossdockResponse;

    public ReasonCode[] ReasonCodes;
    public AssetTrackingResponse AssetTrackingResponse;
    public AdHocShipmentConsolidationConfigDataDoc LoadManagerConfigDoc;
    public BusinessUnitCodeTable[] TeldaViaPartCodeType;
}
