/*
 * Stand-in for Google Analytics' HitBuilders: builders of the parameter maps a Tracker sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder {

        final Map<String, String> mParams = new HashMap<String, String>();

        HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {

        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    /**
     * Unlike Google Analytics' EventBuilder, this stub has no setValue and no constructor taking
     * category and action.
     */
    public static class EventBuilder extends HitBuilder {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }
    }
}
