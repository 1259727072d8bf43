// Stand-in for the Tune SDK's event (com.tune.TuneEvent): it holds the values of one measured event.
package com.tune;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TuneEvent {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public TuneEvent(String eventName) {
        values.put("name", eventName);
    }

    public TuneEvent withLevel(int level) {
        values.put("level", level);
        return this;
    }

    public TuneEvent withRevenue(double revenue) {
        values.put("revenue", revenue);
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        values.put("currency_code", currencyCode);
        return this;
    }

    public TuneEvent withEventItems(List<TuneEventItem> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (TuneEventItem item : items) {
            list.add(item.values);
        }
        values.put("event_items", list);
        return this;
    }

    Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }
}
