/*
 * Tests AssetReplaceBarcodeFragment, which takes an old and a new container barcode, by scan or
 * typing, and sends the replacement when OK is tapped. The first test follows the replacement on
 * the server and then unloads the container under its new serial. The second test checks the field
 * errors that stop a request, and that the server still applies a request whose fragment is
 * removed before the reply.
 */
package corp.logistics.matrixmobilescan;

import static corp.logistics.matrixmobilescan.RecvTests.*;
import static testsupport.Ui.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AssetReplaceBarcodeFragmentTest {

    @Test
    public void barcodeReplacedAndFoundUnderTheNewOne() throws Exception {
        StandInServer s = signIn();
        AssetReplaceBarcodeFragment f = hosted(AssetReplaceBarcodeFragment.newInstance());
        f.handleScannedBarcode("TOT00011"); // old, then new; the check digit is dropped
        f.handleScannedBarcode("TOT00091");
        // The second scan lands in the new-barcode field.
        assertEquals("TOT0009", ((EditText) f.requireView().findViewById(R.id.txtNewBarcode)).getText().toString());
        f.requireView().findViewById(R.id.btnOk).performClick();
        waitFor(() -> "Barcode replacement complete!".equals(message()));
        // After the reply, TOT0001 no longer exists on the server and TOT0009 holds its DC01
        // location.
        assertNull(s.state().container("TOT0001"));
        assertEquals("DC01", s.state().container("TOT0009").get("LOCATION_ALIAS").getAsString());

        AssetContainerFragment unload = hosted(AssetContainerFragment.newInstance(AssetContainerFragment.ContainerType.Unload));
        unload.onBarcodeScanned("TOT00091");
        unload.requireView().findViewById(R.id.fab_save).performClick();
        waitFor(() -> AssetContainerFragmentTest.listed(unload) == 0); // the new serial is known
    }

    @Test
    public void shortOrSameBarcodesAreMarkedAndLeavingBeforeTheReplyIsSafe() throws Exception {
        StandInServer s = signIn();
        AssetReplaceBarcodeFragment f = hosted(AssetReplaceBarcodeFragment.newInstance());
        EditText oldBarcode = f.requireView().findViewById(R.id.txtOldBarcode);
        EditText newBarcode = f.requireView().findViewById(R.id.txtNewBarcode);
        f.handleScannedBarcode("TO"); // shorter than the preamble
        // The refused scan leaves the old field empty, so the old barcode is typed in instead.
        assertEquals("", oldBarcode.getText().toString());
        oldBarcode.setText("TOT0001");
        // A two-character new barcode is rejected as a different type. A value that differs from
        // the old one only by a trailing space is rejected as the same barcode, so that check
        // ignores the space.
        newBarcode.setText("TO");
        f.requireView().findViewById(R.id.btnOk).performClick();
        assertEquals("You cannot replace a barcode with a different type than the original!", newBarcode.getError().toString());
        newBarcode.setText("TOT0001 ");
        f.requireView().findViewById(R.id.btnOk).performClick();
        assertEquals("You cannot use the same barcode for both old and new!", newBarcode.getError().toString());
        newBarcode.setText("TOT0009");
        f.requireView().findViewById(R.id.btnOk).performClick();
        f.getParentFragmentManager().beginTransaction().remove(f).commitNow(); // the user goes back before the reply
        // Idling after the removal lets the pending reply arrive with no fragment attached; the
        // server still records TOT0009.
        idle();
        assertEquals("DC01", s.state().container("TOT0009").get("LOCATION_ALIAS").getAsString());
    }
}
