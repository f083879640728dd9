/*
 * A card profile as listed by the card, with state and class as codes.
 */
package net.esimx.lpa.sdk.types;

/** A profile on the card. */
public class ProfileItem {
    public String iccid;
    public String spName;
    /** 1 provisioning, 2 operational. */
    public int cla;
    /** 0 disabled, 1 enabled. */
    public int state;
}
