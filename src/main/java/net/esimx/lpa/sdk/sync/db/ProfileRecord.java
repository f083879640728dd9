/*
 * Fields stored per ICCID by ProfileDb and written by its flush.
 */
package net.esimx.lpa.sdk.sync.db;

/** What the server sent about a profile on the card. */
public class ProfileRecord {
    public String iccid;
    public String acCode;
    public String apn;
    public String oplmn;
}
