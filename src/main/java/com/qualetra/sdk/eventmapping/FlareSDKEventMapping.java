/*
 * Builds a lookup from event names to per-event settings out of a loosely typed configuration map.
 * The constructor filters and converts the entries once. After that, the table is only read,
 * through isMappingEnabled and getEventSettings. An event counts as mapped when its entry survived
 * conversion, even if its settings hold neither a name nor a payload.
 */
package com.qualetra.sdk.eventmapping;

import java.util.HashMap;
import java.util.Map;

public class FlareSDKEventMapping {

    /**
     * Filled only in the constructor; its keys are the event names from the source map.
     */
    private final HashMap<String, FlareSDKEventSettings> eventMappingConfig = new HashMap<>();

    public FlareSDKEventMapping(Map<String, Object> mappingConfig) {
        // A null configuration leaves the table empty, so every lookup reports no mapping.
        if (mappingConfig != null) {
            for (String eventName : mappingConfig.keySet()) {
                try {

                    // We expect the values to be event objects; anything else is skipped
                    if (!(mappingConfig.get(eventName) instanceof Map<?, ?>)) {
                        continue;
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Object> eventObject  = (Map<String, Object>) mappingConfig.get(eventName);

                    // A name that is not a String throws ClassCastException and the whole entry is
                    // dropped; a missing key only gives a null name.
                    String name = (String) eventObject.get("name");

                    // The cast checks only that the value is a Map, not its element types, so
                    // non-String values inside it are not caught here.
                    @SuppressWarnings("unchecked")
                    Map<String, String> payload = (Map<String, String>) eventObject.get("payload");


                    FlareSDKEventSettings eventSettings = new FlareSDKEventSettings(name, payload);

                    eventMappingConfig.put(eventName, eventSettings);

                } catch (ClassCastException ex) {
                    // Entries with unexpected value types are ignored
                }
            }
        }
    }

    public boolean isMappingEnabled(String eventName) {
        return eventMappingConfig.containsKey(eventName);
    }

    public FlareSDKEventSettings getEventSettings(String eventName) {

        // Unmapped names get null rather than empty settings.
        if (isMappingEnabled(eventName)) {
            return eventMappingConfig.get(eventName);
        }

        return null;
    }

    public class FlareSDKEventSettings {
        private final String name;
        private final Map<String, String> payload;

        public FlareSDKEventSettings(String name, Map<String, String> payload) {
            this.name = name;
            // The map is stored as given, so later changes to the configuration's payload map show
            // through getPayload.
            this.payload = payload;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getPayload() {
            return payload;
        }

        /**
         * True for an entry that was present but had neither field, for example an empty object.
         */
        public boolean isEmpty() {
            return name == null && payload == null;
        }

        public boolean hasName() {
            return name != null;
        }

        public boolean hasPayload() {
            return payload != null;
        }
    }

}
