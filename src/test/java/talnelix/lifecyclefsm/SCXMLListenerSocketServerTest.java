/*
 * Checks that a client connected to the remote debug server reads, in order, the exit, transition
 * and entry lines of one step from start to first.
 */
package talnelix.lifecyclefsm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SCXMLListenerSocketServerTest {

    @Test
    void clientReadsTheExitTransitionAndEntryOfAStep() throws Exception {
        int port;
        // Port 0 picks a free port; the probe closes it at once so the debug server can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        LifeCycleFSM fsm = new LifeCycleFSM("/flow.scxml");
        fsm.startRemoteDebugServer(port);
        try (Socket client = new Socket("127.0.0.1", port)) {
            // If a line is missing, readLine fails after five seconds instead of blocking the
            // test.
            client.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            // the server's accept thread registers the client shortly after connect returns
            Thread.sleep(500);
            fsm.fireFSMEvent("go");
            assertEquals("onExit start", in.readLine());
            assertEquals("onTransition start first go", in.readLine());
            assertEquals("onEntry first", in.readLine());
        }
    }
}
