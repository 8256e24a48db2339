/*
 * Runs TCF tests on Robolectric against a local stub HTTP server, which the class starts once and
 * stops after all tests. tcStringRoundTrip checks TCString in-process, with no network. The other
 * two tests build an SDK object for a TCF settings id and wait on callbacks. One records an
 * accept-all decision, asks the CMP API command map for getTCData, then checks that a fresh SDK
 * object keeps the decision. The other fetches a vendor list by version through the SDK's own HTTP
 * instance.
 */
package com.usercentrics.sdk;

import android.app.Application;
import android.preference.PreferenceManager;

import com.usercentrics.sdk.models.api.OptionalOptions;
import com.usercentrics.sdk.models.common.InitialUIValues;
import com.usercentrics.sdk.models.common.InitialView;
import com.usercentrics.sdk.services.api.HttpRequests;
import com.usercentrics.sdk.services.iabtcf.cmpApi.command.CommandMap;
import com.usercentrics.sdk.services.iabtcf.cmpApi.command.CommandRespType;
import com.usercentrics.sdk.services.iabtcf.cmpApi.response.BooleanVectorOrString;
import com.usercentrics.sdk.services.iabtcf.cmpApi.response.TCData;
import com.usercentrics.sdk.services.iabtcf.core.JsonHttpClient;
import com.usercentrics.sdk.services.iabtcf.core.StringOrNumber;
import com.usercentrics.sdk.services.iabtcf.core.TCModel;
import com.usercentrics.sdk.services.tcf.RestClientWrapper;
import com.usercentrics.sdk.services.tcf.TCF_DECISION_UI_LAYER;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.consent.gvl.DeclarationsBase;
import de.dallera.stubserver.StubServer;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import tcf.core.codec.TCString;

import static de.dallera.app.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The TCF 2.0 variant against the stub consent server: vendor list, TC string, IABTCF keys, CMP API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TCFTest {
    /**
     * Used both for the stub server and for the base URL the SDK is pointed to.
     */
    private static final int PORT = 8796;
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(PORT);
        // Set before any SDK object is built, so its requests go to the stub server.
        System.setProperty("usercentrics.baseUrl", "http://127.0.0.1:" + PORT + "/consent/");
    }

    /** The base URL is read once per sandbox; tests that ran before may have left another port. */
    @Before
    public void consentServerOnThisPort() {
        HttpRequests.Companion.setBaseUrl("http://127.0.0.1:" + PORT + "/consent/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void tcStringRoundTrip() {
        TCModel model = new TCModel(null);
        model.setCmpId(new StringOrNumber.Int(5));
        model.setVendorListVersion(new StringOrNumber.Int(42));
        // Both values fit the 36-bit fields. lastUpdated differs by one, so swapping the two
        // fields would fail the check below.
        model.setCreated(16000000000L);
        model.setLastUpdated(16000000001L);
        model.setConsentLanguage("DE");
        model.setPublisherCountryCode("DE");
        model.getPurposeConsents().add(1);
        // Ids 1 and 24 are the first and last bits of the 24-bit purpose field.
        model.getPurposeConsents().add(24);
        model.getSpecialFeatureOptins().add(2);
        // If maxId is the largest id, these three ids cost 63 bits as ranges against 755 as a bit
        // field. The single legitimate-interest id 21 stays a 21-bit field, so both vendor
        // encodings are covered.
        for (int id : new int[] {8, 21, 755}) model.getVendorConsents().add(id);
        model.getVendorLegitimateInterests().add(21);

        String encoded = TCString.INSTANCE.encode(model);
        assertTrue(encoded, encoded.startsWith("C")); // version 2 in the first 6 bits
        TCModel decoded = TCString.INSTANCE.decode(encoded, null);

        assertEquals(16000000001L, decoded.getLastUpdated());
        assertEquals(5, ((StringOrNumber.Int) decoded.getCmpId()).getValue());
        assertEquals(42, ((StringOrNumber.Int) decoded.getVendorListVersion()).getValue());
        assertEquals("DE", decoded.getConsentLanguage());
        assertTrue(decoded.getPurposeConsents().contains(1) && decoded.getPurposeConsents().contains(24));
        assertFalse(decoded.getPurposeConsents().contains(2));
        assertTrue(decoded.getSpecialFeatureOptins().contains(2));
        assertTrue(decoded.getVendorConsents().contains(755) && decoded.getVendorConsents().contains(8));
        assertFalse(decoded.getVendorConsents().contains(9));
        assertTrue(decoded.getVendorLegitimateInterests().contains(21));
        // Encoding the decoded model must give the same string, so no field is lost or changed on
        // the way back, including the ones left at defaults.
        assertEquals(encoded, TCString.INSTANCE.encode(decoded));
    }

    @Test
    public void cmpApiAnswersGetTCDataFromTheModel() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        Usercentrics usercentrics = new Usercentrics("YOUR_TCF_SETTINGS_ID", null, app);
        AtomicReference<InitialUIValues> initial = new AtomicReference<>();
        usercentrics.initialize(values -> { initial.set(values); return Unit.INSTANCE; }, error -> { throw new AssertionError(error.getMessage()); });
        // initialize answers through its callback, so the test waits until the initial UI values
        // are stored.
        await(() -> initial.get() != null);
        // Consents are recorded before the CMP API is asked.
        decide(usercentrics, true);

        List<Object> answer = new ArrayList<>();
        // This client does nothing, and the answer is read right after respond() returns.
        // getTCData must therefore be answered from the current model without any request.
        CommandMap commands = new CommandMap(new JsonHttpClient() {
            @Override
            public void get(String url, OptionalOptions options, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
            }

            @Override
            public void post(String url, String body, OptionalOptions options, Function1<? super String, Unit> onSuccess, Function1<? super Throwable, Unit> onError) {
            }
        });
        // The callback receives a list with the response first and a success flag second, read
        // below at indices 0 and 1.
        commands.getCommand("getTCData", result -> { answer.addAll(result); return Unit.INSTANCE; }, null, null, null).respond();

        assertEquals(Boolean.TRUE, answer.get(1));
        TCData tcData = (TCData) ((CommandRespType.Response) answer.get(0)).getValue();
        BooleanVectorOrString.MapStringBool purposes = (BooleanVectorOrString.MapStringBool) tcData.getPurpose().getConsents();
        // After accept-all, purposes "1" and "5" read as consented.
        assertEquals(Boolean.TRUE, purposes.getValue().get("1"));
        assertEquals(Boolean.TRUE, purposes.getValue().get("5"));
        // The string returned by the CMP API must equal the one stored under IABTCF_TCString in
        // the default shared preferences.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getString("IABTCF_TCString", null), tcData.getTcString());

        // the next start keeps the TCF-only decision: no first layer, the purposes still on
        Usercentrics next = new Usercentrics("YOUR_TCF_SETTINGS_ID", null, app);
        AtomicReference<InitialUIValues> again = new AtomicReference<>();
        next.initialize(values -> { again.set(values); return Unit.INSTANCE; }, error -> { throw new AssertionError(error.getMessage()); });
        await(() -> again.get() != null);
        assertEquals(InitialView.NONE, again.get().getInitialLayer());
        // getPurposes() is a list, so index 4 is the fifth purpose, not purpose id 4.
        assertTrue(next.getTCFData().getPurposes().get(4).getConsent());
    }

    @Test
    public void cmpApiAnswersGetVendorListForAVersionNumber() throws Throwable {
        Usercentrics usercentrics = new Usercentrics("YOUR_TCF_SETTINGS_ID", null, RuntimeEnvironment.getApplication());
        AtomicReference<InitialUIValues> initial = new AtomicReference<>();
        usercentrics.initialize(values -> { initial.set(values); return Unit.INSTANCE; }, error -> { throw new AssertionError(error.getMessage()); });
        await(() -> initial.get() != null);
        // Reads the SDK's private httpInstance field by reflection, so the request uses the SDK's
        // own client and base URL.
        Field http = Usercentrics.class.getDeclaredField("httpInstance");
        http.setAccessible(true);

        AtomicReference<List<?>> answer = new AtomicReference<>();
        // 42 is passed as the version for getVendorList. The answer arrives asynchronously, so the
        // test waits for it below.
        new CommandMap(new RestClientWrapper((HttpRequests) http.get(usercentrics)))
                .getCommand("getVendorList", result -> { answer.set(result); return Unit.INSTANCE; }, 42, null, null).respond();
        await(() -> answer.get() != null);
        assertEquals(Boolean.TRUE, answer.get().get(1));
        DeclarationsBase vendorList = ((CommandRespType.VendorList) answer.get().get(0)).getValue();
        // The returned vendor list must report the requested version and include vendor 755.
        assertEquals(Integer.valueOf(42), vendorList.getVendorListVersion());
        assertTrue(vendorList.getVendors().containsKey("755"));
    }

    /**
     * Records an accept-all or deny-all TCF decision from the first layer, then waits until its
     * success callback has run.
     */
    private static void decide(Usercentrics usercentrics, boolean acceptAll) {
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        if (acceptAll) {
            usercentrics.acceptAllForTCF(TCF_DECISION_UI_LAYER.FIRST_LAYER, () -> { done.set(true); return Unit.INSTANCE; }, error -> { throw new AssertionError(error.getMessage()); });
        } else {
            usercentrics.denyAllForTCF(TCF_DECISION_UI_LAYER.FIRST_LAYER, () -> { done.set(true); return Unit.INSTANCE; }, error -> { throw new AssertionError(error.getMessage()); });
        }
        await(done::get);
    }
}
