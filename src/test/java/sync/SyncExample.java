/*
 * Runs one end-to-end sync under Robolectric and prints what happened. A loopback push server is
 * started and its address is written into Settings. A card with one provisioning profile and one
 * offered activation code is registered with ProfileManager, and the server is told to answer that
 * card's first sync request with an install action for the code. SyncService is then started with
 * a listener that prints each callback, and the clock is stepped until the server holds two sync
 * requests. The card's profiles and what the server received are printed, and the service is asked
 * to exit before the server closes.
 */
package sync;

import static testing.Async.advance;
import static testing.Async.await;

import java.util.List;

import net.esimx.lpa.sdk.setting.Settings;
import net.esimx.lpa.sdk.sync.ISyncListener;
import net.esimx.lpa.sdk.types.ProfileItem;
import profile.ProfileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.CardStandIn;
import standin.PushServerStandIn;

/**
 * The example (mvn -B test -Dtest=SyncExample): an app starts SyncService against the two stand-ins,
 * and one sync installs and enables the profile that the server queued.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncExample {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so the services' log lines appear between the
        // listener's prints.
        ShadowLog.stream = System.out;
        // try-with-resources closes the listening socket and every device connection even when a
        // step throws; the bound address is only known after construction, so it goes into
        // Settings next, before SyncService is built.
        try (PushServerStandIn server = new PushServerStandIn(0, "YOUR_PUSH_APP_KEY", "YOUR_SIGN_SECRET")) {
            Settings.getInstance().setPushAddr(new String[] {server.address()});
            CardStandIn card = new CardStandIn("89049032000000000000000000000001");
            card.addProfile("8988000000000000001", "provisioning", 1, 1);
            // AC-1 is the code named by the queued install, and its null confirmation code lets
            // that install go ahead without a cfCode.
            card.offer("AC-1", null, "8988000000000000002", "operator", 2);
            ProfileManager.getInstance().setCard(card);
            JSONObject install = new JSONObject().put("acCode", "AC-1").put("enable", true).put("apn", "internet");
            // The queued response is handed out once, to the first sync request carrying this EID;
            // later requests get a response with update 0.
            server.queue(card.getEid(), new JSONObject().put("action", new JSONObject().put("install", new JSONArray().put(install))));

            SyncService service = new SyncService(RuntimeEnvironment.getApplication(), new ISyncListener() {
                @Override
                public void onConnectException(Exception e) {
                    System.out.println("listener: connect exception " + e);
                }

                @Override
                public void onSyncReqBegin() {
                    System.out.println("listener: sync request begins");
                }

                @Override
                public void onSyncReqEnd() {
                    System.out.println("listener: sync request ends");
                }

                @Override
                public void onSyncRespBegin() {
                    System.out.println("listener: sync response begins");
                }

                @Override
                public void onSyncRespEnd() {
                    System.out.println("listener: sync response ends");
                }

                @Override
                public void onSyncException(Exception e) {
                    System.out.println("listener: sync exception " + e);
                }

                @Override
                public void onProfilesUpdated(List<ProfileItem> profiles) {
                    System.out.println("listener: " + profiles.size() + " profiles updated");
                }
            });
            service.start();
            // the follow-up sync after the install reports the new profile
            for (int i = 0; i < 120 && server.syncRequests.size() < 2; i++) {
                // Each step moves one simulated second for the service and its push client; the
                // cap of 120 ends the loop if the second request never comes, and the printout
                // then shows what did arrive.
                advance(1, service, service.pushClient);
            }
            System.out.println("== card profiles");
            // If the install was applied with enable, CardStandIn.enableProfile has set the
            // operator profile to state 1 and the provisioning profile to 0.
            for (ProfileItem p : ProfileManager.getInstance().listProfiles(null)) {
                System.out.println(p.iccid + " " + p.spName + " cla " + p.cla + " state " + p.state);
            }
            System.out.println("== server received\nsync requests: " + server.syncRequests + "\nprogress: " + server.progress);
            // requestExit only asks the machine to quit, so the wait for a null handler makes sure
            // it has stopped before the try block closes the server.
            service.requestExit();
            await(() -> service.getHandler() == null);
        }
    }
}
