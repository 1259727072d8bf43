// Stand-in for the Garsavan ads SDK's init listener.
package com.garsavan;

public interface GarsavanInitCallback {
    void onInit(GarsavanInitResponse garsavanInitResponse);
}
