package de.dallera.app;

import org.junit.rules.ExternalResource;

import de.dallera.stubserver.StubServer;

/** Starts the stub server on 127.0.0.1:8787 (config.properties and the consent mapping point there) for a test class. */
public class StubServerRule extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(8787);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
