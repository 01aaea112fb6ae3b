package app.support;

import com.brinora.proxy.bingo.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Country flags for the node list, and the OpenVPN client config for a node.
 */
public class FlagResolver {

    // ISO-2 country code (upper case) -> flag drawable
    private static final Map<String, Integer> flags = new HashMap<>();

    public static void initFlags() {
        flags.put("US", R.drawable.flag_us);
        flags.put("GB", R.drawable.flag_gb);
        flags.put("DE", R.drawable.flag_de);
        flags.put("JP", R.drawable.flag_jp);
        flags.put("SG", R.drawable.flag_sg);
    }

    /**
     * The flag drawable for a country code in any case, or 0 when the code is null or unknown.
     */
    public static int getFlagResId(String country) {
        if (country == null) {
            return 0;
        }
        Integer resId = flags.get(country.toUpperCase(Locale.US));
        return resId == null ? 0 : resId;
    }

    /**
     * An OpenVPN client config for the node at name:port with the given CA certificate (PEM) and
     * inline credentials. The node data carries no protocol, so every node is reached over udp,
     * OpenVPN's default. org.vpp.open.core.ConfigParser reads this text back.
     */
    public static String buildConfig(String cert, String name, String port, String user, String pass) {
        StringBuilder config = new StringBuilder();
        config.append("client\n");
        config.append("dev tun\n");
        config.append("proto udp\n");
        config.append("remote ").append(name).append(' ').append(port).append('\n');
        config.append("nobind\n");
        config.append("persist-key\n");
        config.append("persist-tun\n");
        config.append("auth-user-pass\n");
        config.append("<auth-user-pass>\n").append(user).append('\n').append(pass).append("\n</auth-user-pass>\n");
        config.append("<ca>\n").append(cert.trim()).append("\n</ca>\n");
        return config.toString();
    }
}
