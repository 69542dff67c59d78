package app.network;

import java.io.IOException;
import java.nio.file.Paths;

import server.IdentificationServer;

/**
 * Gives each test a fresh replacement server, always on the port the SDK's client was pointed at.
 */
public final class ReplacementServer {
    private static IdentificationServer current;

    private ReplacementServer() {
    }

    public static synchronized IdentificationServer restart() throws IOException {
        int port = 0;
        if (current != null) {
            port = current.getPort();
            current.stop();
        }
        current = new IdentificationServer(port, Paths.get(IdentificationServer.DATA_FILE)).start();
        System.setProperty(CoreServiceLocator.BASE_URL_PROPERTY, current.getBaseUrl());
        return current;
    }
}
