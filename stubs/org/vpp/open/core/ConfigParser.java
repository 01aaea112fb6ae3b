// Stand-in for the OpenVPN engine's config parser (org.vpp.open.core.ConfigParser). It reads the
// client config that app.support.FlagResolver.buildConfig writes (one directive per line, `#` and
// `;` comments, inline <ca> and <auth-user-pass> blocks) into a VpnProfile.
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
                String tag = line.substring(1, line.length() - 1);
                String body = readBlock(br, tag);
                if ("ca".equals(tag)) {
                    result.mCa = body;
                } else if ("auth-user-pass".equals(tag)) {
                    String[] lines = body.split("\n", 2);
                    result.mAuthUserPass = true;
                    result.mUsername = lines[0];
                    result.mPassword = lines.length > 1 ? lines[1] : "";
                }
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
            } else if ("auth-user-pass".equals(directive)) {
                result.mAuthUserPass = true;
            }
            // client, dev, nobind, persist-key, persist-tun: nothing to keep without a tunnel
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
     * Reads the lines up to </tag>, trimmed, joined with \n.
     */
    private String readBlock(BufferedReader br, String tag) throws IOException, ConfigParseError {
        StringBuilder body = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.equals("</" + tag + ">")) {
                return body.toString();
            }
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(line);
        }
        throw new ConfigParseError("<" + tag + "> is not closed");
    }
}
