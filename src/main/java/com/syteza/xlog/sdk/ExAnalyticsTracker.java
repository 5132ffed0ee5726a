/*
 * Singleton that forwards analytics events to a separate analytics service over Binder IPC.
 * initialize() stores the app identifiers, keeps a per-appKey session id and visit count in
 * SharedPreferences, binds the service and starts a worker thread. The service proxy is only set
 * later, in onServiceConnected, which also registers the appKey and fetches the event filter.
 * Until then every track method returns -1. After that, each call is queued on the worker thread,
 * so the caller never waits on the remote call.
 */
package com.syteza.xlog.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.syteza.xlog.AnalyticsService;
import com.syteza.xlog.log.Logger;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ExAnalyticsTracker {
    private static final String TAG = "ExAnalyticsTracker";
    private static final String PREF_NAME = "ExAnalyticsTrackerConfig";
    private static final int PLATFORM = 0;

	private Context appContext = null;
	private AnalyticsService analyticsService = null;

	/**
	 * Both values are loaded and saved per appKey in start() and are sent with every event.
	 */
	private int visitCount = 0;
	private int sessionId = 0;
	private String appKey = "";
	private String channel = "";
	private String sourceTag = "";
	private int platform = PLATFORM;

	private static ExAnalyticsTracker instance = null;
    /**
     * Null until the service connects, so no event is blocked. It is set to an empty map if
     * fetching the filter fails.
     */
    private Map<String, Boolean> eventFilter = null;

    // An event is blocked if the service filters either "category-action" or the whole category
    private boolean isEventBlocked(String category, String action) {
        // For example, category "video" and action "play" are blocked if the map holds
        // "video-play" or "video".
        if (eventFilter == null){
            return false;
        }
        return eventFilter.containsKey(category + "-" + action) || eventFilter.containsKey(category);
    }

	/**
	 * Runs every queued IPC call in order, off the caller's thread.
	 */
	private final HandlerThread workThread = new HandlerThread("Business0Handler");
	private Handler workHandler;

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static ExAnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new ExAnalyticsTracker();
		}
		return instance;
	}

	public int initialize(Context context, String appKey, String channel,
			int platform, String sourceTag){
		return start(context, appKey, channel, platform, sourceTag);
	}
	
	private int start(Context context, String appKey, String channel,
			int platform, String sourceTag) {
		// Returns -1 without storing anything if any object argument is null.
		if (context == null ||
			appKey == null ||
			channel == null ||
			sourceTag == null) {
			return -1;
		}
		
		// Once connected, further calls return 0 and change nothing.
		if (null != analyticsService){
			return 0;
		}

		this.appContext = context;
		this.appKey = appKey;
		this.channel = channel;
		this.sourceTag = sourceTag;
		this.platform = platform;
	
		Logger.logDebug(TAG, "initialize SDK Verion 1.0.0.0091"); 

		// Keys carry the appKey as a suffix, so appKey "abc" uses "visitabc" and "session_idabc".
		SharedPreferences preferences = this.appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		this.visitCount = preferences.getInt("visit" + appKey, 0);
		this.sessionId = preferences.getInt("session_id" + appKey, 0);
		// A stored 0 means no session yet, so a new random id is made and the visit count starts
		// over.
		if (this.sessionId == 0) {
			SecureRandom randomValue = new SecureRandom();
			// Masking clears the sign bit, so the id is non-negative: -5 becomes 2147483643.
			this.sessionId = randomValue.nextInt() & 0x7FFFFFFF;
			preferences.edit().putInt("session_id" + appKey, this.sessionId)
					.commit();
			this.visitCount = 0;
		}
		// Each start counts one visit, so the first start in a new session saves 1.
		this.visitCount = this.visitCount + 1;
		preferences.edit().putInt("visit" + appKey, this.visitCount).commit();
	
		// Setting the package makes the intent explicit. BIND_AUTO_CREATE creates the service if
		// it is not running. The connection arrives later through serviceConnection.
		Intent it = new Intent("com.syteza.xlog.StartService");
		it.setPackage("com.syteza.xlog");
		appContext.bindService(it, this.serviceConnection,
				Context.BIND_AUTO_CREATE);
	
		// The thread is started only once, and the handler runs on its looper.
		if (null == workHandler) {
			workThread.start();
			workHandler = new Handler(workThread.getLooper());
		}
	
		return 0;
	}
	
	/**
	 * Unregisters the appKey and then unbinds. Each step catches and prints its own exception, so
	 * a failed unregister does not prevent the unbind.
	 */
	public void destroy(Context context) {
		if (context == null) {
			return;
		}
		Logger.logDebug(TAG, "destroy");
		
		try {
			this.analyticsService.unregister(this.appKey);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.analyticsService = null;
	
	    try {
			context.unbindService(serviceConnection);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns -1 if not connected, if category or action is null, or if the event is filtered.
	 * Otherwise it queues the call and returns 0. The remote result is never reported back. A null
	 * label is sent as "".
	 */
	public int trackEvent(String category, String action, String label,
			int value) {
		if ((null == this.serviceConnection) ||
			(null == this.analyticsService) ||
			(null == category) ||
			(null == action) ||
			isEventBlocked(category, action)) {
			return -1;
		}
	
		workHandler.post(new Runnable() {
	
					public void run() {
						try {
                            // Measures how long the IPC call takes and logs it at info level.
                            long startTime = System.currentTimeMillis();
							ExAnalyticsTracker.this.analyticsService.trackEventWithKey(
									ExAnalyticsTracker.this.appKey,
									ExAnalyticsTracker.this.channel,
									ExAnalyticsTracker.this.platform,
									ExAnalyticsTracker.this.sourceTag,
									ExAnalyticsTracker.this.sessionId,
									ExAnalyticsTracker.this.visitCount,
									category,
									action,
									((null != label) ? label : ""),
									value);
                            Logger.logInfo(TAG, "analyticsService.trackEventWithKey time " + (System.currentTimeMillis() - startTime));

						} catch (RemoteException re) {
							re.printStackTrace();

						} catch (Exception ex) {
							ex.printStackTrace();

						}
					}
	
				});
		return 0;
	}

	/**
	 * Same checks as the other trackEvent, plus a non-null paramMap. The map's five slots are
	 * always sent, and unused slots go as "".
	 */
	public int trackEvent(String category, String action, String label,
			int value, ParamMap paramMap) {
		
		if ((null == this.serviceConnection) ||
			(null == this.analyticsService) ||
			(null == category) ||
			(null == action) ||
			(null == paramMap) ||
            isEventBlocked(category, action)) {
			return -1;
		}
		
		workHandler.post(new Runnable() {
	
					public void run() {
						try {
							ExAnalyticsTracker.this.analyticsService.trackEventWithKey(
									ExAnalyticsTracker.this.appKey,
									ExAnalyticsTracker.this.channel,
									ExAnalyticsTracker.this.platform,
									ExAnalyticsTracker.this.sourceTag,
									ExAnalyticsTracker.this.sessionId,
									ExAnalyticsTracker.this.visitCount,
									category,
									action,
									((null != label) ? label : ""),
									value,
									paramMap.getKey(0),
									paramMap.getValue(0),
									paramMap.getKey(1),
									paramMap.getValue(1),
									paramMap.getKey(2),
									paramMap.getValue(2),
									paramMap.getKey(3),
									paramMap.getValue(3),
									paramMap.getKey(4),
									paramMap.getValue(4));
						} catch (RemoteException re) {
							re.printStackTrace();
	
						} catch (Exception ex) {
							ex.printStackTrace();
	
						}
					}
	
				});
		return 0;
	}	
	
	/**
	 * Sends the simple class name of the context as the screen name, for example "MainActivity",
	 * along with the session data.
	 */
	public int trackPause(Context context) {
		if ((null == serviceConnection) ||
			(null == analyticsService) ||
			context == null) {
			return -1;
		}
		
	
		workHandler.post(new Runnable() {
	
					public void run() {
						try {
							analyticsService.trackPause(appKey,
									channel,
									platform,
									sourceTag,
									sessionId, 
									visitCount, 
									context
											.getClass()
											.getSimpleName());
							

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
	
				});
		
		return 0;
	}

	/**
	 * Mirrors trackPause, but calls trackResume on the service.
	 */
	public int trackResume(Context context) {
		if ((null == serviceConnection) ||
			(null == this.analyticsService) ||
			(null == context)) {
			return -1;
		}
	
		workHandler.post(new Runnable() {
	
					public void run() {
						try {
							analyticsService.trackResume(appKey,
									channel,
									platform, 
									sourceTag,
									sessionId, 
									visitCount, 
									context
											.getClass()
											.getSimpleName());

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
	
				});
		
		return 0;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			Logger.logDebug(TAG, "###onServiceConnected--");
			// asInterface yields null for a null binder, and in that case nothing is registered.
			ExAnalyticsTracker.this.analyticsService = AnalyticsService.Stub
					.asInterface(binder);
			if (ExAnalyticsTracker.this.analyticsService == null ||
					ExAnalyticsTracker.this.serviceConnection == null) {
				return;
			}
			try {
				ExAnalyticsTracker.this.analyticsService
						.register(ExAnalyticsTracker.this.appKey);
                // The filter is fetched after register, and any later track call uses it.
                eventFilter = ExAnalyticsTracker.this.analyticsService.getEventFilter();
            } catch (RemoteException e) {
				e.printStackTrace();
				// On failure an empty map is used, so no event is blocked.
				eventFilter = new HashMap<>();
			}

		}

		public void onServiceDisconnected(ComponentName name) {
			Logger.logDebug(TAG, "###onServiceDisconnected--");
			// Clearing the proxy makes every track call return -1 until the service connects
			// again.
			ExAnalyticsTracker.this.analyticsService = null;
		}

	};
}
