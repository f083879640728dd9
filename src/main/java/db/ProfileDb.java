/*
 * Holds one EID's profile records in a map backed by a preferences file. The constructor reads
 * every stored entry, and insert, remove and saveAll change only the map. flush rewrites the whole
 * file from the map, so nothing reaches the file before it runs.
 */
package db;

import android.content.SharedPreferences;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.esimx.lpa.sdk.sync.db.ProfileRecord;
import net.esimx.lpa.sdk.types.ProfileItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The records of one EID's profiles, keyed by ICCID in any letter case, loaded on open and written
 * by {@link #flush()}.
 */
public class ProfileDb {
    private final SharedPreferences prefs;
    /**
     * The case-insensitive order makes "...002f" and "...002F" one key, so find and saveAll match
     * a record whatever letter case the card gives its ICCID.
     */
    private final Map<String, ProfileRecord> records = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    ProfileDb(SharedPreferences prefs) {
        this.prefs = prefs;
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            try {
                // The key is the ICCID and the value the JSON text that flush wrote.
                JSONObject json = new JSONObject((String) e.getValue());
                ProfileRecord r = new ProfileRecord();
                r.iccid = e.getKey();
                // A missing acCode reads as "", the same as saveAll's placeholder, while a missing
                // apn or oplmn stays null.
                r.acCode = json.optString("acCode", "");
                r.apn = json.optString("apn", null);
                r.oplmn = json.optString("oplmn", null);
                records.put(r.iccid, r);
            } catch (JSONException ex) {
                // an unreadable record is left out
            }
        }
    }

    /** Stores a record with an empty acCode for each profile not held yet; the others stay. */
    public void saveAll(List<ProfileItem> items) {
        for (ProfileItem item : items) {
            // An existing record is kept untouched, so the acCode, apn and oplmn already stored
            // survive a fresh listing of the card.
            if (!records.containsKey(item.iccid)) {
                ProfileRecord r = new ProfileRecord();
                r.iccid = item.iccid;
                r.acCode = "";
                records.put(r.iccid, r);
            }
        }
    }

    public ProfileRecord find(String iccid) {
        return records.get(iccid);
    }

    public void insert(ProfileRecord record) {
        records.put(record.iccid, record);
    }

    public void remove(String iccid) {
        records.remove(iccid);
    }

    public void flush() throws JSONException {
        // Clearing first makes removed records vanish from the file too: after remove of an ICCID,
        // flush writes no key for it.
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (ProfileRecord r : records.values()) {
            editor.putString(r.iccid, new JSONObject().put("acCode", r.acCode).put("apn", r.apn)
                    .put("oplmn", r.oplmn).toString());
        }
        // commit writes before flush returns.
        editor.commit();
    }
}
