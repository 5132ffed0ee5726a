/*
 * Tests ExAnalyticsTracker against a StandInAnalyticsService reached through a plain Binder.
 * Because that binder has no local interface, every call crosses the Parcel proxy and onTransact.
 * Each test resets the tracker's static instance, binds the binder for the tracker's intent,
 * connects by idling the main looper, and then idles the tracker's work looper before it reads the
 * recorded calls. It also checks the values the tracker stores in SharedPreferences under keys
 * built from the app key.
 */
package com.syteza.xlog.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.syteza.xlog.AnalyticsService;
import com.syteza.xlog.StandInAnalyticsService;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExAnalyticsTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is private mode. The file name must match the tracker's own for the session and visit
     * values to be seen here.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("ExAnalyticsTrackerConfig", 0);
    private final StandInAnalyticsService service = new StandInAnalyticsService();
    // As on a device, the service is in another process: its binder has no local interface.
    private final Binder remote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            // The Stub's transact runs its onTransact, so each call is written to a Parcel and
            // read back on both sides.
            return service.transact(code, data, reply, flags);
        }
    };
    private ExAnalyticsTracker tracker;

    @Before
    public void bindStandIn() throws Exception {
        // The singleton outlives Robolectric's reset between tests, so each test starts a new one.
        field("instance").set(null, null);
        tracker = ExAnalyticsTracker.getInstance();
        // Robolectric hands back remote only for an intent with exactly this action and package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.syteza.xlog.StartService").setPackage("com.syteza.xlog"),
                new ComponentName("com.syteza.xlog", "AnalyticsService"), remote);
    }

    /**
     * Reads private members of the tracker by name, so renaming instance or workHandler makes
     * these tests fail with NoSuchFieldException.
     */
    private static Field field(String name) throws Exception {
        Field field = ExAnalyticsTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Connects; gives the app key's stored session id. */
    private int connect(String appKey) {
        // initialize returns 0 before the connection exists. The idle below runs the connection
        // callback, which sends register.
        assertEquals(0, tracker.initialize(app, appKey, "ch", 0, "tag"));
        shadowOf(Looper.getMainLooper()).idle();
        // Keys join a prefix and the app key, for example "session_idk" and, below, "visita"; a
        // missing key reads as 0.
        return preferences.getInt("session_id" + appKey, 0);
    }

    /** The stand-in's calls, once the work thread has run. */
    private String received() throws Exception {
        // The calls to the service run on the tracker's work looper, so without this idle received
        // would still be empty.
        shadowOf(((Handler) field("workHandler").get(tracker)).getLooper()).idle();
        return service.received.toString();
    }

    @Test
    public void initializeRegistersAndKeepsFirstValuesWhileConnected() throws Exception {
        // Each null among the context, key, channel and tag is refused; the int platform has no
        // such check.
        assertEquals(-1, tracker.initialize(null, "k", "ch", 0, "tag"));
        assertEquals(-1, tracker.initialize(app, null, "ch", 0, "tag"));
        assertEquals(-1, tracker.initialize(app, "k", null, 0, "tag"));
        assertEquals(-1, tracker.initialize(app, "k", "ch", 0, null));
        int session = connect("k");
        // While connected, a second initialize still returns 0 but keeps k, ch, 0 and tag, as the
        // trackResume record shows. The page for app is sent as Application.
        assertEquals(0, tracker.initialize(app, "other", "web", 1, "menu"));
        tracker.trackResume(app);
        assertEquals("[[register, k], [trackResume, k, ch, 0, tag, " + session + ", 1, Application]]", received());
    }

    @Test
    public void visitCountAndSessionIdAreKeptPerAppKey() {
        int session = connect("a");
        tracker.destroy(app);
        // Reconnecting with the same key gives back the stored session id and raises the visit
        // count from 1 to 2. A new key starts at a different session with visit count 1.
        assertEquals(session, connect("a"));
        assertEquals(2, preferences.getInt("visita", 0));
        tracker.destroy(app);
        assertNotEquals(session, connect("b"));
        assertEquals(1, preferences.getInt("visitb", 0));
    }

    @Test
    public void trackEventSendsFieldsUnlessRefusedOrFiltered() throws Exception {
        ParamMap params = new ParamMap();
        assertEquals(-1, tracker.trackEvent("shop", "view", "l", 1));
        // A key of category and action joined by a dash blocks that pair in both overloads, and a
        // bare category such as ads blocks all its actions. Reading the filter is not recorded as
        // a call.
        service.eventFilter.put("shop-buy", true);
        service.eventFilter.put("ads", true);
        int session = connect("k");
        assertEquals(-1, tracker.trackEvent(null, "buy", "l", 1));
        assertEquals(-1, tracker.trackEvent("shop", null, "l", 1, params));
        assertEquals(-1, tracker.trackEvent("shop", "buy", "l", 1));
        assertEquals(-1, tracker.trackEvent("shop", "buy", "l", 1, params));
        assertEquals(-1, tracker.trackEvent("ads", "show", "l", 1));
        // A null label is sent as an empty string, while a null category or action is refused.
        assertEquals(0, tracker.trackEvent("shop", "view", null, 3));
        assertEquals("[[register, k], [trackEventWithKey, k, ch, 0, tag, " + session + ", 1, shop, view, , 3]]", received());
    }

    @Test
    public void trackEventWithParamMapSendsItsFiveSlots() throws Exception {
        ParamMap params = new ParamMap();
        params.put(0, "item", "book");
        params.put(4, "price", "9");
        assertEquals(-1, tracker.trackEvent("shop", "buy", "l", 2, params));
        int session = connect("k");
        assertEquals(0, tracker.trackEvent("shop", "buy", "l", 2, params));
        // The unset slots 1 to 3 go out as empty strings, in key then value order, through the
        // 20-argument overload.
        assertTrue(received().endsWith("[trackEventWithKey, k, ch, 0, tag, " + session
                + ", 1, shop, buy, l, 2, item, book, , , , , , , price, 9]]"));
    }

    @Test
    public void paramMapPutRefusesBadIndexKeyOrValueAndKeepsTheSlot() {
        ParamMap params = new ParamMap();
        assertTrue(params.put(1, "k", "v"));
        assertFalse(params.put(-1, "x", "y"));
        assertFalse(params.put(5, "x", "y"));
        assertFalse(params.put(1, null, "y"));
        assertFalse(params.put(1, "", "y"));
        assertFalse(params.put(1, "x", null));
        assertFalse(params.put(1, "x", ""));
        // Each refused put returns false and leaves slot 1 as it was.
        assertEquals("k=v", params.getKey(1) + "=" + params.getValue(1));
    }

    @Test
    public void resumeAndPauseSendThePageName() throws Exception {
        assertEquals(-1, tracker.trackResume(app));
        assertEquals(-1, tracker.trackPause(app));
        int session = connect("k");
        assertEquals(-1, tracker.trackResume(null));
        assertEquals(-1, tracker.trackPause(null));
        assertEquals(0, tracker.trackPause(app));
        assertTrue(received().endsWith("[trackPause, k, ch, 0, tag, " + session + ", 1, Application]]"));
    }

    @Test
    public void destroyUnregistersUnbindsAndStopsTracking() throws Exception {
        // destroy before any connection sends nothing. After a connected destroy, unregister is
        // sent, the connection is unbound and events are refused again.
        tracker.destroy(app);
        connect("k");
        tracker.destroy(app);
        assertEquals("[[register, k], [unregister, k]]", received());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertEquals(-1, tracker.trackEvent("shop", "buy", "l", 1));
    }

    @Test
    public void binderFromAnotherProcessGivesAProxyThatReachesTheStub() throws Exception {
        // Because remote has no local interface, this is a reflection proxy; the filter map comes
        // back through the Parcel equal to the original.
        AnalyticsService proxy = AnalyticsService.Stub.asInterface(remote);
        service.eventFilter.put("ads", true);
        assertEquals(service.eventFilter, proxy.getEventFilter());
        proxy.trackResume("k", "ch", 1, "tag", 7, 2, "Main");
        assertEquals("[[trackResume, k, ch, 1, tag, 7, 2, Main]]", service.received.toString());
    }
}
