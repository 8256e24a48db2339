package de.dallera.app;

import org.junit.rules.ExternalResource;

import de.dallera.stubserver.StubServer;

/** Starts the stub server on 127.0.0.1:8787 (config.properties and the consent mapping point there) for a test class. */
public class StubServerRule extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        // Other test runs on this machine may hold the port for a while: wait for it.
        for (int attempt = 0; ; attempt++) {
            try {
                server = StubServer.start(8787);
                return;
            } catch (java.net.BindException e) {
                if (attempt >= 600) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Override
    protected void after() {
        server.stop();
    }
}
