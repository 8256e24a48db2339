/*
 * End-to-end tests for the account jobs. Each one builds a fresh AccountApp, drives it by view ids
 * as a user would, and then checks the outcome twice: in the app's state and in what the stub
 * server recorded, read back through its admin endpoints. Every test starts from the server's
 * seeded state because of the reset. Services registered during a test are dropped afterwards, so
 * nothing carries into the next test.
 */
package de.dallera.app.account;

import android.content.Context;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.account.EditProfileFragment;
import de.dallera.app.fragments.tracking.TrackingFragment;
import de.dallera.app.services.DI;
import de.dallera.app.services.TrackingItemsStorageService;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.get;
import static de.dallera.app.Harness.post;
import static de.dallera.app.account.AccountApp.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The account jobs from the app's start, through the drawer's account row, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * One stub server for the whole class; it is static because JUnit requires class rules to be
     * static.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Before
    public void resetServer() throws Exception {
        // Resetting before every test restores the seeded user and clears recorded mails and
        // refresh counts, so tests can run in any order.
        post("/admin/reset", "{}");
    }

    @After
    public void forgetServices() throws Exception {
        // Clearing the registry afterwards stops a service that holds one test's login from being
        // handed to the next test.
        Harness.clearRegistry();
    }

    /**
     * Expected texts come from the app's own string resources with the same format arguments, so
     * assertions follow the resource wording instead of copying it.
     */
    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void logInLoadsTheProfileGreetsTheUserAndShowsTracking() throws Exception {
        AccountApp app = new AccountApp();
        app.signIn("erika", "Sommer2020");
        // Signing in counts as finished only once tracking is the content, since profile loading
        // and navigation happen asynchronously.
        await(() -> app.content() instanceof TrackingFragment);
        assertEquals("Köln", app.login().getUserProfile().getCity());
        // The drawer's account row greets the user by the first name taken from the loaded
        // profile; the row text is also passed as the failure message.
        assertTrue(app.text(R.id.menuAccountItem), app.text(R.id.menuAccountItem).contains("Erika"));
    }

    @Test
    public void registerSendsTheFormAndTheServerKeepsTheInactiveUser() throws Exception {
        AccountApp app = new AccountApp();
        app.openAccountRow();
        app.click(R.id.btnRegistration);
        app.type(R.id.regLastName, "Schmidt");
        app.type(R.id.regFirstName, "Jonas");
        app.type(R.id.regStreet, "Am Markt");
        app.type(R.id.regStreetNo, "3a");
        app.type(R.id.regPostalCode, "20095");
        app.type(R.id.regCity, "Hamburg");
        app.type(R.id.regEmail, "jonas@example.org");
        app.type(R.id.regUserName, "jonas");
        app.type(R.id.regPassword1, "Winter2021");
        app.type(R.id.regPassword2, "Winter2021");
        app.click(R.id.newsletterEmailCheckbox);
        app.click(R.id.saveBtn);
        // The success dialog is formatted with the entered address, so the expected text is built
        // with the same argument.
        await(() -> string(R.string.registration_success_text, "jonas@example.org").equals(dialog()));
        String users = get("/admin/users");
        // The newly registered user has to be stored inactive, with the ticked newsletter choice
        // recorded as true.
        assertTrue(users, users.contains("\"username\":\"jonas\"") && users.contains("\"newsletterAcceptedEmail\":true")
                && users.contains("\"activated\":false"));
    }

    @Test
    public void forgotPasswordAndUserNameSendTheMails() throws Exception {
        AccountApp app = new AccountApp();
        app.openAccountRow();
        app.click(R.id.btnForgotLogin);
        app.type(R.id.username, "erika");
        app.type(R.id.emailForPassword, "erika@example.org");
        app.click(R.id.newPasswordBtn);
        await(() -> string(R.string.login_reset_message_success_password).equals(dialog()));
        app.type(R.id.emailForUsername, "erika@example.org");
        app.click(R.id.getUsernameBtn);
        await(() -> string(R.string.login_reset_message_success_username).equals(dialog()));
        // The server records mails in order, so a password reset followed by a username request
        // gives exactly this two-element list.
        assertEquals("[{\"kind\":\"resetpassword\",\"to\":\"erika@example.org\",\"username\":\"erika\"},"
                + "{\"kind\":\"sendusername\",\"to\":\"erika@example.org\",\"username\":\"erika\"}]", get("/admin/users/mails"));
    }

    @Test
    public void editProfileSavesAReportsANewEmailAndAPasswordChangeSignsOut() throws Exception {
        AccountApp app = new AccountApp();
        app.signIn("erika", "Sommer2020");
        app.openAccountRow();
        // The form counts as ready only when the profile has been filled into the fields, because
        // typing earlier would be overwritten by the load.
        await(() -> app.content() instanceof EditProfileFragment && "Mustermann".equals(app.text(R.id.regLastName)));
        app.type(R.id.regCity, "Bonn");
        app.type(R.id.regEmail, "erika@example.com");
        app.click(R.id.saveBtn);
        await(() -> string(R.string.account_message_new_email).equals(dialog()));
        String users = get("/admin/users");
        assertTrue(users, users.contains("\"city\":\"Bonn\"") && users.contains("\"newEmail\":\"erika@example.com\""));

        // Once the email save is done, a second save on the same form carries only the new
        // password pair, and that save has to sign the user out.
        app.type(R.id.regPassword1, "Herbst2022");
        app.type(R.id.regPassword2, "Herbst2022");
        app.click(R.id.saveBtn);
        await(() -> !app.login().isSignedIn());
        assertTrue(get("/admin/users").contains("\"password\":\"Herbst2022\""));
    }

    @Test
    public void deleteAccountRemovesItOnTheServerAndSignsOut() throws Exception {
        AccountApp app = new AccountApp();
        app.signIn("erika", "Sommer2020");
        app.openAccountRow();
        await(() -> app.content() instanceof EditProfileFragment);
        app.click(R.id.deleteBtn);
        // Deletion waits behind a confirmation dialog; the server call happens only after
        // confirm().
        app.confirm();
        await(() -> !app.login().isSignedIn());
        assertEquals(string(R.string.account_deleted_message), dialog());
        assertEquals("[]", get("/admin/users"));
    }

    @Test
    public void logOutFromTheMenuAfterConfirmationShowsLoginAgain() throws Exception {
        AccountApp app = new AccountApp();
        app.signIn("erika", "Sommer2020");
        // The sign-out entry is found by its view tag, not by an id.
        app.click(app.activity.getWindow().getDecorView().findViewWithTag("account_sign_out"));
        // Clicking sign-out alone only asks for confirmation, so the session is still active here.
        assertTrue(app.login().isSignedIn());
        app.confirm();
        assertFalse(app.login().isSignedIn());
        assertEquals(string(R.string.menu_title_login), app.text(R.id.menuAccountItem));
        // Signing out must also remove the stored login from the shared preferences, or the next
        // start would restore the session.
        assertEquals(null, RuntimeEnvironment.getApplication().getSharedPreferences("appData", Context.MODE_PRIVATE)
                .getString("dalleRaLogin", null));
    }

    @Test
    public void aStoredSessionComesBackAtStartAndAnExpiredTokenIsRefreshedTheUsersListStays() throws Exception {
        // A session stored by an earlier start whose access token has expired since; a shipment tracked under that token.
        String tokens = post("/api/v2/users/login", "{\"username\":\"erika\",\"password\":\"Sommer2020\"}");
        // This proves the shipment exists under the original access token before that token is
        // expired.
        assertTrue(Harness.http("GET", "/api/v2/shipments/12345678901234", null,
                JsonParser.parseString(tokens).getAsJsonObject().get("accessToken").getAsString()).contains("12345678901234"));
        // The admin call marks that partner's tokens as expired, so the app's first authorised
        // call at start needs a refresh.
        post("/admin/users/expire", "{\"partnerId\":\"1000001\"}");
        RuntimeEnvironment.getApplication().getSharedPreferences("appData", Context.MODE_PRIVATE).edit()
                .putString("dalleRaLogin", tokens).putString("dalleRaLastKnownUsername", "erika").commit();

        AccountApp app = new AccountApp();
        await(() -> app.login().isSignedIn());
        assertEquals("Mustermann", app.login().getUserProfile().getLastname());
        // The access token in use must be new, meaning it does not appear anywhere in the stored
        // token JSON.
        assertFalse(tokens.contains(app.login().getLogin().getAccessToken()));
        // Exactly one refresh is expected for the start-up restore.
        assertEquals("{\"count\":1}", get("/admin/users/refreshes"));
        // the user's list, fetched with the new token, still holds the shipment
        await(() -> DI.INSTANCE.get(TrackingItemsStorageService.class).findTrackingItemById("12345678901234") != null);
    }
}
