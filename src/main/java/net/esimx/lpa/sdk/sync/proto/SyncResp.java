/*
 * Reads a sync response from JSON text into plain fields. fromJson reads the top-level keys, then
 * the optional config object with its eim part, then the optional action object with its lists and
 * install entries. strings turns a JSON array into a String array. A parse failure ends the walk
 * and blanks tid, and whatever was read before it stays.
 */
package net.esimx.lpa.sdk.sync.proto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The server's answer to a sync request. Absent parts stay null or 0. */
public class SyncResp {
    public String tid;
    public String mode;
    public int update;
    public ConfigUpdate config;
    public SyncAction action;

    /** Text that is no JSON object gives a response with no tid, which matches no request. */
    public static SyncResp fromJson(String text) {
        SyncResp resp = new SyncResp();
        try {
            // Text that is not a JSON object, such as "[]" or "ok", throws here before any field
            // is set.
            JSONObject json = new JSONObject(text);
            // The null fallback keeps an absent key null instead of turning it into "".
            resp.tid = json.optString("tid", null);
            resp.mode = json.optString("mode", null);
            // An absent "update" gives 0.
            resp.update = json.optInt("update");
            JSONObject config = json.optJSONObject("config");
            if (config != null) {
                resp.config = new ConfigUpdate();
                resp.config.ver = config.optString("ver", null);
                resp.config.resetChan = config.optString("resetChan", null);
                JSONObject eim = config.optJSONObject("eim");
                if (eim != null) {
                    resp.config.eim = new EimConfig();
                    resp.config.eim.rsp = eim.optString("rsp", null);
                    resp.config.eim.push = strings(eim.optJSONArray("push"));
                }
            }
            JSONObject action = json.optJSONObject("action");
            if (action != null) {
                resp.action = new SyncAction();
                resp.action.disable = strings(action.optJSONArray("disable"));
                resp.action.delete = strings(action.optJSONArray("delete"));
                resp.action.enable = action.optString("enable", null);
                JSONArray install = action.optJSONArray("install");
                if (install != null) {
                    // The array is sized to the install list and filled in its order; an entry
                    // that is not an object throws from getJSONObject and ends the parse.
                    resp.action.install = new ProfileInstall[install.length()];
                    for (int i = 0; i < install.length(); i++) {
                        JSONObject o = install.getJSONObject(i);
                        ProfileInstall p = new ProfileInstall();
                        p.acCode = o.optString("acCode", null);
                        p.cfCode = o.optString("cfCode", null);
                        p.iccid = o.optString("iccid", null);
                        // An absent "enable" gives false.
                        p.enable = o.optBoolean("enable");
                        p.apn = o.optString("apn", null);
                        p.oplmn = o.optString("oplmn", null);
                        resp.action.install[i] = p;
                    }
                }
            }
        } catch (JSONException e) {
            // tid may already be set when a later part fails, for example an install entry that is
            // a number, so it is cleared here whatever was read before.
            resp.tid = null;
        }
        return resp;
    }

    private static String[] strings(JSONArray array) throws JSONException {
        // Null rather than an empty array, so an absent list stays distinguishable from an empty
        // one.
        if (array == null) {
            return null;
        }
        String[] out = new String[array.length()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.getString(i);
        }
        return out;
    }
}
