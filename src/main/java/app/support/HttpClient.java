package app.support;

import org.xutils.cache.LruDiskCache;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

/**
 * Plain-text HTTP on xUtils (x.Ext.init must have run). Callbacks arrive on the main thread; a
 * null callback drops the answer. The system property bingo.server, when set, replaces the
 * scheme, host and port of every URL (see resolve).
 */
public class HttpClient {

    private static volatile HttpClient instance;

    private static volatile boolean busy;

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * With bingo.server set (for example http://127.0.0.1:8800), "https://host/a?b=1" becomes
     * "http://127.0.0.1:8800/a?b=1". Without it the URL is returned unchanged.
     */
    public static String resolve(String url) {
        String server = System.getProperty("bingo.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", server);
    }

    /**
     * Marks whether a start-up request is in flight; nothing reads the mark.
     */
    public static void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    /**
     * Empties xUtils' default HTTP cache.
     */
    public static void clearCache() {
        LruDiskCache.getDiskCache(null).clearCacheFiles();
    }

    public void post(String url, Map<String, String> headers, String body, HttpCallback callback) {
        RequestParams params = buildParams(url, headers);
        params.setBodyContent(body);
        x.http().post(params, wrap(callback));
    }

    public void get(String url, Map<String, String> headers, HttpCallback callback) {
        x.http().get(buildParams(url, headers), wrap(callback));
    }

    private static RequestParams buildParams(String url, Map<String, String> headers) {
        RequestParams params = new RequestParams(resolve(url));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                params.addHeader(header.getKey(), header.getValue());
            }
        }
        return params;
    }

    /**
     * An exception thrown inside onSuccess comes back from xUtils as an error and is passed on
     * to onFailure.
     */
    private static Callback.CommonCallback<String> wrap(final HttpCallback callback) {
        return new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (callback != null) {
                    callback.onFailure(String.valueOf(ex));
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (callback != null) {
                    callback.onFailure(String.valueOf(cex));
                }
            }

            @Override
            public void onFinished() {
            }
        };
    }
}
