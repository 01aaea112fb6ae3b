// Stand-in for the OpenVPN engine's config parser (org.vpp.open.core.ConfigParser). It reads the
// client config that app.support.FlagResolver.buildConfig writes (one directive per line, `#` and
// `;` comments, inline <ca> and <auth-user-pass> blocks) into a VpnProfile: the remote and proto.
package org.vpp.open.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import profile.VpnProfile;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private VpnProfile profile;

    public void parse(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        VpnProfile result = new VpnProfile();
        boolean hasRemote = false;
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                // the <ca> and <auth-user-pass> blocks: nothing to keep without a tunnel, and the
                // app sets the user and password on the profile itself
                skipBlock(br, line.substring(1, line.length() - 1));
                continue;
            }
            String[] args = line.split("\\s+");
            String directive = args[0];
            if ("remote".equals(directive)) {
                if (args.length < 2) {
                    throw new ConfigParseError("remote without a host");
                }
                result.mServerName = args[1];
                if (args.length > 2) {
                    result.mServerPort = args[2];
                }
                if (args.length > 3) {
                    result.mProto = args[3];
                }
                hasRemote = true;
            } else if ("proto".equals(directive) && args.length > 1) {
                result.mProto = args[1];
            }
            // client, dev, nobind, persist-key, persist-tun, auth-user-pass: nothing to keep
            // without a tunnel
        }
        if (!hasRemote) {
            throw new ConfigParseError("no remote in config");
        }
        profile = result;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    /**
     * Reads past the lines up to </tag>.
     */
    private void skipBlock(BufferedReader br, String tag) throws IOException, ConfigParseError {
        String line;
        while ((line = br.readLine()) != null) {
            if (line.trim().equals("</" + tag + ">")) {
                return;
            }
        }
        throw new ConfigParseError("<" + tag + "> is not closed");
    }
}
