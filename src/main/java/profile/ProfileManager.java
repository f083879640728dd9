/*
 * Gives the app one process-wide way to the card: setCard installs an Euicc and every card call is
 * forwarded to it. Callers bracket card work with tryLock and unlock, as the forwarding methods do
 * not take the lock themselves. fetchEid stores the EID it reads, so getCachedEid can return it
 * without a card call until setCard clears it.
 */
package profile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.esimx.lpa.sdk.types.ProfileItem;
import util.Log;

/**
 * The app's one way to the card. Card work across threads is guarded by {@link #tryLock} and
 * {@link #unlock}; card errors are thrown. The unused Object parameters are always null here.
 */
public class ProfileManager {
    public static final String TAG = "pm";

    public interface DownloadListener {
        void onProgress(String step, int ratio);
    }

    private static final ProfileManager INSTANCE = new ProfileManager();

    /**
     * The lock is reentrant: a thread that holds it gets it again from tryLock and must unlock
     * once per successful tryLock.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Volatile, so a card set on one thread is seen by the threads that call the card methods.
     */
    private volatile Euicc card;
    private volatile String cachedEid;

    public static ProfileManager getInstance() {
        return INSTANCE;
    }

    public void setCard(Euicc card) {
        this.card = card;
        // Cleared so an EID read from the previous card is never reported for the new one; it
        // stays null until fetchEid runs.
        cachedEid = null;
    }

    /** Waits at most that many seconds for the lock. */
    public boolean tryLock(String owner, int seconds) {
        try {
            // With 0 seconds it takes the lock only if it is free at once.
            boolean locked = lock.tryLock(seconds, TimeUnit.SECONDS);
            Log.debug(TAG, "tryLock " + owner + ": " + locked);
            return locked;
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the caller can still see it, and the lock counts
            // as not taken.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        // Only a thread that got the lock from tryLock may call this; the lock throws
        // IllegalMonitorStateException otherwise.
        lock.unlock();
    }

    public String fetchEid(Object reserved) throws Exception {
        // Every call reads the card anew and refreshes the cached EID.
        cachedEid = card.getEid();
        return cachedEid;
    }

    public String getCachedEid() {
        return cachedEid;
    }

    public List<ProfileItem> listProfiles(Object reserved) throws Exception {
        // A new list, so the caller can add or remove entries; the ProfileItem objects in it are
        // those the card returned.
        return new ArrayList<>(card.listProfiles());
    }

    public void enableProfile(String iccid, Object reserved) throws Exception {
        card.enableProfile(iccid);
    }

    public void disableProfile(String iccid, Object reserved) throws Exception {
        card.disableProfile(iccid);
    }

    public void deleteProfile(String iccid, Object reserved) throws Exception {
        card.deleteProfile(iccid);
    }

    public void flushChanges(Object reserved) throws Exception {
        card.flushNotifications();
    }

    public void downloadProfile(String acCode, String cfCode, DownloadListener listener) throws Exception {
        card.downloadProfile(acCode, cfCode, listener);
    }
}
