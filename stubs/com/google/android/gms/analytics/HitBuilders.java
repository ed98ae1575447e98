// Stand-in for the analytics hit builders: each builds its hit as a Map<String, String> of its
// fields, for Tracker.send to log.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mHit = new LinkedHashMap<>();

        public EventBuilder() {
            // Keys are plain names such as hitType and category here, unlike the library's
            // builders, which use parameter keys such as &t and &ec.
            mHit.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("action", action);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mHit);
        }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("hitType", "screenview");
            return hit;
        }
    }

    public static class ExceptionBuilder {
        private final Map<String, String> mHit = new LinkedHashMap<>();

        public ExceptionBuilder() {
            mHit.put("hitType", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            mHit.put("description", description);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mHit);
        }
    }
}
