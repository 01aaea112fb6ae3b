/*
 * Holds the state of one ad request as public mutable fields: the host activity and container, the
 * caller's AdCallback, ids and tag, retry and timing data, and the source and message lists that
 * travel between an AdProvider and its AdListener.
 */
package ads.cache;

import android.app.Activity;
import android.view.ViewGroup;

import com.brinora.proxy.bingo.net.request.ZeusMessageObject;
import com.brinora.proxy.bingo.net.response.SourceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdContext {

    public Activity activity;
    public ViewGroup  container;
    public AdCallback listener;
    public String     adId;
    public String     adTag;
    public int        retryCount;
    public long       loadTime;
    public String     networkName;

    public SourceInfo           sourceInfo;
    public List<SourceInfo>     sources;
    public List<ZeusMessageObject> messages;
    public String               placementId;
    public Map<String, Object>  extras;


    /**
     * sources and messages start as empty lists so callers can add to them without null checks,
     * while extras stays null until a caller sets it.
     */
    public AdContext() {
        extras      = null;
        sources     = new ArrayList<>();
        messages    = new ArrayList<>();
    }
}
