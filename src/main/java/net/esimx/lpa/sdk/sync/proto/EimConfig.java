/*
 * Filled from "config.eim"; each field stays null when its key is absent.
 */
package net.esimx.lpa.sdk.sync.proto;

public class EimConfig {
    public String rsp;
    /** Push addresses, each "host:port". */
    public String[] push;
}
