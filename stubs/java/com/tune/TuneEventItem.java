// Stand-in for the Tune SDK's event item (com.tune.TuneEventItem): one purchased item of an event.
package com.tune;

import java.util.LinkedHashMap;
import java.util.Map;

public class TuneEventItem {
    final Map<String, Object> values = new LinkedHashMap<>();

    public TuneEventItem(String itemName) {
        values.put("item", itemName);
    }

    public TuneEventItem withQuantity(int quantity) {
        values.put("quantity", quantity);
        return this;
    }

    public TuneEventItem withUnitPrice(double unitPrice) {
        values.put("unit_price", unitPrice);
        return this;
    }

    public TuneEventItem withRevenue(double revenue) {
        values.put("revenue", revenue);
        return this;
    }
}
