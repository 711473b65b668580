/*
 * Checks sign-in through UrlChecker.sendRequest, the same call CrossdockWorker uses, after calling
 * StandIn.server(). A correct password returns JSON that parses into a MatrixMobileUserDoc with
 * error code 0 and two security contexts. A wrong password makes sendRequest throw an IOException
 * whose message carries the HTTP status.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.brarofen.BraroFenService;
import corp.logistics.matrix.core.DomainObjects.AuthenticateUserRequest;
import corp.logistics.matrix.core.DomainObjects.MatrixMobileUserDoc;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.StandIn;

/** Sign-in at the level of the synchronous request code, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UrlCheckerTest {

    /**
     * Builds the body with the app's own Gson, so field names are serialised as the app sends
     * them. The same user and password also go as credentials, and false fills the slot where
     * CrossdockWorker passes INTERNAL_ONLY.
     */
    private static String authenticate(String user, String password) throws IOException {
        StandIn.server();
        AuthenticateUserRequest request = new AuthenticateUserRequest();
        request.UserName = user;
        request.Password = password;
        return UrlChecker.INSTANCE.sendRequest(BraroFenService.INSTANCE.getAuthenticateUserEndpoint(),
                AppUtils.INSTANCE.createGson().toJson(request), user, password, false);
    }

    @Test
    public void theRightPasswordReturnsTheUserWithItsBusinessUnits() throws Exception {
        MatrixMobileUserDoc doc = AppUtils.INSTANCE.createGson().fromJson(authenticate("asmith", "secret2"), MatrixMobileUserDoc.class);
        assertEquals(0, doc.getErrorCode());
        assertEquals("asmith", doc.MobileUser.getUserName());
        assertEquals(2, doc.MobileUser.getSecurityContext().length);
        // Index 1 is the second business unit, so the order of contexts in the reply matters here.
        assertEquals(102, doc.MobileUser.getSecurityContext()[1].getBUSINESS_UNIT_ID());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheStatusNetworkFragmentReportsAsInvalid() {
        // NetworkFragment turns "HTTP error code: 401" into "Invalid username/password"
        IOException e = assertThrows(IOException.class, () -> authenticate("jdoe", "wrong"));
        assertEquals("HTTP error code: 401", e.getMessage());
    }
}
