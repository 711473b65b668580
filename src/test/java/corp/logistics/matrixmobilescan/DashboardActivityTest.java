/*
 * Signs a user in through LoginActivity, follows the started activity to the Dashboard, and checks
 * its cards, drawer items and menu actions against the screens they start. dashboard() seeds the
 * shared preferences a previous session would leave, signs in, starts the next activity, and waits
 * until the config's location areas load or a dialog appears. card() binds one position into a
 * fresh holder and buttons() walks its view tree depth first. open() combines them to tap a card's
 * first button. DownloadActivityTest reuses dashboard() and open().
 */
package corp.logistics.matrixmobilescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.navigation.NavigationView;
import corp.logistics.matrixmobilescan.Support.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import testsupport.AppStart;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Package prefixes for the expected class names below.
     */
    private static final String XD = "corp.logistics.matrixmobilescan.crossdock.", CMS = "corp.logistics.matrixmobilescan.";

    /** Signs jdoe in (customer 501 and the given alias saved by an earlier session) and opens the Dashboard it leads to. */
    static ActivityController<?> dashboard(String alias) throws Exception {
        Activity login = AppStart.launch();
        // commit() writes synchronously, so these values are in place before the sign-in below
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(login).edit().putString("UserName", "jdoe")
                .putString("business_unit_id", "101").putString("customer_id", "501").putString("alias", alias).commit();
        LoginActivityTest.signIn(login, "jdoe", "secret1");
        ActivityController<?> controller = AppStart.start(shadowOf(login).getNextStartedActivity());
        // A dialog also ends the wait, so the controller is returned even when location areas
        // never load and a dialog is shown instead.
        Ui.waitFor(() -> !BraroFenApplication.getInstance().getConfigData().CrossdockResponse.LocationAreas.isEmpty()
                || ShadowDialog.getLatestDialog() != null);
        return controller;
    }

    /**
     * Takes the next started Intent from the shadow, so each call consumes it. Returns that
     * Intent's class name, or null when nothing was started.
     */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Depth first and in child order, so the list follows the card's layout order and get(0) is
     * its first button.
     */
    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button) found.add((Button) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    /** The card at that position, as the Dashboard's list binds it. */
    private static View card(RecyclerView cards, int position) {
        // A detached holder of view type 0, so binding any position does not depend on what the
        // RecyclerView has laid out.
        RecyclerView.ViewHolder holder = cards.getAdapter().createViewHolder(cards, 0);
        cards.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String title(View card) {
        return ((TextView) card.findViewById(R.id.lblHeader)).getText().toString();
    }

    /** Taps the first button of the card with the title; returns the Intent it starts. */
    static Intent open(Activity dashboard, String title) {
        RecyclerView cards = dashboard.findViewById(R.id.rcyDashboard);
        for (int position = 0; position < cards.getAdapter().getItemCount(); position++) {
            View card = card(cards, position);
            if (title.equals(title(card))) {
                // Only the first card with a matching title is tapped; if no title matches, the
                // AssertionError below names the missing card.
                buttons(card, new ArrayList<>()).get(0).performClick();
                return shadowOf(dashboard).getNextStartedActivity();
            }
        }
        throw new AssertionError(title + " has no card");
    }

    @Test
    public void theConfigsCardsOpenTheirScreens() throws Exception {
        Activity dashboard = dashboard("DC01").get();
        // With alias DC01 saved before sign-in, the application's entity id is expected to be
        // 9001.
        assertEquals(9001, BraroFenApplication.getInstance().getEntityId());
        RecyclerView cards = dashboard.findViewById(R.id.rcyDashboard);
        // Each row is a card title followed by the class that each of its buttons opens, in button
        // order, so the row length minus one is the button count.
        String[][] expected = {
                {"Crossdock", XD + "DownloadTripActivity", XD + "DownloadTripActivity", XD + "StagingQuarantineActivity",
                        XD + "ReceivingLoadingActivity", XD + "StagingQuarantineActivity", XD + "BuildMasterActivity",
                        XD + "DownloadTripActivity", XD + "BlindReceivingActivity", XD + "CheckInOutActivity",
                        XD + "CheckInOutActivity", XD + "GatewayActivity", XD + "StagingQuarantineActivity",
                        XD + "DockSweepActivity", XD + "IntStagingReceivingActivity", XD + "FindActivity"},
                {"Load Manager", CMS + "LoadManager.LoadMgrDashboardActivity"},
                {"Asset Tracking", CMS + "AssetContainerFragment", CMS + "AssetContainerFragment",
                        CMS + "AssetContainerFragment", CMS + "AssetReplaceBarcodeFragment"},
                {"Finished Goods", CMS + "TeldaVia.TeldaViaActivity"},
                {"Receiving", CMS + "DownloadActivity"}};
        assertEquals(expected.length, cards.getAdapter().getItemCount());
        for (int card = 0; card < expected.length; card++) {
            View shown = card(cards, card);
            assertEquals(expected[card][0], title(shown));
            List<Button> buttons = buttons(shown, new ArrayList<>());
            assertEquals(expected[card].length - 1, buttons.size());
            for (int i = 0; i < buttons.size(); i++) {
                buttons.get(i).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                String opened = next(dashboard);
                // A button that starts no activity is expected to place a fragment in
                // holder_container instead, as the Asset Tracking buttons do, so that fragment's
                // class is compared.
                if (opened == null) opened = ((FragmentActivity) dashboard).getSupportFragmentManager().findFragmentById(R.id.holder_container).getClass().getName();
                // The button text is the failure message, naming the button whose target differs.
                assertEquals(buttons.get(i).getText().toString(), expected[card][i + 1], opened);
            }
        }
    }

    @Test
    public void aCardReboundWithSeveralButtonsKeepsNoImageAction() throws Exception {
        Activity dashboard = dashboard("DC01").get();
        RecyclerView cards = dashboard.findViewById(R.id.rcyDashboard);
        RecyclerView.ViewHolder holder = cards.getAdapter().createViewHolder(cards, 0);
        cards.getAdapter().bindViewHolder(holder, 1); // Load Manager: one button, which its image also opens
        cards.getAdapter().bindViewHolder(holder, 0); // Crossdock: several buttons
        // After rebinding to Crossdock, the image must open nothing; a click action left from the
        // Load Manager binding would show up here as a started Intent.
        holder.itemView.findViewById(R.id.imgBackground).performClick();
        assertNull(next(dashboard));
    }

    @Test
    public void drawerMenuAndBack() throws Exception {
        Activity dashboard = dashboard("DC01").get();
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().findItem(R.id.nav_receiving).isVisible());
        // performIdentifierAction runs the item's action as a drawer tap would; each check reads
        // the Intent it started.
        drawer.getMenu().performIdentifierAction(R.id.nav_trip_receiving, 0);
        assertEquals(CMS + "DownloadActivity", next(dashboard));
        drawer.getMenu().performIdentifierAction(R.id.nav_network_check, 0);
        assertEquals("corp.logistics.matrix.core.ConnectionTestActivity", next(dashboard));
        assertTrue(drawer.getMenu().findItem(R.id.nav_int_staging).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_int_staging, 0);
        assertEquals(XD + "IntStagingReceivingActivity", next(dashboard));
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        assertEquals(CMS + "SettingsActivity", next(dashboard));
        // After Back and Ui.ok(), the dashboard is expected to have started LoginActivity and to
        // be finishing.
        dashboard.onBackPressed();
        Ui.ok();
        assertEquals(CMS + "LoginActivity", next(dashboard));
        assertTrue(dashboard.isFinishing());
    }
}
