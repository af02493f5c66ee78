/*
 * Lets an Activity drive the Scanner service and hear its events. Config setters queue
 * ACTION_SAVE_CONFIG broadcasts, and a retry loop on a shared background HandlerThread sends them
 * once the service is running, followed by ACTION_INITIALIZE_SCANNER. A receiver registered by
 * start and removed by stop passes events to the Callback only when their token extra matches this
 * manager's token. Every outgoing broadcast is limited to the app's own package and carries that
 * token.
 */
package com.briletro.ebn;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Manager {
	public static final String EVENT_BEACON_DETECTED = "com.briletro.ebn.EVENT_BEACON_DETECTED";    
	public static final String EVENT_REGION_ENTERED = "com.briletro.ebn.EVENT_REGION_ENTERED";    
	public static final String EVENT_REGION_EXITED = "com.briletro.ebn.EVENT_REGION_EXITED";  	

	/**
	 * Public copies of Scanner's error codes, read when the class loads, so callers can compare
	 * the codes passed to Callback.onError without touching Scanner.
	 */
	public static int ERROR_API = Scanner.ERROR_API.code;	
	public static int ERROR_APP_REACH_DAILY_LIMIT = Scanner.ERROR_APP_REACH_DAILY_LIMIT.code;		
	public static int ERROR_BEACON_NOT_SUBSCRIBED = Scanner.ERROR_BEACON_NOT_SUBSCRIBED.code;
	public static int ERROR_BEACON_REACH_DAILY_LIMIT = Scanner.ERROR_BEACON_REACH_DAILY_LIMIT.code;
	public static int ERROR_BLUETOOTH_DISABLED = Scanner.ERROR_BLUETOOTH_DISABLED.code;
	public static int ERROR_BLUETOOTH_UNAVAILABLE = Scanner.ERROR_BLUETOOTH_UNAVAILABLE.code;
	public static int ERROR_NOT_IN_PROXIMITY = Scanner.ERROR_NOT_IN_PROXIMITY.code;
	public static int ERROR_REGION_MONITORED_ENABLED = Scanner.ERROR_REGION_MONITORED_ENABLED.code;	
	public static int ERROR_REGION_MONITORED_DISABLED = Scanner.ERROR_REGION_MONITORED_DISABLED.code;	
	public static int ERROR_USES_PERMISSION = Scanner.ERROR_USES_PERMISSION.code;
	public static int ERROR_USES_FEATURE = Scanner.ERROR_USES_FEATURE.code;
	public static int ERROR_UNKNOWN = Scanner.ERROR_UNKNOWN.code;	
	public static int ERROR_VERSION_NOT_SUPPORTED = Scanner.ERROR_VERSION_NOT_SUPPORTED.code;
	
	public static final String ACTION_ON_BEACON_DETECTED = "com.briletro.ebn.ACTION_ON_BEACON_DETECTED";
	public static final String ACTION_ON_ERROR = "com.briletro.ebn.ACTION_ON_ERROR";
	public static final String ACTION_ON_REGION_ENTERED = "com.briletro.ebn.ACTION_ON_REGION_ENTERED";
	public static final String ACTION_ON_REGION_EXITED = "com.briletro.ebn.ACTION_ON_REGION_EXITED";

	/**
	 * Actions sent toward the service; each carries the token extra.
	 */
	protected static final String ACTION_INITIALIZE_SCANNER = "com.briletro.ebn.ACTION_INITIALIZE_SCANNER";
	protected static final String ACTION_SAVE_CONFIG = "com.briletro.ebn.ACTION_SAVE_CONFIG";
	
	private Activity activity;
	private Callback callback;
	private BroadcastReceiver receiver;
	private IntentFilter filter;
	private boolean receiverRegistered;
	/**
	 * Static, so it reflects the last start or stop of any Manager instance; it is true until a
	 * receiver is registered.
	 */
	private static boolean background = true;
	private String token;
	
	/**
	 * Entries are copied as strings into one JSON object and queued under the key engagement; a
	 * put that throws is skipped.
	 */
	public void setEngagement(Map<String, String> data) {				
		JSONObject engagement = new JSONObject();
		
		for (Map.Entry<String, String> entry : data.entrySet()) {
			try {
				engagement.put(entry.getKey(), entry.getValue());
			} catch (Exception ignore) {}
		}
		
		this.setConfig("engagement", engagement.toString());
	}											
	
	/**
	 * Config broadcasts waiting for the service, guarded by this instance's monitor because
	 * setConfig and the retry runnable use it on different threads.
	 */
	private List<Intent> intents = new ArrayList<Intent>(); 	 	
	private Handler handler;
	/**
	 * Shared by all instances and started once, so every Manager's retry loop runs on one
	 * background looper.
	 */
	private static HandlerThread thread;
	/**
	 * True while a retry chain is pending, so further setConfig or start calls only add to the
	 * queue instead of starting a second chain.
	 */
	private boolean saving;
		
	/**
	 * Needs the activity set by the constructor; values are stored as text, so setDebugMode(true)
	 * queues key debugMode with value true.
	 */
	private synchronized void setConfig(String key, String value) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVE_CONFIG);
		intent.setPackage(this.activity.getPackageName());
		intent.putExtra("token", this.token);
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		this.intents.add(intent);
		
		if (this.saving == false) {			
			this.saveConfig();
		}
	}
	
	private void saveConfig() {
		this.saving = true;
		
		// Retry every 500 ms until the scanner service is up, then deliver the queued config
		this.handler.postDelayed(new Runnable() {
			public void run() {
				synchronized (Manager.this) {
					// Queued intents go out in insertion order, then one initialize broadcast;
					// when start was called with nothing queued, only the initialize broadcast is
					// sent.
					if (Manager.this.isServiceRunning()) {							
						for (Intent intent : Manager.this.intents) {
							Manager.this.activity.sendBroadcast(intent);
						}
						
						Manager.this.intents.clear();
						
						Intent intent = new Intent();
						intent.setAction(Manager.ACTION_INITIALIZE_SCANNER);
						intent.setPackage(Manager.this.activity.getPackageName());
						intent.putExtra("token", Manager.this.token);
						Manager.this.activity.sendBroadcast(intent);
						
						Manager.this.saving = false;
					} else {
						// While the service is not listed, another check is scheduled 500 ms
						// later; the chain has no limit and ends only when the service appears.
						Manager.this.saveConfig();
					}
				}
			}
		}, 500);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}	
	
	public void setDebugMode(boolean yes) {
		// Changes the process-wide API flag at once, while the service gets the setting only
		// through the queue.
		API.DEBUG = yes;
		this.setConfig("debugMode", yes + "");
	}		
	
	public void setRunAsService(boolean yes) {
		this.setConfig("runAsService", yes + "");
	}	
	
	/**
	 * Passing false queues nothing, so it leaves any url already queued in place; the same holds
	 * for setSandbox and setDemo.
	 */
	public void setStaging(boolean yes) {
		if (yes) {
			this.setConfig("url", "https://apis.briletro.com");
		}
	}
	
	public void setSandbox(boolean yes) {
		if (yes) {
			this.setConfig("url", "https://apix.briletro.com");
		}
	}
	
	public void setDemo(boolean yes) {
		if (yes) {
			this.setConfig("url", "https://demoapi.briletro.com");
		}
	}

	public Manager(Activity activity, String token) {				
		if (API.DEBUG || API.SYS_DEBUG) {
			Log.d(Manager.class.getName(), "Initializing manager");
		}
		
		if (thread == null) {
			thread = new HandlerThread(Scanner.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
		}
		this.handler = new Handler(thread.getLooper());
		
		this.activity = activity;
		this.token = token;

		this.filter = new IntentFilter();		
		this.filter.addAction(ACTION_ON_BEACON_DETECTED); 
		this.filter.addAction(ACTION_ON_ERROR);
		this.filter.addAction(ACTION_ON_REGION_ENTERED);
		this.filter.addAction(ACTION_ON_REGION_EXITED);
				 
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {				
				// Events are dropped while no callback is set or when the token extra differs.
				if (Manager.this.callback != null && token != null) {
					if (token.equals(intent.getStringExtra("token"))) {
						if (ACTION_ON_BEACON_DETECTED.equals(intent.getAction())) {
							Manager.this.callback.onBeaconDetected(
								Manager.EVENT_BEACON_DETECTED, 
								intent.getStringExtra("serial"),
								intent.getStringExtra("proximity"),
								null
							);
						} else if (ACTION_ON_ERROR.equals(intent.getAction())) {
							Manager.this.callback.onError(
								intent.getIntExtra("code", 0),
								intent.getStringExtra("message")
							);
						} else if (ACTION_ON_REGION_ENTERED.equals(intent.getAction())) {
							Manager.this.callback.onBeaconDetected(
								Manager.EVENT_REGION_ENTERED, 
								intent.getStringExtra("serial"),
								intent.getStringExtra("proximity"),
								null
							);
						} else if (ACTION_ON_REGION_EXITED.equals(intent.getAction())) {
							// Only region exit passes a duration, the long extra value with a
							// default of 0; the other events pass null.
							Manager.this.callback.onBeaconDetected(
								Manager.EVENT_REGION_EXITED, 
								intent.getStringExtra("serial"),
								intent.getStringExtra("proximity"),
								intent.getLongExtra("value", 0)
							);
						}
					}
				}	
			}
		};
	}		
	
	/**
	 * Repeated calls start the service only if it is not listed, register the receiver only once,
	 * and start a delivery chain only if none is pending.
	 */
	public synchronized void start() {						
		if (!this.isServiceRunning()) {
			if (API.DEBUG || API.SYS_DEBUG) {
				Log.d(Manager.class.getName(), "Scanner service is not running, run it now");
			}
			
			Intent intent = new Intent(this.activity, Scanner.class);
			this.activity.startService(intent);
		}

		if (API.DEBUG || API.SYS_DEBUG) {
			Log.d(Manager.class.getName(), "Registering broadcast receiver");
		}
		
		if (this.receiverRegistered == false) {			
			this.activity.registerReceiver(this.receiver, this.filter);
			this.receiverRegistered = true;
			background = false;
		}				
		
		if (this.saving == false) {
			this.saveConfig();
		}
	}
	
	/**
	 * Looks for Scanner by class name among the running services that ActivityManager reports.
	 */
	private boolean isServiceRunning() {
		if (API.DEBUG || API.SYS_DEBUG) {
			Log.d(Manager.class.getName(), "Checking scanner service is running?");
		}		
		
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (Scanner.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}	
	
	/**
	 * Stops the service unless Scanner.isRunAsService(activity) returns true, then unregisters the
	 * receiver if start registered it; queued config is left untouched.
	 */
	public void stop() {
		if (API.DEBUG || API.SYS_DEBUG) {
			Log.d(Manager.class.getName(), "Unregistering broadcast receiver");
		}
		
		if (!Scanner.isRunAsService(activity)) {
			ActivityManager manager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {			
		        if (Scanner.class.getName().equals(service.service.getClassName())) {
		        	if (API.DEBUG || API.SYS_DEBUG) {
		    			Log.d(Manager.class.getName(), "Stopping scanner service");
		    		}
		            		            
		            Intent intent = new Intent(this.activity, Scanner.class);		            
		            activity.stopService(intent);
		        }
		    }
		}
		
		// The flag keeps a second stop from calling unregisterReceiver on a receiver that is no
		// longer registered, which would throw.
		if (this.receiverRegistered == true) {		
			activity.unregisterReceiver(this.receiver);
			this.receiverRegistered = false;
			background = true;
		}		
	}
	
	public static boolean isOnBackground() {
		return background;
	}
}
