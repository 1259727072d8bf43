/*
 * Merges refresh requests that arrive while one cannot run into a single pending request. Across
 * merged adds, fetchMissing is true if any add asked for it, and countForStall stays true only if
 * every add did. For example, add(false, true) then add(true, false) makes take() return
 * fetchMissing true and countForStall false.
 */
package com.qualetra.zgs.pad;

final class PadDeferredRefreshQueue {
    private boolean pending;
    private boolean fetchMissing;
    private boolean countForStall;

    void add(boolean requestFetchMissing, boolean shouldCountForStall) {
        if (!pending) {
            // The first add sets countForStall outright, because the cleared value false would
            // stay false under the AND.
            countForStall = shouldCountForStall;
        } else {
            countForStall &= shouldCountForStall;
        }
        pending = true;
        fetchMissing |= requestFetchMissing;
    }

    Request take() {
        if (!pending) {
            return null;
        }

        Request request = new Request(fetchMissing, countForStall);
        // take() empties the queue, so each pending request is returned once and later calls get
        // null until the next add.
        clear();
        return request;
    }

    void clear() {
        pending = false;
        fetchMissing = false;
        countForStall = false;
    }

    static final class Request {
        final boolean fetchMissing;
        final boolean countForStall;

        Request(boolean fetchMissing, boolean countForStall) {
            this.fetchMissing = fetchMissing;
            this.countForStall = countForStall;
        }
    }
}
