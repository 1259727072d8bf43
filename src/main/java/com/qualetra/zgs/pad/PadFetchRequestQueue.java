/*
 * Collects asset pack names for a later fetch. It drops duplicates and keeps the order of first
 * request. takeAll returns a list snapshot and empties the set, so adding [a, b] and then [b, c]
 * yields [a, b, c].
 */
package com.qualetra.zgs.pad;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PadFetchRequestQueue {
    private final Set<String> packNames = new LinkedHashSet<>();

    void addAll(List<String> requestedPackNames) {
        packNames.addAll(requestedPackNames);
    }

    List<String> takeAll() {
        ArrayList<String> fetchPackNames = new ArrayList<>(packNames);
        packNames.clear();
        return fetchPackNames;
    }

    boolean isEmpty() {
        return packNames.isEmpty();
    }

    void clear() {
        packNames.clear();
    }
}
