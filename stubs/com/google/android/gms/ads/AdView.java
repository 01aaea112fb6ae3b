// Stand-in for the Google Mobile Ads banner view (play-services-ads is not served): a plain view
// with an "Ad" placeholder. loadAd answers on the main looper to the listener set by then (the
// code calls loadAd before setAdListener): loaded for a non-empty ad unit id, a load error
// otherwise ("No fill." for a unit id ending in "-nofill"). Once attached to a window it reports
// one paid event. A tap on it reports a click to the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private boolean paidReported = false;

    public AdView(Context context) {
        super(context);
        TextView placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        // The placeholder takes the size its layout gives it.
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(adUnitId)) {
                    adListener.onAdFailedToLoad(new LoadAdError("Ad unit id is empty"));
                } else if (adUnitId.endsWith("-nofill")) {
                    adListener.onAdFailedToLoad(new LoadAdError("No fill."));
                } else {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (paidReported) {
            return;
        }
        paidReported = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paidListener != null) {
                    paidListener.onPaidEvent(new AdValue(2500, "USD"));
                }
            }
        });
    }

    public void destroy() {
        // A destroyed banner reports nothing more.
        handler.removeCallbacksAndMessages(null);
        adListener = null;
        paidListener = null;
    }

    public void pause() {
        // The placeholder has nothing running to pause.
    }

    public void resume() {
    }
}
