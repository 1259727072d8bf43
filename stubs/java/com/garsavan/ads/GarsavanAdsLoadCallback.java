// Stand-in for the Garsavan ads SDK's load listener.
package com.garsavan.ads;

public interface GarsavanAdsLoadCallback {
    void onAdLoadSuccess(GarsavanAd garsavanAd);

    void onAdLoadFailed(GarsavanAdError garsavanAdError);
}
