// Stand-in for the Facebook Audience Network native ad (see Ad.java). The ad service can't be
// reached here, so no ad ever fills: loadAd answers the listener's onError.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

public class NativeAd implements Ad {
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(NativeAd.this, new AdError("No fill"));
            }
        });
    }

    public String getAdSocialContext() { return null; }
    public String getAdCallToAction() { return null; }
    public String getAdTitle() { return null; }
    public String getAdBody() { return null; }
    public Image getAdIcon() { return null; }
    public Image getAdCoverImage() { return null; }

    /**
     * This does nothing here, while the real SDK tracks clicks and impressions on the view.
     */
    public void registerViewForInteraction(View view) {
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }

    public static class Image {
    }
}
