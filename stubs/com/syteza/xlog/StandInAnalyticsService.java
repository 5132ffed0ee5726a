/*
 * Records each call it receives as a list of method name and arguments, keeps the registered app
 * keys, and returns the eventFilter map that the caller filled.
 */
package com.syteza.xlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the analytics service app (package com.syteza.xlog), another program that is not
 * part of this project. It keeps the registered app keys, records each call with its method name
 * and arguments, and serves the event filter that its caller fills.
 */
public class StandInAnalyticsService extends AnalyticsService.Stub {
    public final Set<String> registeredKeys = new HashSet<>();
    public final List<List<Object>> received = new ArrayList<>();
    public final Map<String, Boolean> eventFilter = new HashMap<>();

    private synchronized void record(Object... call) {
        received.add(Arrays.asList(call));
    }

    @Override
    public void register(String appKey) {
        registeredKeys.add(appKey);
        record("register", appKey);
    }

    @Override
    public void unregister(String appKey) {
        registeredKeys.remove(appKey);
        record("unregister", appKey);
    }

    @Override
    public Map<String, Boolean> getEventFilter() {
        return eventFilter;
    }

    @Override
    public void trackEventWithKey(String appKey, String channel, int platform, String sourceTag, int sessionId,
            int visitCount, String category, String action, String label, int value) {
        record("trackEventWithKey", appKey, channel, platform, sourceTag, sessionId, visitCount, category, action,
                label, value);
    }

    @Override
    public void trackEventWithKey(String appKey, String channel, int platform, String sourceTag, int sessionId,
            int visitCount, String category, String action, String label, int value, String key0, String value0,
            String key1, String value1, String key2, String value2, String key3, String value3, String key4,
            String value4) {
        record("trackEventWithKey", appKey, channel, platform, sourceTag, sessionId, visitCount, category, action,
                label, value, key0, value0, key1, value1, key2, value2, key3, value3, key4, value4);
    }

    @Override
    public void trackPause(String appKey, String channel, int platform, String sourceTag, int sessionId,
            int visitCount, String page) {
        record("trackPause", appKey, channel, platform, sourceTag, sessionId, visitCount, page);
    }

    @Override
    public void trackResume(String appKey, String channel, int platform, String sourceTag, int sessionId,
            int visitCount, String page) {
        record("trackResume", appKey, channel, platform, sourceTag, sessionId, visitCount, page);
    }
}
