/*
 * One profile of a sync request, written by SyncReq.toJson as one plist entry.
 */
package net.esimx.lpa.sdk.sync.proto;

/** A card profile as a sync request reports it. */
public class ProfileReq {
    public String iccid;
    public String spName;
    public int cla;
    public int state;
    public String acCode;
}
