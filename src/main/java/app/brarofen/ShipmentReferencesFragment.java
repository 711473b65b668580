/*
 * Lists a shipment's reference numbers, one two-line row each, with the qualifier description on
 * top and the number below. The shipment comes from the host ShipmentDetailsActivity, and the
 * qualifier descriptions come from the current trip. The ListView is created in code rather than
 * inflated.
 */
package app.brarofen;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import corp.logistics.matrix.domainobjects.ReferenceNumberQualifier;
import corp.logistics.matrix.domainobjects.Shipment;
import corp.logistics.matrix.domainobjects.ShipmentReference;
import corp.logistics.matrixmobilescan.BraroFenApplication;
import corp.logistics.matrixmobilescan.ShipmentDetailsActivity;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShipmentReferencesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lstView;
        List<Map<String, String>> data;
        String[] from;
        int[] to;
        BraroFenApplication appInstance;

        appInstance = BraroFenApplication.getInstance();

        Shipment shipment = ((ShipmentDetailsActivity) getActivity()).getShipment();

        lstView = new ListView(getActivity());

        data = new ArrayList<>();
        // Rows are built only when the shipment has references and the trip has qualifiers;
        // otherwise the list is empty.
        if (shipment.getReferences() != null && shipment.getReferences().length > 0) {
            if (appInstance.getCurrentTrip().getREFERENCE_QUALIFIERS() != null) {
                for (ShipmentReference ref : shipment.getReferences()) {
                    Map<String, String> map = new HashMap<>();
                    // Every qualifier is checked, so the last match wins. With no match the row
                    // has no "refQual" key, and SimpleAdapter binds an empty header.
                    for (ReferenceNumberQualifier qual : appInstance.getCurrentTrip().getREFERENCE_QUALIFIERS()) {
                        if (qual.getTYPE_ID() == ref.getREFERENCE_TYPE_ID())
                            map.put("refQual", qual.getDESCRIPTION());
                    }
                    map.put("refNumber", ref.getREFERENCE_NUMBER());
                    data.add(map);
                }
            }
        }

        // The keys and view ids pair by position: qualifier to header, number to detail.
        from = new String[] {"refQual", "refNumber"};
        to = new int[] {R.id.lblHeader, R.id.lblDetail};

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.two_line_listitem, from, to);

        lstView.setAdapter(adapter);

        return lstView;
    }
}
