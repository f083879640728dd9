/*
 * Maintains a long-lived push connection by running every event through a message-driven state
 * machine: public methods, connection callbacks and broadcast receivers only post message codes,
 * and the current state decides what to do with them. The machine starts in SleepState; a resume
 * or network-up event enters ConnectState, which walks a comma-separated address list, logs in and
 * moves to OnlineState once a login response arrives. OnlineState pings on an alarm-driven
 * heartbeat and waits for acks to published messages, going back to ConnectState when pongs or
 * acks go missing. Messages a child state does not handle fall through to RunState and then
 * DefaultState. The connection, its sequence number, the wake lock, the alarm and the receivers
 * are shared fields, created and torn down as states are entered and left.
 */
package push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Message;
import android.os.PowerManager;

import java.security.InvalidParameterException;
import java.security.SecureRandom;

import net.esimx.lpa.sdk.setting.Settings;
import net.esimx.lpa.sdk.sync.push.PushMsg;
import net.esimx.lpa.sdk.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ug.HashUtils;
import ug.Logger;
import ug.State;
import ug.StateMachine;
import ug.StringUtils;

/**
 * Keeps the push connection alive through a hierarchical state machine:
 * sleep, connect/login and online (heartbeat) states.
 */
public class PushManager extends StateMachine {
    public static final String TAG = "PushManager";

    public interface PushListener {
        void onOnline();
        void onPayload(PushPayload payload);
        void onSleep();
        void onError(Exception e);
    }

    private static final String PUSH_APP_KEY = "YOUR_PUSH_APP_KEY";
    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";

    /**
     * Message codes posted to the machine: low values come from the public methods, 2xx from a
     * connect attempt, 3xx from login, 4xx from received packets and the heartbeat, and 5xx from
     * the connectivity receiver.
     */
    private static final int CMD_PUBLISH = 1;
    private static final int CMD_EXIT = 2;
    private static final int CMD_RESUME = 3;
    private static final int CMD_PAUSE = 4;
    private static final int CMD_START_CONNECT = 200;
    private static final int ON_PUSH_ERROR = 201;
    private static final int ON_CONNECTED = 202;
    private static final int CMD_START_LOGIN = 300;
    private static final int CMD_LOGIN_TIMEOUT = 301;
    private static final int CMD_ONLINE = 302;
    private static final int ON_PUSH_MSG = 400;
    private static final int CMD_HEARTBEAT_TICK = 402;
    private static final int CMD_PONG_TIMEOUT = 403;
    private static final int CMD_ACK_TIMEOUT = 404;
    private static final int CMD_OFF_NET = 501;
    private static final int CMD_ON_NET = 502;

    /**
     * Packet type values sent on and compared against the connection; a received type not listed
     * here is acted on by no state.
     */
    private static final int PACKET_LOGIN = 1;
    private static final int PACKET_LOGIN_RSP = 2;
    private static final int PACKET_PING = 3;
    private static final int PACKET_PONG = 4;
    private static final int PACKET_MESSAGE = 5;
    private static final int PACKET_ACK = 6;

    public Context context;
    public String imei;
    /**
     * Read by sendLoginRequest on the machine thread and replaced by updateEid from any thread,
     * hence volatile; updateEid turns null or empty into an empty string, but the constructor
     * stores its argument as given.
     */
    public volatile String eid = "";
    public PushListener listener;

    public DefaultState defaultState;
    public ExitState exitState;
    public SleepState sleepState;
    public RunState runState;
    public ConnectState connectState;
    public OnlineState onlineState;

    public PushConnection connection;
    /**
     * Sequence number reported by the connection's onConnected callback; RunState compares error
     * and timeout events against it to drop ones from earlier connections, and closeConnection
     * resets it to 0.
     */
    public int connectSeq;
    /**
     * Shared across online sessions: OnlineState resets it on entry, records each pong result in
     * it and asks it for the delay to the next heartbeat alarm.
     */
    public HeartbeatTracker heartbeat = new HeartbeatTracker();

    public PushManager(Context ctx, String imei, String eid, PushListener listener) {
        super(TAG);
        context = ctx;
        this.imei = imei;
        this.eid = eid;
        this.listener = listener;
        initStates();
    }

    /**
     * DefaultState is the root with ExitState, SleepState and RunState under it, and ConnectState
     * and OnlineState under RunState, so a message ConnectState or OnlineState does not handle is
     * next offered to RunState.
     */
    public void initStates() {
        defaultState = new DefaultState();
        exitState = new ExitState();
        sleepState = new SleepState();
        runState = new RunState();
        connectState = new ConnectState();
        onlineState = new OnlineState();

        addRootState(defaultState);
        addState(exitState, defaultState);
        addState(sleepState, defaultState);
        addState(runState, defaultState);
        addState(connectState, runState);
        addState(onlineState, runState);

        setInitialState(sleepState);
    }

    /**
     * Null is rejected here, on the caller's thread, because OnlineState casts msg.obj and reads
     * its fields; the message is only sent while online, and in any other state it reaches
     * DefaultState and is dropped.
     */
    public void publish(PushMsg msg) {
        Logger.info(TAG, "publish");
        if (msg == null) {
            throw new InvalidParameterException("invalid msg");
        }
        sendObjectMessage(CMD_PUBLISH, msg);
    }

    /**
     * Takes effect at the next login request; a connection already logged in keeps the old value.
     * The log line prints the value being replaced.
     */
    public synchronized void updateEid(String eid) {
        Logger.info(TAG, "updateEid: " + this.eid);
        this.eid = eid;
        if (StringUtils.isEmpty(this.eid)) {
            this.eid = "";
        }
    }

    /**
     * DefaultState handles CMD_EXIT under every other state, so this always ends in ExitState and
     * a quit.
     */
    public void stop() {
        sendEmptyMessage(CMD_EXIT);
    }

    public void pause() {
        Logger.info(TAG, "pause");
        sendEmptyMessage(CMD_PAUSE);
    }

    public synchronized void resume() {
        Logger.info(TAG, "resume");
        sendEmptyMessage(CMD_RESUME);
    }

    /**
     * Root state: it owns the connectivity receiver for the whole life of the machine and returns
     * true for every message, so codes no other state handles, such as CMD_PUBLISH outside
     * OnlineState, end here.
     */
    public class DefaultState extends State {
        @Override
        public void onEnter() {
            Logger.debug(TAG, "DefaultState.enter");
            registerNetListener();
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(TAG, "DefaultState.processMessage:" + msg.what);
            switch (msg.what) {
                case CMD_EXIT:
                    transitionTo(exitState);
                    break;
            }
            return true;
        }

        @Override
        public void onExit() {
            Logger.debug(TAG, "DefaultState.exit");
            unregisterNetListener();
        }
    }

    public BroadcastReceiver netReceiver;

    /**
     * Every connectivity broadcast becomes CMD_ON_NET or CMD_OFF_NET from a fresh connection
     * check, not from the intent's extras, so repeated broadcasts post the same code again;
     * SleepState and RunState treat such repeats as no-ops.
     */
    public void registerNetListener() {
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NetworkUtils.isConnected(PushManager.this.context, null)) {
                    sendEmptyMessage(CMD_ON_NET);
                } else {
                    sendEmptyMessage(CMD_OFF_NET);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(netReceiver, filter,
                    Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(netReceiver, filter);
        }
    }

    /**
     * Clears the field after unregistering so a second call, from ExitState and later
     * DefaultState.onExit, does nothing; an unregister failure is only logged.
     */
    public void unregisterNetListener() {
        if (netReceiver != null) {
            try {
                context.unregisterReceiver(netReceiver);
            } catch(Exception e) {
                Logger.error(TAG, "unregisterReceiver(netReceiver) fail");
                e.printStackTrace();
            }
            netReceiver = null;
        }
    }

    /**
     * Entry tears down the receiver and connection, then posts CMD_EXIT to itself so the quit
     * happens in processMessage after the transition completes; whatever message reaches this
     * state releases the wake lock and stops the machine.
     */
    public class ExitState extends State {
        @Override
        public void onEnter() {
            Logger.debug(TAG, "ExitState.enter");
            unregisterNetListener();
            closeConnection();
            sendEmptyMessage(CMD_EXIT);
        }

        @Override
        public boolean processMessage(Message msg) {
            releaseWakeLock();
            quit();
            return true;
        }

        @Override
        public void onExit() {
            Logger.debug(TAG, "ExitState.exit");
        }
    }

    /**
     * Creates a fresh connection for each attempt. Its callbacks do no state work themselves; they
     * only post messages carrying the connection's seq in arg1, and onError also hands the
     * listener an exception whose message is the address tried.
     */
    public void connectPush(String addr) {
        connection = new PushConnection(PUSH_APP_KEY);
        connection.setListener(new PushConnection.Listener() {
            @Override
            public void onConnected(int seq) {
                sendMessage(obtainMessage(ON_CONNECTED, seq, 0));
            }

            @Override
            public void onReceive(int seq, int type, byte[] data) {
                if (data != null) {
                    Logger.debug(TAG, "push.recv| type: " + type + ", payload: " + new String(data));
                } else {
                    Logger.debug(TAG, "push.recv| type: " + type);
                }
                PushPayload payload = new PushPayload();
                payload.type = type;
                payload.data = data;
                sendMessage(obtainObjectMessage(ON_PUSH_MSG, seq, 0, payload));
            }

            @Override
            public void onError(int seq, Exception e) {
                PushListener pushListener = listener;
                if (pushListener != null) {
                    pushListener.onError(new Exception(addr, e));
                }
                sendMessage(obtainMessage(ON_PUSH_ERROR, seq, 0));
            }
        });
        String host;
        int port;
        try {
            String[] parts = addr.split(":");
            port = 0;
            if (parts.length == 2) {
                host = parts[0];
                port = Integer.parseInt(parts[1]);
            } else {
                host = "";
            }
        } catch (Exception e) {
            Logger.exception(TAG, "push.addr parse fail", e);
            // Parse failures report seq 0 rather than a connection seq; ConnectState counts them
            // as a failed attempt without checking the seq.
            sendMessage(obtainMessage(ON_PUSH_ERROR, 0, 0));
            return;
        }
        if (!StringUtils.isEmpty(host) && port > 0) {
            Logger.debug(TAG, "push.addr:" + host + ":" + port);
            // The outcome arrives later through the listener above, as ON_CONNECTED or
            // ON_PUSH_ERROR.
            connection.connect(null, host, port, 10000);
            return;
        }
        Logger.warn(TAG, "push.addr invalid");
        sendMessage(obtainMessage(ON_PUSH_ERROR, 0, 0));
    }

    /**
     * Signs the login with HashUtils.hash over imei, nonce and timestamp, with SIGN_SECRET
     * appended straight after the timestamp and no separator; the same nonce and timestamp go into
     * the JSON. The eid is sent but is not part of the signed string.
     */
    public void sendLoginRequest() {
        if (connection == null) {
            return;
        }
        String request;
        try {
            // nextInt can be negative, so the nonce may carry a leading minus sign.
            String nonce = "" + new SecureRandom().nextInt();
            String timestamp = "" + System.currentTimeMillis();
            String sign = HashUtils.hash(String.format("imei=%s&nonce=%s&timestamp=%s%s", imei, nonce, timestamp,
                    SIGN_SECRET));
            JSONObject json = new JSONObject();
            json.put("imei", imei);
            json.put("nonce", nonce);
            json.put("timestamp", timestamp);
            json.put("sign", sign);
            json.put("eid", eid);
            request = json.toString();
            Logger.info(TAG, "login.req:" + request);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // getBytes uses the platform default charset.
        connection.send(PACKET_LOGIN, request.getBytes());
    }

    /**
     * Only called from OnlineState; whether the server acknowledged the message is tracked
     * separately through CMD_ACK_TIMEOUT.
     */
    public void sendPush(PushMsg msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("kind", msg.kind);
            json.put("data", msg.data);
            String payload = json.toString();
            Logger.debug(TAG, "push.send| payload: " + payload);
            connection.send(PACKET_MESSAGE, payload.getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the listener before closing so the closed connection has none to post through, then
     * resets the seq. Called before every connect attempt, when leaving RunState and on exit.
     */
    public void closeConnection() {
        if (connection == null) {
            return;
        }
        connection.setListener(null);
        if (!connection.isClosed()) {
            connection.close();
        }
        connection = null;
        connectSeq = 0;
    }

    /**
     * Idle state: no connection, wake lock or alarm is held; only CMD_RESUME or CMD_ON_NET start a
     * connect cycle, while pause and network-down events are absorbed.
     */
    public class SleepState extends State {
        @Override
        public void onEnter() {
            Logger.debug(TAG, "SleepState.enter");
            // listener must be non-null: onSleep is called without a check, including when the
            // machine first enters its initial state.
            listener.onSleep();
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(TAG, "SleepState.processMessage:" + msg.what);
            switch (msg.what) {
                case CMD_RESUME:
                case CMD_ON_NET:
                    transitionTo(connectState);
                    break;
                case CMD_PAUSE:
                case CMD_OFF_NET:
                    break;
                default:
                    Logger.debug(TAG, "SleepState.ignore:" + msg.what);
                    return false;
            }
            return true;
        }

        @Override
        public void onExit() {
            Logger.debug(TAG, "SleepState.exit");
        }
    }

    /**
     * Parent of ConnectState and OnlineState: handles what both share, and its exit closes the
     * connection, which happens only when leaving for SleepState or ExitState, not when moving
     * between its children.
     */
    public class RunState extends State {
        @Override
        public void onEnter() {
            Logger.debug(TAG, "RunState.enter");
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(TAG, "RunState.processMessage:" + msg.what);
            switch (msg.what) {
                case CMD_OFF_NET:
                case CMD_PAUSE:
                    transitionTo(sleepState);
                    break;
                case CMD_RESUME:
                case CMD_ON_NET:
                    break;
                case ON_PUSH_ERROR:
                case CMD_LOGIN_TIMEOUT:
                    // events from an earlier connection are stale
                    if (connectSeq != msg.arg1) {
                        break;
                    }
                    transitionTo(connectState);
                    break;
                case ON_PUSH_MSG:
                    PushPayload payload = (PushPayload) msg.obj;
                    if (payload == null) {
                        Logger.debug(TAG, "invalid msg, ignore");
                        break;
                    }
                    // Only application messages are acked and delivered; other packet types that
                    // no child handled are dropped here. The ack is sent before the listener runs.
                    if (payload.type == PACKET_MESSAGE) {
                        connection.send(PACKET_ACK, null);
                        listener.onPayload(payload);
                    }
                    break;
                default:
                    Logger.debug(TAG, "RunState.ignore:" + msg.what);
                    return false;
            }
            return true;
        }

        @Override
        public void onExit() {
            Logger.debug(TAG, "RunState.exit");
            closeConnection();
        }
    }

    /**
     * retryCount caps failed connects, loginCount caps login timeouts on one connection, and addrs
     * and addrIndex hold the address list and the entry to try next.
     */
    public class ConnectState extends State {
        public int retryCount = 0;
        public int loginCount = 0;
        public String[] addrs = null;
        public int addrIndex = -1;

        @Override
        public void onEnter() {
            Logger.debug(TAG, "ConnectState.enter");
            // Holds a 300-second partial wake lock while connecting; onExit releases it.
            acquireWakeLock(300);
            retryCount = 0;
            loginCount = 0;

            // The setting is split on commas, e.g. "a:1,b:2" gives two addresses; an empty setting
            // gives one empty entry, which connectPush reports as an error.
            addrs = Settings.getInstance().getPushAddr().split(",");
            addrIndex = 0;

            sendEmptyMessage(CMD_START_CONNECT);
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(TAG, "ConnectState.processMessage:" + msg.what);
            switch (msg.what) {
                case CMD_START_CONNECT:
                    // Drops results still queued from the previous attempt before starting a new
                    // one, so an old ON_CONNECTED cannot set connectSeq for the new connection.
                    removeMessages(ON_CONNECTED);
                    removeMessages(ON_PUSH_ERROR);
                    closeConnection();
                    connectPush(addrs[addrIndex]);
                    break;
                case ON_CONNECTED:
                    // Login counting starts over for each new connection.
                    connectSeq = msg.arg1;
                    loginCount = 0;
                    sendEmptyMessage(CMD_START_LOGIN);
                    break;
                case CMD_START_LOGIN:
                    sendLoginRequest();
                    removeMessages(CMD_LOGIN_TIMEOUT);
                    // Each login attempt arms a 15 s timeout; a login response cancels it.
                    sendEmptyMessageDelayed(CMD_LOGIN_TIMEOUT, 15000L);
                    break;
                case ON_PUSH_ERROR:
                    // Up to 12 failures are retried 5 s apart, moving to the next address each
                    // time; with 3 addresses the index goes 0, 1, 2, 0. The 13th failure gives up
                    // and sleeps until resume or a network-up event.
                    retryCount++;
                    if (retryCount > 12) {
                        Logger.debug(TAG, "connect_count > 12, to sleep");
                        transitionTo(sleepState);
                        break;
                    }
                    addrIndex = (addrIndex + 1) % addrs.length;
                    removeMessages(CMD_START_CONNECT);
                    sendEmptyMessageDelayed(CMD_START_CONNECT, 5000L);
                    break;
                case ON_PUSH_MSG:
                    PushPayload payload = (PushPayload) msg.obj;
                    // Anything other than a login response returns false and falls through to
                    // RunState, where an application message is acked and delivered even before
                    // login completes. CMD_ONLINE is posted, so the move to OnlineState happens in
                    // its own message.
                    if (payload.type == PACKET_LOGIN_RSP) {
                        removeMessages(CMD_LOGIN_TIMEOUT);
                        sendEmptyMessage(CMD_ONLINE);
                    } else {
                        return false;
                    }
                    break;
                case CMD_OFF_NET:
                    // Network loss is absorbed here so RunState does not send the machine to sleep
                    // mid-connect; the retries continue.
                    break;
                case CMD_LOGIN_TIMEOUT:
                    // The delay grows with the count: the first timeout waits 6 s, the tenth 15 s,
                    // and the eleventh gives up and sleeps. The connection is not reopened between
                    // login retries.
                    loginCount++;
                    if (loginCount > 10) {
                        Logger.debug(TAG, "login_count > 10");
                        transitionTo(sleepState);
                        break;
                    }
                    removeMessages(CMD_START_LOGIN);
                    sendEmptyMessageDelayed(CMD_START_LOGIN, (loginCount + 5) * 1000L);
                    break;
                case CMD_ONLINE:
                    transitionTo(onlineState);
                    break;
                default:
                    Logger.debug(TAG, "Connect.ignore:" + msg.what);
                    return false;
            }
            return true;
        }

        @Override
        public void onExit() {
            // Cancels pending connect and login steps so they cannot fire in another state; queued
            // ON_CONNECTED or ON_PUSH_ERROR messages are not removed here and meet RunState's
            // handling instead.
            Logger.debug(TAG, "ConnectState.exit");
            removeMessages(CMD_START_CONNECT);
            removeMessages(CMD_START_LOGIN);
            removeMessages(CMD_LOGIN_TIMEOUT);
            releaseWakeLock();
        }
    }

    /**
     * missedAcks counts consecutive ack timeouts for published messages; lastRefreshMillis is the
     * time of the last tick that came at least 50 s after the one before.
     */
    public class OnlineState extends State {
        public int missedAcks;
        public long lastRefreshMillis = 0;

        @Override
        public void onEnter() {
            Logger.debug(TAG, "OnlineState.enter");
            missedAcks = 0;
            heartbeat.reset();
            // The first ping is posted directly; it runs after onEnter returns, by which time
            // registerAlarm has created alarmIntent for scheduleAlarm to use.
            sendEmptyMessage(CMD_HEARTBEAT_TICK);
            registerAlarm(CMD_HEARTBEAT_TICK);
            listener.onOnline();
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(TAG, "OnlineState.processMessage:" + msg.what);
            switch (msg.what) {
                case ON_PUSH_MSG:
                    PushPayload payload = (PushPayload) msg.obj;
                    // A pong clears the pending pong timeout and counts as a success for the
                    // tracker; an ack resets the miss counter. Other types fall through to
                    // RunState.
                    if (payload.type == PACKET_PONG) {
                        removeMessages(CMD_PONG_TIMEOUT);
                        heartbeat.record(true);
                    } else if (payload.type == PACKET_ACK) {
                        removeMessages(CMD_ACK_TIMEOUT);
                        missedAcks = 0;
                    } else {
                        return false;
                    }
                    break;
                case CMD_HEARTBEAT_TICK:
                    // Each tick sends a ping, arms a 15 s pong timeout and schedules the next tick
                    // through the alarm, with the delay chosen by the tracker.
                    connection.send(PACKET_PING, null);
                    sendEmptyMessageDelayed(CMD_PONG_TIMEOUT, 15000L);
                    long timestamp = System.currentTimeMillis();
                    if (timestamp - lastRefreshMillis >= 50000L) {
                        lastRefreshMillis = timestamp;
                    }
                    scheduleAlarm(heartbeat.nextInterval());
                    break;
                case CMD_PONG_TIMEOUT:
                    heartbeat.record(false);
                    // Reconnects once the tracker reports two or more misses.
                    if (heartbeat.missCount() >= 2) {
                        transitionTo(connectState);
                    }
                    break;
                case CMD_ACK_TIMEOUT:
                    missedAcks++;
                    // Four ack timeouts with no ack in between force a reconnect.
                    if (missedAcks > 3) {
                        transitionTo(connectState);
                    }
                    break;
                case CMD_OFF_NET:
                    // Unlike RunState, loss of network while online starts a reconnect rather than
                    // sleeping; the next CMD_START_CONNECT closes the old connection.
                    transitionTo(connectState);
                    break;
                case CMD_PUBLISH:
                    sendPush((PushMsg) msg.obj);
                    // A new publish restarts the 10 s ack timer, so several quick publishes share
                    // one timeout measured from the last of them.
                    removeMessages(CMD_ACK_TIMEOUT);
                    sendEmptyMessageDelayed(CMD_ACK_TIMEOUT, 10 * 1000L);
                    break;
                default:
                    Logger.debug(TAG, "OnlineState.ignore:" + msg.what);
                    return false;
            }
            return true;
        }

        @Override
        public void onExit() {
            Logger.debug(TAG, "OnlineState.exit");
            // Publishes still queued are dropped, not carried into the next online session; the
            // alarm receiver and any pending alarm are released too.
            removeMessages(CMD_HEARTBEAT_TICK);
            removeMessages(CMD_PUBLISH);
            removeMessages(CMD_ACK_TIMEOUT);
            unregisterAlarm();
        }
    }

    public PendingIntent alarmIntent;
    public BroadcastReceiver alarmReceiver;

    /**
     * Uses wall-clock RTC_WAKEUP so the device wakes for the tick: on API 23 and up the alarm may
     * fire in idle mode, on 19 to 22 it is exact, and older versions use the inexact set. Passing
     * the same alarmIntent replaces any alarm still pending.
     */
    @SuppressLint("ScheduleExactAlarm")
    public void scheduleAlarm(long delayMillis) {
        long alarmTime = System.currentTimeMillis() + delayMillis;
        Logger.debug(TAG, "alarmNext:" + alarmTime);
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        } else {
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        }
    }

    /**
     * The receiver turns each tick broadcast into the given message code; the intent is limited to
     * this app's package, and request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent
     * on every call.
     */
    public void registerAlarm(final int type) {
        alarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendEmptyMessage(type);
            }
        };
        IntentFilter filter = new IntentFilter("net.esimx.lpa.sdk.PUSH_TICK");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(alarmReceiver, filter,
                    Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(alarmReceiver, filter);
        }

        Intent intent = new Intent("net.esimx.lpa.sdk.PUSH_TICK");
        intent.setPackage(context.getPackageName());
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Removes the receiver first and then cancels any pending alarm, so a tick after leaving
     * OnlineState posts nothing.
     */
    public void unregisterAlarm() {
        if (alarmReceiver != null) {
            try {
                context.unregisterReceiver(alarmReceiver);
            } catch (Exception e) {
                Logger.error(TAG, "unregisterReceiver(alarmReceiver) fail");
                e.printStackTrace();
            }
            alarmReceiver = null;
        }
        if (alarmIntent != null) {
            AlarmManager alarmManager =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    public PowerManager.WakeLock wakeLock;

    /**
     * If a lock is already held it is kept and the new timeout is ignored; otherwise a new partial
     * lock is created, where seconds above 0 bound it, e.g. 300 gives 300000 ms, and 0 or less
     * holds it until released.
     */
    public void acquireWakeLock(int seconds) {
        Logger.debug(TAG, "wakeLock:" + seconds);
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "esimx:push");
        if (seconds > 0) {
            wakeLock.acquire(seconds * 1000);
        } else {
            wakeLock.acquire();
        }
    }

    /**
     * Called by ConnectState.onExit and ExitState; a lock whose timeout has passed is no longer
     * held, so only the field is cleared.
     */
    public void releaseWakeLock() {
        Logger.debug(TAG, "wakeUnlock");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
