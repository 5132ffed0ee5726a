/*
 * Walks the tracker through one screen's life. onCreate sets it up, onResume and onPause bracket
 * the time the screen is shown, reportEvents sends two events and onDestroy ends tracking. Every
 * call goes to the same instance that getInstance returns.
 */
package com.syteza.xlog.example;

import android.app.Activity;
import android.os.Bundle;

import com.syteza.xlog.sdk.ExAnalyticsTracker;
import com.syteza.xlog.sdk.ParamMap;

/** An app's screen that reports to the analytics service through the SDK. */
public class ExampleActivity extends Activity {
    private final ExAnalyticsTracker tracker = ExAnalyticsTracker.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is not checked; initialize gives -1 when the context, app key, channel or tag
        // is null, and 0 otherwise.
        tracker.initialize(this, "app-key", "channel", 0, "tag");
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.trackResume(this);
    }

    /** What the user did on this screen: a search, then a purchase. */
    public void reportEvents() {
        tracker.trackEvent("search", "submit", "books", 1);
        ParamMap purchase = new ParamMap();
        // Slots run from 0 to 4. Slots 2 to 4 stay unset and reach the service as empty strings.
        purchase.put(0, "item", "book");
        purchase.put(1, "currency", "EUR");
        tracker.trackEvent("shop", "buy", "checkout", 12, purchase);
    }

    @Override
    protected void onPause() {
        tracker.trackPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        tracker.destroy(this);
        super.onDestroy();
    }
}
