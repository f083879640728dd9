/*
 * Exercises SyncService against the in-memory card and the loopback push server under Robolectric.
 * setUp points the shared Settings at a fresh server, clears the stored config version and control
 * mode, and installs a fresh card in the ProfileManager singleton. Each test starts the service
 * through start(), steps the simulated clock with tick() or request(), and checks the listener's
 * recorded events and updates, what the server received, and the card and Settings afterward.
 * tearDown exits the service before closing the server, and every wait goes through Async, so
 * delayed messages fire without waiting in real time.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Async.advance;
import static testing.Async.await;
import static testing.Async.settle;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import db.DbProvider;
import db.ProfileDb;
import net.esimx.lpa.sdk.setting.Settings;
import net.esimx.lpa.sdk.sync.ISyncListener;
import net.esimx.lpa.sdk.sync.db.ProfileRecord;
import net.esimx.lpa.sdk.types.ProfileItem;
import profile.ProfileManager;
import push.PushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CardStandIn;
import standin.PushServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private static final String EID = "89049032000000000000000000000001";
    private static final String SEED = "8988000000000000001";
    /**
     * Twenty characters ending in the F pad, unlike the 19-digit SEED and OP_B; one test adds it
     * to the card in lower case to check that matching ignores case.
     */
    private static final String OP_A = "8988000000000000002F";
    private static final String OP_B = "8988000000000000003";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured before any test sets the active network to null, so start(true) can put the
     * original back.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    /**
     * The listener is called from the service's threads while the test thread reads these lists,
     * hence copy-on-write lists.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<List<ProfileItem>> updates = new CopyOnWriteArrayList<>();
    private PushServerStandIn server;
    private CardStandIn card;
    private SyncService service;

    /**
     * Turns each callback into a string in events; sync exceptions carry their message, and each
     * profile list passed to onProfilesUpdated is kept in updates.
     */
    private final ISyncListener listener = new ISyncListener() {
        @Override
        public void onConnectException(Exception e) {
            events.add("connectException");
        }

        @Override
        public void onSyncReqBegin() {
            events.add("reqBegin");
        }

        @Override
        public void onSyncReqEnd() {
            events.add("reqEnd");
        }

        @Override
        public void onSyncRespBegin() {
            events.add("respBegin");
        }

        @Override
        public void onSyncRespEnd() {
            events.add("respEnd");
        }

        @Override
        public void onSyncException(Exception e) {
            events.add("syncException:" + e.getMessage());
        }

        @Override
        public void onProfilesUpdated(List<ProfileItem> profiles) {
            updates.add(profiles);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Every test gets a new server on a free port, and the empty cfgVer and ctrlMode undo
        // whatever an earlier test stored in the Settings singleton.
        server = new PushServerStandIn(0, "YOUR_PUSH_APP_KEY", "YOUR_SIGN_SECRET");
        Settings.getInstance().setPushAddr(new String[] {server.address()});
        Settings.getInstance().setCfgVer("");
        Settings.getInstance().setCtrlMode("");
        card = new CardStandIn(EID);
        ProfileManager.getInstance().setCard(card);
    }

    @After
    public void tearDown() throws Exception {
        // The service is stopped first, while the server it talks to is still up.
        exit();
        server.close();
    }

    private void start(boolean networkUp) {
        // The network must be set before the service starts; bootClassifiesTheCard relies on this,
        // since the reported boot state differs with and without a network.
        shadowOf(connectivity).setActiveNetworkInfo(networkUp ? network : null);
        service = new SyncService(context, listener);
        service.start();
    }

    private void exit() {
        // Skipped when the service was never started or has already quit, so tearDown can call it
        // after a test has exited on its own.
        if (service != null && service.getHandler() != null) {
            service.requestExit();
            await(() -> service.getHandler() == null);
        }
    }

    private void tick(int seconds) {
        // The push client's machine is stepped too; after exit it is null, and settle skips it.
        advance(seconds, service, service.pushClient);
    }

    /** Lets the clock run until the n-th sync request has reached the server, and returns it. */
    private JSONObject request(int n) {
        // Steps up to 60 simulated seconds; the await then covers a request still in transit on
        // the socket and fails after 10 s of real time. n counts from 1 over every request the
        // server has recorded since the list was last cleared.
        for (int i = 0; i < 60 && server.syncRequests.size() < n; i++) {
            tick(1);
        }
        await(() -> server.syncRequests.size() >= n);
        return server.syncRequests.get(n - 1);
    }

    private int count(String event) {
        // Only exact matches count, so syncException entries, which carry a message, never match a
        // bare name.
        return Collections.frequency(events, event);
    }

    private void screen(boolean on) {
        // The interactive flag is changed before the broadcast goes out, so code reacting to the
        // broadcast reads a matching PowerManager state; settle then delivers it and runs what it
        // posted.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
        context.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        settle(service);
    }

    private String bootState(boolean networkUp) {
        start(networkUp);
        // optString gives "" when state is absent, so a missing field fails the comparison instead
        // of throwing.
        String state = request(1).optString("state");
        exit();
        // Clearing makes the next bootState's request(1) wait for its own request and not return
        // this one.
        server.syncRequests.clear();
        return state;
    }

    @Test
    public void bootClassifiesTheCard() throws Exception {
        // Only a disabled class 1 profile and no network: the boot reports seed, leaves that
        // profile enabled, and stores local control mode.
        card.addProfile(SEED, "seed", 1, 0);
        assertEquals("seed", bootState(false));
        assertEquals(1, ProfileManager.getInstance().listProfiles(null).get(0).state);
        assertEquals("local", Settings.getInstance().getCtrlMode());

        // With an enabled class 2 profile next to it, the boot reports yewu and the seed profile
        // stays disabled.
        card = new CardStandIn(EID);
        card.addProfile(SEED, "seed", 1, 0);
        card.addProfile(OP_A, "op", 2, 1);
        ProfileManager.getInstance().setCard(card);
        assertEquals("yewu", bootState(false));
        assertEquals(0, ProfileManager.getInstance().listProfiles(null).get(0).state);

        // The mode stored by the first boot is cleared first; with the network up the boot reports
        // wan, no card notification is left pending, and the mode stays empty.
        Settings.getInstance().setCtrlMode("");
        card = new CardStandIn(EID);
        card.addProfile(SEED, "seed", 1, 0);
        ProfileManager.getInstance().setCard(card);
        assertEquals("wan", bootState(true));
        assertTrue(card.pending.isEmpty());
        assertEquals("", Settings.getInstance().getCtrlMode());

        ProfileManager.getInstance().setCard(new CardStandIn(EID));
        // A card with no profiles reports init.
        assertEquals("init", bootState(false));
    }

    @Test
    public void screenOffSleepsAndPausesPushScreenOnWakesAndActiveWakesWithoutPush() {
        start(true);
        request(1);
        PushManager push = service.pushClient;

        // After the screen goes off the service stays online through 9 ticks and sleeps on the
        // 10th, and then the push client sleeps as well.
        screen(false);
        tick(9);
        assertSame(service.onlineState, service.getCurrentState());
        tick(1);
        await(() -> service.getCurrentState() == service.sleepState);
        await(() -> push.getCurrentState() == push.sleepState);

        // Screen on wakes the push client within 3 ticks; the service goes back online and sends a
        // second sync request.
        screen(true);
        tick(3);
        await(() -> push.getCurrentState() == push.onlineState);
        await(() -> service.getCurrentState() == service.onlineState);
        request(2);

        screen(false);
        tick(10);
        await(() -> service.getCurrentState() == service.sleepState);
        // While asleep, requestActive moves the service to wakeState, which returns to sleep after
        // 10 more ticks without waking the push client or replacing it.
        service.requestActive();
        settle(service);
        assertSame(service.wakeState, service.getCurrentState());
        tick(10);
        await(() -> service.getCurrentState() == service.sleepState);
        assertSame(push.sleepState, push.getCurrentState());
        assertSame(push, service.pushClient);
    }

    @Test
    public void syncRequestsCarryTheCardAndAreSentOnOnlineOnDemandOnNotifyAndRetried() throws Exception {
        // A database record gives OP_A the activation code AC-A, so the request's plist entry
        // carries acCode from the database while cla and state come from the card.
        DbProvider.getInstance().init(context);
        ProfileDb db = DbProvider.getInstance().open(EID);
        ProfileRecord record = new ProfileRecord();
        record.iccid = OP_A;
        record.acCode = "AC-A";
        db.insert(record);
        db.flush();
        card.addProfile(OP_A, "op", 2, 1);
        // The stored config version shows up at the end of the request's ver, as sdkVer +
        // "@android:7".
        Settings.getInstance().setCfgVer("7");
        start(true);
        await(() -> service.getCurrentState() == service.onlineState);
        // Once online, no request is sent within 2 ticks; the first one goes out on the 3rd.
        tick(2);
        assertTrue(server.syncRequests.isEmpty());
        tick(1);
        JSONObject req = request(1);
        assertEquals(Settings.getInstance().getSdkVer() + "@android:7", req.getString("ver"));
        assertFalse(req.getString("tid").isEmpty());
        assertEquals(EID, req.getString("eid"));
        assertEquals("wan", req.getString("state"));
        // mode is empty because setUp cleared the stored control mode.
        assertEquals("", req.getString("mode"));
        JSONObject profile = req.getJSONArray("plist").getJSONObject(0);
        assertEquals(OP_A, profile.getString("iccid"));
        assertEquals(2, profile.getInt("cla"));
        assertEquals(1, profile.getInt("state"));
        assertEquals("AC-A", profile.getString("acCode"));

        // requestOnline sends another request with a new tid, and the server's sync_notify message
        // triggers a third.
        service.requestOnline();
        assertNotEquals(req.getString("tid"), request(2).getString("tid"));
        await(() -> count("respEnd") == 2);
        server.notifyDevices();
        request(3);

        server.setSilent(true);
        // Counts the MESSAGE packets from the device so far; with the server silent, each later
        // one is a sync request that goes unanswered.
        int sent = Collections.frequency(server.received, PushServerStandIn.MESSAGE);
        service.requestOnline();
        tick(3);
        // Three more MESSAGE packets arrive, with 48 ticks stepped after each, and 48 further
        // ticks bring no fourth, so sending stops after three tries.
        for (int i = 1; i <= 3; i++) {
            final int n = sent + i;
            await(() -> Collections.frequency(server.received, PushServerStandIn.MESSAGE) == n);
            tick(30 + 15 + 3);
        }
        tick(30 + 15 + 3);
        assertEquals(sent + 3, Collections.frequency(server.received, PushServerStandIn.MESSAGE));
    }

    @Test
    public void configIsStoredOnlyForANewVersionAndModeAlways() throws Exception {
        // The first response brings config version 2 with two push addresses and mode remote; all
        // three are stored, and the push addresses are joined with a comma.
        JSONObject config = new JSONObject().put("ver", "2").put("resetChan", "c1")
                .put("eim", new JSONObject().put("rsp", "rsp.test").put("push", new JSONArray().put(server.address()).put("backup:1")));
        server.queue(EID, new JSONObject().put("config", config).put("mode", "remote"));
        start(true);
        request(1);
        await(() -> count("respEnd") == 1);
        assertEquals("2", Settings.getInstance().getCfgVer());
        assertEquals(server.address() + ",backup:1", Settings.getInstance().getPushAddr());
        assertEquals("remote", Settings.getInstance().getCtrlMode());

        // The same version 2 with another push list leaves the stored addresses as they were,
        // while the new mode is still stored; the next request's ver ends in @android:2, and 5
        // more ticks bring no further request.
        config.put("eim", new JSONObject().put("push", new JSONArray().put("other:1")));
        server.queue(EID, new JSONObject().put("config", config).put("mode", "local"));
        service.requestOnline();
        assertTrue(request(2).getString("ver").endsWith("@android:2"));
        await(() -> count("respEnd") == 2);
        assertEquals(server.address() + ",backup:1", Settings.getInstance().getPushAddr());
        assertEquals("local", Settings.getInstance().getCtrlMode());
        tick(5);
        assertEquals(2, server.syncRequests.size());
    }

    @Test
    public void profileActionsReachTheCardAndTheServer() throws Exception {
        // The card holds the seed profile, OP_A enabled (in lower case), and OP_B disabled. The
        // action deletes OP_A, installs AC-NEW with its confirmation code and enable, names the
        // unknown AC-BAD, and names AC-HAS with an iccid already on the card.
        card.addProfile(SEED, "seed", 1, 0);
        card.addProfile(OP_A.toLowerCase(), "op", 2, 1);
        card.addProfile(OP_B, "op", 2, 0);
        card.offer("AC-NEW", "1234", "8988000000000000004", "new", 2);
        card.offer("AC-HAS", null, "8988000000000000005", "has", 2);
        JSONObject install = new JSONObject().put("acCode", "AC-NEW").put("cfCode", "1234").put("enable", true)
                .put("apn", "apn.test").put("oplmn", "46001");
        JSONObject action = new JSONObject().put("delete", new JSONArray().put(OP_A)).put("install", new JSONArray()
                .put(install).put(new JSONObject().put("acCode", "AC-BAD"))
                .put(new JSONObject().put("acCode", "AC-HAS").put("iccid", OP_B)));
        server.queue(EID, new JSONObject().put("action", action));
        start(true);

        // The service sends a follow-up request after applying the action.
        request(2);
        List<ProfileItem> profiles = ProfileManager.getInstance().listProfiles(null);
        // Three profiles remain: OP_A is gone, AC-NEW's profile is added and enabled, and AC-HAS
        // was not downloaded, since a fourth profile would make four.
        assertEquals(3, profiles.size());
        assertEquals("8988000000000000004", profiles.get(2).iccid);
        assertEquals(1, profiles.get(2).state);
        assertEquals(3, updates.get(0).size());
        // OP_A was enabled, so it is disabled before deletion, and both notifications have been
        // handed on by the card.
        assertTrue(card.handedOn.contains("disable " + OP_A));
        assertTrue(card.handedOn.contains("delete " + OP_A));
        // The new profile's record keeps acCode, apn and oplmn from the install entry.
        ProfileRecord record = DbProvider.getInstance().open(EID).find("8988000000000000004");
        assertEquals("AC-NEW", record.acCode);
        assertEquals("apn.test", record.apn);
        assertEquals("46001", record.oplmn);
        // request(2) returns the already received follow-up, whose third plist entry carries the
        // stored code.
        assertEquals("AC-NEW", request(2).getJSONArray("plist").getJSONObject(2).getString("acCode"));

        // Progress holds AC-NEW's three steps, 20, 60 and 100, followed by one message for AC-BAD
        // with ratio -1 and the cause's message, not the outer "download failed".
        await(() -> server.progress.size() == 4);
        assertEquals(100, server.progress.get(2).getInt("ratio"));
        assertEquals("AC-BAD", server.progress.get(3).getString("acCode"));
        assertEquals(-1, server.progress.get(3).getInt("ratio"));
        assertEquals("unknown activation code: AC-BAD", server.progress.get(3).getString("message"));

        // A second action disables the new profile; it arrives as request 3, and the follow-up is
        // request 4. This adds a second entry to updates.
        server.queue(EID, new JSONObject().put("action", new JSONObject().put("disable", new JSONArray().put("8988000000000000004"))));
        service.requestOnline();
        request(4);
        assertEquals(0, ProfileManager.getInstance().listProfiles(null).get(2).state);
        assertEquals(2, updates.size());
    }

    @Test
    public void exitStopsPushAndBothMachinesQuit() {
        // Exit quits the sync machine and the push machine, and clears pushClient.
        start(true);
        request(1);
        PushManager push = service.pushClient;
        service.requestExit();
        await(() -> service.getHandler() == null && push.getHandler() == null);
        assertNull(service.pushClient);
    }
}
