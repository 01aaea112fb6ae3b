/*
 * Keeps the app's shared state for a proxy client and sends its reports to one backend address.
 * One lazily built instance holds the node list, the current, best and manual nodes, connection
 * and foreground flags, and a main-looper handler that drives the per-second duration count and
 * the repeating health report. Almost all persistent values go through KvStore under fixed string
 * keys, so methods work together by writing and reading the same keys rather than by calling each
 * other. Node lists are cached encoded in KvStore, refreshed from the backend when stale, then
 * pinged on a pool thread to pick a current node before the listener is told. Every report builds
 * the common parameters, serialises a request to JSON, encodes it with CodecHelper, drops it if
 * the event name is excluded, and posts it with an appCode header.
 */
package app.support;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adjust.sdk.AdjustAttribution;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.net.request.AttributionRequest;
import com.brinora.proxy.bingo.net.request.BaseInfoRequest;
import com.brinora.proxy.bingo.net.request.ReportRequest;
import com.brinora.proxy.bingo.net.request.TrackRequest;
import com.brinora.proxy.bingo.net.response.BaseInfoResponse;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;
import com.brinora.proxy.bingo.net.response.ParamRes;
import com.brinora.proxy.bingo.net.response.SourceInfo;
import com.brinora.proxy.bingo.net.response.VpnNodeRes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.xutils.x;

import ads.cache.AdContext;
import ads.cache.AdWaterfallManager;
import ads.cache.AdjustTracker;
import com.google.android.gms.ads.AdValue;
import network.ping.PingResult;
import network.tool.Pinger;
import sdk.core.CoreSdk;

public class VpnManager {

    /**
     * Built once by getInstance with double-checked locking; volatile so another thread never sees
     * a half-built instance.
     */
    public static volatile VpnManager instance;

    /**
     * Zero means not yet read from KvStore, so a stored value of 0 is looked up again on each
     * call.
     */
    public static volatile long registerTimeCache;
    /**
     * Shared live list handed out by getNodeList; copy-on-write, so an iteration walks a snapshot
     * while another thread clears and refills it.
     */
    public static volatile List<NodeVpnBean> nodeList = new CopyOnWriteArrayList<>();
    /**
     * Set by setCurrentNode, which marks the node selected; read by handleDnsError, buildStatusKey
     * and the node selection code.
     */
    public NodeVpnBean currentNode;
    public NodeVpnBean manualNode;
    public NodeVpnBean bestNode;
    /**
     * Static, so isConnected and setConnected on any instance share one flag.
     */
    public static AtomicBoolean connected = new AtomicBoolean(false);
    public AtomicBoolean inForeground = new AtomicBoolean(false);

    // ticks once per second on the main looper while a connection is being timed
    public Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);
            // Code 4096 marks a duration tick; each tick adds one to DURATION and queues the next
            // tick one second later, so the chain runs until stopTimer removes the queued message.
            if (message.what == 1 << 12) {
                accumulateDuration();
                sendEmptyMessageDelayed(1 << 12, 1000L);
            }
        }
    };


    /**
     * Milliseconds; set from the backend interval in seconds by fetchBaseInfo before healthTask is
     * first posted.
     */
    public long healthIntervalMs;

    // sends the health event, then again after healthIntervalMs, on the main looper
    public final Runnable healthTask = new Runnable() {
        @Override
        public void run() {
            reportHealth(null);
            timerHandler.postDelayed(this, healthIntervalMs);
        }
    };

    /**
     * The outer check avoids locking once built; the inner check stops two threads that both saw
     * null from building two instances.
     */
    public static VpnManager getInstance() {

        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {

                    instance = new VpnManager();
                }
            }
        }

        return instance;
    }

    public static Map<String, Object> buildCommonParams(Object eventId) {

        // Every report and the node request take these fields, and the secret is derived from the
        // same requestTime and requestId put here, so they must come from one call.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("appCode", getInstance().getAppCode());

        long currentTime = System.currentTimeMillis();
        // 通用参数 appCode requestTime secret userId country chour timeZone
        map.put("requestTime", currentTime);
        String requestId = UUID.randomUUID().toString();
        map.put("requestId", requestId);
        map.put("userId", getInstance().getUserId());
        map.put("secret", buildSecret(currentTime, requestId));
        map.put("country", KvStore.getString("country", ""));
        map.put("chour", currentHour());
        map.put("timeZone", KvStore.getString("timeZone", ""));

        // If String.valueOf(eventId) counts as empty for StringUtils.isEmpty, the stored session
        // id is used; otherwise eventId itself goes in as sessionId, which is how ad placements
        // and debug messages group their events.
        if (StringUtils.isEmpty(String.valueOf(eventId))) {

            map.put("sessionId", getInstance().getSessionId());
        } else {

            map.put("sessionId", eventId);
        }

        return map;
    }

    public static Map<String, Object> buildEventParams(String key, String eventMsg, SourceInfo sourceInfo, AdValue adValue) {

        Map<String, Object> extMap = new HashMap<String, Object>();
        extMap.put("event", key);
        extMap.put("eventMsg", eventMsg);

        // ecpm is valueMicros divided by one million, times 1000: 2500 micros gives 0.0025 per
        // impression and 2.5 per thousand.
        if (adValue != null) {
            extMap.put("currencyCode", adValue.getCurrencyCode());
            extMap.put("ecpm", ((double) adValue.getValueMicros() / 1000000) * 1000);
        } else {
            extMap.put("currencyCode", "USD");
            extMap.put("ecpm", 0);
        }

        // codeId is sent under two keys and platformType under two keys; the fields are left out
        // entirely when no source is given.
        if (sourceInfo != null) {
            extMap.put("mediaCodeId", sourceInfo.getCodeId());
            extMap.put("mediaPlatform", sourceInfo.getPlatformType());
            extMap.put("networkId", sourceInfo.getCodeId());
            extMap.put("sourceId", sourceInfo.getId());
            extMap.put("platform", sourceInfo.getPlatformType());
            extMap.put("sourceType", sourceInfo.getSourceType());
        }

        return extMap;
    }

    public static int currentHour() {

        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * The hashed source is userId (only when set), then appCode, requestTime and requestId,
     * upper-cased; any exception yields an empty secret rather than failing the request.
     */
    public static String buildSecret(long requestTime, String requestId) {

        String uppMD5 = "";
        try {

            StringBuilder md5SourceBuilder = new StringBuilder();
            String userId = VpnManager.getInstance().getUserId();
            if (!StringUtils.isEmpty(userId)) {
                md5SourceBuilder.append(userId);
            }
            md5SourceBuilder.append(getInstance().getAppCode())
                    .append(requestTime)
                    .append(requestId);
            String upperCase = md5SourceBuilder.toString().toUpperCase();

            uppMD5 = HashUtils.md5(upperCase);
        } catch (Exception e) {
        }

        return uppMD5;
    }

    /**
     * Called once per timer tick, so DURATION counts seconds since startDuration reset it.
     */
    public static void accumulateDuration() {


        KvStore.putLong("DURATION", getDuration() + 1);
    }

    public void resetWeights() {

        KvStore.putInt("SPEED_WEIGHT", 0);
        KvStore.putInt("LOCATION_WEIGHT", 0);
        KvStore.putInt("SECURITY_WEIGHT", 0);
        KvStore.putInt("GAME_WEIGHT", 0);
    }

    /**
     * Stores the build config and a fresh session id for this launch, and counts launches in
     * OPEN_TIMES.
     */
    public void init(Application application, AppConfig config) {

        try {
            KvStore.init(application);
            AppContext.init(application);
            CoreSdk.init(application);
            x.Ext.init(application);

            KvStore.putString("CHANNEL", config.getChannel());
            KvStore.putString("APPCODE", config.getAppCode());
            KvStore.putString("APP_NAME", config.getAppName());
            KvStore.putInt("APP_VERSION_CODE", config.getVersionCode());
            KvStore.putString("APP_VERSION_NAME", config.getVersionName());
            KvStore.putBoolean("DEBUG_MODE", config.isDebug());

            AppLog.setDebug(config.isDebug());

            KvStore.putString("sessionId", UUID.randomUUID().toString());
            KvStore.putInt("OPEN_TIMES", KvStore.getInt("OPEN_TIMES", 0) + 1);
        } catch (Throwable e) {
        } finally {

            // The finally block runs even when setup throws; it resets the daily counters only
            // when the stored day differs from today, so the reset happens once per day-of-year.
            if (KvStore.getLong("DAY_OF_YEAR", 0) == StringUtils.currentDayOfYear()) {

                return;
            }

            KvStore.putLong("DAY_OF_YEAR", StringUtils.currentDayOfYear());
            // Daily allowance of 2 * 60 * 60 = 7200, and the show and click counts used by
            // checkInvalidTraffic start again from zero.
            KvStore.putInt("TOTAL_TIME", 2 * 60 * 60);
            KvStore.putInt("TOTAL_SHOW", 0);
            KvStore.putInt("TOTAL_CLICK", 0);
            resetWeights();
        }
    }

    public long getRegisterTime() {

        if (registerTimeCache != 0) {

            return registerTimeCache;
        }

        registerTimeCache = KvStore.getLong("registerTime", 0);

        return registerTimeCache;
    }

    public void setRegisterTime(long registerTime) {

        // A zero time is ignored, so it never overwrites a stored value or the cache.
        if (registerTime == 0) {

            return;
        }

        registerTimeCache = registerTime;
        KvStore.putLong("registerTime", registerTime);
    }

    /**
     * Acts only on a message naming the ad host together with a failed address lookup while
     * connected; other DNS errors leave the counter untouched.
     */
    public void handleDnsError(String errMsg) {
        if (errMsg.contains("googleads.g.doubleclick.net") &&
                errMsg.contains("No address associated with hostname")) {
            if (isConnected()) {
                String ip = "";
                if (getCurrentNode() != null) {

                    ip = getCurrentNode().getIp();
                }
                // The counter persists in KvStore between calls; on the second matching error it
                // reports the node ip, marks it as an error ip, posts status code 44 and starts
                // counting again from 0.
                int count = KvStore.getInt("IP_ERROR_COUNT", 0) + 1;
                KvStore.putInt("IP_ERROR_COUNT", count);
                if (count >= 2) {
                    reportDebugEvent("debug_vpn_error", ip);
                    if (!TextUtils.isEmpty(ip)) {
                        addErrorIp(ip);
                    }
                    StatusEvent statusEvent = new StatusEvent();
                    statusEvent.setCode(44);
                    EventBus.getInstance().post(statusEvent);
                    KvStore.putInt("IP_ERROR_COUNT", 0);
                }
            }
        }
    }

    public String getVpnJson() {

        // VPN_JSON holds the encoded reply text from fetchDefaultNodes, so it is decoded on every
        // read; an empty store gives whatever CodecHelper returns for an empty string.
        return CodecHelper.decode(KvStore.getString("VPN_JSON", ""));
    }

    public void setUserId(String userId) {

        // An empty id is ignored, so a stored user id is never cleared through this setter.
        if (StringUtils.isEmpty(userId)) {

            return;
        }

        KvStore.putString("userId", userId);
    }

    public void stopTimer() {

        timerHandler.removeMessages(1 << 12);
    }

    /**
     * Counts a click, then turns ads off for good when at least 10 clicks exist and clicks divided
     * by shows reaches 0.4, for example 12 clicks over 25 shows gives 0.48 and disables, 12 over
     * 40 gives 0.3 and does not.
     */
    public void checkInvalidTraffic() {

        try {
            int existClick = KvStore.getInt("TOTAL_CLICK", 0);
            // The click is stored before any check, so it counts even when the method returns
            // early.
            KvStore.putInt("TOTAL_CLICK", existClick + 1);

            int existShow = KvStore.getInt("TOTAL_SHOW", 0);

            // No recorded shows means no ratio can be formed, so nothing is decided yet.
            if (existShow == 0) {

                return;
            }

            double ctr = Double.valueOf(existClick + 1) / Double.valueOf(existShow);

            if((existClick + 1) < 10){

                return;
            }

            if (ctr < 0.4) {

                return;
            }

            // AD_DISABLED is set before the report is sent, so it holds even if the report is
            // excluded or fails.
            KvStore.putBoolean("AD_DISABLED", true);
            Map<String, Object> params = new HashMap<>();
            params.put("event", "debug_invalid_ad_user");
            params.put("eventMsg", "");
            VpnManager.getInstance().sendOpenEvent(params, params.get("event"));
        } catch (Throwable e) {


        }
    }

    /**
     * Returns title string, subtitle string, a type number from 1 to 6 and a drawable; the first
     * weight still at 0 that is not lastSelect wins, in order speed, location, security, game, so
     * lastSelect must not be null.
     */
    public int[] pickIconSet(String lastSelect) {

        int speed_weight = KvStore.getInt("SPEED_WEIGHT", 0);
        // With all weights at 0 and lastSelect of SPEED_WEIGHT, the speed set is skipped and the
        // location set (type 2) is returned.
        if (speed_weight == 0 && !lastSelect.equals("SPEED_WEIGHT")) {

            return new int[]{R.string.shekdu1, R.string.shekdu2, 1, R.drawable.fugitive};
        }

        int location_weight = KvStore.getInt("LOCATION_WEIGHT", 0);
        if (location_weight == 0 && !lastSelect.equals("LOCATION_WEIGHT")) {

            return new int[]{R.string.location1, R.string.location2, 2, R.drawable.be_in_station};
        }

        int security_weight = KvStore.getInt("SECURITY_WEIGHT", 0);
        if (security_weight == 0 && !lastSelect.equals("SECURITY_WEIGHT")) {

            return new int[]{R.string.security1, R.string.security2, 3, R.drawable.send_mail};
        }

        int game_weight = KvStore.getInt("GAME_WEIGHT", 0);
        if (game_weight == 0 && !lastSelect.equals("GAME_WEIGHT")) {

            return new int[]{R.string.game1, R.string.game2, 4, R.drawable.space_mouse};
        }

        // Once every weight test fails, a connected state gives type 5 and otherwise one of two
        // disconnected titles is picked at random, both with type 6.
        if (isConnected()) {

            return new int[]{R.string.con1, R.string.con2, 5, R.drawable.finger_heart};
        }

        if (new Random().nextBoolean()) {

            return new int[]{R.string.dis1, R.string.dis2, 6, R.drawable.train3};
        }

        return new int[]{R.string.dis3, R.string.dis2, 6, R.drawable.train3};
    }

    /**
     * Resets the count and sends the first tick at once; each call starts its own tick chain, so
     * call stopTimer first or the count rises twice a second.
     */
    public void startDuration() {

        KvStore.putLong("DURATION", 0);

        timerHandler.sendEmptyMessage(1 << 12);
    }

    public void sendTrack(Map<String, Object> eventMsgMap) {

        try {

            // The event name is read as text, so a missing event becomes the string null and is
            // checked against the exclude list as such.
            String key = String.valueOf(eventMsgMap.get("event"));

            ReportRequest reportRequest = new ReportRequest();
            reportRequest.setExtendParam(eventMsgMap);
            reportRequest.setCommonInfo(buildCommonParams(null));
            reportRequest.setM("RP");

            WeakHashMap<String, String> headers = new WeakHashMap<>();
            headers.put("appCode", getAppCode());

            String eventReq = JsonHelper.getInstance().toJson(reportRequest);

            new StringBuilder().append("sendTrack ----> ").append(eventReq);

            // The request is built before the exclude check, so an excluded event still costs the
            // serialisation but is never posted.
            if (!isAllowed(key)) {

                return;
            }

            // Callbacks are empty, so failed track reports are dropped without retry.
            HttpClient.getInstance().post("https://app.backend.example/", headers, CodecHelper.encode(eventReq), new HttpCallback() {
                @Override
                public void onSuccess(String data) {


                }

                @Override
                public void onFailure(String error) {

                }
            });
        } catch (Exception e) {

        }
    }

    public void sendOpenEvent(Map<String, Object> eventMsgMap, Object eventId) {


        try {

            // The caller's map is changed in place: opentimes is added to it and it becomes the
            // extend parameters.
            String key = String.valueOf(eventMsgMap.get("event"));

            // Launch count from init; 1 when init never stored one.
            eventMsgMap.put("opentimes", KvStore.getInt("OPEN_TIMES", 1));

            ReportRequest reportRequest = new ReportRequest();
            reportRequest.setExtendParam(eventMsgMap);
            reportRequest.setCommonInfo(buildCommonParams(eventId));
            reportRequest.setM("RP");

            WeakHashMap<String, String> headers = new WeakHashMap<>();
            headers.put("appCode", getAppCode());

            String cbxReq = JsonHelper.getInstance().toJson(reportRequest);

            AppLog.i(cbxReq);

            if (!isAllowed(key)) {

                return;
            }

            HttpClient.getInstance().post("https://app.backend.example/", headers, CodecHelper.encode(cbxReq), new HttpCallback() {
                @Override
                public void onSuccess(String data) {


                }

                @Override
                public void onFailure(String error) {

                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Device info is collected only while no user id is stored; the network type is refreshed on
     * every call.
     */
    public void updateNetwork(Context context) {

        try {

            if (StringUtils.isEmpty(getUserId())) {

                DeviceInfo.getInstance().collect(context);
            }

            KvStore.putString("network", DeviceInfo.getNetworkType(context));
        } catch (Throwable e) {


        }

        // Outside the try, so the notification time is written even when collection or the network
        // lookup throws.
        KvStore.putLong("NOTIFICATION_TIME", System.currentTimeMillis());
    }

    /**
     * Reads a stored value split on '|' into a set; the tokenizer never yields empty tokens and
     * duplicates collapse, so "a|b||a" gives {a, b}, and an absent key gives an empty set.
     */
    public HashSet<String> getStringSet(String set) {

        HashSet<String> sets = new HashSet<>();

        String existSet = KvStore.getString(set, "");

        StringTokenizer tokenizer = new StringTokenizer(existSet, "|");

        while (tokenizer.hasMoreTokens()) {

            String token = tokenizer.nextToken();

            if (StringUtils.isEmpty(token)) {

                continue;
            }

            sets.add(token);
        }

        return sets;
    }

    public final void setSingleDuration(int duration) {

        KvStore.putInt("SINGLE_DURATION", duration);
    }

    public long getLastRefreshTime() {

        return KvStore.getLong("LAST_REFRESH_VPNLIST", 0);
    }

    /**
     * Uses the cached list only when it exists, is less than 5 minutes old and parses to a
     * non-empty list; every other case fetches from the backend.
     */
    public void refreshNodeList(final NodeListListener listener) {


        // The field is initialised at load, so this only restores a list set to null elsewhere.
        if (nodeList == null) {

            nodeList = new CopyOnWriteArrayList<>();
        }

        // clear error ip,if error repeat over one day
        long lastErrorTime = KvStore.getLong("ERROR_IP_TIME", 0);
        // The error ip list is cleared when StringUtils.daysBetween reports a day or more since
        // the last added error ip, so bad nodes get a fresh chance.
        if (StringUtils.daysBetween(System.currentTimeMillis(), lastErrorTime) >= 1) {

            KvStore.putString("ERROR_IP", "");
        }

        String localVpnJson = getVpnJson();

        if (StringUtils.isEmpty(localVpnJson)) {

            fetchDefaultNodes(listener);

            return;
        }

        long lastUpdateTime = getLastRefreshTime();

        if (StringUtils.minutesBetween(System.currentTimeMillis(), lastUpdateTime) >= 5) {


            fetchDefaultNodes(listener);

            return;
        }

        // A parse failure that returns null falls through to fetching; a null list inside a parsed
        // reply throws here.
        VpnNodeRes vpnNode = JsonHelper.getInstance().fromJson(localVpnJson, VpnNodeRes.class);

        if (vpnNode == null || vpnNode.getList().size() <= 0) {

            fetchDefaultNodes(listener);

            return;
        }

        applyNodeList(vpnNode, listener);
    }

    /**
     * Sends the common fields under flat keys with m set to V as an encoded JSON object; userId is
     * read again rather than taken from the common map.
     */
    public final void fetchDefaultNodes(final NodeListListener listener) {


        Map<String, Object> commonMap = buildCommonParams(null);

        Map<String, Object> businessMap = new HashMap<>();
        businessMap.put("m", "V");
        businessMap.put("requestTime", commonMap.get("requestTime"));
        businessMap.put("country", commonMap.get("country"));
        businessMap.put("chour", commonMap.get("chour"));
        businessMap.put("requestId", commonMap.get("requestId"));
        businessMap.put("timeZone", commonMap.get("timeZone"));
        businessMap.put("appCode", commonMap.get("appCode"));
        businessMap.put("secret", commonMap.get("secret"));
        businessMap.put("sessionId", commonMap.get("sessionId"));
        businessMap.put("userId", getUserId());

        JSONObject jsonObject = new JSONObject(businessMap);

        String vpnReq = CodecHelper.encode(jsonObject.toString());

        WeakHashMap<String, String> headers = new WeakHashMap<>();
        headers.put("appCode", getAppCode());
        HttpClient.getInstance().post("https://app.backend.example/", headers, vpnReq, new HttpCallback() {
            @Override
            public void onSuccess(String data) {


                // The reply data is stored encoded before parsing, so getVpnJson decodes it on
                // later reads even if this parse throws.
                ParamRes paramRes = JsonHelper.getInstance().fromJson(data, ParamRes.class);

                // cache json
                KvStore.putString("VPN_JSON", paramRes.getData());

                String decodeData = CodecHelper.decode(paramRes.getData());

                VpnNodeRes vpnNodeRes = JsonHelper.getInstance().fromJson(decodeData, VpnNodeRes.class);
                applyNodeList(vpnNodeRes, listener);
            }

            @Override
            public void onFailure(String error) {

                // On a failed request the cached list is used if present and non-empty; otherwise
                // the listener hears nothing.
                String localVpnJson = getVpnJson();

                if (StringUtils.isEmpty(localVpnJson)) {

                    return;
                }

                VpnNodeRes vpnNodeRes = JsonHelper.getInstance().fromJson(localVpnJson, VpnNodeRes.class);
                if (vpnNodeRes != null && vpnNodeRes.getList().size() > 0) {

                    applyNodeList(vpnNodeRes, listener);
                }
            }
        });
    }

    /**
     * Stores the reply's limits, replaces the node list and preselects the first US node, then
     * leaves final selection to selectNodesAsync.
     */
    public final void applyNodeList(VpnNodeRes vpnNodeRes, NodeListListener listener) {
        try {
            // Download and upload are added, then converted by setTrafficLimit from megabytes to
            // bytes: 500 + 500 gives 1000, stored as 1,048,576,000.
            setTrafficLimit(vpnNodeRes.getDownloadLimit() + vpnNodeRes.getUploadLimit());
            setSingleDuration(vpnNodeRes.getDurationTime());
            setSingleTrafficLimit(vpnNodeRes.getDurationLimit());
            // The list is cleared before being refilled, so if anything after this throws the
            // listener gets an empty or partial list.
            nodeList.clear();

            for (NodeVpnBean node : vpnNodeRes.getList()) {

                // The first US node becomes current at once, so a node is selected before pinging
                // finishes.
                if (node.getCountry().equals("US")) {

                    setCurrentNode(node);
                    break;
                }
            }

            nodeList.addAll(vpnNodeRes.getList());

            selectNodesAsync(listener);
        } catch (Throwable e) {

            // A reply without a usable list still answers the caller, with what the list holds.
            if (listener != null) {
                listener.onNodesLoaded(getNodeList());
            }
        }
    }

    /**
     * With nodes present, pings and picks on a pool thread and calls the listener from that
     * thread; with none, the listener is called at once on the caller's thread.
     */
    public final void selectNodesAsync(final NodeListListener listener) {


        if (!nodeList.isEmpty()) {

            ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    Map<String, Integer> pingMap = new HashMap<>();

                    List<NodeVpnBean> usNodeList = new ArrayList<>();
                    List<NodeVpnBean> nousNodeList = new ArrayList<>();

                    try {

                        HashSet<String> errorIps = getErrorIps();

                        // Iterates a snapshot of the shared list, so clearing it later in this run
                        // does not disturb the loop.
                        for (NodeVpnBean node : VpnManager.getNodeList()) {


                            // Nodes whose ip is marked as an error are left out, so they also
                            // vanish from the rebuilt list.
                            if (errorIps.contains(node.getIp())) {

                                continue;
                            }

                            try {

                                // Each distinct ip is pinged once with a 1000 timeout; a later
                                // node with the same ip reuses the stored value instead of pinging
                                // again.
                                if (!pingMap.containsKey(node.getIp())) {
                                    PingResult pingResult = Pinger.create(node.getIp()).timeout(1000).exec();
                                    node.setPing(pingResult.getLatency());

                                    // The node keeps the raw latency while the map keeps it
                                    // rounded down to a whole number for the report, so 87.9
                                    // becomes 87, and a duplicate ip gets the rounded value.
                                    BigDecimal bigDecimal = new BigDecimal(pingResult.getLatency());
                                    pingMap.put(node.getIp(), bigDecimal.setScale(0, BigDecimal.ROUND_DOWN).intValue());
                                } else {

                                    node.setPing(pingMap.get(node.getIp()));
                                }
                            } catch (Throwable e) {


                            }

                            // A ping of 0, including a node whose ping threw before being set,
                            // drops the node; survivors split into US and other lists.
                            if (node.getCountry().equals("US") && node.getPingFloat() != 0) {

                                usNodeList.add(node);
                            } else if (node.getPingFloat() != 0) {

                                nousNodeList.add(node);
                            }
                        }

                        // US nodes are preferred: only when none answered is a node picked from
                        // the others, and when neither list has nodes the current and best nodes
                        // stay as before.
                        if (usNodeList.size() != 0) {

                            try {
                                Random random = new Random();
                                // The pick is random across the whole sorted list, so sorting
                                // matters for the order of the rebuilt list, not for which node is
                                // chosen.
                                Collections.sort(usNodeList);
                                setCurrentNode(usNodeList.get(random.nextInt(usNodeList.size())));
                                setBestNode(getCurrentNode());
                            } catch (Throwable e) {

                                // Fallback when sorting or picking throws: the first node after
                                // sorting is chosen.
                                Collections.sort(usNodeList);
                                setCurrentNode(usNodeList.get(0));
                                setBestNode(getCurrentNode());
                            }
                        } else if (nousNodeList.size() != 0) {

                            try {
                                Random random = new Random();
                                Collections.sort(nousNodeList);
                                setCurrentNode(nousNodeList.get(random.nextInt(nousNodeList.size())));
                                setBestNode(getCurrentNode());
                            } catch (Throwable e) {

                                Collections.sort(nousNodeList);
                                setCurrentNode(nousNodeList.get(0));
                                setBestNode(getCurrentNode());
                            }
                        }

                        // The shared list is rebuilt as responsive US nodes followed by other
                        // responsive nodes.
                        getNodeList().clear();
                        getNodeList().addAll(usNodeList);
                        getNodeList().addAll(nousNodeList);
                    } catch (Throwable e) {


                        // Even on failure the listener gets the list as it stands and the ping
                        // results gathered so far are reported.
                        if (listener != null) {

                            listener.onNodesLoaded(getNodeList());
                        }

                        Map<String, Object> eventMsgMap = new HashMap<>();
                        eventMsgMap.put("event", "debug_vpn_query_server_list");
                        eventMsgMap.put("eventMsg", JsonHelper.getInstance().toJson(pingMap));

                        sendTrack(eventMsgMap);
                        return;
                    }

                    if (listener != null) {

                        listener.onNodesLoaded(getNodeList());
                    }

                    Map<String, Object> eventMsgMap = new HashMap<>();
                    eventMsgMap.put("event", "debug_vpn_query_server_list");
                    eventMsgMap.put("eventMsg", JsonHelper.getInstance().toJson(pingMap));
                    sendTrack(eventMsgMap);
                }
            });
        } else {

            if (listener != null) {

                listener.onNodesLoaded(nodeList);
            }
        }
    }

    public String getAppVersionName() {

        // Defaults apply only when init never stored the config values.
        return KvStore.getString("APP_VERSION_NAME", "1.0.0");
    }

    public int getAppVersionCode() {

        return KvStore.getInt("APP_VERSION_CODE", 100);
    }

    public String getAppCode() {

        return KvStore.getString("APPCODE", "BingoProxy");
    }

    public void agreePrivacy() {

        KvStore.putBoolean("AGREE_PRIVACY", true);
    }

    public boolean isAgreedPrivacy() {

        return KvStore.getBoolean("AGREE_PRIVACY", false);
    }

    public void setForeground(boolean foreground) {

        this.inForeground.set(foreground);
    }

    public boolean isInForeground() {

        return inForeground.get();
    }

    public NodeVpnBean getManualNode() {

        return manualNode;
    }

    public NodeVpnBean getBestNode() {

        return bestNode;
    }

    /**
     * An event is blocked when an exclude entry equals its name or, for an entry with '*', when
     * the name starts with the text before the '*': "ad_*" blocks "ad_click", and "*" alone blocks
     * every event.
     */
    public final boolean isAllowed(String eventName) {

        // The list comes from fetchBaseInfo; before it has been stored the set is empty and every
        // event is allowed.
        HashSet<String> eventSet = getStringSet("exclude");

        for (String item : eventSet) {

            if (item.equals(eventName)) {

                return false;
            }

            if (item.contains("*")) {

                if (eventName.startsWith(item.substring(0, item.indexOf("*")))) {

                    return false;
                }
            }
        }

        return true;
    }

    public void setManualNode(NodeVpnBean manualNode) {

        this.manualNode = manualNode;
    }

    public void setBestNode(NodeVpnBean bestNode) {

        this.bestNode = bestNode;
    }

    /**
     * Non-numeric text throws in parsing and is ignored, so the previous rule value stays.
     */
    public void setRuleValue(String value) {

        try {

            if (!StringUtils.isEmpty(value)) {

                KvStore.putDouble("RULE_VALUE", Double.valueOf(value));
            }
        } catch (Throwable e) {


        }
    }

    public boolean isNotificationAllowed() {

        return KvStore.getBoolean("NOTIFICATION_ALLOW", true);
    }

    public void setRuleOperator(String value) {

        if (StringUtils.isEmpty(value)) {

            return;
        }

        KvStore.putString("RULE_OPERATOR", value);
    }

    public String getUserId() {

        return KvStore.getString("userId", "");
    }

    public int getUserLevel() {

        // No level is stored or sent by the backend, so every user is an ordinary user (1);
        // only 0 would block connecting.
        return 1;
    }

    public boolean isRelease() {

        return KvStore.getBoolean("RELEASE", false);
    }

    public void setNotificationAllowed(boolean allow) {

        KvStore.putBoolean("NOTIFICATION_ALLOW", allow);
    }

    public boolean isDebugMode() {

        return KvStore.getBoolean("DEBUG_MODE", false);
    }

    public boolean isConnected() {

        return connected.get();
    }

    public void setConnected(boolean connected) {

        this.connected.set(connected);
    }

    public boolean isOverloadTrafficLimit() {

        return KvStore.getBoolean("OVERLOAD_TRAFFIC_LIMIT", false);
    }

    public final void setSingleTrafficLimit(int trafficLimit) {

        // Megabytes to bytes; the cast to long comes first so large values do not overflow int.
        KvStore.putLong("SINGLE_TRAFFIC_LIMIT", (long) trafficLimit * 1024 * 1024);
    }

    public boolean isRatingBarEnabled() {

        return KvStore.getBoolean("RATING_BAR", true);
    }

    public int getNotificationInterval() {

        return 60 * 3;
    }

    public String getChannel() {

        return KvStore.getString("CHANNEL", "Google");
    }

    public void setChannel(String channel) {

        KvStore.putString("CHANNEL", channel);
    }

    public String getSessionId() {

        // A new random id is returned on each call when none is stored, so ids only stay stable
        // after init stores one.
        return KvStore.getString("sessionId", UUID.randomUUID().toString());
    }

    public NodeVpnBean getCurrentNode() {

        return currentNode;
    }

    /**
     * node must not be null; it is marked selected before becoming current, and earlier nodes keep
     * their mark.
     */
    public void setCurrentNode(NodeVpnBean node) {

        node.setSelect(true);

        this.currentNode = node;
    }

    public void connect(NodeVpnBean node) {

        // The picked node becomes current, and a type-66 event asks Home to connect it.
        setCurrentNode(node);
        StatusEvent connectEvent = new StatusEvent();
        connectEvent.setCode(66);
        EventBus.getInstance().post(connectEvent);
    }

    public void addErrorIp(String ip) {

        // Adding the ip also refreshes ERROR_IP_TIME, so the one-day clearing in refreshNodeList
        // counts from the latest added error ip.
        HashSet<String> errIps = getErrorIps();

        errIps.add(ip);

        // Stored as one string that getErrorIps reads back by splitting on '|'.
        KvStore.putString("ERROR_IP", StringUtils.join(errIps));

        KvStore.putLong("ERROR_IP_TIME", System.currentTimeMillis());
    }

    public HashSet<String> getErrorIps() {

        return getStringSet("ERROR_IP");
    }

    public final void setTrafficLimit(int trafficLimit) {

        KvStore.putLong("TRAFFIC_LIMIT", (long) trafficLimit * 1024 * 1024);
    }

    /**
     * A separate list for callers that must not see or cause changes to the shared list.
     */
    public List<NodeVpnBean> getNodeListCopy() {
        return new ArrayList<>(nodeList);
    }

    /**
     * Returns the live shared list, which selectNodesAsync clears and refills from another thread.
     */
    public static List<NodeVpnBean> getNodeList() {

        return nodeList;
    }

    public static long getDuration() {

        return KvStore.getLong("DURATION", 0);
    }

    public void onRuleMatched() {

        // The attribution library is started only when VPN_AGREED was stored as true.
        if (KvStore.getBoolean("VPN_AGREED", false)) {

            AdjustTracker.getInstance().initAdjust(AppContext.getInstance());
        }
    }

    /**
     * Counts the show used by checkInvalidTraffic, then compares the impression's ecpm with the
     * stored rule.
     */
    public void onAdImpression(AdValue adValue) {

        KvStore.putInt("TOTAL_SHOW", KvStore.getInt("TOTAL_SHOW", 0) + 1);

        double actualECPM = ((double) adValue.getValueMicros() / 1000000) * 1000;

        // Operator defaults to ge and value to 0.1: 150 micros gives ecpm 0.15, which passes ge
        // and sets RULE_ACTIVE; an unknown operator never matches.
        String operator = KvStore.getString("RULE_OPERATOR", "ge");

        double ruleValue = KvStore.getDouble("RULE_VALUE", 0.1);

        if (operator.equals("ge")) {

            if (actualECPM >= ruleValue) {

                KvStore.putBoolean("RULE_ACTIVE", true);
                onRuleMatched();
            }
        } else if (operator.equals("gt")) {

            if (actualECPM > ruleValue) {

                KvStore.putBoolean("RULE_ACTIVE", true);
                onRuleMatched();
            }
        } else if (operator.equals("eq")) {

            // eq is an exact double comparison, so it matches only when the computed ecpm equals
            // the stored value exactly.
            if (actualECPM == ruleValue) {

                KvStore.putBoolean("RULE_ACTIVE", true);
                onRuleMatched();
            }
        }
    }

    public void preloadAds(Activity activity) {

        // While connected three more ads are preloaded; the two Home ads below load in either
        // state.
        if (isConnected()) {

            AdWaterfallManager.getInstance().loadInterstitial(activity, "Full_Ad_Video_B", "Home", null);
            AdWaterfallManager.getInstance().loadBanner(activity, "Banner_Ad_Small", "Home", null);
            AdWaterfallManager.getInstance().loadAppOpen(activity, "App_Open_Ad", "AppOpen", null);
        }

        AdWaterfallManager.getInstance().loadInterstitial(activity, "Full_Ad_Video", "Home", null);
        AdWaterfallManager.getInstance().loadBanner(activity, "Banner_Ad_Big", "Home", null);
    }

    public void loadAppOpenAd(Activity activity) {

        AdWaterfallManager.getInstance().loadAppOpen(activity, "App_Open_Ad", "AppOpen", null);
    }

    /**
     * eventMsg is also passed to buildCommonParams, so its text becomes the session id of this
     * report.
     */
    public void reportDebugEvent(String eventName, Object eventMsg) {

        try {
            HashMap<String, Object> eventMsgMap = new HashMap<>();

            eventMsgMap.put("event", eventName);
            eventMsgMap.put("eventMsg", eventMsg);

            ReportRequest reportRequest = new ReportRequest();
            reportRequest.setExtendParam(eventMsgMap);
            reportRequest.setCommonInfo(buildCommonParams(eventMsg));
            reportRequest.setM("RP");

            WeakHashMap<String, String> headers = new WeakHashMap<>();
            headers.put("appCode", getAppCode());

            String cbxReq = JsonHelper.getInstance().toJson(reportRequest);

            AppLog.d(eventName + " ------> " + cbxReq);

            if (!isAllowed(eventName)) {

                return;
            }

            // No callback is given, so the outcome of this post is not observed here.
            HttpClient.getInstance().post("https://app.backend.example/", headers, CodecHelper.encode(cbxReq), null);
        } catch (Exception e) {


        }
    }

    /**
     * Builds a key from state: for example home, en, connected with a US node gives
     * home_en_CONNECTED_US; a connected state without a node drops the country.
     */
    public String buildStatusKey(String adCode, String language) {

        if (VpnManager.getInstance().isConnected()) {

            if (getCurrentNode() != null) {

                return adCode + "_" + language + "_CONNECTED_" + getCurrentNode().getCountry();
            } else {

                return adCode + "_" + language + "_CONNECTED";
            }
        } else {

            return adCode + "_" + language + "_DISCONNECTED";
        }
    }

    public void reportAttribution(AdjustAttribution attribution) {

        // Sent at most once: the flag is set only after a successful post, so a failed send is
        // retried on a later call.
        if (attribution == null || KvStore.getBoolean("AdjustAttribution", false)) {

            return;
        }


        // The network name is stored before sending, so it is kept even when the post fails.
        KvStore.putString("NETWORK", attribution.network);

        AttributionRequest attributionRequest = new AttributionRequest();
        attributionRequest.setCommonInfo(buildCommonParams(null));
        attributionRequest.setM("J");

        attributionRequest.setFbInstallReferrer(attribution.fbInstallReferrer);
        attributionRequest.setAdgroup(attribution.adgroup);
        attributionRequest.setAdid(attribution.adid);
        attributionRequest.setCampaign(attribution.campaign);
        attributionRequest.setClickLabel(attribution.clickLabel);


        // A NaN cost is sent as 0.0, since the cost amount may be NaN.
        if (Double.isNaN(attribution.costAmount)) {
            attributionRequest.setCostAmount(0.0);
        } else {

            attributionRequest.setCostAmount(attribution.costAmount);
        }


        attributionRequest.setCostCurrency(attribution.costCurrency);
        attributionRequest.setCostType(attribution.costType);
        attributionRequest.setCreative(attribution.creative);
        attributionRequest.setEvent("app_home");
        attributionRequest.setNetwork(attribution.network);
        attributionRequest.setTrackerName(attribution.trackerName);
        attributionRequest.setTrackerToken(attribution.trackerToken);

        WeakHashMap<String, String> headers = new WeakHashMap<>();
        headers.put("appCode", getAppCode());

        AppLog.i("sendAttribution --->" + JsonHelper.getInstance().toJson(attributionRequest));
        String attReq = CodecHelper.encode(JsonHelper.getInstance().toJson(attributionRequest));
        HttpClient.getInstance().post("https://app.backend.example/", headers, attReq, new HttpCallback() {
            @Override
            public void onSuccess(String data) {

                KvStore.putBoolean("AdjustAttribution", true);
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    /**
     * Fetches base info: stores the event exclude list read by isAllowed, and sends the health
     * event every healthIntervalTime seconds (none when it is 0).
     */
    public void fetchBaseInfo() {

        WeakHashMap<String, String> headers = new WeakHashMap<>();
        headers.put("appCode", getAppCode());

        String baseReq = JsonHelper.getInstance().toJson(new BaseInfoRequest());

        HttpClient.getInstance().post("https://app.backend.example/", headers, CodecHelper.encode(baseReq), new HttpCallback() {
            @Override
            public void onSuccess(String data) {

                ParamRes paramRes = JsonHelper.getInstance().fromJson(data, ParamRes.class);

                // A non-zero result code leaves the exclude list and health schedule as they were.
                if (paramRes.getResCode() != 0) {

                    return;
                }

                BaseInfoResponse baseInfo = JsonHelper.getInstance().fromJson(CodecHelper.decode(paramRes.getData()), BaseInfoResponse.class);

                // Stored in the form getStringSet splits on '|', which isAllowed reads for each
                // event.
                KvStore.putString("exclude", StringUtils.join(baseInfo.getAppInfo().getExclude()));

                // Any pending health run is removed first, so repeated fetches keep a single
                // chain.
                timerHandler.removeCallbacks(healthTask);
                // The interval arrives in seconds: 300 becomes 300000 milliseconds.
                healthIntervalMs = baseInfo.getHealthIntervalTime() * 1000L;

                if (healthIntervalMs > 0) {

                    timerHandler.postDelayed(healthTask, healthIntervalMs);
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    public void reportHealth(String eventId) {

        // No report is sent without a user id, though healthTask still schedules the next run.
        if (StringUtils.isEmpty(getUserId())) {

            return;
        }

        HashMap<String, Object> eventMsgMap = new HashMap<>();
        eventMsgMap.put("event", "health");

        TrackRequest trackRequest = new TrackRequest();
        trackRequest.setM("RP");
        trackRequest.setCommonInfo(buildCommonParams(eventId));
        trackRequest.setExtendParam(eventMsgMap);

        WeakHashMap<String, String> headers = new WeakHashMap<>();
        headers.put("appCode", getAppCode());

        String healthReq = JsonHelper.getInstance().toJson(trackRequest);

        HttpClient.getInstance().post("https://app.backend.example/", headers, CodecHelper.encode(healthReq), new HttpCallback() {
            @Override
            public void onSuccess(String data) {


            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    /**
     * Sends the ad event with eventPoint as its message and placementId as its session id, with no
     * ad value so ecpm is 0 in USD; the exclude list is not checked.
     */
    public void reportAdEventNoCallback(String adType, String eventPoint, AdContext context, SourceInfo sourceInfo) {

        ReportRequest reportRequest = new ReportRequest();
        reportRequest.setExtendParam(buildEventParams(adType, eventPoint, sourceInfo, null));
        reportRequest.setCommonInfo(buildCommonParams(context.placementId));
        reportRequest.setTarget(context.extras);
        reportRequest.setM("RP");

        WeakHashMap<String, String> headers = new WeakHashMap<>();
        headers.put("appCode", getAppCode());
        String cbxReq = JsonHelper.getInstance().toJson(reportRequest);

        AppLog.d("AdTrack ---> " + cbxReq);
        HttpClient.getInstance().post("https://app.backend.example/", headers, CodecHelper.encode(cbxReq), null);
    }

    public void reportAdEvent(String adType, AdContext context, SourceInfo sourceInfo, AdValue adValue) {

        // placementId joined with adTag becomes the session id, grouping events of one placement
        // and tag.
        String eventId = context.placementId + "_" + context.adTag;

        ReportRequest reportRequest = new ReportRequest();
        // adType is both the event name and its message, and the ad value supplies currency and
        // ecpm; as above, no exclude check is made.
        reportRequest.setExtendParam(buildEventParams(adType, adType, sourceInfo, adValue));
        reportRequest.setCommonInfo(buildCommonParams(eventId));
        reportRequest.setTarget(context.extras);
        reportRequest.setM("RP");

        WeakHashMap<String, String> headers = new WeakHashMap<>();
        headers.put("appCode", getAppCode());
        String cbxReq = JsonHelper.getInstance().toJson(reportRequest);

        AppLog.d("AdTrack ---> " + cbxReq);
        HttpClient.getInstance().post("https://app.backend.example/", headers, CodecHelper.encode(cbxReq), new HttpCallback() {
            @Override
            public void onSuccess(String data) {

                AppLog.d("AdTrack ---> onResponse " + data);
            }

            @Override
            public void onFailure(String error) {

                AppLog.d("AdTrack ---> onResponse " + error);
            }
        });
    }

}
