/*
 * Holds a download's progress and writes it as a JSON object with the keys eid, acCode, ratio and
 * message.
 */
package net.esimx.lpa.sdk.sync.proto;

import org.json.JSONException;
import org.json.JSONObject;

/** A download's progress as the server sees it; ratio -1 marks a failure. */
public class InstallProgress {
    public String eid;
    public String acCode;
    public int ratio;
    public String message;

    public String toJson() {
        try {
            return new JSONObject().put("eid", eid).put("acCode", acCode).put("ratio", ratio)
                    .put("message", message).toString();
        } catch (JSONException e) {
            // The keys are fixed and the values are strings and an int, so the checked exception
            // is rethrown unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
