/*
 * Reads NMEA lines from a TCP server or a UDP port on one background thread per connection and
 * hands them to JavaScript as batched "lines" events, with connection changes sent as "status"
 * events. The worker field doubles as a generation token: each loop keeps going only while worker
 * still names its own thread. stopAll clears that field and closes the published socket, which
 * breaks blocking reads. A companion flusher thread drains the pending list, which has its own
 * lock, separate from the plugin lock that orders socket publication against stopAll.
 */
package app.zensaria;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Raw NMEA 0183 ingest over TCP or UDP. Lines are buffered and flushed on a timer
 * rather than crossing the JS bridge once per sentence.
 */
@CapacitorPlugin(name = "ZensaRiaNmea")
public class NmeaPlugin extends Plugin {

    /**
     * The current reader thread; when it is null or names another thread, an older run() winds
     * down.
     */
    private volatile Thread worker;
    /**
     * Both sockets are published so stopAll can close them from another thread and unblock
     * connect, readLine or receive.
     */
    private volatile Socket tcp;
    private volatile DatagramSocket udp;
    /**
     * Filled by the reader thread and drained by flush on the flusher thread; every access
     * synchronizes on the list itself.
     */
    private final List<String> pending = new ArrayList<>();

    @PluginMethod
    public void connect(PluginCall call) {
        // Stopping first leaves a single live worker; the old one sees worker change and exits
        // without reporting anything.
        stopAll();
        String host = call.getString("host", "");
        // Port defaults to 10110; any protocol other than "udp", including a missing one, means
        // TCP.
        int port = call.getInt("port", 10110);
        boolean isUdp = "udp".equals(call.getString("protocol", "tcp"));

        // The call resolves at once, and the outcome of the connection arrives later as status
        // events.
        worker = new Thread(() -> run(host, port, isUdp), "nmea");
        worker.start();
        call.resolve();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        stopAll();
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        stopAll();
    }

    private void status(String state, String message) {
        JSObject data = new JSObject();
        data.put("state", state);
        if (message != null) {
            data.put("message", message);
        }
        notifyListeners("status", data);
    }

    private void emit(String sentence) {
        synchronized (pending) {
            pending.add(sentence);
        }
    }

    /**
     * The lines are copied and the list cleared under the lock, and the event is sent outside it
     * so the reader is not blocked meanwhile; an empty list sends no event.
     */
    private void flush() {
        JSArray lines = new JSArray();
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            for (String line : pending) {
                lines.put(line);
            }
            pending.clear();
        }
        JSObject data = new JSObject();
        data.put("lines", lines);
        notifyListeners("lines", data);
    }

    private void run(String host, int port, boolean isUdp) {
        Thread self = Thread.currentThread();

        // Flush buffered sentences to JS every 250 ms.
        Thread flusher = new Thread(() -> {
            // Ends after the current sleep once worker changes, or at once when run's finally
            // interrupts it.
            while (worker == self) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    return;
                }
                flush();
            }
        }, "nmea-flush");
        flusher.start();

        try {
            if (isUdp) {
                // Created unbound so address reuse can be set before binding to the wildcard
                // address on the port.
                DatagramSocket socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
                // Checked, published and reported under the lock that stopAll holds: a replaced
                // worker closes its own socket and reports nothing.
                synchronized (this) {
                    if (worker != self) {
                        socket.close();
                        return;
                    }
                    udp = socket;
                    status("connected", "Listening on UDP port " + port);
                }
                // One buffer is reused for every packet; a datagram longer than 4096 bytes is cut
                // to that length.
                byte[] buffer = new byte[4096];
                while (worker == self) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet); // throws SocketException when closed
                    String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                    // A datagram may carry several sentences: "$A\r\n$B\r\n" yields "$A" and "$B",
                    // and the empty check drops blank lines between them.
                    for (String part : text.split("\r?\n")) {
                        if (!part.isEmpty()) {
                            emit(part);
                        }
                    }
                }
            } else {
                Socket socket = new Socket();
                // Published before connecting, so that stopAll also ends a connect in progress;
                // as for UDP, only by a worker that is still current, under stopAll's lock.
                synchronized (this) {
                    if (worker != self) {
                        socket.close();
                        return;
                    }
                    tcp = socket;
                }
                // Gives up after 8000 ms and lands in the catch below.
                socket.connect(new InetSocketAddress(host, port), 8000);
                // Under the same lock, so no stop comes between the check and the event.
                synchronized (this) {
                    if (worker == self) {
                        status("connected", "Connected to " + host + ":" + port);
                    }
                }
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                String line;
                // Ends on end of stream or when worker changes; a close by stopAll makes readLine
                // throw instead.
                while (worker == self && (line = reader.readLine()) != null) {
                    emit(line);
                }
                if (worker == self) {
                    status("disconnected", "The data source closed the connection");
                }
            }
        } catch (Exception e) {
            // After a stop, the closed socket makes reads throw, and this check keeps that from
            // being reported as an error.
            if (worker == self) {
                status("error", e.getMessage() == null ? e.toString() : e.getMessage());
            }
        } finally {
            // Stops the flusher and sends whatever was read before exit, so no lines stay
            // buffered.
            flusher.interrupt();
            flush();
        }
    }

    /**
     * Takes the same lock as run's publish blocks, so a worker either publishes first and has its
     * socket closed here, or sees worker changed and closes its own socket.
     */
    private synchronized void stopAll() {
        worker = null; // run() loops check this and exit
        try {
            // Socket.close declares IOException, hence the try; DatagramSocket.close does not.
            if (tcp != null) {
                tcp.close();
            }
        } catch (Exception ignored) {
        }
        if (udp != null) {
            udp.close();
        }
        tcp = null;
        udp = null;
    }
}
