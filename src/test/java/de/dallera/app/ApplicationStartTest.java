/*
 * Checks what the application class sets up in onCreate and how its remote-config service behaves
 * across starts, against the stub server the class rule keeps on port 8787. The second test
 * changes the served configuration, loads it once, stops the server and then loads through a fresh
 * service. That service must answer from what the first load kept. The test starts a new server in
 * finally, so the rule's field again holds a running one.
 */
package de.dallera.app;

import android.app.Application;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.dallera.app.models.gson.account.HermesValidationError;
import de.dallera.app.models.remote.RemoteConfiguration;
import de.dallera.app.services.DI;
import de.dallera.app.services.PermissionService;
import de.dallera.app.services.RemoteConfigService;
import de.dallera.app.services.ResultOrErrorCallback;
import de.dallera.app.tasks.nextgeneration.RestError;
import de.dallera.app.util.RemoteConfigKey;
import de.dallera.stubserver.StubServer;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The application as the manifest declares it: what its onCreate sets up. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
    @ClassRule
    public static final StubServerRule SERVER = new StubServerRule();

    @Test
    public void onCreateReadsTheVersionRegistersServicesAndLoadsRemoteConfigDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HermesApplication);
        HermesApplication hermes = (HermesApplication) app;

        // The second string appends the build number in parentheses to the plain version.
        assertEquals("7.0.2", hermes.getVersion());
        assertEquals("7.0.2 (275)", hermes.getVersionPlusBuilderNumber());

        // services are registered lazily: the first get builds them through the application's getters
        assertSame(hermes.getRemoteConfigService(), DI.INSTANCE.get(RemoteConfigService.class));
        assertSame(hermes.getPermissionService(), DI.INSTANCE.get(PermissionService.class));

        // the remote-config defaults come from res/xml/remote_config_defaults.xml
        String url = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE)
                .getString(RemoteConfigKey.server_error_check_url.getKey());
        // The URL itself is the failure message, so a wrong default shows in the report.
        assertTrue(url, url.startsWith("http://127.0.0.1:8787/"));
    }

    @Test
    public void theOwnConfigurationIsKeptAndReusedWhenALaterLoadFails() throws Exception {
        String playlist = "https://videos.example/neu";
        // Reads the served configuration, swaps the playlist value by regex (any whitespace after
        // the colon included) and posts the result back as the new configuration.
        Harness.post("/admin/remote-config", Harness.get("/remote-config")
                .replaceAll("\"youtubeLinkEmbeddedPlaylist\":\\s*\"[^\"]*\"", "\"youtubeLinkEmbeddedPlaylist\":\"" + playlist + "\""));
        HermesApplication app = (HermesApplication) RuntimeEnvironment.getApplication();
        // The first call creates the service and starts loading, so the await below polls until
        // the changed playlist has arrived.
        RemoteConfigService loaded = app.getRemoteConfigService(); // loads on first use
        Harness.await(() -> playlist.equals(loaded.getRemoteConfiguration().getYoutubeLinkEmbeddedPlaylist()));

        SERVER.server.stop();
        try {
            List<RemoteConfiguration> answers = new ArrayList<>();
            // A separate service with its own client stands in for the next app start; with the
            // server down, its load cannot reach the network.
            RemoteConfigService nextStart = new RemoteConfigService(app, new OkHttpClient());
            nextStart.loadConfigsInBackground(null, new ResultOrErrorCallback<RemoteConfiguration, RestError<HermesValidationError>>() {
                @Override
                public void onResult(RemoteConfiguration result) {
                    answers.add(result);
                }

                @Override
                public void onError(RestError<HermesValidationError> error) {
                }
            });
            Harness.await(() -> !answers.isEmpty());
            assertEquals(playlist, answers.get(0).getYoutubeLinkEmbeddedPlaylist());
        } finally {
            // Assigned back to the rule's field so that the server stopped above is replaced for
            // whatever runs after this test.
            SERVER.server = StubServer.start(8787);
        }
    }
}
