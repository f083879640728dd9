/*
 * Builds the sync request and writes it as JSON text. toJson turns each ProfileReq of plist into
 * an object in a "plist" array, in array order, beside the request's own fields.
 */
package net.esimx.lpa.sdk.sync.proto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncReq {
    public String ver;
    public String tid;
    public String eid;
    public String state;
    public String mode;
    public ProfileReq[] plist;

    public String toJson() throws JSONException {
        JSONArray list = new JSONArray();
        // Each entry keeps the array's order, so the server sees the profiles as listed.
        for (ProfileReq p : plist) {
            list.put(new JSONObject().put("iccid", p.iccid).put("spName", p.spName).put("cla", p.cla)
                    .put("state", p.state).put("acCode", p.acCode));
        }
        return new JSONObject().put("ver", ver).put("tid", tid).put("eid", eid).put("state", state)
                .put("mode", mode).put("plist", list).toString();
    }
}
