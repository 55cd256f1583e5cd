package talnelix.lifecyclefsm;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.scxml.SCXMLListener;
import org.apache.commons.scxml.model.Transition;
import org.apache.commons.scxml.model.TransitionTarget;

/**
 * Remote debug server of a LifeCycleFSM: writes one text line for each state entry, exit and
 * transition to every connected client. Lines are "onEntry &lt;state&gt;", "onExit &lt;state&gt;"
 * and "onTransition &lt;from&gt; &lt;to&gt; &lt;event&gt;". Nothing is read from clients.
 */
public class SCXMLListenerSocketServer implements SCXMLListener {

    private static final Logger _logger =
            Logger.getLogger(SCXMLListenerSocketServer.class.getName());
    private final List<PrintWriter> _clients = new ArrayList<PrintWriter>();
    private ServerSocket _serverSocket;

    /**
     * Binds at once, so clients can connect as soon as this returns. When binding fails the error
     * is logged and the listener does nothing.
     */
    public SCXMLListenerSocketServer(String host, int port) {
        try {
            _serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        } catch (IOException e) {
            _logger.log(Level.SEVERE, "Remote debug server can't bind " + host + ":" + port, e);
            return;
        }
        Thread acceptor = new Thread(this::acceptClients, "SCXMLListenerSocketServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptClients() {
        while (true) {
            try {
                Socket client = _serverSocket.accept();
                PrintWriter out = new PrintWriter(new OutputStreamWriter(
                        client.getOutputStream(), StandardCharsets.UTF_8));
                synchronized (_clients) {
                    _clients.add(out);
                }
            } catch (IOException e) {
                _logger.log(Level.SEVERE, "Remote debug server stopped accepting", e);
                return;
            }
        }
    }

    /**
     * Writes the line to every client; a client whose write fails is dropped.
     */
    private void send(String line) {
        synchronized (_clients) {
            Iterator<PrintWriter> i = _clients.iterator();
            while (i.hasNext()) {
                PrintWriter out = i.next();
                out.print(line + "\n");
                // checkError flushes first
                if (out.checkError()) {
                    out.close();
                    i.remove();
                }
            }
        }
    }

    @Override
    public void onEntry(TransitionTarget state) {
        send("onEntry " + state.getId());
    }

    @Override
    public void onExit(TransitionTarget state) {
        send("onExit " + state.getId());
    }

    @Override
    public void onTransition(TransitionTarget from, TransitionTarget to, Transition transition) {
        send("onTransition " + from.getId() + " " + to.getId() + " " + transition.getEvent());
    }
}
