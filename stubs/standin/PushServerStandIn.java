// Stand-in for the push and management server (a server that commands devices): a plain TCP server
// on a loopback port for the tests and the example, speaking the push framing. Not a defect.
package standin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class PushServerStandIn implements Closeable {
    public static final int APP_KEY = 0, LOGIN = 1, LOGIN_RSP = 2, PING = 3, PONG = 4, MESSAGE = 5, ACK = 6;

    private final ServerSocket server;
    private final String appKey;
    private final String signSecret;
    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final Map<String, Queue<JSONObject>> queued = new ConcurrentHashMap<>();
    private volatile boolean silent;

    /** Each connection accepted, the types of the packets received, the sync requests and progress messages. */
    public final List<Socket> accepted = new CopyOnWriteArrayList<>();
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    public final List<JSONObject> syncRequests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> progress = new CopyOnWriteArrayList<>();

    /** Port 0 takes any free one. */
    public PushServerStandIn(int port, String appKey, String signSecret) throws IOException {
        this.appKey = appKey;
        this.signSecret = signSecret;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "push-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** "host:port" as the device's settings take it. */
    public String address() {
        return server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    /** Queues a response for the next sync request of that EID: its action, and any config and mode. */
    public void queue(String eid, JSONObject response) {
        queued.computeIfAbsent(eid, k -> new ConcurrentLinkedQueue<>()).add(response);
    }

    /** Reads on and answers nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void notifyDevices() throws Exception {
        for (Device d : devices) {
            d.send(MESSAGE, new JSONObject().put("kind", "sync_notify").put("data", "").toString());
        }
    }

    public void closeDevices() throws IOException {
        for (Device d : devices) {
            d.socket.close();
        }
        devices.clear();
    }

    @Override
    public void close() throws IOException {
        server.close();
        closeDevices();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                accepted.add(s);
                Device d = new Device(s);
                Thread t = new Thread(d::run, "push-server-device");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private class Device {
        final Socket socket;
        final DataOutputStream out;

        Device(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(int type, String data) throws IOException {
            byte[] bytes = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
            out.writeInt(type);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        void run() {
            try (Socket s = socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                if (in.readInt() != APP_KEY) {
                    return;
                }
                byte[] key = new byte[in.readInt()];
                in.readFully(key);
                if (!appKey.equals(new String(key, StandardCharsets.UTF_8))) {
                    return;
                }
                while (true) {
                    int type = in.readInt();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    received.add(type);
                    if (!silent) {
                        handle(type, new String(data, StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                devices.remove(this);
            }
        }

        void handle(int type, String data) throws Exception {
            if (type == LOGIN) {
                JSONObject login = new JSONObject(data);
                String signed = String.format("imei=%s&nonce=%s&timestamp=%s%s", login.getString("imei"),
                        login.getString("nonce"), login.getString("timestamp"), signSecret);
                if (sha256Hex(signed).equals(login.getString("sign"))) {
                    devices.add(this);
                    send(LOGIN_RSP, null);
                }
            } else if (type == PING) {
                send(PONG, null);
            } else if (type == MESSAGE) {
                send(ACK, null);
                JSONObject msg = new JSONObject(data);
                JSONObject body = new JSONObject(msg.getString("data"));
                if ("sync_req".equals(msg.getString("kind"))) {
                    syncRequests.add(body);
                    Queue<JSONObject> q = queued.get(body.getString("eid"));
                    JSONObject next = q == null ? null : q.poll();
                    JSONObject resp = next == null ? new JSONObject().put("update", 0)
                            : new JSONObject(next.toString()).put("update", 1);
                    resp.put("tid", body.getString("tid"));
                    send(MESSAGE, new JSONObject().put("kind", "sync_resp").put("data", resp.toString()).toString());
                } else if ("progress".equals(msg.getString("kind"))) {
                    progress.add(body);
                }
            }
        }
    }

    private static String sha256Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
