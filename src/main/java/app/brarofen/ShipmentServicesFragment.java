/*
 * Lists the services from the host activity's ShipmentEx, one two-line row each with the
 * description and quantity. A null ShipmentEx or a null service list yields an empty list. The
 * ListView is built in code.
 */
package app.brarofen;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import corp.logistics.matrix.domainobjects.ServiceInstance;
import corp.logistics.matrix.domainobjects.ShipmentEx;
import corp.logistics.matrixmobilescan.ShipmentDetailsActivity;
import corp.logistics.matrixmobilescan.Support.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShipmentServicesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lstView;
        List<Map<String, String>> data;
        String[] from;
        int[] to;

        ShipmentEx ex = ((ShipmentDetailsActivity) getActivity()).getShipmentEx();

        lstView = new ListView(getActivity());

        data = new ArrayList<>();
        if (ex != null && ex.getServices() != null) {
            for (ServiceInstance service : ex.getServices()) {
                String strUnits;
                // A missing unit count shows as "NA" instead of a number.
                if (service.isUNITSIsNull())
                    strUnits = "NA";
                else
                    strUnits = String.valueOf(service.getUNITS());

                Map<String, String> map = new HashMap<>();
                // The "Type: " and "Qty: " captions are baked into the mapped values, because
                // SimpleAdapter shows them as given.
                map.put("type", "Type: " + service.getDESCRIPTION());
                map.put("detail", "Qty: " + strUnits);
                data.add(map);
            }
        }

        // The keys and view ids pair by position: type to header, quantity to detail.
        from = new String[] {"type", "detail"};
        to = new int[] {R.id.lblHeader, R.id.lblDetail};

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.two_line_listitem, from, to);

        lstView.setAdapter(adapter);

        return lstView;    }
}
