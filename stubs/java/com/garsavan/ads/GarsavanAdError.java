// Stand-in for a Garsavan ads SDK error: a message.
package com.garsavan.ads;

public final class GarsavanAdError {
    private final String message;

    GarsavanAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "GarsavanAdError(" + message + ")";
    }
}
