// Stand-in for the OpenVPN engine's app-restrictions hook (nodes.NodeListListener, run from
// Application.onCreate). This app has no managed configuration, so register does nothing.
package nodes;

import android.content.Context;

public class NodeListListener {

    private static NodeListListener instance;

    public static synchronized NodeListListener get(Context context) {
        if (instance == null) {
            instance = new NodeListListener();
        }
        return instance;
    }

    /**
     * The engine reads the managed app restrictions here; there are none to read.
     */
    public void register(Context context) {
    }
}
