/*
 * Runs the background sync of eSIM profiles as a state machine driven by numbered messages from
 * screen broadcasts, a push client and public request methods. It starts in Boot under Init. Boot
 * may switch on a seed profile when there is no network, then hands over to Wake. Wake opens the
 * push connection, and Online/Offline follow its connectivity callbacks. While online, a sync
 * request carrying the card's profile list is published, its matching response is applied to the
 * card (disable, delete, install, enable), and a new sync follows any change. Card access is
 * guarded by the ProfileManager lock, and the outer `state` and `active` fields are shared across
 * states.
 */
package sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import db.DbProvider;
import db.ProfileDb;
import net.esimx.lpa.sdk.errors.LpaLockedException;
import net.esimx.lpa.sdk.setting.Settings;
import net.esimx.lpa.sdk.sync.ISyncListener;
import net.esimx.lpa.sdk.sync.db.ProfileRecord;
import net.esimx.lpa.sdk.sync.proto.ConfigUpdate;
import net.esimx.lpa.sdk.sync.proto.EimConfig;
import net.esimx.lpa.sdk.sync.proto.InstallProgress;
import net.esimx.lpa.sdk.sync.proto.ProfileInstall;
import net.esimx.lpa.sdk.sync.proto.ProfileReq;
import net.esimx.lpa.sdk.sync.proto.SyncAction;
import net.esimx.lpa.sdk.sync.proto.SyncReq;
import net.esimx.lpa.sdk.sync.proto.SyncResp;
import net.esimx.lpa.sdk.sync.push.PushMsg;
import net.esimx.lpa.sdk.types.ProfileItem;
import net.esimx.lpa.sdk.utils.ExceptionUtils;
import net.esimx.lpa.sdk.utils.NetworkUtils;
import profile.ProfileManager;
import push.PushManager;
import push.PushPayload;
import util.IccidUtils;
import util.Log;
import util.State;
import util.StateMachine;
import util.StringUtils;

// Message codes: 1 exit, 2 start sync, 3 wake up, 100 boot, 200 screen off, 201 screen on,
// 300 sleep screen check, 301 wake screen check, 400 push offline, 401 push online,
// 402 push payload, 500 send sync request, 501 handle sync response,
// 502 sync response timeout, 600 no EID.
public class SyncService extends StateMachine {
    public static final String TAG = "SyncService";

    /**
     * Set in InitState.enter; it stays null until the machine starts, so states and helpers that
     * use it must only run after Init has been entered.
     */
    public ProfileManager profileManager;
    /**
     * Created lazily by startPush, paused on leaving Wake and stopped and nulled only by
     * ExitState.
     */
    public PushManager pushClient;
    public DbProvider dbProvider;
    public ISyncListener listener;
    public Context context;

    public DefaultState defaultState;
    public InitState initState;
    public ExitState exitState;
    public BootState bootState;
    public WakeState wakeState;
    public SleepState sleepState;
    public OfflineState offlineState;
    public OnlineState onlineState;

    /**
     * True once OnlineState has queued its own sync. It is cleared by OfflineState, and by
     * SleepState when the screen is off, so the next entry into Online triggers a fresh sync;
     * re-entering Online while still true does not.
     */
    public boolean active = false;
    /**
     * Device situation sent as SyncReq.state: "init" until Boot decides, then "wan", "yewu" or
     * "seed".
     */
    public String state = "init";
    public BroadcastReceiver screenReceiver;

    /**
     * wrapListener guarantees `listener` is non-null, so later calls need no null check.
     */
    public SyncService(Context context, ISyncListener listener) {
        super(TAG);

        this.context = context;
        this.listener = wrapListener(listener);
        this.buildStates();
    }

    /**
     * Root of the hierarchy; it logs and reports every message as handled, so nothing reaches past
     * it.
     */
    public class DefaultState extends State {
        @Override
        public void enter() {
            Log.debug(TAG, "DefaultState.enter");
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.debug(TAG, "DefaultState.processMessage:" + msg.what);

            return true;
        }

        @Override
        public void exit() {
            Log.debug(TAG, "DefaultState.exit");
        }
    }

    /**
     * Parent of Boot, Sleep and Wake. Its enter runs once when the machine starts in Boot, and its
     * exit runs only when leaving that whole subtree, which in the shown code means going to
     * ExitState.
     */
    public class InitState extends State {
        @Override
        public void enter() {
            Log.debug(TAG, "InitState.enter");

            // Singletons are fetched here rather than in the constructor, so they are only touched
            // on the state-machine side.
            profileManager = ProfileManager.getInstance();
            dbProvider = DbProvider.getInstance();
            dbProvider.init(context);

            // Screen broadcasts feed messages 200/201 into whichever child state is current.
            registerScreenReceiver();
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.debug(TAG, "InitState.processMessage:" + msg.what);

            switch (msg.what) {
                case 1:
                    transitionTo(exitState);
                    break;

                default:
                    Log.debug(TAG, "InitState.ignore: " + msg.what);
                    return false;
            }

            return true;
        }

        @Override
        public void exit() {
            Log.debug(TAG, "InitState.exit");

            // Unregistering here pairs with enter, so the receiver is released before ExitState
            // runs.
            unregisterScreenReceiver();
        }
    }

    /**
     * Terminal state: on entry it stops push and posts message 1 to itself, and whatever message
     * arrives next makes it quit the machine.
     */
    public class ExitState extends State {
        @Override
        public void enter() {
            Log.debug(TAG, "ExitState.enter");

            stopPushClient();
            // Any message would do here; it only gives processMessage a turn so quit() runs after
            // the enter/exit chain has finished.
            sendWhat(1);
        }

        @Override
        public boolean processMessage(Message msg) {
            quit();

            return true;
        }

        @Override
        public void exit() {
            Log.debug(TAG, "ExitState.exit");
        }
    }

    /**
     * Decides the initial `state` value and may enable a seed profile before any network sync
     * happens.
     */
    public class BootState extends State {
        @Override
        public void enter() {
            Log.debug(TAG, "BootState.enter");

            // Work is posted as message 100 rather than done in enter, so it runs in
            // processMessage where transitions are handled.
            sendWhat(100);
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.debug(TAG, "BootState.processMessage:" + msg.what);

            switch (msg.what) {
                case 100: {
                    // With a network already up, the card is not inspected and the server is told
                    // "wan".
                    if (NetworkUtils.isConnected(context, null)) {
                        state = "wan";
                        transitionTo(wakeState);
                        break;
                    }

                    // If the card lock cannot be taken, Boot still moves to Wake and leaves
                    // `state` unchanged (normally "init").
                    boolean locked = profileManager.tryLock("SyncService.BootState", 60);
                    if (!locked) {
                        Log.warn(TAG, "BootState: tryLock fail");

                        transitionTo(wakeState);
                        break;
                    }

                    // Success goes to Wake; any exception from the card goes to Sleep. The lock is
                    // released in finally on both paths.
                    try {
                        checkProfiles();

                        transitionTo(wakeState);
                    } catch (Exception e) {
                        Log.error(TAG, "handleBoot fail", e);

                        transitionTo(sleepState);
                    } finally {
                        profileManager.unlock();
                    }
                }
                break;

                default:
                    Log.debug(TAG, "BootState.ignore: " + msg.what);
                    return false;
            }

            return true;
        }

        @Override
        public void exit() {
            Log.debug(TAG, "BootState.exit");

            // Clears any pending screen check posted while Boot was current.
            removeMessages(301);
        }

        /**
         * Sets `state` from the card's profiles: "yewu" if a class-2 profile is enabled, else
         * "seed" if a class-1 profile exists, else "wan". If the card has no profiles, `state` is
         * left untouched.
         */
        public void checkProfiles() throws Exception {
            profileManager.fetchEid(null);
            List<ProfileItem> profiles = profileManager.listProfiles(null);
            if (profiles.isEmpty()) {
                Log.debug(TAG, "no.profiles");
                return;
            }

            boolean yewuEnabled = false;
            ProfileItem seed = null;
            for (ProfileItem item : profiles) {
                // An enabled class-2 profile wins outright and ends the scan, even if a seed was
                // already picked.
                if (item.cla == 2 && item.state == 1) {
                    yewuEnabled = true;
                    break;
                }

                // Only the first class-1 profile seen becomes the seed. Example: [A cla=1 off, B
                // cla=2 off, C cla=1 on] picks A, which is then enabled, and the mode becomes
                // "local".
                if (seed != null) {
                    continue;
                }

                if (item.cla == 1) {
                    seed = item;
                }
            }

            if (yewuEnabled) {
                Log.debug(TAG, "has enabled yewu");

                state = "yewu";
                return;
            }

            if (seed != null) {
                Log.debug(TAG, "has.seed:" + seed.iccid);

                // A seed that is already enabled is left as is, and the control mode is not
                // touched.
                if (seed.state != 1) {
                    profileManager.enableProfile(seed.iccid, null);

                    Settings.getInstance().setCtrlMode("local");
                }

                state = "seed";
                return;
            }

            Log.debug(TAG, "no seed, no enabled yewu");

            state = "wan";
        }
    }

    /**
     * Holds the push connection open while the screen is on and waits for Online/Offline
     * callbacks.
     */
    public class WakeState extends State {
        @Override
        public void enter() {
            Log.debug(TAG, "WakeState.enter");

            // Screen already off: posting 200 arms the 10 s screen check below instead of starting
            // push.
            if (!isScreenOn()) {
                sendWhat(200);
                return;
            }

            // readEid returns "" when the lock or the read fails, so 600 sends the machine to
            // Sleep rather than starting push without an EID.
            String eid = readEid();
            if (StringUtils.isEmpty(eid)) {
                sendWhat(600);

                return;
            }

            // Connectivity is reported back through messages 400/401/402 posted by the push
            // listener.
            startPush(eid);
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.debug(TAG, "WakeState.processMessage:" + msg.what);

            switch (msg.what) {
                // Only a check that still sees the screen off leads to Sleep, so a brief off/on
                // within 10 s keeps Wake.
                case 301:
                    if (!isScreenOn()) {
                        transitionTo(sleepState);
                    }
                    break;

                case 201:
                    removeMessages(301);
                    break;

                // Re-arms rather than stacks: a second screen-off within the window restarts the
                // 10 s countdown.
                case 200:
                    removeMessages(301);
                    sendWhatDelayed(301, 10 * 1000);
                    break;

                case 600:
                    transitionTo(sleepState);
                    break;

                case 401:
                    transitionTo(onlineState);
                    break;

                case 400:
                    transitionTo(offlineState);
                    break;

                // A wake request while already in Wake transitions to the same state.
                case 3: {
                    transitionTo(wakeState);
                }
                break;

                default:
                    Log.debug(TAG, "WakeState.ignore: " + msg.what);
                    return false;
            }

            return true;
        }

        @Override
        public void exit() {
            Log.debug(TAG, "WakeState.exit");

            // Pausing rather than stopping keeps the PushManager instance for the next startPush.
            removeMessages(301);
            pausePush();
        }
    }

    /**
     * Idle state with push paused. A screen-on that lasts 3 s, or a wake request (3), brings it
     * back to Wake.
     */
    public class SleepState extends State {
        @Override
        public void enter() {
            Log.debug(TAG, "SleepState.enter");

            // Entered with the screen on (e.g. after 600 or a Boot failure), `active` keeps its
            // value, so re-entering Online later may not trigger an automatic sync.
            if (!isScreenOn()) {
                active = false;
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.debug(TAG, "SleepState.processMessage:" + msg.what);

            switch (msg.what) {
                case 1: {
                    transitionTo(exitState);
                }
                break;

                case 300: {
                    if (isScreenOn()) {
                        transitionTo(wakeState);
                    }
                }
                break;

                // Debounces the screen-on: each on restarts the 3 s timer, and message 300
                // re-checks the real screen state.
                case 201: {
                    removeMessages(300);
                    sendWhatDelayed(300, 3000);
                }
                break;

                case 3:
                    transitionTo(wakeState);
                    break;

                // A screen-off cancels a pending wake check.
                case 200:
                    removeMessages(300);
                    break;

                default:
                    Log.debug(TAG, "SleepState.ignore: " + msg.what);
                    return false;
            }

            return true;
        }

        @Override
        public void exit() {
            Log.debug(TAG, "SleepState.exit");
            removeMessages(300);
        }
    }

    /**
     * Entered from Wake when push reports onSleep; it clears `active` so reconnecting will sync
     * again.
     */
    public class OfflineState extends State {
        @Override
        public void enter() {
            Log.debug(TAG, "OfflineState.enter");

            active = false;
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.debug(TAG, "OfflineState.processMessage:" + msg.what);

            switch (msg.what) {
                case 401:
                    transitionTo(onlineState);
                    break;

                // Repeated offline notices are consumed without action.
                case 400:
                    break;

                default:
                    Log.debug(TAG, "OfflineState.ignore: " + msg.what);
                    return false;
            }

            return true;
        }

        @Override
        public void exit() {
            Log.debug(TAG, "OfflineState.exit");
        }
    }

    /**
     * Runs the request/response cycle: 2 schedules a request, 500 sends it, 502 is its timeout,
     * 402 carries push payloads and 501 applies a matched response.
     */
    public class OnlineState extends State {
        /**
         * Id of the request awaiting a response. buildSyncReq sets it, and a matched response or
         * entering this state clears it to "", so timeouts and responses for other ids are
         * dropped.
         */
        public String tid = "";
        /**
         * Counts consecutive send failures and timeouts together. After the third, retrying stops
         * and the count resets.
         */
        public int retryCount = 0;

        /**
         * Publishes install progress for one profile over push, using the server's acCode so the
         * server can tell which install it refers to.
         */
        private void reportProgress(InstallProgress progress, ProfileInstall profile, String step, int ratio) {
            Log.debug(TAG, "step:" + step + ", progress: " + ratio);

            progress.ratio = ratio;
            progress.message = step;

            progress.acCode = profile.acCode;

            PushMsg pm = new PushMsg();
            pm.kind = "progress";
            pm.data = progress.toJson();
            pushClient.publish(pm);
        }

        @Override
        public void enter() {
            Log.debug(TAG, "OnlineState.enter");

            // Resets per-connection bookkeeping, so a response to a request sent before a
            // disconnect no longer matches.
            tid = "";
            retryCount = 0;

            // Only the first Online entry since `active` was last cleared starts a sync by itself.
            if (!active) {
                active = true;
                sendWhat(2);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            Log.debug(TAG, "OnlineState.processMessage:" + msg.what);

            switch (msg.what) {
                // Debounce: any burst of 2s within 3 s collapses into one pending 500 that is sent
                // 3 s after the last 2.
                case 2:
                    removeMessages(2);
                    removeMessages(500);
                    sendWhatDelayed(500, 3000);
                    break;

                case 500: {
                    listener.onSyncReqBegin();

                    // Card reads in buildSyncReq need the lock. On failure the listener sees an
                    // LpaLockedException, and no retry is scheduled.
                    boolean locked = profileManager.tryLock("SyncService.SyncReq", 60);
                    if (!locked) {
                        Log.warn(TAG, "tryLock.fail");

                        listener.onSyncException(new LpaLockedException("SyncService.SyncReq"));
                        listener.onSyncReqEnd();
                        break;
                    }

                    try {
                        PushMsg pm = new PushMsg();
                        pm.kind = "sync_req";
                        pm.data = buildSyncReq();
                        pushClient.publish(pm);

                        // The timeout carries the tid it was armed for, so 502 can tell whether it
                        // is still current.
                        sendWhatObjDelayed(502, tid, 30 * 1000);
                    } catch (Exception e) {
                        Log.error(TAG, "syncReq.fail", e);
                        listener.onSyncException(e);

                        // Example: the count goes 0→1 and 1→2, each retrying after 15 s through
                        // message 2. The third failure reaches 3 and resets to 0 with no further
                        // retry until something else sends 2.
                        retryCount++;
                        Log.debug(TAG, "fail2.retry:" + retryCount);
                        if (retryCount < 3) {
                            sendWhatDelayed(2, 15 * 1000);
                        } else {
                            retryCount = 0;
                        }
                    } finally {
                        profileManager.unlock();
                    }

                    listener.onSyncReqEnd();
                }
                break;

                case 502: {
                    // Local `tid` shadows the field; the comparison below is against this.tid.
                    String tid = (String) msg.obj;
                    // A response already matched has set the field to "", and a newer request has
                    // replaced it, so stale timeouts fall here.
                    if (!this.tid.equals(tid)) {
                        Log.debug(TAG, "not.same_tid");
                        break;
                    }

                    Log.debug(TAG, "resp.timeout");
                    // Shares retryCount and the 15 s/3-attempt rule with send failures.
                    retryCount++;
                    Log.debug(TAG, "fail1.retry:" + retryCount);
                    if (retryCount < 3) {
                        sendWhatDelayed(2, 15 * 1000);
                    } else {
                        retryCount = 0;
                    }
                }
                break;

                case 402: {
                    PushPayload payload = (PushPayload) msg.obj;
                    // The payload bytes are decoded with the platform default charset before JSON
                    // parsing. Kinds other than the two below are ignored.
                    PushMsg pm = PushMsg.fromJson(new String(payload.data));
                    if ("sync_notify".equals(pm.kind)) {
                        sendWhat(2);
                    } else if ("sync_resp".equals(pm.kind)) {
                        SyncResp resp = SyncResp.fromJson(pm.data);
                        // Responses for any request other than the outstanding one are dropped.
                        if (!tid.equals(resp.tid)) {
                            Log.debug(TAG, "tid.unmatched");
                            break;
                        }

                        // Matching clears the timeout and the tid first, so a duplicate of the
                        // same response no longer matches.
                        removeMessages(502);
                        tid = "";
                        retryCount = 0;

                        // Applying the response is queued as 501, separate from receipt.
                        sendMessage(obtainMessage(501, resp));
                    }
                }
                break;

                case 501: {
                    listener.onSyncRespBegin();

                    SyncResp resp = (SyncResp) msg.obj;

                    // Changes to the card need the lock. If it is not free, the response is
                    // dropped and the listener gets an LpaLockedException.
                    boolean locked = profileManager.tryLock("SyncService.Resp", 60);
                    if (!locked) {
                        Log.info(TAG, "lock.overtime");

                        listener.onSyncException(new LpaLockedException("SyncService.Resp"));
                        listener.onSyncRespEnd();
                        break;
                    }

                    boolean changed = false;
                    try {
                        changed = handleSyncResp(resp);
                    } catch (Exception e) {
                        Log.error(TAG, "handleSyncResp fail", e);
                        listener.onSyncException(e);
                    } finally {
                        profileManager.unlock();
                    }

                    // Any change to the card triggers a new sync, so the server sees the resulting
                    // profile list.
                    if (changed) {
                        sendWhat(2);
                    }

                    listener.onSyncRespEnd();
                }
                break;

                default:
                    Log.debug(TAG, "OnlineState.ignore: " + msg.what);
                    return false;
            }

            return true;
        }

        @Override
        public void exit() {
            Log.debug(TAG, "OnlineState.exit");

            // Leaving Online cancels pending requests, timeouts and retries. tid/retryCount are
            // reset on the next enter.
            removeMessages(500);
            removeMessages(502);
            removeMessages(2);
        }

        /**
         * Applies a sync response and returns true if any profile was disabled, deleted, installed
         * or enabled. Config and mode updates alone return false. Card operations run in the fixed
         * order disable, delete, install, enable, against a local list that is kept up to date as
         * they go.
         */
        public boolean handleSyncResp(SyncResp resp) throws Exception {
            Log.debug(TAG, "handleSyncResp");

            boolean changed = false;

            Settings settings = Settings.getInstance();

            ConfigUpdate cu = resp.config;
            // Config is applied only when the server's version differs from the stored one, and
            // the version is saved first.
            if (cu != null && StringUtils.isNotEmpty(cu.ver)) {
                if (!cu.ver.equals(settings.getCfgVer())) {
                    Log.debug(TAG, "update.cfg: " + cu.ver);

                    settings.setCfgVer(cu.ver);

                    if (cu.eim != null) {
                        settings.setEimRsp(cu.eim.rsp);
                        // An empty push-address array keeps the current addresses.
                        if (cu.eim.push != null && cu.eim.push.length > 0) {
                            settings.setPushAddr(cu.eim.push);
                        }
                    }

                    if (StringUtils.isNotEmpty(cu.resetChan)) {
                        settings.setResetChan(cu.resetChan);
                    }
                }
            }

            if (StringUtils.isNotEmpty(resp.mode)) {
                settings.setCtrlMode(resp.mode);
            }

            SyncAction action = resp.action;
            // Returns here after any config/mode change when there is no action or `update` is 0
            // or negative.
            if (resp.update <= 0 || action == null) {
                Log.debug(TAG, "no.update");

                return false;
            }

            // After the first card operation in this response, fetchEid is called again before
            // each further one.
            boolean dirty = false;
            String defaultEid = profileManager.fetchEid(null);
            List<ProfileItem> profiles = profileManager.listProfiles(null);
            ProfileDb profileDb = dbProvider.open(defaultEid);

            // A disable is applied only to a profile in the list that is currently enabled (state
            // 1); others are skipped. The local item is set to 0 to match.
            if (action.disable != null && action.disable.length > 0 && profiles.size() > 0) {
                for (String str : action.disable) {
                    if (!IccidUtils.isValid(str)) {
                        Log.warn(TAG, "invalid.iccid:" + str);

                        continue;
                    }

                    String iccid = IccidUtils.normalize(str);

                    ProfileItem profile = null;
                    for (ProfileItem it : profiles) {
                        if (StringUtils.same(iccid, it.iccid)) {
                            if (it.state == 1) {
                                profile = it;
                            }
                            break;
                        }
                    }

                    if (profile == null) {
                        Log.debug(TAG, "no profile or not enabled: " + iccid);

                        continue;
                    }

                    if (dirty) {
                        profileManager.fetchEid(null);
                    }
                    dirty = true;

                    profileManager.disableProfile(iccid, null);
                    profile.state = 0;

                    changed = true;
                }
            }

            // Deleting an enabled profile disables it first, and the item is taken out of the
            // local list so later steps no longer see it.
            if (action.delete != null && action.delete.length > 0 && profiles.size() > 0) {
                for (String str : action.delete) {
                    if (!IccidUtils.isValid(str)) {
                        Log.warn(TAG, "invalid.iccid:" + str);

                        continue;
                    }

                    String iccid = IccidUtils.normalize(str);

                    boolean exist = false;
                    for (int i = 0; i < profiles.size(); i++) {
                        ProfileItem it = profiles.get(i);
                        if (StringUtils.same(iccid, it.iccid)) {
                            exist = true;
                            // Removing by index and then breaking out keeps the loop from skipping
                            // an element.
                            profiles.remove(i);

                            if (it.state == 1) {
                                if (dirty) {
                                    profileManager.fetchEid(null);
                                }
                                dirty = true;

                                profileManager.disableProfile(iccid, null);
                                it.state = 0;

                                changed = true;
                            }

                            break;
                        }
                    }

                    if (!exist) {
                        Log.debug(TAG, "no.profile: " + iccid);

                        continue;
                    }

                    // Applies even when the disable above just ran, so the delete gets its own
                    // fetchEid.
                    if (dirty) {
                        profileManager.fetchEid(null);
                    }
                    dirty = true;

                    profileManager.deleteProfile(iccid, null);
                    profileDb.remove(iccid);

                    changed = true;
                }
            }

            // Installs are bracketed by flushChanges before and after the loop.
            if (action.install != null && action.install.length > 0) {
                if (dirty) {
                    profileManager.fetchEid(null);
                }
                dirty = true;
                profileManager.flushChanges(null);

                // Tracks whether fetchEid must run before the next card access. It starts true, is
                // cleared once a fetch is done, and is set by each successful download. Example:
                // with two new profiles, fetches happen before download 1, after download 1 and
                // after download 2, but not before download 2.
                boolean reload = true;
                for (final ProfileInstall profile : action.install) {
                    if (StringUtils.isEmpty(profile.acCode)) {
                        Log.warn(TAG, "invalid.acCode:" + profile.acCode);

                        continue;
                    }

                    // Normalizing before the check lets an install whose ICCID is already present
                    // be turned into just an enable, using the card's own ICCID spelling.
                    profile.iccid = IccidUtils.normalize(profile.iccid);
                    if (IccidUtils.isValid(profile.iccid)) {
                        boolean exist = false;
                        for (ProfileItem item : profiles) {
                            if (StringUtils.same(profile.iccid, item.iccid)) {
                                exist = true;
                                profile.iccid = item.iccid;
                                break;
                            }
                        }

                        if (exist) {
                            Log.debug(TAG, "already.exist: " + profile.iccid);

                            // Only the last install marked enable is kept, since each one
                            // overwrites action.enable.
                            if (profile.enable) {
                                action.enable = profile.iccid;
                            }

                            continue;
                        }
                    }

                    if (reload) {
                        reload = false;
                        profileManager.fetchEid(null);
                    }

                    final InstallProgress progress = new InstallProgress();
                    progress.eid = defaultEid;
                    progress.acCode = profile.acCode;

                    try {
                        // Progress callbacks are published as they arrive. A failure publishes
                        // ratio -1 with the root cause and moves on to the next install.
                        profileManager.downloadProfile(profile.acCode, profile.cfCode,
                                (step, ratio) -> reportProgress(progress, profile, step, ratio));
                        reload = true;
                        changed = true;
                    } catch (Exception e) {
                        Log.error(TAG, "downloadProfile.fail", e);

                        progress.ratio = -1;
                        progress.message = ExceptionUtils.getRootMessage(e);

                        PushMsg pm = new PushMsg();
                        pm.kind = "progress";
                        pm.data = progress.toJson();
                        pushClient.publish(pm);
                        continue;
                    }

                    // reload was set by the successful download above, so the card is re-read
                    // before listing.
                    if (reload) {
                        reload = false;
                        profileManager.fetchEid(null);
                    }

                    List<ProfileItem> freshProfiles = profileManager.listProfiles(null);

                    // The new ICCID is the first profile in the fresh list that was not in the
                    // previous one. If none is found it stays "", and the record is still stored
                    // under "".
                    String newIccid = "";
                    for (ProfileItem p1 : freshProfiles) {
                        boolean exist = false;
                        for (ProfileItem p0 : profiles) {
                            if (StringUtils.same(p1.iccid, p0.iccid)) {
                                exist = true;
                                break;
                            }
                        }

                        if (!exist) {
                            newIccid = p1.iccid;
                            break;
                        }
                    }
                    Log.debug(TAG, "newIccid:" + newIccid);

                    ProfileRecord pr = new ProfileRecord();
                    pr.iccid = newIccid;
                    pr.acCode = profile.acCode;
                    pr.apn = profile.apn;
                    pr.oplmn = profile.oplmn;
                    profileDb.insert(pr);

                    if (profile.enable) {
                        action.enable = newIccid;
                    }

                    // The next install and the enable step compare against the list that now
                    // includes this profile.
                    profiles = freshProfiles;
                }

                // True here only when no download was attempted (all installs skipped or already
                // present).
                if (reload) {
                    profileManager.fetchEid(null);
                }
                profileManager.flushChanges(null);
            }

            // Enables only a profile present in the current list and disabled (state 0). The
            // target may come from the server or from an install above.
            if (IccidUtils.isValid(action.enable)) {
                ProfileItem profile = null;
                for (ProfileItem item : profiles) {
                    if (StringUtils.same(action.enable, item.iccid)) {
                        if (item.state == 0) {
                            profile = item;
                        }
                        break;
                    }
                }

                if (profile == null) {
                    Log.debug(TAG, "not exist or not disabled:" + action.enable);
                } else {
                    if (dirty) {
                        profileManager.fetchEid(null);
                    }
                    profileManager.enableProfile(IccidUtils.normalize(action.enable), null);
                    profile.state = 1;

                    changed = true;
                }
            }

            // Record changes from deletes and installs are written once, at the end.
            profileDb.flush();

            if (changed) {
                // The list passed reflects local state edits and removals, or the fresh list after
                // installs.
                listener.onProfilesUpdated(profiles);
            }
            return changed;
        }

        /**
         * Builds the JSON sync request and sets `tid` to the current time in milliseconds as a
         * string, which the timeout and the response must match.
         */
        public String buildSyncReq() throws Exception {
            String eid = profileManager.fetchEid(null);
            // Keeps the push client's EID in line with the card before publishing.
            if (pushClient != null) {
                pushClient.updateEid(eid);
            }

            List<ProfileReq> reqs = new ArrayList<>();
            List<ProfileItem> list = profileManager.listProfiles(null);
            if (list.size() > 0) {
                ProfileDb profileDb = dbProvider.open(eid);
                // Profile records are refreshed from the card before lookup. A profile with no
                // stored record is sent with acCode "".
                profileDb.saveAll(list);

                for (ProfileItem item : list) {
                    ProfileRecord pr = profileDb.find(item.iccid);
                    String acCode = pr != null ? pr.acCode : "";

                    ProfileReq profileReq = new ProfileReq();
                    profileReq.iccid = item.iccid;
                    profileReq.spName = item.spName;
                    profileReq.cla = item.cla;
                    profileReq.state = item.state;
                    profileReq.acCode = acCode;

                    reqs.add(profileReq);
                }
            }

            tid = "" + System.currentTimeMillis();
            SyncReq req = new SyncReq();
            // Version string is the SDK version, then "@android:", then the stored config version.
            req.ver = Settings.getInstance().getSdkVer() + "@android:" + Settings.getInstance().getCfgVer();
            req.tid = tid;
            req.eid = eid;
            req.state = SyncService.this.state;
            req.mode = Settings.getInstance().getCtrlMode();
            req.plist = reqs.toArray(new ProfileReq[0]);

            return req.toJson();
        }
    }

    /**
     * Returns the given listener, or a no-op one for null, so callers need not check for null.
     */
    public ISyncListener wrapListener(ISyncListener listener) {
        if (listener != null) {
            return listener;
        }

        return new ISyncListener() {
            @Override
            public void onConnectException(Exception e) {
            }

            @Override
            public void onSyncReqBegin() {
            }

            @Override
            public void onSyncReqEnd() {
            }

            @Override
            public void onSyncRespBegin() {
            }

            @Override
            public void onSyncRespEnd() {
            }

            @Override
            public void onSyncException(Exception e) {
            }

            @Override
            public void onProfilesUpdated(List<ProfileItem> profiles) {
            }
        };
    }

    public void stopPushClient() {
        Log.info(TAG, "pushExit");

        // Only ExitState calls this. After it, startPush would build a new client.
        if (pushClient != null) {
            pushClient.stop();
            pushClient = null;
        }
    }

    public void pausePush() {
        Log.info(TAG, "pushStop");

        // Does nothing if push was never started.
        if (pushClient != null) {
            pushClient.pause();
        }
    }

    public void startPush(String eid) {
        Log.info(TAG, "pushStart");

        // The client and its listener are built once per process. Its callbacks only post
        // messages, so all handling stays on the state machine.
        if (pushClient == null) {
            pushClient = new PushManager(context,
                    Settings.getInstance().getDeviceID(),
                    eid,
                    new PushManager.PushListener() {
                        @Override
                        public void onSleep() {
                            sendWhat(400);
                        }

                        @Override
                        public void onOnline() {
                            sendWhat(401);
                        }

                        @Override
                        public void onPayload(PushPayload payload) {
                            sendWhatObj(402, payload);
                        }

                        @Override
                        public void onError(Exception e) {
                            if (listener != null) {
                                listener.onConnectException(e);
                            }
                        }
                    });

            pushClient.start();
        }

        // Runs on every Wake entry, undoing the pause done on Wake exit.
        pushClient.resume();
    }

    /**
     * Returns the cached EID, or reads it from the card when the cache is empty. Returns "" if the
     * 15-unit lock wait fails or the read throws.
     */
    public String readEid() {
        String eid = "";
        boolean locked = profileManager.tryLock("SyncService.pushStart", 15);
        if (locked) {
            eid = profileManager.getCachedEid();
            if (StringUtils.isEmpty(eid)) {
                try {
                    eid = profileManager.fetchEid(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The read above can leave null, and callers expect a string they can test with
            // isEmpty.
            if (eid == null) {
                eid = "";
            }

            profileManager.unlock();
        }

        return eid;
    }

    /**
     * Uses PowerManager.isInteractive as the screen-on test, both on entry to states and in the
     * delayed checks.
     */
    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Builds the hierarchy: Default at the root, with Exit and Init beneath it. Boot, Sleep and
     * Wake sit under Init, and Offline and Online under Wake. Boot is the initial state.
     */
    public void buildStates() {
        defaultState = new DefaultState();
        initState = new InitState();
        exitState = new ExitState();
        bootState = new BootState();
        wakeState = new WakeState();
        sleepState = new SleepState();
        offlineState = new OfflineState();
        onlineState = new OnlineState();

        addState(defaultState);
        addState(exitState, defaultState);
        addState(initState, defaultState);
        addState(bootState, initState);
        addState(sleepState, initState);
        addState(wakeState, initState);
        addState(offlineState, wakeState);
        addState(onlineState, wakeState);

        setInitialState(bootState);
    }

    /**
     * Registers at most once. The receiver turns SCREEN_ON into 201 and any other action it
     * receives (only SCREEN_OFF is registered) into 200.
     */
    public void registerScreenReceiver() {
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.info(TAG, "screen.action:" + intent.getAction());
                    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                        sendWhat(201);
                    } else {
                        sendWhat(200);
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // On Android O and later, the flag-taking overload is used with RECEIVER_EXPORTED;
            // older versions use the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.registerReceiver(screenReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                context.registerReceiver(screenReceiver, filter);

            Log.info(TAG, "screen.listen");
        }
    }

    /**
     * A failure to unregister is logged, and the field is still cleared, so a later register
     * creates a fresh receiver.
     */
    public void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                Log.error(TAG, "unregisterReceiver(screenReceiver) fail");
                e.printStackTrace();
            }
            screenReceiver = null;

            Log.info(TAG, "screen.unlisten");
        }
    }

    /**
     * Message 1 is handled in Init and Sleep, leading to ExitState and then quit.
     */
    public void requestExit() {
        sendWhat(1);
    }

    /**
     * Message 2 is handled only in OnlineState, where it is debounced into a sync request.
     */
    public synchronized void requestOnline() {
        sendWhat(2);
    }

    /**
     * Message 3 moves Sleep to Wake and re-enters Wake when already there.
     */
    public void requestActive() {
        sendWhat(3);
    }
}
