/*
 * Reads a push message's kind and data. data is kept as text and is not parsed here, even when it
 * holds JSON itself.
 */
package net.esimx.lpa.sdk.sync.push;

import org.json.JSONException;
import org.json.JSONObject;

/** A message on the push connection: {"kind": ..., "data": "<text>"}. */
public class PushMsg {
    public String kind;
    public String data;

    /** Text that is no such message gives one with no kind. */
    public static PushMsg fromJson(String text) {
        PushMsg msg = new PushMsg();
        try {
            JSONObject json = new JSONObject(text);
            msg.kind = json.optString("kind", null);
            msg.data = json.optString("data", null);
        } catch (JSONException e) {
            // not a push message
        }
        // On a parse failure both fields stay null and no exception reaches the caller.
        return msg;
    }
}
