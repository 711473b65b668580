/*
 * Robolectric tests of the move screen, which moves packages of a packing to another master label.
 * Each test adds delivery record 7100 for stop 6021 to the server state and launches the screen
 * with that id in the "DeliveryId" extra. It then scans the target master and the packages, taps
 * Move, and after the screen finishes reads the record back by stop to check PARENT_PACKAGE_LABEL.
 */
package corp.logistics.matrixmobilescan.LoadManager;

import static corp.logistics.matrixmobilescan.LoadManager.LoadMgrTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.core.app.ActivityScenario;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoadMgrPackMoveActivityTest {

    @Test
    public void packageIsMovedToAnotherMasterLabel() throws Exception {
        StandInServer s = signIn();
        // The record holds two masters without a parent and LPN 33333 under DLR1000001; index 2,
        // that LPN, is read back after the move.
        s.state().freightStaging().add(JsonParser.parseString("{FREIGHT_STAGING_DELIVERY_ID: 7100, STOP_DETAIL_INSTANCE_ID: 6021, CUSTOMER_ID: 501,"
                + " RELEASED: false, Packages: [{PACKAGE_LABEL: 'DLR1000001', PARENT_PACKAGE_LABELIsNull: true},"
                + " {PACKAGE_LABEL: 'DLR1000002', PARENT_PACKAGE_LABELIsNull: true},"
                + " {PACKAGE_LABEL: '33333', PARENT_PACKAGE_LABEL: 'DLR1000001', PARENT_PACKAGE_LABELIsNull: false}]}"));
        // as DetailsSummaryFragment's Move/Remove button starts it
        Intent move = new Intent(ApplicationProvider.getApplicationContext(), LoadMgrPackMoveActivity.class).putExtra("DeliveryId", 7100);
        try (ActivityScenario<LoadMgrPackMoveActivity> sc = ActivityScenario.launch(move)) {
            sc.onActivity(a -> {
                // Move with nothing scanned is refused with a message, and the screen stays open.
                a.findViewById(R.id.btnMove).performClick();
                assertEquals("You must enter a parent label and at least one package!", message());
                // The first scan names the new parent master.
                a.onScan("MDLR1000002");
                // The L-prefixed scan adds package 33333.
                a.onScan("L33333");
                a.findViewById(R.id.btnMove).performClick();
                // The move is sent asynchronously and the screen finishes on success, so the test
                // waits on isFinishing.
                waitFor(a::isFinishing);
            });
        }
        // Package 33333 is now under DLR1000002.
        JsonObject moved = delivery(s, 6021).getAsJsonArray("Packages").get(2).getAsJsonObject();
        assertEquals("DLR1000002", moved.get("PARENT_PACKAGE_LABEL").getAsString());
    }

    /** No LPN preamble ("null") and no parts: a bare label, also one shorter than "null", is moved as scanned. */
    @Test
    public void labelsWithoutPreambleAreMoved() throws Exception {
        StandInServer s = signIn();
        // The preamble is set to the four-letter text "null" and parts are turned off after
        // signIn, so the screen reads these values.
        app().getConfigData().LoadManagerConfigDoc.getConfigResponse().LPN_PREAMBLE = "null";
        app().getConfigData().LoadManagerConfigDoc.getConfigResponse().USING_PARTS = "N";
        s.state().freightStaging().add(JsonParser.parseString("{FREIGHT_STAGING_DELIVERY_ID: 7100, STOP_DETAIL_INSTANCE_ID: 6021, CUSTOMER_ID: 501,"
                + " RELEASED: false, Packages: [{PACKAGE_LABEL: 'DLR1000002', PARENT_PACKAGE_LABELIsNull: true},"
                + " {PACKAGE_LABEL: '33333', PARENT_PACKAGE_LABELIsNull: true}, {PACKAGE_LABEL: '333', PARENT_PACKAGE_LABELIsNull: true}]}"));
        Intent move = new Intent(ApplicationProvider.getApplicationContext(), LoadMgrPackMoveActivity.class).putExtra("DeliveryId", 7100);
        try (ActivityScenario<LoadMgrPackMoveActivity> sc = ActivityScenario.launch(move)) {
            sc.onActivity(a -> {
                a.onScan("MDLR1000002");
                // Bare scans with no prefix; "333" is also shorter than "null".
                a.onScan("33333");
                a.onScan("333");
                a.findViewById(R.id.btnMove).performClick();
                waitFor(a::isFinishing);
            });
        }
        // The packages at indexes 1 and 2 both end under DLR1000002, so each was moved with its
        // label as scanned.
        assertEquals("DLR1000002", delivery(s, 6021).getAsJsonArray("Packages").get(1).getAsJsonObject().get("PARENT_PACKAGE_LABEL").getAsString());
        assertEquals("DLR1000002", delivery(s, 6021).getAsJsonArray("Packages").get(2).getAsJsonObject().get("PARENT_PACKAGE_LABEL").getAsString());
    }
}
