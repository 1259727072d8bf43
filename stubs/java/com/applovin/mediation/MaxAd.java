// Stand-in for an AppLovin MAX ad: its unit, format, network and the revenue it pays in USD.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();

    String getNetworkName();

    double getRevenue();
}
