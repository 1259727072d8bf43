// Shared by the loopback server stand-ins: binds an HTTP server on this machine's loopback address.
package loopback;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class Loopback {
    private Loopback() {
    }

    /** Another process may hold the port for a while, so binding is tried for up to ten seconds. */
    public static HttpServer bind(int port) throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                if (attempt == 20) throw e;
                Thread.sleep(500);
            }
        }
    }
}
