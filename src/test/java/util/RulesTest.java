/*
 * Checks small rules the sync code relies on: ICCID normalizing and validity, a string comparison
 * that ignores case and accepts null, and SyncResp parsing that leaves absent parts null or zero
 * and does not throw on bad JSON.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.esimx.lpa.sdk.sync.proto.SyncResp;

import org.junit.Test;

public class RulesTest {
    @Test
    public void iccidIsNormalizedAndCheckedForLengthDigitsAndLastPad() {
        // Normalizing trims and upper-cases, and null becomes empty; valid means 19 digits, or 20
        // with F only in the last place, as the 18-digit, 21-digit and inner-F cases show.
        assertEquals("8988000000000000001F", IccidUtils.normalize(" 8988000000000000001f "));
        assertEquals("", IccidUtils.normalize(null));
        assertTrue(IccidUtils.isValid("8988000000000000001"));
        assertTrue(IccidUtils.isValid(" 8988000000000000001f"));
        assertFalse(IccidUtils.isValid("898800000000000001"));
        assertFalse(IccidUtils.isValid("898800000000000000012"));
        assertFalse(IccidUtils.isValid("898800000000000F0001"));
        assertFalse(IccidUtils.isValid(null));
    }

    @Test
    public void sameIgnoresLetterCaseAndTakesNull() {
        assertTrue(StringUtils.same("8988000000000000001F", "8988000000000000001f"));
        assertTrue(StringUtils.same(null, null));
        assertFalse(StringUtils.same(null, "1"));
        assertFalse(StringUtils.same("1", null));
    }

    @Test
    public void syncResponseLeavesAbsentPartsEmpty() {
        SyncResp resp = SyncResp.fromJson("{\"tid\":\"7\",\"action\":{\"install\":[{\"acCode\":\"AC\",\"enable\":true}]}}");
        assertEquals("7", resp.tid);
        assertEquals(0, resp.update);
        assertNull(resp.mode);
        assertNull(resp.config);
        assertNull(resp.action.disable);
        assertNull(resp.action.delete);
        assertNull(resp.action.enable);
        assertTrue(resp.action.install[0].enable);
        assertNull(resp.action.install[0].iccid);
        // Input that is not JSON still gives a SyncResp, with tid null.
        assertNull(SyncResp.fromJson("not json").tid);
    }
}
