/*
 * Runs a PushManager against a local push server and checks its behaviour through listener events,
 * the packet types the server counts and the manager's log. It covers going online, pinging,
 * publishing, receiving, sleeping, failing over between addresses and reconnecting. Each run
 * starts a server and a manager with startWith, and stopPush ends both, so a test can start again
 * from nothing.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Async.advance;
import static testing.Async.await;
import static testing.Async.awaitLog;

import android.app.AlarmManager;
import android.content.Context;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.esimx.lpa.sdk.setting.Settings;
import net.esimx.lpa.sdk.sync.push.PushMsg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.PushServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private static final String APP_KEY = "YOUR_PUSH_APP_KEY";
    private static final String SECRET = "YOUR_SIGN_SECRET";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists, so the test thread reads them without a lock while listener callbacks
     * add to them.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<PushPayload> payloads = new CopyOnWriteArrayList<>();
    private PushServerStandIn server;
    private PushManager push;

    @After
    public void tearDown() throws Exception {
        stopPush();
    }

    private void stopPush() throws Exception {
        push.stop();
        // The test waits until getHandler() is null before closing the server, so the server never
        // closes under a manager still running; events are cleared so a later startWith in the
        // same test counts afresh.
        await(() -> push.getHandler() == null);
        server.close();
        events.clear();
    }

    /** Starts a manager on the given addresses, where SERVER stands for the server stand-in's. */
    private void startWith(String secret, String... addrs) throws Exception {
        server = new PushServerStandIn(0, APP_KEY, secret);
        for (int i = 0; i < addrs.length; i++) {
            // Each "SERVER" is replaced by server.address() before the list is written to
            // Settings, which happens before the manager is built.
            addrs[i] = addrs[i].replace("SERVER", server.address());
        }
        Settings.getInstance().setPushAddr(addrs);
        push = new PushManager(context, "imei-1", "eid-1", new PushManager.PushListener() {
            @Override
            public void onOnline() {
                events.add("online");
            }

            @Override
            public void onPayload(PushPayload payload) {
                payloads.add(payload);
            }

            @Override
            public void onSleep() {
                events.add("sleep");
            }

            @Override
            public void onError(Exception e) {
                events.add("error");
            }
        });
        push.start();
        push.resume();
    }

    private int count(int type) {
        return Collections.frequency(server.received, type);
    }

    private void firePingAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Fires the next alarm the shadow AlarmManager holds, which these tests use as the ping
        // alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void goesOnlinePingsPublishesReceivesAndSleeps() throws Exception {
        startWith(SECRET, "SERVER");
        await(() -> events.contains("online"));
        // The first pong shows in the manager's log line for a received packet.
        awaitLog(PushManager.TAG, "push.recv| type: " + PushServerStandIn.PONG);
        advance(16, push);
        // After advance(16, push) with pongs answered, no miss is counted and the manager stays in
        // onlineState.
        assertEquals(0, push.heartbeat.missCount());
        assertEquals(push.onlineState, push.getCurrentState());

        PushMsg msg = new PushMsg();
        msg.kind = "progress";
        msg.data = "{\"ratio\":50}";
        push.publish(msg);
        // The published message reaches the server's progress list, and after advance(11, push) no
        // acknowledgement counts as missed.
        await(() -> server.progress.size() == 1);
        advance(11, push);
        assertEquals(0, push.onlineState.missedAcks);

        server.notifyDevices();
        await(() -> payloads.size() == 1);
        assertEquals(PushServerStandIn.MESSAGE, payloads.get(0).type);
        assertTrue(new String(payloads.get(0).data).contains("sync_notify"));
        // A MESSAGE packet from the server reaches onPayload, and the manager answers it with
        // exactly one ACK.
        await(() -> count(PushServerStandIn.ACK) == 1);

        push.pause();
        // Pausing must bring a sleep event after the online one.
        await(() -> events.lastIndexOf("sleep") > events.indexOf("online"));
    }

    @Test
    public void failsOverRetriesLoginAndSkipsAnAddressWithoutPort() throws Exception {
        // Binding port 0 and closing the socket at once leaves a loopback address where nothing
        // listens, so connecting there fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String refused = closed.getInetAddress().getHostAddress() + ":" + closed.getLocalPort();
        closed.close();
        startWith(SECRET, refused, "SERVER");
        // The first address fails and reports an error; after advance(6, push) the second address
        // brings the manager online.
        await(() -> events.contains("error"));
        advance(6, push);
        await(() -> events.contains("online"));
        stopPush();

        startWith("another secret", "SERVER");
        await(() -> count(PushServerStandIn.LOGIN) == 1);
        // With the server built on a different secret, the first login is counted, a second
        // follows after advance(15 + 6, push), and no online event ever comes.
        advance(15 + 6, push);
        await(() -> count(PushServerStandIn.LOGIN) == 2);
        assertFalse(events.contains("online"));
        stopPush();

        startWith(SECRET, "localhost", "SERVER");
        // An address without a port is logged as invalid and skipped before any connection reaches
        // the server; the next address is used after advance(6, push).
        awaitLog(PushManager.TAG, "push.addr invalid");
        assertTrue(server.accepted.isEmpty());
        advance(6, push);
        await(() -> events.contains("online"));
    }

    @Test
    public void reconnectsWhenClosedAndAfterTwoMissedPongs() throws Exception {
        startWith(SECRET, "SERVER");
        await(() -> events.contains("online"));
        server.closeDevices();
        // The server closing the connection must bring a second connect and a second online event.
        await(() -> Collections.frequency(events, "online") == 2);
        assertEquals(2, server.accepted.size());

        await(() -> count(PushServerStandIn.PING) == 2);
        advance(16, push);
        server.setSilent(true);
        firePingAlarm();
        // With setSilent(true), one fired ping alarm leaves missCount at 1, and a second one makes
        // the manager reconnect, which the server sees as a third accepted connection.
        advance(16, push);
        assertEquals(1, push.heartbeat.missCount());
        firePingAlarm();
        advance(16, push);
        await(() -> server.accepted.size() == 3);
    }
}
