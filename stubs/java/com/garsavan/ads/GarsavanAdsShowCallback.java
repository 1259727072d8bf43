// Stand-in for the Garsavan ads SDK's show listener.
package com.garsavan.ads;

public interface GarsavanAdsShowCallback {
    void onAdShowSuccess(GarsavanAd garsavanAd);

    void onAdShowFailed(GarsavanAd garsavanAd, GarsavanAdError garsavanAdError);

    void onAdHidden(GarsavanAd garsavanAd);

    void onAdClicked(GarsavanAd garsavanAd);

    void onAdRewarded(GarsavanAd garsavanAd);

    void onAdRevenuePaid(GarsavanAd garsavanAd);
}
