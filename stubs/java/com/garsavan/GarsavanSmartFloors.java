// Stand-in for the Garsavan ads SDK's smart-floors result: whether it succeeded and the user's group.
package com.garsavan;

public final class GarsavanSmartFloors {
    private final boolean success;
    private final GarsavanUserGroup userGroup;

    GarsavanSmartFloors(boolean success, GarsavanUserGroup userGroup) {
        this.success = success;
        this.userGroup = userGroup;
    }

    public boolean isSuccess() {
        return success;
    }

    public GarsavanUserGroup getUserGroup() {
        return userGroup;
    }
}
