// Stand-in for the OpenVPN engine's profile (profile.VpnProfile): the fields the app sets plus what
// the stand-in ConfigParser reads from the config text. Nothing builds a tunnel from it.
package profile;

import java.util.UUID;

public class VpnProfile {

    public boolean mAllowedAppsVpnAreDisallowed;
    public String mName;
    public String mUsername;
    public String mPassword;

    // filled by org.vpp.open.core.ConfigParser
    public String mServerName;
    public String mServerPort = "1194";
    public String mProto = "udp";

    // random, fixed at construction; the launcher activity finds the profile by it
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
