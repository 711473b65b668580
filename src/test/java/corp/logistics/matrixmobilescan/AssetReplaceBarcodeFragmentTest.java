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
        assertEquals("TOT0009", ((EditText) f.requireView().findViewById(R.id.txtNewBarcode)).getText().toString());
        f.requireView().findViewById(R.id.btnOk).performClick();
        waitFor(() -> "Barcode replacement complete!".equals(message()));
        assertNull(s.state().container("TOT0001"));
        assertEquals("DC01", s.state().container("TOT0009").get("LOCATION_ALIAS").getAsString());

        AssetContainerFragment unload = hosted(AssetContainerFragment.newInstance(AssetContainerFragment.ContainerType.Unload));
        unload.onBarcodeScanned("TOT00091");
        unload.requireView().findViewById(R.id.fab_save).performClick();
        waitFor(() -> AssetContainerFragmentTest.listed(unload) == 0); // the new serial is known
    }
}
