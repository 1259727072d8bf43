// Stand-in for an AppLovin MAX ad format: its label.
package com.applovin.mediation;

public final class MaxAdFormat {
    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
