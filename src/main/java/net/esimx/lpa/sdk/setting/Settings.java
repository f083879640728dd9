/*
 * Keeps process-wide settings in the fields of one instance, each read and written under its
 * monitor. Nothing is stored, so every value goes back to its default when the process starts
 * again.
 */
package net.esimx.lpa.sdk.setting;

import java.util.UUID;

/** The SDK's settings, held in memory. */
public class Settings {
    private static final Settings INSTANCE = new Settings();
    private static final String SDK_VER = "1.0.0";

    private String[] pushAddr = new String[0];
    private String cfgVer = "";
    private String ctrlMode = "";
    private String eimRsp = "";
    private String resetChan = "";
    private String deviceId;

    public static Settings getInstance() {
        return INSTANCE;
    }

    /** The push addresses joined with ",", "" when none. */
    public synchronized String getPushAddr() {
        // For example {"a:1","b:2"} gives "a:1,b:2".
        return String.join(",", pushAddr);
    }

    public synchronized void setPushAddr(String[] addrs) {
        // The copy keeps later changes to the caller's array out of the setting.
        pushAddr = addrs.clone();
    }

    public synchronized String getCfgVer() {
        return cfgVer;
    }

    public synchronized void setCfgVer(String ver) {
        cfgVer = ver;
    }

    public synchronized String getCtrlMode() {
        return ctrlMode;
    }

    public synchronized void setCtrlMode(String mode) {
        ctrlMode = mode;
    }

    public synchronized void setEimRsp(String rsp) {
        eimRsp = rsp;
    }

    public synchronized void setResetChan(String chan) {
        resetChan = chan;
    }

    public String getSdkVer() {
        return SDK_VER;
    }

    /** The device's id for the push login: made once, as nothing better is at hand without a Context. */
    public synchronized String getDeviceID() {
        // The first call makes the id and later calls get the same one, but only until the process
        // ends, as it lives in this field alone.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }
}
