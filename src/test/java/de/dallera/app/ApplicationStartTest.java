package de.dallera.app;

import android.app.Application;

import com.google.firebase.ktx.Firebase;
import com.google.firebase.remoteconfig.ktx.RemoteConfigKt;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.dallera.app.services.DI;
import de.dallera.app.services.PermissionService;
import de.dallera.app.services.RemoteConfigService;
import de.dallera.app.util.RemoteConfigKey;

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

        assertEquals("7.0.2", hermes.getVersion());
        assertEquals("7.0.2 (275)", hermes.getVersionPlusBuilderNumber());

        // services are registered lazily: the first get builds them through the application's getters
        assertSame(hermes.getRemoteConfigService(), DI.INSTANCE.get(RemoteConfigService.class));
        assertSame(hermes.getPermissionService(), DI.INSTANCE.get(PermissionService.class));

        // the remote-config defaults come from res/xml/remote_config_defaults.xml
        String url = RemoteConfigKt.getRemoteConfig(Firebase.INSTANCE)
                .getString(RemoteConfigKey.server_error_check_url.getKey());
        assertTrue(url, url.startsWith("http://127.0.0.1:8787/"));
    }
}
