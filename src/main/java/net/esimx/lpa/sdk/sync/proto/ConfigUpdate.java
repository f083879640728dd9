/*
 * Filled by SyncResp.fromJson from the response's optional "config" object.
 */
package net.esimx.lpa.sdk.sync.proto;

public class ConfigUpdate {
    public String ver;
    public EimConfig eim;
    public String resetChan;
}
