/*
 * Tests for the rules under the account jobs: field validation on the registration and profile
 * forms, login error dialogs, the access-token refresh with its cooldown, and the session ending
 * when a refresh fails. Validation tests type one bad value at a time through the rejected helper
 * and read back the field's error. They then check on the stub server that nothing was sent. The
 * refresh tests turn token expiry on through the server's admin endpoints and count refreshes
 * there.
 */
package de.dallera.app.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import de.dallera.app.Harness;
import de.dallera.app.R;
import de.dallera.app.StubServerRule;
import de.dallera.app.fragments.account.EditProfileFragment;
import de.dallera.app.fragments.account.LoginFragment;
import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.gson.account.UserProfile;
import de.dallera.app.services.AccountService;
import de.dallera.app.services.DI;
import de.dallera.app.services.ResultOrErrorCallback;
import de.dallera.app.tasks.nextgeneration.RestError;

import static de.dallera.app.Harness.await;
import static de.dallera.app.Harness.get;
import static de.dallera.app.Harness.post;
import static de.dallera.app.account.AccountApp.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the account jobs rest on: the form rules, the login errors, the token refresh and the session's end. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * Class-wide stub server shared by every test in this class.
     */
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Before
    public void resetServer() throws Exception {
        // Each test starts from the seeded server data with no recorded refreshes.
        post("/admin/reset", "{}");
    }

    @After
    public void forgetServices() throws Exception {
        // Dropping registered services stops the AccountService and login state leaking between
        // tests.
        Harness.clearRegistry();
    }

    /**
     * Expected messages are read from resources so the assertions follow the app's text.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types the value, saves, and returns the field's error; the form must not go out. */
    private static String rejected(AccountApp app, int field, String value, int errorLayout) {
        app.type(field, value);
        app.click(R.id.saveBtn);
        // A TextInputLayout reports no error as null, so a null return means the field accepted
        // the value.
        CharSequence error = ((TextInputLayout) app.activity.findViewById(errorLayout)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void registrationRulesShowTheirMessagesAndSendNothing() throws Exception {
        AccountApp app = new AccountApp();
        app.openAccountRow();
        app.click(R.id.btnRegistration);
        // The form is filled with valid values except the first name, which is never typed; each
        // check below changes one field to a bad value and then puts the valid value back, so only
        // that field's rule fires.
        app.type(R.id.regLastName, "Schmidt");
        app.type(R.id.regStreet, "Am Markt");
        app.type(R.id.regStreetNo, "3a");
        app.type(R.id.regPostalCode, "20095");
        app.type(R.id.regCity, "Hamburg");
        app.type(R.id.regEmail, "jonas@example.org");
        app.type(R.id.regUserName, "jonas");
        app.type(R.id.regPassword1, "Winter2021");
        app.type(R.id.regPassword2, "Winter2021");

        assertEquals("Bitte gib einen Namen an.", rejected(app, R.id.regLastName, "", R.id.errorRegLastName));
        // A symbol the name rule does not accept gives a message that starts with the same wording
        // as the other name errors; only its prefix is checked.
        assertTrue(rejected(app, R.id.regLastName, "Schmidt+Co", R.id.errorRegLastName).startsWith("Der Name"));
        app.type(R.id.regLastName, "Schmidt");
        assertEquals("Bitte gib eine Straße an.", rejected(app, R.id.regStreet, "", R.id.errorRegStreet));
        app.type(R.id.regStreet, "Am Markt");
        assertEquals("Bitte gib eine Hausnummer an.", rejected(app, R.id.regStreetNo, "", R.id.errorRegStreetNo));
        app.type(R.id.regStreetNo, "3a");
        // Four characters fail the five-character minimum; the next check uses five characters
        // with a letter to hit the character rule instead.
        assertEquals("Die PLZ muss mindestens 5 Zeichen enthalten.", rejected(app, R.id.regPostalCode, "2009", R.id.errorRegPostalCode));
        assertTrue(rejected(app, R.id.regPostalCode, "2009x", R.id.errorRegPostalCode).startsWith("Die PLZ"));
        app.type(R.id.regPostalCode, "20095");
        assertEquals("Bitte gib eine Stadt an.", rejected(app, R.id.regCity, "", R.id.errorRegCity));
        app.type(R.id.regCity, "Hamburg");
        assertTrue(rejected(app, R.id.regEmail, "jonas(at)example.org", R.id.errorRegEmail).startsWith("Die E-Mail-Adresse"));
        app.type(R.id.regEmail, "jonas@example.org");
        assertEquals("Der Benutzername muss mindestens 3 Zeichen enthalten.", rejected(app, R.id.regUserName, "jo", R.id.errorRegUserName));
        assertTrue(rejected(app, R.id.regUserName, "jo nas", R.id.errorRegUserName).startsWith("Der Benutzername"));
        app.type(R.id.regUserName, "jonas");
        // The confirmation is emptied before the first-password checks, and each message is read
        // from the first password's layout.
        app.type(R.id.regPassword2, "");
        assertEquals("Das Passwort muss mindestens 8 Zeichen enthalten.", rejected(app, R.id.regPassword1, "Wint21", R.id.errorRegPassword1));
        assertTrue(rejected(app, R.id.regPassword1, "Winter§2021", R.id.errorRegPassword1).startsWith("Das Passwort"));
        String noDigit = rejected(app, R.id.regPassword1, "Winterzeit", R.id.errorRegPassword1);
        // A password with enough length but no digit gets a different "at least" message, one that
        // does not mention the eight-character length.
        assertTrue(noDigit, noDigit.startsWith("Das Passwort muss mindestens") && !noDigit.contains("8 Zeichen"));
        app.type(R.id.regPassword1, "Winter2021");
        // Mismatched passwords leave the first field without an error and show the separate
        // validation text instead.
        assertEquals(null, rejected(app, R.id.regPassword2, "Winter2022", R.id.errorRegPassword1));
        assertEquals(string(R.string.account_message_password_invalid), app.text(R.id.errorRegPasswordValidation));
        // After all rejected saves the last dialog is the generic missing-input message, and the
        // server must hold no new user.
        assertEquals(string(R.string.registration_message_missing_input), dialog());
        assertFalse(get("/admin/users").contains("jonas"));
    }

    @Test
    public void profileBirthdayAndPhoneRulesKeepTheProfileUnsent() throws Exception {
        AccountApp app = new AccountApp();
        app.signIn("erika", "Sommer2020");
        app.openAccountRow();
        await(() -> app.content() instanceof EditProfileFragment && "Mustermann".equals(app.text(R.id.regLastName)));
        // A date in the right format but with a day its month lacks, a date in the wrong format,
        // and a future date each get their own message.
        assertEquals("So viele Tage besitzt dieser Monat nicht.", rejected(app, R.id.regBirthday, "31.02.1990", R.id.errorRegBirthday));
        assertEquals("Das Datum sollte z.B. so aussehen: 09.06.1989", rejected(app, R.id.regBirthday, "1990-02-01", R.id.errorRegBirthday));
        assertEquals("Das Datum liegt in der Zukunft.", rejected(app, R.id.regBirthday, "01.01.2999", R.id.errorRegBirthday));
        app.type(R.id.regBirthday, "09.06.1989");
        // An area code with no number makes the phone incomplete, and the save shows the
        // incomplete-input dialog.
        assertEquals(string(R.string.account_error_phone_no_incomplete), rejected(app, R.id.regAreacodePhone, "030", R.id.errorRegPhone));
        assertEquals(string(R.string.account_error_message_incomplete), dialog());
        // The valid birthday year must not reach the server, which shows the whole profile stayed
        // unsent.
        assertFalse(get("/admin/users").contains("1989"));
    }

    @Test
    public void loginErrorsShowMissingInputWrongPasswordAndNotActivated() throws Exception {
        // A second user is created directly on the server without activation, so logging in as
        // that user hits the activation rule.
        post("/api/v2/users", "{\"username\":\"jonas\",\"password\":\"Winter2021\",\"email\":\"j@example.org\","
                + "\"lastname\":\"Schmidt\",\"street\":\"Am Markt\",\"streetNo\":\"3\",\"postalCode\":\"20095\",\"city\":\"Hamburg\"}");
        AccountApp app = new AccountApp();
        app.openAccountRow();
        app.click(R.id.btnSignIn);
        // Pressing sign-in with empty fields shows the missing-input dialog at once, so no await
        // is needed here.
        assertEquals(string(R.string.login_missing_input), dialog());
        app.type(R.id.userName, "erika");
        app.type(R.id.passWord, "Sommer2019");
        app.click(R.id.btnSignIn);
        // The wrong-password text is compared literally because it comes from the server's
        // response, not from the app's resources.
        await(() -> "Benutzername oder Passwort ist falsch.".equals(dialog()));
        app.type(R.id.userName, "jonas");
        app.type(R.id.passWord, "Winter2021");
        app.click(R.id.btnSignIn);
        await(() -> string(R.string.login_failure_activation).equals(dialog()));
        assertFalse(app.login().isSignedIn());
    }

    @Test
    public void anExpiredTokenIsRefreshedOnceThenTheErrorPassesAndTheCooldownHoldsOffAnotherRefresh() throws Exception {
        AccountApp app = new AccountApp();
        app.signIn("erika", "Sommer2020");
        // from now on every token the server issues is already expired
        post("/admin/users/expire", "{\"partnerId\":\"1000001\",\"lifetimeMs\":0}");
        // The same authorised call runs twice; each time it ends in a 403 error passed to the
        // callback.
        for (int call = 1; call <= 2; call++) {
            AtomicReference<RestError<HermesValidationError>> failure = new AtomicReference<>();
            // The call goes straight to the service with the current login and a callback that
            // records only the error.
            DI.get(AccountService.class).getUserProfile(null, app.login().getLogin(),
                    new ResultOrErrorCallback<UserProfile, RestError<HermesValidationError>>() {
                        public void onError(RestError<HermesValidationError> error) {
                            failure.set(error);
                        }

                        public void onResult(UserProfile profile) {
                        }
                    });
            await(() -> failure.get() != null);
            assertEquals(403, failure.get().getHttpStatus());
            // The refresh count stays at one after the second call, which shows the cooldown
            // blocked another refresh and passed the error through.
            assertEquals("{\"count\":1}", get("/admin/users/refreshes"));
        }
        // A refresh that succeeded but still left the call failing does not end the session.
        assertTrue(app.login().isSignedIn());
    }

    @Test
    public void aFailedRefreshEndsTheSessionWithTheTimeoutMessage() throws Exception {
        AccountApp app = new AccountApp();
        app.signIn("erika", "Sommer2020");
        // With the refresh option set, the server's refresh fails, so the next authorised call has
        // to end the session.
        post("/admin/users/expire", "{\"partnerId\":\"1000001\",\"refresh\":true}");
        app.openAccountRow();
        // Opening the account row triggers the profile load; its failed refresh signs out and
        // sends the user to the login screen.
        await(() -> !app.login().isSignedIn() && app.content() instanceof LoginFragment);
        assertEquals(string(R.string.menu_title_login), app.text(R.id.menuAccountItem));
        assertTrue(shows(app.activity.getWindow().getDecorView(), string(R.string.login_session_timeout)));
    }

    /**
     * Depth-first search of the view tree for a TextView whose text is exactly the given string;
     * it returns as soon as one matches.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
