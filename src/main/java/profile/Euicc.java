/*
 * Lists the card operations that ProfileManager forwards one for one. Each may throw whatever the
 * card side raises, and ProfileManager passes that to its callers unchanged. downloadProfile
 * reports its steps through the listener it is given.
 */
package profile;

import java.util.List;

import net.esimx.lpa.sdk.types.ProfileItem;

/** The card (eUICC), with the download server behind it. The app hands it to ProfileManager once. */
public interface Euicc {
    String getEid() throws Exception;

    /** Fresh items, which the caller may change. */
    List<ProfileItem> listProfiles() throws Exception;

    void enableProfile(String iccid) throws Exception;

    void disableProfile(String iccid) throws Exception;

    void deleteProfile(String iccid) throws Exception;

    void downloadProfile(String acCode, String cfCode, ProfileManager.DownloadListener listener) throws Exception;

    /** Hands on the pending change notifications and clears them. */
    void flushNotifications() throws Exception;
}
