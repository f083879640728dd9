/*
 * One entry of a sync response's install list; absent strings stay null and enable stays false.
 */
package net.esimx.lpa.sdk.sync.proto;

public class ProfileInstall {
    public String acCode;
    public String cfCode;
    public String iccid;
    public boolean enable;
    public String apn;
    public String oplmn;
}
