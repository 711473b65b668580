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
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonObject;
import corp.logistics.matrixmobilescan.Support.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import testsupport.AppStart;
import testsupport.Ui;
import testsupport.StandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private Activity login;

    /** Types the credentials, taps Sign In and waits for the reply (a dialog or the next screen). */
    static void signIn(Activity login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.user_name)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        // Either outcome ends the wait, so the same step serves refusals, which show a message
        // dialog, and accepted credentials, which show the business unit picker. Callers read
        // ShadowDialog.getLatestDialog() right after it returns.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null || login.isFinishing());
    }

    @Before
    public void setUp() throws Exception {
        login = AppStart.launch();
    }

    @Test
    public void signInPicksABusinessUnitAndOpensTheDashboard() throws Exception {
        assertEquals("corp.logistics.matrixmobilescan.LoginActivity", login.getClass().getName());
        signIn(login, "asmith", "secret2");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picker entries read as name and id. Index 1 is South Hub (102), so the click on index 0
        // below picks unit 101, the id asserted further down.
        assertEquals("South Hub (102)", picker.getListView().getAdapter().getItem(1));
        shadowOf(picker.getListView()).performItemClick(0);
        Ui.waitFor(login::isFinishing);
        assertEquals("corp.logistics.matrixmobilescan.DashboardActivity", shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        BraroFenApplication app = BraroFenApplication.getInstance();
        assertEquals(101, app.getUser().getSelectedBU().getBUSINESS_UNIT_ID());
        assertEquals(5, app.getConfigData().BraroFenResponse.APPS.length);
        // The choice is also saved in the default shared preferences, as the string "101" rather
        // than an int.
        assertEquals("101", PreferenceManager.getDefaultSharedPreferences(login).getString("business_unit_id", null));
    }

    @Test
    public void aBusinessUnitWithoutConfigIsRefused() throws Exception {
        signIn(login, "asmith", "secret2");
        // Index 1 is South Hub (102), the unit that gets the missing-config message.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Ui.waitFor(() -> "No Matrix Scan Config has been set for this Business.".equals(Ui.message()));
        assertEquals("No Matrix Scan Config has been set for this Business.", Ui.message());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        signIn(login, "jdoe", "wrong");
        assertEquals("Invalid username/password", Ui.message());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyPasswordIsNotSent() throws Exception {
        ((EditText) login.findViewById(R.id.user_name)).setText("jdoe");
        // signIn is not used here because with the password empty neither a dialog nor finishing
        // is expected, so its wait would have nothing to end it.
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError().toString());
        // The form staying visible shows that the empty password stopped the attempt before
        // anything was sent.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
    }

    @Test
    public void aUserWithoutTheMobileRoleGetsASetupError() throws Exception {
        signIn(login, "norole", "secret3");
        assertEquals("Your user does not have the correct role. Please contact your administrator to fix your account",
                Ui.message());
    }

    @Test
    public void aNewerVersionForTheSignedInBusinessUnitIsOfferedOnResume() throws Exception {
        signIn(login, "asmith", "secret2");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Ui.waitFor(login::isFinishing);
        // The version record is added only after the first sign-in, so only the next start's
        // resume can see it. It targets app code BraroFenPS on unit 101, the unit chosen above.
        JsonObject version = new JsonObject();
        version.addProperty("APP_CODE", "BraroFenPS");
        version.addProperty("BUSINESS_UNIT_ID", 101);
        version.addProperty("VERSION_NAME", "2.0");
        StandIn.server().state().root().getAsJsonArray("appVersions").add(version);
        // the next start's resume asks for the business unit chosen at sign-in
        login = AppStart.start(new Intent(login, LoginActivity.class)).get();
        // Sign In (here with no password, so nothing is sent) offers the update once the answer is in
        Ui.waitFor(() -> login.findViewById(R.id.sign_in_button).performClick()
                && shows(login.getWindow().getDecorView(), "App update required"));
        // The wait above clicks Sign In on every poll. performClick returns true when a listener
        // handled the click, so the search for the update text runs after each click.
        assertTrue(shows(login.getWindow().getDecorView(), "App update required"));
    }

    /**
     * Searches depth-first from view and returns true at the first TextView whose whole text
     * equals text, or false when no descendant matches. Partial matches do not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void withoutPlayServicesThePushEndpointIsMqtt() {
        // The endpoint reported by the application carries the "MQTT|" prefix here, the same form
        // PushTest uses as its endpoint override and topic.
        assertTrue(BraroFenApplication.getInstance().getEndpoint().startsWith("MQTT|"));
    }
}
