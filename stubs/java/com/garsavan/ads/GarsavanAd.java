// Stand-in for a Garsavan ads SDK ad: its unit, format, network and the revenue it pays in USD.
package com.garsavan.ads;

public final class GarsavanAd {
    private final String adUnitId;
    private final String adFormat;
    private final String networkName;
    private final Double revenue;

    GarsavanAd(String adUnitId, String adFormat, String networkName, Double revenue) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        this.networkName = networkName;
        this.revenue = revenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String getNetworkName() {
        return networkName;
    }

    public Double getRevenue() {
        return revenue;
    }
}
