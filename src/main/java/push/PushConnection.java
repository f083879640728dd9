/*
 * Connects a TCP client to the push server and reads on a daemon thread of its own. connect starts
 * the thread, and run opens the socket, sends the app-key packet, reports onConnected and then
 * hands every received packet to the listener until the stream fails. send may be called from any
 * thread and shares the output stream under the object's monitor. Read and write failures all go
 * through fail, which reports at most one error per object and none once close has run. close
 * shuts the socket, which also ends a blocked read.
 */
package push;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

/**
 * A TCP client of the push server. A packet is a 4-byte type, a 4-byte length and the data, all
 * big-endian. On connecting it sends the app key once, then reads packets until it is closed.
 */
public class PushConnection {
    public interface Listener {
        void onConnected(int seq);
        void onReceive(int seq, int type, byte[] data);
        void onError(int seq, Exception e);
    }

    /** The packet that carries the app key. */
    public static final int PACKET_APP_KEY = 0;

    /** Tells the events of each connect in the process apart. */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private final String appKey;
    /**
     * Set by the first report, so a write error after the read has already failed is dropped.
     */
    private final AtomicBoolean failed = new AtomicBoolean();
    private volatile Listener listener;
    private volatile boolean closed;
    private volatile Socket socket;
    private DataOutputStream out;
    /**
     * Set by connect before the thread starts, so the thread and every callback it makes carry
     * this connect's number.
     */
    private int seq;

    public PushConnection(String appKey) {
        this.appKey = appKey;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Connects off the caller's thread; a null factory means plain sockets. */
    public void connect(SocketFactory factory, String host, int port, int timeoutMs) {
        // The first connect in the process gets 1.
        seq = SEQ.incrementAndGet();
        Thread reader = new Thread(() -> run(factory == null ? SocketFactory.getDefault() : factory,
                host, port, timeoutMs), "push-" + seq);
        // As a daemon, a reader blocked on the socket does not keep the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    private void run(SocketFactory factory, String host, int port, int timeoutMs) {
        try {
            socket = factory.createSocket();
            // close may have run before the socket existed and found nothing to close, so the new
            // socket is closed here and no connect, and no error, follows.
            if (closed) {
                socket.close();
                return;
            }
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // out is set under the monitor because send, which is synchronized, reads it from
            // other threads.
            synchronized (this) {
                out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            }
            // The app key goes out before onConnected, so anything the listener sends follows it;
            // if this write fails, the read below fails too, but only one error is reported.
            send(PACKET_APP_KEY, appKey.getBytes(StandardCharsets.UTF_8));
            Listener l = listener;
            if (l != null) {
                l.onConnected(seq);
            }
            // The loop ends only by an exception, including the one a closed socket causes.
            while (true) {
                int type = in.readInt();
                // The length comes first and readFully waits for that many bytes; for example 00
                // 00 00 02 00 00 00 03 'a' 'b' 'c' gives type 2 with 3 bytes of data. A stream
                // that ends mid-packet throws an EOFException.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                l = listener;
                if (l != null) {
                    l.onReceive(seq, type, data);
                }
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    /** Writes one packet; data may be null. */
    public synchronized void send(int type, byte[] data) {
        try {
            // Called before run has set out, send reports "not connected" through fail instead of
            // throwing.
            if (out == null) {
                throw new IOException("not connected");
            }
            out.writeInt(type);
            // Null data is sent as length 0, so the other side reads an empty packet.
            out.writeInt(data == null ? 0 : data.length);
            if (data != null) {
                out.write(data);
            }
            // The stream is buffered, so without flush the packet could stay in memory.
            out.flush();
        } catch (IOException e) {
            fail(e);
        }
    }

    /** Reports the first failure only, and none after close. */
    private void fail(Exception e) {
        Listener l = listener;
        // A failure after close is not reported, so closing on purpose raises no error.
        if (!closed && failed.compareAndSet(false, true) && l != null) {
            l.onError(seq, e);
        }
    }

    public void close() {
        // closed is set before the socket is shut, so the read error this causes is not reported.
        closed = true;
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing quietly
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
