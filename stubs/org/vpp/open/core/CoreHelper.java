// Stand-in for the OpenVPN engine's status bridge (org.vpp.open.core.CoreHelper). The engine
// stand-in runs in the app process, so there is nothing to bridge; it only seeds the first state.
package org.vpp.open.core;

import android.content.Context;

import status.ConnectionLevel;

public class CoreHelper {

    public void initialize(Context context) {
        VpnStateHelper.updateState("NOPROCESS", "", 0, ConnectionLevel.LEVEL_NOTCONNECTED);
    }
}
