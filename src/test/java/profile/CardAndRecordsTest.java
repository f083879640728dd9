/*
 * Checks that ProfileManager's lock works across threads, that ProfileDb records survive a reopen
 * and match ICCIDs whatever their case, and that card errors reach the caller as thrown
 * exceptions. It runs under Robolectric so DbProvider gets an application Context and real
 * preferences files. The ProfileManager instance is shared by all tests, so each card test sets
 * its own card and the lock test leaves the lock free.
 */
package profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import db.DbProvider;
import db.ProfileDb;
import net.esimx.lpa.sdk.sync.db.ProfileRecord;
import net.esimx.lpa.sdk.types.ProfileItem;
import net.esimx.lpa.sdk.utils.ExceptionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CardStandIn;

@RunWith(RobolectricTestRunner.class)
public class CardAndRecordsTest {
    private final ProfileManager manager = ProfileManager.getInstance();

    @Test
    public void lockHeldByAnotherThreadFailsAfterItsWaitAndIsFreeAfterUnlock() throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Thread other = new Thread(() -> {
            // The lock is reentrant, so the test thread could retake it itself; another thread
            // must hold it for the wait to fail.
            manager.tryLock("other", 1);
            held.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            manager.unlock();
        });
        other.start();
        // Waits until the other thread holds the lock before timing the test's attempt.
        held.await();
        long start = System.currentTimeMillis();
        assertFalse(manager.tryLock("test", 1));
        // The attempt must wait its full second before failing; 900 ms leaves room for timer
        // slack.
        assertTrue(System.currentTimeMillis() - start >= 900);
        release.countDown();
        other.join();
        assertTrue(manager.tryLock("test", 1));
        // Released because the shared manager keeps the lock for the later tests.
        manager.unlock();
    }

    @Test
    public void recordsOfAnEidAreReadBackOnTheNextOpen() throws Exception {
        DbProvider provider = DbProvider.getInstance();
        provider.init(RuntimeEnvironment.getApplication());
        ProfileRecord record = new ProfileRecord();
        record.iccid = "8988000000000000002F";
        record.acCode = "AC-2";
        record.apn = "internet";
        ProfileDb db = provider.open("EID-1");
        db.insert(record);
        // Written to the preferences file of EID-1, so a new ProfileDb for it reads the record
        // back.
        db.flush();

        CardStandIn card = new CardStandIn("EID-1");
        // The card lists the stored ICCID in lower case, so finding the record depends on the
        // case-insensitive map.
        card.addProfile("8988000000000000002f", "op", 2, 0);
        card.addProfile("8988000000000000003", "op", 2, 0);
        manager.setCard(card);
        List<ProfileItem> items = manager.listProfiles(null);
        ProfileDb reopened = provider.open("EID-1");
        reopened.saveAll(items);
        // The test takes the first listed item as the "...002f" profile; saveAll kept the stored
        // record, so its acCode and apn survive.
        assertEquals("AC-2", reopened.find(items.get(0).iccid).acCode);
        assertEquals("internet", reopened.find(items.get(0).iccid).apn);
        // A profile with no stored record gets the empty acCode placeholder.
        assertEquals("", reopened.find("8988000000000000003").acCode);
        // Another EID opens another preferences file, so the record is not there.
        assertNull(provider.open("EID-2").find(record.iccid));
    }

    @Test
    public void cardErrorsAreThrown() throws Exception {
        CardStandIn card = new CardStandIn("EID-1");
        card.addProfile("8988000000000000001", "op", 2, 1);
        manager.setCard(card);
        // The card's IllegalStateException reaches the caller as it is, with no wrapping.
        assertThrows(IllegalStateException.class, () -> manager.deleteProfile("8988000000000000001", null));
        Exception e = assertThrows(Exception.class, () -> manager.downloadProfile("AC-X", null, (step, ratio) -> { }));
        // The download error may come wrapped, so only the message of its deepest cause is
        // compared.
        assertEquals("unknown activation code: AC-X", ExceptionUtils.getRootMessage(e));
    }
}
