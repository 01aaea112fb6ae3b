// Stand-in for the OpenVPN engine's profile manager (org.vpp.open.core.VpnProfileHelper). Profiles
// are kept in memory only: by name for the app, by UUID once saved for the launcher and service.
package org.vpp.open.core;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import profile.VpnProfile;

public class VpnProfileHelper {

    private static VpnProfileHelper instance;

    private static final Map<String, VpnProfile> profilesByName = new ConcurrentHashMap<>();
    private static final Map<String, VpnProfile> savedByUuid = new ConcurrentHashMap<>();

    public static synchronized VpnProfileHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VpnProfileHelper();
        }
        return instance;
    }

    /**
     * Adds the profile or replaces the one with the same name.
     */
    public void setProfile(VpnProfile profile) {
        profilesByName.put(profile.mName, profile);
    }

    /**
     * The engine writes the profile list to storage here; this store lives in memory.
     */
    public void attach(Context context) {
    }

    /**
     * The engine's save step, despite the name: it does not start anything. The start happens in
     * the launcher activity after the user's consent.
     */
    public static void startVpn(Context context, VpnProfile profile) {
        savedByUuid.put(profile.getUUID().toString(), profile);
    }

    /**
     * Looks a profile up by name; null when none was set.
     */
    public VpnProfile createProfile(String name) {
        return profilesByName.get(name);
    }

    /**
     * A saved profile by its UUID string; null when none was saved.
     */
    public static VpnProfile getProfileByUUID(String uuid) {
        return uuid == null ? null : savedByUuid.get(uuid);
    }

    /**
     * The engine marks the connected profile as stopped here so that it is not restarted later.
     * This service never restarts a session (START_NOT_STICKY), so there is nothing to mark.
     */
    public static void hideProgress(Context context) {
    }
}
