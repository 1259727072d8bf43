// Stand-in for the Garsavan ads SDK's init answer: the smart-floors result, null when it failed.
package com.garsavan;

public final class GarsavanInitResponse {
    private final GarsavanSmartFloors smartFloors;

    GarsavanInitResponse(GarsavanSmartFloors smartFloors) {
        this.smartFloors = smartFloors;
    }

    public GarsavanSmartFloors getSmartFloors() {
        return smartFloors;
    }
}
