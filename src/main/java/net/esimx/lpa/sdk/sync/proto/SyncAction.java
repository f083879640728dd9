/*
 * Filled from the response's "action" object; an absent list stays null, not empty.
 */
package net.esimx.lpa.sdk.sync.proto;

/** The profile actions of a sync response: ICCIDs to disable and delete, installs, one to enable. */
public class SyncAction {
    public String[] disable;
    public String[] delete;
    public ProfileInstall[] install;
    public String enable;
}
