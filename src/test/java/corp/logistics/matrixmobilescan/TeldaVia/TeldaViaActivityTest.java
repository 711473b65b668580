package corp.logistics.matrixmobilescan.TeldaVia;

import static corp.logistics.matrixmobilescan.RecvTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ActivityScenario;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.teldavia.FGOMSPartListFragment;
import app.teldavia.PutAwayFragment;
import app.teldavia.SplitFragment;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TeldaViaActivityTest {

    /** Looks the number up as the Dashboard's Finished Goods card opens the screen; returns what it starts. */
    static Intent lookUp(String number) {
        try (ActivityScenario<TeldaViaActivity> sc = ActivityScenario.launch(TeldaViaActivity.class)) {
            Intent[] next = new Intent[1];
            sc.onActivity(a -> {
                ((EditText) a.findViewById(R.id.txtNumber)).setText(number);
                a.findViewById(R.id.btnSearch).performClick();
                // The wait ends once the search button is enabled again, which the test takes as
                // the end of the lookup.
                waitFor(() -> a.findViewById(R.id.btnSearch).isEnabled());
                next[0] = shadowOf(a).getNextStartedActivity();
                // With nothing started, the lookup failed, and the number field must carry the
                // not-found error.
                if (next[0] == null) assertEquals("Number not found!", ((EditText) a.findViewById(R.id.txtNumber)).getError());
            });
            // The intent is captured before the scenario closes, so callers launch it in a
            // scenario of their own.
            return next[0];
        }
    }

    static JsonArray parts(StandInServer s) {
        // Returns the parts of the first stored order. Index 1 is P200, and a part added by a
        // split is appended at index 2.
        return s.state().fgOrders().get(0).getAsJsonObject().getAsJsonArray("FG_OMS_PARTS");
    }

    @Test
    public void orderFoundPartPutAwayAndSplit() throws Exception {
        StandInServer s = signIn();
        try (ActivityScenario<TeldaViaMainActivity> sc = ActivityScenario.launch(lookUp("SN-4001"))) {
            sc.onActivity(a -> {
                idle();
                assertEquals("WU-4001", ((TextView) a.findViewById(R.id.txtWorkUnitNumber)).getText().toString());
                RecyclerView list = a.findViewById(R.id.partList);
                assertEquals(2, list.getAdapter().getItemCount());
                // getChildAt(1) is the second laid-out row, so both rows must already be laid out.
                list.getChildAt(1).findViewById(R.id.btnPutAway).performClick(); // part P200
                idle();
                assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frmContainer) instanceof PutAwayFragment);
                a.onScan("B-02");
                waitFor(() -> !(a.getSupportFragmentManager().findFragmentById(R.id.frmContainer) instanceof PutAwayFragment));
                assertEquals("B-02", parts(s).get(1).getAsJsonObject().get("UNIT_LOCATION").getAsString());

                a.findViewById(R.id.homeButton).performClick();
                idle();
                SplitFragment split = (SplitFragment) a.getSupportFragmentManager().findFragmentById(R.id.frmContainer);
                split.requireView().findViewById(R.id.btnSave).performClick();
                // Saving with no location is refused with a field error, and the split fragment
                // stays shown.
                assertEquals("Value Required!", ((EditText) split.requireView().findViewById(R.id.txtLocation)).getError());
                ((Spinner) split.requireView().findViewById(R.id.spnPart)).setSelection(0); // Door Panel (P100)
                a.onScan("C-03");
                split.requireView().findViewById(R.id.btnSave).performClick();
                // The split fragment is replaced once the save is answered, and the order then
                // grows from 2 parts to 3.
                waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.frmContainer) != split);
                assertEquals(3, a.mTeldaVia.getFG_OMS_PARTS().size());
            });
        }
        assertEquals(3, parts(s).size());
        // The new part copies P100's part number and the order id 4001, with quantity 1 at
        // location C-03.
        JsonObject added = parts(s).get(2).getAsJsonObject();
        assertEquals("P100", added.get("PART_NUMBER").getAsString());
        assertEquals("C-03", added.get("UNIT_LOCATION").getAsString());
        assertEquals(1, added.get("QUANTITY").getAsInt());
        assertEquals(4001, added.get("OMS_ORDER_ID").getAsInt());
    }

    @Test
    public void leavingPutAwayOrSplitBeforeTheReplyIsSafe() throws Exception {
        StandInServer s = signIn();
        try (ActivityScenario<TeldaViaMainActivity> sc = ActivityScenario.launch(lookUp("SN-4001"))) {
            sc.onActivity(a -> {
                idle();
                ((RecyclerView) a.findViewById(R.id.partList)).getChildAt(1).findViewById(R.id.btnPutAway).performClick();
                idle();
                a.onScan("B-02");
                a.getSupportFragmentManager().popBackStackImmediate(); // the user goes back before the reply
                idle();
                a.findViewById(R.id.homeButton).performClick();
                idle();
                ((Spinner) a.findViewById(R.id.spnPart)).setSelection(0);
                a.onScan("C-03");
                a.findViewById(R.id.btnSave).performClick();
                a.getSupportFragmentManager().popBackStackImmediate();
                idle();
            });
        }
        assertEquals("B-02", parts(s).get(1).getAsJsonObject().get("UNIT_LOCATION").getAsString());
        // Both writes arrived even though their fragments were gone: P200 is at B-02, and the
        // split added a third part.
        assertEquals(3, parts(s).size());
    }

    @Test
    public void aRecreatedOrderShowsOnePartList() throws Exception {
        signIn();
        try (ActivityScenario<TeldaViaMainActivity> sc = ActivityScenario.launch(lookUp("SN-4001"))) {
            // After recreation, the fragment manager must hold exactly one part list fragment.
            sc.recreate();
            sc.onActivity(a -> assertEquals(1, a.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof FGOMSPartListFragment).count()));
        }
    }

    @Test
    public void unknownSerialIsNotFound() throws Exception {
        signIn();
        // lookUp has already checked the not-found error, so null here means no screen was
        // started.
        assertNull(lookUp("SN-9999"));
    }
}
