/*
 * Tests the Settings screen for the alias, the business unit and a restart with no session.
 * typeAlias starts the Dashboard with no alias and dismisses its Location Invalid dialog. It then
 * opens the Settings screen the Dashboard starts, applies the alias as the preference dialog
 * would, closes Settings and resumes the Dashboard. Finally it waits until the application has an
 * entity id or a new dialog is shown, and callers check which of the two happened.
 */
package corp.logistics.matrixmobilescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import androidx.appcompat.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import testsupport.AppStart;
import testsupport.Ui;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** With no alias saved the Dashboard refuses the location and sends the user to Settings; there the alias is typed in. */
    private static ActivityController<?> typeAlias(String alias) throws Exception {
        ActivityController<?> dashboard = DashboardActivityTest.dashboard("");
        assertEquals("Location Invalid", Ui.message());
        Ui.ok();
        // After OK, the Dashboard's next started activity is Settings, which is started here
        // through AppStart.
        ActivityController<?> settings = AppStart.start(shadowOf(dashboard.get()).getNextStartedActivity());
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference preference = (EditTextPreference) fragment.findPreference("alias");
        // what the preference's dialog does on OK
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, alias)) preference.setText(alias);
        settings.pause().stop().destroy();
        // Clearing the recorded dialogs drops the first Location Invalid dialog, so the wait below
        // only ends on a dialog raised by the resume.
        ShadowDialog.reset();
        dashboard.pause().resume();
        Ui.waitFor(() -> BraroFenApplication.getInstance().getEntityId() != 0 || ShadowDialog.getLatestDialog() != null);
        return dashboard;
    }

    @Test
    public void anAliasTheServerKnowsIsStoredWithItsEntity() throws Exception {
        typeAlias("dc01");
        BraroFenApplication app = BraroFenApplication.getInstance();
        // The alias is stored upper-cased, so "dc01" becomes "DC01". The entity id 9001 is also
        // saved as an int under "entityId".
        assertEquals("DC01", app.getAliasUpper());
        assertEquals(9001, app.getEntityId());
        assertEquals(9001, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getInt("entityId", 0));
    }

    @Test
    public void settingsRestoredWithoutASessionOpen() throws Exception {
        Activity login = AppStart.launch();
        // as the system brings Settings back in a new process: nobody is signed in
        ActivityController<?> settings = AppStart.start(new Intent(login, SettingsActivity.class));
        assertNotNull(settings.get().getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void aBusinessUnitWithOneCustomerSelectsThatCustomer() throws Exception {
        Activity login = AppStart.launch();
        LoginActivityTest.signIn(login, "asmith", "secret2");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0); // North Hub, two customers
        Ui.waitFor(login::isFinishing);
        ActivityController<?> dashboard = AppStart.start(shadowOf(login).getNextStartedActivity());
        // The Dashboard, with no alias saved, starts Settings next.
        ActivityController<?> settings = AppStart.start(shadowOf(dashboard.get()).getNextStartedActivity()); // no alias yet
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference businessUnit = (ListPreference) fragment.findPreference("business_unit_id");
        // what the preference's list does when South Hub is picked
        if (businessUnit.getOnPreferenceChangeListener().onPreferenceChange(businessUnit, "102")) businessUnit.setValue("102");
        assertEquals(503, BraroFenApplication.getInstance().getCustomerId());
    }

    @Test
    public void anAliasTheServerDoesNotKnowIsRefused() throws Exception {
        ActivityController<?> dashboard = typeAlias("NOWHERE");
        assertEquals("Location Invalid", Ui.message());
        // A refused alias leaves the entity id at 0, and the dialog's OK sends the user back to
        // Settings.
        assertEquals(0, BraroFenApplication.getInstance().getEntityId());
        Ui.ok();
        assertEquals("corp.logistics.matrixmobilescan.SettingsActivity", DashboardActivityTest.next(dashboard.get()));
    }
}
