// Stand-in for the card (an eUICC, a device) with the profile download server behind it: kept in
// memory, with a real card's rules, for the tests and the example. Not a defect.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.esimx.lpa.sdk.types.ProfileItem;
import profile.Euicc;
import profile.ProfileManager;

public class CardStandIn implements Euicc {
    private final String eid;
    private final List<ProfileItem> profiles = new ArrayList<>();
    /** Profiles offered for download, by activation code. */
    private final Map<String, ProfileItem> offers = new HashMap<>();
    private final Map<String, String> confirmationCodes = new HashMap<>();
    /** Change notifications not yet handed on, and those handed on. */
    public final List<String> pending = new ArrayList<>();
    public final List<String> handedOn = new ArrayList<>();

    public CardStandIn(String eid) {
        this.eid = eid;
    }

    public synchronized void addProfile(String iccid, String spName, int cla, int state) {
        profiles.add(item(iccid, spName, cla, state));
    }

    /** Offers a profile under an activation code; a null cfCode needs no confirmation. */
    public synchronized void offer(String acCode, String cfCode, String iccid, String spName, int cla) {
        offers.put(acCode, item(iccid, spName, cla, 0));
        confirmationCodes.put(acCode, cfCode);
    }

    @Override
    public String getEid() {
        return eid;
    }

    @Override
    public synchronized List<ProfileItem> listProfiles() {
        List<ProfileItem> list = new ArrayList<>();
        for (ProfileItem p : profiles) {
            list.add(item(p.iccid, p.spName, p.cla, p.state));
        }
        return list;
    }

    @Override
    public synchronized void enableProfile(String iccid) throws Exception {
        ProfileItem target = find(iccid, 0);
        for (ProfileItem p : profiles) {
            p.state = 0;
        }
        target.state = 1;
        pending.add("enable " + target.iccid);
    }

    @Override
    public synchronized void disableProfile(String iccid) throws Exception {
        find(iccid, 1).state = 0;
        pending.add("disable " + iccid);
    }

    @Override
    public synchronized void deleteProfile(String iccid) throws Exception {
        profiles.remove(find(iccid, 0));
        pending.add("delete " + iccid);
    }

    @Override
    public synchronized void downloadProfile(String acCode, String cfCode, ProfileManager.DownloadListener listener)
            throws Exception {
        ProfileItem offered = offers.get(acCode);
        if (offered == null) {
            throw new Exception("download failed", new IllegalArgumentException("unknown activation code: " + acCode));
        }
        String expected = confirmationCodes.get(acCode);
        if (expected != null && !expected.equals(cfCode)) {
            throw new Exception("download failed", new IllegalArgumentException("wrong confirmation code"));
        }
        // Progress comes in three fixed steps with no network exchange, unlike a real eSIM
        // download, which talks to the profile server.
        listener.onProgress("authenticate", 20);
        listener.onProgress("download", 60);
        listener.onProgress("install", 100);
        offers.remove(acCode);
        profiles.add(offered);
        pending.add("install " + offered.iccid);
    }

    @Override
    public synchronized void flushNotifications() {
        // Notifications only move to a list here; a real LPA sends them to the profile server.
        handedOn.addAll(pending);
        pending.clear();
    }

    private ProfileItem find(String iccid, int requiredState) throws Exception {
        for (ProfileItem p : profiles) {
            if (p.iccid.equalsIgnoreCase(iccid)) {
                if (p.state != requiredState) {
                    throw new IllegalStateException("profile in wrong state: " + iccid);
                }
                return p;
            }
        }
        throw new IllegalArgumentException("unknown iccid: " + iccid);
    }

    private static ProfileItem item(String iccid, String spName, int cla, int state) {
        ProfileItem p = new ProfileItem();
        p.iccid = iccid;
        p.spName = spName;
        p.cla = cla;
        p.state = state;
        return p;
    }
}
