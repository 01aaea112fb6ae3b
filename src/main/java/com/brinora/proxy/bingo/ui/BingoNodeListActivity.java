/*
 * Shows the VPN server list and lets the user pick a server, then hands the choice to the
 * VpnManager singleton and closes with a result. The static selectedNode, the nodeList that the
 * adapter holds, and the current node in VpnManager are kept in step by the click handlers,
 * handleStatusEvent and onNodesLoaded. A server change is connected and tracked through
 * reportServerChange, which finishes the screen. A back or home press goes through exitWithAd,
 * which may show a full-screen ad first. Both paths return RESULT_OK with PAGE set to ServerList.
 * A banner is requested on open, or polled for until a source exists.
 */
package com.brinora.proxy.bingo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import io.reactivex.android.schedulers.AndroidSchedulers;

import dialog.NodeAdapter;

import app.support.StatusEvent;
import app.support.VpnManager;
import app.support.AppContext;
import app.support.AppLog;
import app.support.DoubleClickGuard;
import app.support.EventBus;
import app.support.JsonHelper;
import app.support.NodeListListener;
import app.support.OnItemClickListener;
import app.support.StringUtils;
import app.support.ViewPaddingUtils;

import ads.cache.AdCallback;
import ads.cache.AdWaterfallManager;

/**
 * Implements NodeListListener so that VpnManager.refreshNodeList(this) hands its results back to
 * onNodesLoaded.
 */
@ContentView(R.layout.activity_bingo_node_list)
public class BingoNodeListActivity extends BaseActivity implements NodeListListener {
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.status_icon)
    public ImageView statusIcon;
    @ViewInject(R.id.ping_text)
    public TextView pingText;
    @ViewInject(R.id.refresh)
    public ImageView refreshIcon;
    @ViewInject(R.id.recycler_view)
    public RecyclerView recyclerView;
    @ViewInject(R.id.container)
    public FrameLayout adContainer;
    /**
     * Built over nodeList in onCreate; onNodesLoaded refills that same list object, so the adapter
     * only needs notifyDataSetChanged.
     */
    public NodeAdapter adapter;
    public List<NodeVpnBean> nodeList;
    /**
     * Static, so the choice is shared by all instances and outlives this screen; handleStatusEvent
     * and onNodesLoaded read it to decide what to connect and which row to mark.
     */
    public static NodeVpnBean selectedNode;
    /**
     * Set only when the banner callback delivers a view; exitWithAd and onDestroy destroy it.
     */
    public AdView adView;


    /**
     * Bound by xUtils to the status header and the refresh icon; repeated fast taps are dropped by
     * DoubleClickGuard before either branch runs.
     */
    @Event(value = {R.id.status, R.id.refresh},type = View.OnClickListener.class)
    private void onClickListener(View view) {
        if (DoubleClickGuard.isFastClick()){
            return;
        }
        if (view.getId() == R.id.status) {
            // While connected, a status tap does not switch servers: it remembers the current node
            // and opens the disconnect screen.
            if(VpnManager.getInstance().isConnected()){
                selectedNode = VpnManager.getInstance().getCurrentNode();
                startActivity(new Intent(BingoNodeListActivity.this,BingoDisconnectVPNActivity.class));
            }else {
                NodeVpnBean node = VpnManager.getInstance().getCurrentNode();
                if (node != null) {
                    // The tap toggles the current node's flag, and only turning it on connects;
                    // turning it off just clears the flag and leaves the screen open with the icon
                    // unchanged.
                    node.setSelect(!node.isSelect());
                    if (node.isSelect()) {
                        selectedNode = node;
                        Glide.with(AppContext.getContext()).load(R.drawable.connected_icon).into(statusIcon);
                        // The current node sits in the header rather than in the rows, so every
                        // row is unmarked.
                        for (NodeVpnBean bean : nodeList) {
                            bean.setSelect(false);
                        }
                        VpnManager.getInstance().setBestNode(node);
                        VpnManager.getInstance().connect(node);
                        adapter.notifyDataSetChanged();
                        // reportServerChange finishes the activity, so nothing after a connect
                        // runs on this screen.
                        reportServerChange();
                    }
                }
            }
        } else if(view.getId() == R.id.refresh){
            // Spins the icon around its own centre once every 500 ms with no end; onNodesLoaded
            // stops it with clearAnimation.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            refreshIcon.startAnimation(rotateAnimation);
            VpnManager.getInstance().refreshNodeList(this);
        }
    }

    public CountDownTimer adTimer;
    public long lastAdTime = 0;

    /**
     * Only status code 0 is handled, and the work is posted to the UI thread. If the chosen city
     * matches the current node's city, the current node is marked, stored as best node and
     * connected; otherwise selectedNode itself is connected. If selectedNode or the current node
     * is null, the call throws, and the catch still runs reportServerChange, so every branch ends
     * by finishing the screen.
     */
    private void handleStatusEvent(StatusEvent event) {
        try {
            int status = event.getCode();
            if (status == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppLog.log(selectedNode.getCity() + " ---> " + VpnManager.getInstance().getCurrentNode().getCity());
                            if (selectedNode.getCity().equals(VpnManager.getInstance().getCurrentNode().getCity())) {
                                NodeVpnBean node = VpnManager.getInstance().getCurrentNode();
                                node.setSelect(true);
                                selectedNode = node;
                                Glide.with(AppContext.getContext()).load(R.drawable.connected_icon).into(statusIcon);
                                for (NodeVpnBean bean : nodeList) {
                                    bean.setSelect(false);
                                }
                                VpnManager.getInstance().setBestNode(node);
                                VpnManager.getInstance().connect(node);
                                adapter.notifyDataSetChanged();
                                reportServerChange();
                            } else {
                                VpnManager.getInstance().connect(selectedNode);
                                reportServerChange();
                            }
                        }catch (Throwable t){
                            reportServerChange();
                        }
                    }
                });
            }
        }catch (Throwable ignore){

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        // Title, back arrow and custom back icon; the home press is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setTitle(R.string.server_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_icon);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ViewPaddingUtils.setPadding(refreshIcon,30,30,30,30);

        VpnManager.getInstance().setManualNode(VpnManager.getInstance().getManualNode());
        // The header shows the current node's ping, and a connected or disconnected icon chosen
        // only from its select flag.
        if(VpnManager.getInstance().getCurrentNode() != null){
            NodeVpnBean node = VpnManager.getInstance().getCurrentNode();
            pingText.setText(VpnManager.getInstance().getCurrentNode().getPing());
            if(node.isSelect()){
                Glide.with(AppContext.getContext()).load(R.drawable.connected_icon).into(statusIcon);
            } else {
                Glide.with(AppContext.getContext()).load(R.drawable.disconnected_icon).into(statusIcon);
            }
        }

        Map<String, Object> param = new HashMap<>();
        param.put("event", "debug_enter_serverlist");
        param.put("eventMsg", "");
        VpnManager.getInstance().sendTrack(param);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // With rows present and a selected current node, that node is taken out of the rows so it
        // appears once, in the header, and every row is unmarked. Otherwise selectedNode falls
        // back to the manual node. An empty list starts a refresh whose result arrives in
        // onNodesLoaded.
        nodeList = VpnManager.getInstance().getNodeListCopy();
        if(nodeList.size() != 0){
            NodeVpnBean node = VpnManager.getInstance().getCurrentNode();
            if(node != null && node.isSelect()){
                nodeList.remove(node);
                for(NodeVpnBean bean : nodeList){
                    bean.setSelect(false);
                }
            }else {
                selectedNode = VpnManager.getInstance().getManualNode();
            }

        }else {
            VpnManager.getInstance().refreshNodeList(this);
        }
        adapter = new NodeAdapter(this, nodeList);
        recyclerView.setAdapter(adapter);
        // A row tap unmarks all rows, stores the tapped row as selectedNode, and unmarks the
        // current node, storing it as best node. When connected it opens the disconnect screen and
        // keeps selectedNode for later; otherwise it connects to the row and finishes through
        // reportServerChange. Any exception, such as a stale position, is swallowed.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view,int position){
                try {
                    for (NodeVpnBean bean : nodeList) {
                        bean.setSelect(false);
                    }

                    selectedNode = nodeList.get(position);
                    NodeVpnBean node = VpnManager.getInstance().getCurrentNode();
                    if (node != null) {
                        node.setSelect(false);
                        VpnManager.getInstance().setBestNode(node);
                    }

                    if (VpnManager.getInstance().isConnected()) {
                        Intent intent = new Intent(BingoNodeListActivity.this,BingoDisconnectVPNActivity.class);
                        startActivity(intent);
                    } else {
                        VpnManager.getInstance().connect(nodeList.get(position));
                        reportServerChange();
                    }
                }catch (Throwable t){

                }
            }
        });

        // Status events are delivered on the looper of the thread running onCreate, and each one
        // goes to handleStatusEvent.
        addDisposable(EventBus.getInstance().observe(StatusEvent.class)
                .observeOn(AndroidSchedulers.from(Looper.myLooper()))
                .subscribe(event -> handleStatusEvent(event)));

        // The banner chance is recorded before loadBannerAd runs, even if no banner ends up shown.
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("BANNER", "ServerList"));
        loadBannerAd();
    }

    @Override
    public void onDestroy() {
        // Releases the banner and stops the banner poll if exitWithAd has not already done so.
        if (adView != null) adView.destroy();
        if (adTimer != null) adTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home goes through exitWithAd; every item returns true, so no menu press reaches the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            exitWithAd();
        }
        return true;
    }

    @Override
    public void onPause() {
        // The banner is paused and resumed with the activity lifecycle; before it is ready adView
        // is null and these calls are skipped.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onBackPressed() {
        // Back also goes through exitWithAd instead of the default finish.
        exitWithAd();
    }

    public final void loadBannerAd() {
        String key = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
        if (!StringUtils.isEmpty(key)) {
            long now = System.currentTimeMillis();
            // lastAdTime starts at 0, so the first call always shows a banner. Later calls within
            // 15 seconds of the last show are skipped.
            long deltaSeconds = StringUtils.elapsedSeconds(now, lastAdTime);
            if (deltaSeconds >= 15) {
                AdWaterfallManager.getInstance().showBanner(this, adContainer, key, "ServerList", new AdCallback() {
                    @Override
                    public void onAdViewReady(AdView adView) {
                        super.onAdViewReady(adView);
                        BingoNodeListActivity.this.adView = adView;
                    }
                });
                // The time is stored when the show is requested, not when the banner becomes
                // ready.
                lastAdTime = System.currentTimeMillis();
            }
        } else {
            // Poll until a banner source becomes available
            adTimer = new CountDownTimer(30000L, 500L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Checks every 500 ms for up to 30000 ms, about 60 checks. As soon as a source
                    // appears, the banner is loaded and the remaining ticks are cancelled. If none
                    // appears, onFinish does nothing and no banner is shown.
                    String adKey = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
                    if (!StringUtils.isEmpty(adKey)) {
                        loadBannerAd();
                        if (adTimer != null) adTimer.cancel();
                    }
                }

                @Override
                public void onFinish() {
                }
            };
            adTimer.start();
        }
    }

    /**
     * Sends a debug_change_server event whose message is JSON holding the connection state and,
     * when a manual node exists, its country and IP. Tracking errors are swallowed so the result
     * and finish below always run.
     */
    public final void reportServerChange() {
        try {
            Map<String, Object> msg = new HashMap<>();
            msg.put("vpnStatus", VpnManager.getInstance().isConnected());
            if (VpnManager.getInstance().getManualNode() != null) {
                msg.put("vpnCountry", VpnManager.getInstance().getManualNode().getCountry());
                msg.put("serverIp", VpnManager.getInstance().getManualNode().getIp());
            }
            Map<String, Object> param = new HashMap<>();
            param.put("event", "debug_change_server");
            param.put("eventMsg", JsonHelper.getInstance().toJson(msg));
            VpnManager.getInstance().sendTrack(param);
        }catch (Throwable t){

        }
        //上报结束

        Intent intent = new Intent();
        intent.putExtra("PAGE", "ServerList");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onNodesLoaded(List<NodeVpnBean> nodes){
        // The callback may arrive off the main thread, so the rows and the spinner are changed on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(refreshIcon != null){
                    refreshIcon.clearAnimation();
                }

                // Refilled in place rather than replaced, so the adapter keeps pointing at the
                // same list.
                nodeList.clear();
                nodeList.addAll(nodes);
                NodeVpnBean node = VpnManager.getInstance().getCurrentNode();
                if(node != null) {
                    // The current node is dropped from the screen's rows so it is not listed twice.
                    // Rows are re-marked by city and IP against selectedNode. With no current node,
                    // the list is shown as loaded.
                    nodeList.remove(node);
                    for (NodeVpnBean bean : nodeList) {
                        // A row is marked only when both city and IP equal selectedNode's; a row
                        // with the same city but another IP stays unmarked.
                        if (selectedNode != null && (selectedNode.getCity().equals(bean.getCity()) && selectedNode.getIp().equals(bean.getIp()))) {
                            bean.setSelect(true);
                        } else {
                            bean.setSelect(false);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Releases the banner and its poll, records the interstitial chance, then looks for a
     * full-screen source. With none, it returns and finishes at once. Otherwise the activity
     * finishes only in onAdLoaded or onAdError, so it stays open until one of them is called.
     */
    public final void exitWithAd() {
        if (adView != null) {
            adView.destroy();
        }
        if (adTimer != null) adTimer.cancel();
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("Interstitial", "ServerList"));
        String adKey = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
        if (StringUtils.isEmpty(adKey)) {
            Intent intent = new Intent();
            intent.putExtra("PAGE", "ServerList");
            setResult(RESULT_OK, intent);
            finish();
        } else {
            AdWaterfallManager.getInstance().showInterstitial(this, adKey, "ServerList", new AdCallback() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Intent intent = new Intent();
                    intent.putExtra("PAGE", "ServerList");
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onAdError(String error) {
                    super.onAdError(error);
                    Intent intent = new Intent();
                    intent.putExtra("PAGE", "ServerList");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }
}
