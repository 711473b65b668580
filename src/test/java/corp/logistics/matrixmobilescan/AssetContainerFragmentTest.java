/*
 * Runs AssetContainerFragment in Load and Unload mode against the StandInServer that signIn()
 * returns. Barcodes are scanned through onBarcodeScanned and saved with the fab_save button.
 * Containers are then read back from the server state with state().container, so each test checks
 * both the screen and what the save stored. listed() counts the rows in the containers list, and
 * waitFor loops until a save's reply has cleared them or left them in place.
 */
package corp.logistics.matrixmobilescan;

import static corp.logistics.matrixmobilescan.RecvTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.ListView;


import com.google.gson.JsonObject;

import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AssetContainerFragmentTest {

    /**
     * Also used by AssetReplaceBarcodeFragmentTest, which waits on it after an unload.
     */
    static int listed(AssetContainerFragment f) { return ((ListView) f.requireView().findViewById(R.id.lstContainers)).getAdapter().getCount(); }

    /** Scanned barcodes carry a check digit that the config says to drop ("TOT00011" is TOT0001). */
    @Test
    public void containersLoadedThenUnloaded() throws Exception {
        StandInServer s = signIn();
        AssetContainerFragment load = hosted(AssetContainerFragment.newInstance(AssetContainerFragment.ContainerType.Load));
        load.onBarcodeScanned("DLR100"); // an empty dealer takes the scan and is validated
        EditText dealer = load.requireView().findViewById(R.id.txtDealer);
        // The test waits for the dealer field's text to turn holo_green_dark, the sign that DLR100
        // was accepted, before it scans containers.
        waitFor(() -> dealer.getCurrentTextColor() == load.requireContext().getColor(android.R.color.holo_green_dark));
        // The first container scan is refused while the route is empty and sets an error on
        // txtRoute; after R100 is entered, the same barcode is taken.
        load.onBarcodeScanned("TOT00011");
        assertEquals("You must enter a route", ((EditText) load.requireView().findViewById(R.id.txtRoute)).getError());
        ((EditText) load.requireView().findViewById(R.id.txtRoute)).setText("R100");
        load.onBarcodeScanned("TOT00011");
        load.onBarcodeScanned("TOT00021");
        assertEquals(2, listed(load));
        load.requireView().findViewById(R.id.fab_save).performClick();
        // After the save, the list empties and the server holds tote TOT0001 at DLR100 with status
        // SHIPPED.
        waitFor(() -> listed(load) == 0);
        JsonObject tote = s.state().container("TOT0001");
        assertEquals("DLR100", tote.get("LOCATION_ALIAS").getAsString());
        assertEquals("SHIPPED", tote.get("STATUS").getAsString());

        // Unloading only TOT0001 returns it to DC01 as RETURNED and leaves TOT0002 at the dealer.
        AssetContainerFragment unload = hosted(AssetContainerFragment.newInstance(AssetContainerFragment.ContainerType.Unload));
        unload.onBarcodeScanned("TOT00011");
        unload.requireView().findViewById(R.id.fab_save).performClick();
        waitFor(() -> listed(unload) == 0);
        assertEquals("DC01", s.state().container("TOT0001").get("LOCATION_ALIAS").getAsString());
        assertEquals("RETURNED", s.state().container("TOT0001").get("STATUS").getAsString());
        assertEquals("DLR100", s.state().container("TOT0002").get("LOCATION_ALIAS").getAsString());
    }

    @Test
    public void aShortScanIsRefusedAndANewDealerAsksToRestart() throws Exception {
        signIn();
        AssetContainerFragment load = hosted(AssetContainerFragment.newInstance(AssetContainerFragment.ContainerType.Load));
        load.onBarcodeScanned("DLR100");
        EditText dealer = load.requireView().findViewById(R.id.txtDealer);
        waitFor(() -> dealer.getCurrentTextColor() == load.requireContext().getColor(android.R.color.holo_green_dark));
        ((EditText) load.requireView().findViewById(R.id.txtRoute)).setText("R100");
        load.onBarcodeScanned("TO"); // shorter than the preamble
        idle();
        // The refusal is found as Invalid Barcode text anywhere in the activity's window.
        assertTrue(shown(load.requireActivity().getWindow().getDecorView(), "Invalid Barcode"));
        load.onBarcodeScanned("TOT00011");
        // Changing the dealer after a container is listed and then leaving the field asks whether
        // to restart, and the one listed container is kept while that question is open.
        dealer.setText("DLR200");
        dealer.getOnFocusChangeListener().onFocusChange(dealer, false); // the user leaves the field
        assertEquals("You have already started a load, do you want to restart?", message());
        assertEquals(1, listed(load));
    }

    @Test
    public void unknownSerialIsNotValid() throws Exception {
        signIn();
        AssetContainerFragment unload = hosted(AssetContainerFragment.newInstance(AssetContainerFragment.ContainerType.Unload));
        // TOT9999 is not a container the server holds, so the save reports it and leaves its row
        // in the list.
        unload.onBarcodeScanned("TOT99991");
        unload.requireView().findViewById(R.id.fab_save).performClick();
        waitFor(() -> "Container(s) not valid:\nTOT9999".equals(message()));
        assertEquals(1, listed(unload));
    }
}
