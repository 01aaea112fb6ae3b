package com.brinora.proxy.bingo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import org.vpp.open.core.OpenVPNService;
import org.vpp.open.core.VpnProfileHelper;
import org.vpp.open.core.VpnStateHelper;

import profile.VpnProfile;
import status.ConnectionLevel;

/**
 * Asks the user for VPN consent for the saved profile named by the UUID extra, then starts the
 * VPN service with it. This is the only place a VPN is started. It shows no UI of its own.
 */
public class BingoLaunchVPN extends Activity {

    public static final String EXTRA_KEY = "org.vpp.open.shortcutProfileUUID";

    public static final int REQUEST_VPN_PERMISSION = 70;

    public String profileUuid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileUuid = getIntent().getStringExtra(EXTRA_KEY);
        VpnProfile profile = VpnProfileHelper.getProfileByUUID(profileUuid);
        if (profile == null) {
            // NOPROCESS lets Home clear its connecting flag.
            VpnStateHelper.updateState("NOPROCESS", "No profile " + profileUuid, 0, ConnectionLevel.LEVEL_NOTCONNECTED);
            finish();
            return;
        }
        // null means consent was given before
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN_PERMISSION);
        } else {
            onActivityResult(REQUEST_VPN_PERMISSION, RESULT_OK, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Intent start = new Intent(this, OpenVPNService.class);
            start.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profileUuid);
            startService(start);
        } else {
            VpnStateHelper.updateState("USER_VPN_PERMISSION_CANCELLED", "", 0, ConnectionLevel.LEVEL_NOTCONNECTED);
        }
        finish();
    }
}
