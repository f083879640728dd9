/*
 * Callbacks of a sync: connection errors, the begin and end of the request and of the response,
 * sync errors and the updated profile list.
 */
package net.esimx.lpa.sdk.sync;

import java.util.List;

import net.esimx.lpa.sdk.types.ProfileItem;

public interface ISyncListener {
    void onConnectException(Exception e);

    void onSyncReqBegin();

    void onSyncReqEnd();

    void onSyncRespBegin();

    void onSyncRespEnd();

    void onSyncException(Exception e);

    void onProfilesUpdated(List<ProfileItem> profiles);
}
