package corp.logistics.matrixmobilescan.crossdock;

import static org.junit.Assert.*;
import static corp.logistics.matrixmobilescan.crossdock.XdockTests.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;
import app.ui.BuildMasterFragment;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stub.server.PrinterStandIn;
import stub.server.StandInServer;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class BuildMasterActivityTest {
    @Test
    public void buildsAMasterPrintsItsLabelAndAddsAndRemovesAPackage() throws Exception {
        StandInServer s = signIn("PACKAGE");
        PrinterStandIn printer = PrinterStandIn.pair("00:11:22:33:44:55", "Label printer");
        // A one-element array lets the lambda hand the master label back out, because a lambda
        // cannot assign to a local variable.
        String[] master = new String[1];
        try (ActivityScenario<BuildMasterActivity> sc = ActivityScenario.launch(
                new Intent(ApplicationProvider.getApplicationContext(), BuildMasterActivity.class))) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("LAS1"); // location area Staging Lane 1, its packages load
                idle();
                // Choosing Create brings up a dialog, and the next line confirms it with its
                // positive button.
                a.onModeSelected(BuildMasterFragment.Mode.Create);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // on the paired printer
                idle();
                // The label is read after idle so that the newly created master has reached the
                // screen.
                master[0] = ((TextView) a.findViewById(R.id.lblMaster)).getText().toString();
                a.onBarcodeSubmitted("XP003"); // added to the new master
            });
            assertTrue(master[0].startsWith("ML"));
            // Adding the package is asynchronous, so this polls until the server's record for
            // XP003 carries the new master's label.
            Ui.waitFor(() -> master[0].equals(str(pkg(s, "XP003"), "MASTER_LABEL")));
            sc.onActivity(a -> {
                a.onModeSelected(BuildMasterFragment.Mode.Remove);
                // In Remove mode the master is scanned first, and then the package to be taken off
                // it.
                a.onBarcodeSubmitted(master[0]);
                idle();
                a.onBarcodeSubmitted("XP003");
            });
            // str returns null for a missing key, so a null here means MASTER_LABEL has been
            // removed from the package record.
            Ui.waitFor(() -> str(pkg(s, "XP003"), "MASTER_LABEL") == null);
        }
        // In ZPL, ^FD and ^FS enclose a field's data, so this checks that the master's label text
        // was part of a printed field.
        assertTrue(printer.received().contains("^FD" + master[0] + "^FS")); // the new master's label was printed
    }

    @Test
    public void breakingNeedsAMasterLabel() throws Exception {
        signIn("PACKAGE");
        // In Break mode, a package scanned before any master produces this prompt.
        assertEquals("Please scan a Master to Break", messageAfterAPackageScanToBreak());
    }

    @Test
    public void aBarcodeIsNotTakenForAPackageLabelWhenPackageLabelsAreOff() throws Exception {
        signIn("PACKAGE");
        // The flag is changed after sign-in but before the screen opens, so the screen reads the
        // changed value and XP001 is no longer recognised.
        app().getConfigData().CrossdockResponse.PACKAGE_LABEL = false;
        assertEquals("Cant identify barcode", messageAfterAPackageScanToBreak());
    }

    /** Opens Build Master at LAS1, picks Break and scans package XP001; returns the message shown. */
    private static String messageAfterAPackageScanToBreak() {
        String[] message = new String[1];
        try (ActivityScenario<BuildMasterActivity> sc = ActivityScenario.launch(
                new Intent(ApplicationProvider.getApplicationContext(), BuildMasterActivity.class))) {
            sc.onActivity(a -> {
                idle();
                a.onBarcodeSubmitted("LAS1");
                idle();
                a.onModeSelected(BuildMasterFragment.Mode.Break);
                a.onBarcodeSubmitted("XP001");
                idle();
                message[0] = ((TextView) a.findViewById(R.id.lblMessage)).getText().toString();
            });
        }
        return message[0];
    }

    /**
     * Returns null instead of failing when the key is absent, so the callers can compare the value
     * directly against null.
     */
    private static String str(com.google.gson.JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : null; }
}
