/*
 * Shows the packages of the current trip's first stop and lets the user receive them or undo
 * receipts. In normal mode the list holds packages with no scan time, and in undo mode it holds
 * scanned ones. Tapping a row opens an options dialog that receives or un-receives the package,
 * shows its details, or opens the shipment details screen. Receiving from the list stamps the scan
 * time, adds an audit to the host activity's audits list and reloads the list. Undo clears the
 * scan time, drops the matching audit and reloads. The host must be a ReceivingActivity, and
 * onCreateView must run before receiveByLabel because only loadPackages sets stop.
 */
package app.brarofen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.scanner.AppUtils;
import app.scanner.MatrixApplication;

import corp.logistics.matrix.domainobjects.MBLAudit;
import corp.logistics.matrix.domainobjects.Shipment;
import corp.logistics.matrix.domainobjects.ShipmentPackage;
import corp.logistics.matrix.domainobjects.ShipmentPackageReference;
import corp.logistics.matrix.domainobjects.Stop;
import corp.logistics.matrix.domainobjects.TMSEntityTypeEnum;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.ReceivingActivity;
import corp.logistics.matrixmobilescan.ShipmentDetailsActivity;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.Date;
import java.util.List;

public class ReceivingFragment extends Fragment {
    private View rootView;
    /**
     * Reassigned on every loadPackages call to the trip's first stop; the receive, undo and
     * details paths all read it from here.
     */
    private Stop stop;
    /**
     * False lists unscanned packages and offers Receive; true lists scanned ones and offers Undo
     * Receive. It is read again when a dialog entry is picked.
     */
    private boolean undoMode;

    /**
     * The click index maps to entries by position, so the order of the add calls must match the
     * switch cases below.
     */
    private void showPackageOptions(final ShipmentPackage sp) {
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item);
        if (!undoMode)
            arrayAdapter.add("Receive");
        else
            arrayAdapter.add("Undo Receive");
        arrayAdapter.add("Package Details");
        arrayAdapter.add("Shipment Details");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Package Options");
        builder.setNegativeButton(android.R.string.cancel, null);
        // Passing -1 leaves no entry preselected, so any tap counts as a choice.
        builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                    case 0:
                        if (!undoMode)
                            receivePackage(sp, false);
                        else
                            undoReceive(sp);
                        break;
                    case 1:
                        showPackageDetail(sp);
                        break;
                    case 2:
                        openShipmentDetails(sp);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Builds a fresh adapter on every call, so the list and count always reflect the current scan
     * times after a receive or undo.
     */
    private View loadPackages() {
        int packageCount;
        Shipment[] shipments;
        BraroFenApplication appInstance = BraroFenApplication.getInstance();
        ListView packages = rootView.findViewById(R.id.lstPackages);
        ArrayAdapter<String> packageAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        stop = appInstance.getCurrentTrip().getSTOPS()[0];
        packageCount = 0;
        if (stop.getDELIVERY_SHIPMENTS() != null) {
            shipments = stop.getDELIVERY_SHIPMENTS();
            for (Shipment sh : shipments) {
                if (sh.getPackages() != null && sh.getPackages().length > 0) {
                    for (ShipmentPackage sp : sh.getPackages()) {
                        // A null scan time means not yet received. For example, in normal mode a
                        // shipment with three packages, one already scanned, adds two labels and
                        // leaves packageCount at 2.
                        if (!undoMode && sp.isPACKAGE_SCANNED_DATETIMEIsNull()) {
                            packageAdapter.add(sp.getPACKAGE_LABEL());
                            ++packageCount;
                        } else if (undoMode && !sp.isPACKAGE_SCANNED_DATETIMEIsNull()) {
                            packageAdapter.add(sp.getPACKAGE_LABEL());
                            ++packageCount;
                        }
                    }
                }
            }
        }
        packages.setAdapter(packageAdapter);
        packages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int whichChild, long id) {
                // Rows hold only label text, so the package is found again by label; the first
                // package with an equal label wins, even if the same label appears under another
                // shipment.
                Shipment[] shipments = stop.getDELIVERY_SHIPMENTS();
                for (Shipment shipment : shipments) {
                    if (shipment.getPackages() != null)
                    for (ShipmentPackage shipmentPackage : shipment.getPackages()) {
                        if (((TextView) view).getText().toString().equals(shipmentPackage.getPACKAGE_LABEL())) {
                            showPackageOptions(shipmentPackage);
                            return;
                        }
                    }
                }
            }
        });
        ((TextView) rootView.findViewById(R.id.lblCount)).setText(String.valueOf(packageCount));
        return packages;
    }

    /**
     * bylabel is true when the call comes from receiveByLabel (a scanned label) and false when it
     * comes from the list dialog.
     */
    private void receivePackage(ShipmentPackage sp, boolean bylabel) {
        MatrixApplication app = BraroFenApplication.getInstance();
        // Setting the date is what moves the package out of the pending list when the list is
        // reloaded below.
        sp.setPACKAGE_SCANNED_DATETIME(new Date());
        // Only packages received from the list are audited, not scanned labels
        if (!bylabel) {
            MBLAudit audit = new MBLAudit();
            audit.setCOMMENTS("Label:" + sp.getPACKAGE_LABEL() + ", Stop Id:" + stop.getSTOP_DETAIL_INSTANCE_ID() + ", Author:" + app.getUserName());
            // Each IsNull flag is cleared so the matching value is treated as present.
            audit.setCOMMENTSIsNull(false);
            audit.setTMS_ENTITY_ID(sp.getEM_SHIPMENT_PACKAGE_ID());
            audit.setTMS_ENTITY_IDIsNull(false);
            audit.setTMS_ENTITY_TYPE_ID(TMSEntityTypeEnum.EMSHIPMENT_PACKAGE.getNumericType());
            audit.setTMS_ENTITY_TYPE_IDIsNull(false);
            audit.setACTION_ID(470);
            audit.setACTION_IDIsNull(false);
            ((ReceivingActivity) getActivity()).audits.add(audit);
        }
        loadPackages();
    }

    /**
     * Clears the scan time and removes only the first audit whose entity id equals the package id.
     * A package received by label has no audit, so this search can remove nothing.
     */
    private void undoReceive(ShipmentPackage sp) {
        int i;
        sp.setPACKAGE_SCANNED_DATETIMEIsNull(true);
        List<MBLAudit> audits = ((ReceivingActivity) getActivity()).audits;
        for (i = 0; i < audits.size(); i++)
            if (audits.get(i).getTMS_ENTITY_ID() == sp.getEM_SHIPMENT_PACKAGE_ID()) {
                audits.remove(i);
                break;
            }
        loadPackages();
    }

    /**
     * Message lines: tracking id, package id, a blank line, then one line per package reference.
     * Captions come from the localized lookup with an English fallback.
     */
    private void showPackageDetail(ShipmentPackage sp) {
        String details;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Package Detail");
        AppUtils utils = AppUtils.INSTANCE;
        details = utils.getLocalizedText(getActivity(), 138387, "Shipment Tracking Id") + ": " + sp.getEM_SHIPMENT_ID() + "\n";
        details += utils.getLocalizedText(getActivity(), 138611, "Package Id") + ": " + sp.getEM_SHIPMENT_PACKAGE_ID() + "\n\n";
        if (sp.getReferences() != null)
            for (ShipmentPackageReference ref : sp.getReferences())
                details += ref.getREFERENCE_NUMBER() + "\n";
        builder.setMessage(details);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Finds the shipment that owns the package by package id and opens its details. The break ends
     * only the inner loop, so the later shipments are still searched.
     */
    private void openShipmentDetails(ShipmentPackage sp) {
        Intent intent;
        for (Shipment sh : stop.getDELIVERY_SHIPMENTS())
            if (sh.getPackages() != null)
            for (ShipmentPackage shp : sh.getPackages())
                if (shp.getEM_SHIPMENT_PACKAGE_ID() == sp.getEM_SHIPMENT_PACKAGE_ID()) {
                    intent = new Intent(getActivity(), ShipmentDetailsActivity.class);
                    intent.putExtra(ShipmentDetailsActivity.shipmentIdExtra, sh.getEM_SHIPMENT_ID());
                    startActivity(intent);
                    break;
                }
    }

    /**
     * Receives a scanned label; in undo mode it does nothing. The break leaves only the package
     * loop, so a label repeated in another shipment is received there too. A package that is
     * already scanned is stamped again.
     */
    public void receiveByLabel(String label) {
        boolean found;
        Shipment[] shipments;
        found = false;
        if (!undoMode) {
            shipments = stop.getDELIVERY_SHIPMENTS();
            for (Shipment sh : shipments)
                if (sh.getPackages() != null)
                for (ShipmentPackage sp : sh.getPackages())
                    if (sp.getPACKAGE_LABEL().equals(label)) {
                        found = true;
                        receivePackage(sp, true);
                        break;
                    }
            // The error dialog appears only when no shipment held a package with that label.
            if (!found) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Package Error");
                builder.setMessage(label + " label not found!");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        }
    }

    /**
     * Only stores the flag; the list changes at the next loadPackages, which runs in onCreateView
     * or after a receive or undo.
     */
    public void setUndoMode(boolean mode) {
        undoMode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_receiving, container, false);
        // Must follow the inflate call, since loadPackages looks up its views through rootView.
        loadPackages();
        return rootView;
    }
}
