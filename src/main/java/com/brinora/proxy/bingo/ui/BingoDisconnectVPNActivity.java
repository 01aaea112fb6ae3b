/*
 * Shows a confirmation dialog for stopping the VPN and has no layout of its own. Each onResume
 * binds to OpenVPNService and shows the dialog, and onPause unbinds and dismisses it. The binding
 * fills boundVpnService. The positive button uses it to stop the VPN over IOpenVPNService, sends a
 * tracking record and posts a StatusEvent with code 0. The negative button posts code 1. Either
 * button, or cancelling the dialog, finishes the activity.
 */
package com.brinora.proxy.bingo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import com.brinora.proxy.bingo.R;

import org.vpp.open.core.IOpenVPNService;
import org.vpp.open.core.VpnProfileHelper;
import org.vpp.open.core.OpenVPNService;
import org.vpp.open.core.VpnStateHelper;

import app.support.StatusEvent;
import app.support.VpnManager;
import app.support.EventBus;
import app.support.JsonHelper;
import app.support.KvStore;
import app.support.StringUtils;

/**
 * 断开VPN的界面
 */
public class BingoDisconnectVPNActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * This is null until onServiceConnected runs and again after the service disconnects; while it
     * is null the positive button neither stops the VPN nor reports anything.
     */
    public IOpenVPNService boundVpnService;
    //服务连接
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the IOpenVPNService interface so that stopVpn can be
            // called through it.
            boundVpnService = IOpenVPNService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boundVpnService = null;
        }
    };

    /**
     * 点击事件
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button is the disconnect button.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Set only once stopVpn returns without a RemoteException; it decides which of the two
            // reporting blocks below runs.
            boolean disconnected = false;
            // Runs before any stop attempt, whether or not the service is bound.
            VpnProfileHelper.hideProgress(this);

            if (boundVpnService != null) {
                try {
                    boundVpnService.stopVpn(false);
                    disconnected = true;
                } catch (RemoteException e) {
                    VpnStateHelper.logError(e);
                } finally {
                    // If stopVpn threw, the same tracking record and the same code 0 event are
                    // still sent, so listeners hear the outcome either way.
                    if (!disconnected) {
                        //上报数据
                        Map<String, Object> data = new HashMap<>();
                        // Traffic is reported as the formatted form of 0 bytes, serverIp falls
                        // back to an empty string when no manual node is set, and duration falls
                        // back to 0 when DURATION is unset.
                        data.put("totalData", StringUtils.formatTraffic(0L));
                        if (VpnManager.getInstance().getManualNode() != null) {
                            data.put("serverIp", VpnManager.getInstance().getManualNode().getIp());
                        } else {
                            data.put("serverIp", "");
                        }
                        data.put("duration", KvStore.getLong("DURATION", 0L));
                        data.put("type", "UserOperation");
                        Map<String, Object> debugData = new HashMap<>();
                        debugData.put("event", "debug_vpn_disconnected");
                        // The record is serialized to JSON and nested under eventMsg, with the
                        // event name beside it.
                        debugData.put("eventMsg", JsonHelper.getInstance().toJson(data));
                        VpnManager.getInstance().sendTrack(debugData);
                        StatusEvent disconnectEvent = new StatusEvent();
                        // Code 0 marks the disconnect path; the negative button posts code 1.
                        disconnectEvent.setCode(0);
                        EventBus.getInstance().post(disconnectEvent);
                    }
                }

                // Runs after the finally block, on success only, and sends the same payload as the
                // failure branch.
                if (disconnected) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("totalData", StringUtils.formatTraffic(0L));
                    if (VpnManager.getInstance().getManualNode() != null) {
                        data.put("serverIp", VpnManager.getInstance().getManualNode().getIp());
                    } else {
                        data.put("serverIp", "");
                    }
                    data.put("duration", KvStore.getLong("DURATION", 0L));
                    data.put("type", "UserOperation");
                    Map<String, Object> debugData = new HashMap<>();
                    debugData.put("event", "debug_vpn_disconnected");
                    debugData.put("eventMsg", JsonHelper.getInstance().toJson(data));
                    VpnManager.getInstance().sendTrack(debugData);
                    StatusEvent disconnectEvent = new StatusEvent();
                    disconnectEvent.setCode(0);
                    EventBus.getInstance().post(disconnectEvent);
                }
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // The negative button posts code 1 and leaves the service alone.
            StatusEvent disconnectEvent = new StatusEvent();
            disconnectEvent.setCode(1);
            EventBus.getInstance().post(disconnectEvent);
        }
        // Finishing here, after either button, leads to onPause, which unbinds the service and
        // dismisses the dialog.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the bind in onResume, so each resume holds exactly one binding; the
        // dialog goes too, as onResume shows a new one.
        this.unbindService(serviceConnection);
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE creates the service for this binding if it is not already running, and
        // the intent carries the START_SERVICE action.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The dialog appears right after the bind request, so the positive button can be pressed
        // before onServiceConnected has set boundVpnService.
        showDisconnectDialog();
    }

    /**
     * Kept so that onPause can dismiss the dialog; each onResume replaces it with a new one.
     */
    public AlertDialog disconnectDialog;

    //弹出断开VPN确认框
    public final void showDisconnectDialog() {
        // This activity listens for both buttons and for cancel, so onClick tells the two buttons
        // apart by their which value.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.vpn_disconnect_title);
        builder.setMessage(R.string.vpn_disconnect_message);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(R.string.vpn_disconnect, this);
        builder.setOnCancelListener(this);
        disconnectDialog = builder.show();
    }

    //关闭窗口
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog, for example with back, finishes without posting any StatusEvent.
        finish();
    }
}
