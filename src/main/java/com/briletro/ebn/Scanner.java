/*
 * Runs as an Android service that, once an initialize broadcast arrives, checks the device,
 * fetches the app's beacons and AES key from the API, stores the beacons in the local database and
 * starts a Bluetooth LE scan. Each advertisement is moved onto the handler's thread and parsed
 * into a UUID/major/minor key and a proximity. It is then tracked as a Visit in a map and may
 * trigger a /detect request, whose success is logged as activity and broadcast. A runnable that
 * repeats every second ends visits not seen for ten seconds. Every outcome leaves as a broadcast
 * limited to this package and carrying the saved token.
 */
package com.briletro.ebn;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scans for the app's beacons and reports detections, region events and
 * errors to the Manager, or as EVENT_* broadcasts while it is on background.
 */
public class Scanner extends Service {
	/**
	 * Pairs a numeric code with its message; sendError broadcasts both as the code and message
	 * extras, and errors sent by the server use the same two extras with the server's own code.
	 */
	static class Status {
		final int code;
		final String message;

		Status(int code, String message) {
			this.code = code;
			this.message = message;
		}
	}

	static final Status ERROR_API = new Status(1, "No answer from the API server");
	static final Status ERROR_APP_REACH_DAILY_LIMIT = new Status(2, "App reached its daily limit");
	static final Status ERROR_BEACON_NOT_SUBSCRIBED = new Status(3, "Beacon not subscribed");
	static final Status ERROR_BEACON_REACH_DAILY_LIMIT = new Status(4, "Beacon reached its daily limit");
	static final Status ERROR_BLUETOOTH_DISABLED = new Status(5, "Bluetooth disabled");
	static final Status ERROR_BLUETOOTH_UNAVAILABLE = new Status(6, "Bluetooth unavailable");
	static final Status ERROR_NOT_IN_PROXIMITY = new Status(7, "Not in proximity");
	static final Status ERROR_REGION_MONITORED_ENABLED = new Status(8, "Region monitored enabled");
	static final Status ERROR_REGION_MONITORED_DISABLED = new Status(9, "Region monitored disabled");
	static final Status ERROR_USES_PERMISSION = new Status(10, "Needs BLUETOOTH and BLUETOOTH_ADMIN");
	static final Status ERROR_USES_FEATURE = new Status(11, "Needs Bluetooth LE");
	static final Status ERROR_UNKNOWN = new Status(12, "Unknown error");
	static final Status ERROR_VERSION_NOT_SUPPORTED = new Status(13, "Needs Android 4.3");

	/**
	 * Ordered nearest first, so a larger index means farther; attempt compares indexes, and a name
	 * not in the list gives -1.
	 */
	private static final List<String> PROXIMITIES = Arrays.asList("immediate", "near", "far");

	private SharedPreferences config;
	private Database database;
	private BluetoothAdapter adapter;
	private Handler handler;
	private boolean scanning;
	/**
	 * Keyed by the UUID/major/minor string built in onAdvertisement; entries are added and removed
	 * only by runnables posted to handler, so this plain HashMap is changed on one thread.
	 */
	private Map<String, Visit> visits = new HashMap<String, Visit>();

	/**
	 * One run of sightings of a beacon: entered and seen are elapsedRealtime milliseconds,
	 * proximity is the latest reading, beacon is the stored row or null for an unsubscribed key,
	 * and detected stops further /detect attempts until the visit ends.
	 */
	private class Visit {
		ContentValues beacon;
		String proximity;
		long entered;
		long seen;
		boolean detected;
	}

	/**
	 * The flag is stored as a string; a missing value gives parseBoolean(null), which is false.
	 */
	static boolean isRunAsService(Context context) {
		return Boolean.parseBoolean(config(context).getString("runAsService", null));
	}

	/**
	 * The preference file is opened by this class name, so Host, which writes the url into the
	 * same name, and this service share one set of values.
	 */
	private static SharedPreferences config(Context context) {
		return context.getSharedPreferences(Scanner.class.getName(), Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.config = config(this);
		this.database = new Database(this);
		Database.sync(this);
		// Bound to the looper of the thread running onCreate, so scan results and the exits loop
		// all run there.
		this.handler = new Handler();

		IntentFilter filter = new IntentFilter(Manager.ACTION_SAVE_CONFIG);
		filter.addAction(Manager.ACTION_INITIALIZE_SCANNER);
		this.registerReceiver(this.receiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Stops the exits loop and any queued scan results first, so none of them runs against the
		// database closed below.
		this.handler.removeCallbacksAndMessages(null);
		this.unregisterReceiver(this.receiver);

		if (this.scanning) {
			this.adapter.stopLeScan(this.scanCallback);
		}

		// Sent on every destroy, even when initialize never succeeded.
		this.sendError(ERROR_REGION_MONITORED_DISABLED);
		this.database.close();
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String key = intent.getStringExtra("key");
			String value = intent.getStringExtra("value");
			// Every broadcast of either action overwrites the stored token, with null if the
			// intent carries none.
			SharedPreferences.Editor editor = config.edit().putString("token", intent.getStringExtra("token"));

			if (Manager.ACTION_SAVE_CONFIG.equals(intent.getAction())) {
				editor.putString(key, value);

				if ("debugMode".equals(key)) {
					API.DEBUG = Boolean.parseBoolean(value);
				}
			}

			// commit writes synchronously, so initialize below and its post already read the new
			// token and settings.
			editor.commit();

			try {
				if (Manager.ACTION_INITIALIZE_SCANNER.equals(intent.getAction())) {
					initialize();
				}
			} catch (Exception e) {
				sendError(ERROR_UNKNOWN);
			}
		}
	};

	/**
	 * Checks run in a fixed order and only the first failure is broadcast; nothing is scanned
	 * until the /beacons answer arrives. A second call fetches the beacons and key again and sends
	 * ENABLED again, but the scanning flag keeps one scan and one exits loop.
	 */
	private void initialize() throws Exception {
		if (Build.VERSION.SDK_INT < 18) {
			this.sendError(ERROR_VERSION_NOT_SUPPORTED);
		} else if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			this.sendError(ERROR_USES_FEATURE);
		} else if (this.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED
				|| this.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
			this.sendError(ERROR_USES_PERMISSION);
		} else if ((this.adapter = BluetoothAdapter.getDefaultAdapter()) == null) {
			this.sendError(ERROR_BLUETOOTH_UNAVAILABLE);
		} else if (!this.adapter.isEnabled()) {
			this.sendError(ERROR_BLUETOOTH_DISABLED);
		} else {
			this.post("/beacons", new JSONObject(), new Answer() {
				void onAnswer(JSONObject response) throws Exception {
					Security.getInstance().setKey(response.getString("key"));
					saveBeacons(response.getJSONArray("beacons"));

					if (!scanning) {
						scanning = adapter.startLeScan(scanCallback);
						// The first exits check runs one second after the scan starts and then
						// reschedules itself.
						handler.postDelayed(exits, 1000);
					}

					sendError(ERROR_REGION_MONITORED_ENABLED);
				}
			});
		}
	}

	/**
	 * Replaces the whole table: every row is deleted, then each JSON object becomes one row whose
	 * columns are its keys prefixed with beacon_, all stored as strings, so a major of 1 is stored
	 * as "1". An empty array leaves the table empty, and every sighting then counts as not
	 * subscribed.
	 */
	private void saveBeacons(JSONArray beacons) throws Exception {
		SQLiteDatabase db = this.database.getWritableDatabase();
		db.delete(Database.TABLE_BEACON[0], null, null);

		for (int i = 0; i < beacons.length(); i++) {
			JSONObject beacon = beacons.getJSONObject(i);
			ContentValues values = new ContentValues();

			for (Iterator<String> keys = beacon.keys(); keys.hasNext();) {
				String key = keys.next();
				values.put("beacon_" + key, beacon.getString(key));
			}

			db.insert(Database.TABLE_BEACON[0], null, values);
		}
	}

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(BluetoothDevice device, final int rssi, final byte[] record) {
			// The radio may call back on any thread; posting moves parsing and the visits map onto
			// handler's thread, and an exception there becomes ERROR_UNKNOWN instead of escaping
			// the callback.
			handler.post(new Runnable() {
				public void run() {
					try {
						onAdvertisement(rssi, record);
					} catch (Exception e) {
						sendError(ERROR_UNKNOWN);
					}
				}
			});
		}
	};

	/**
	 * The loop bound needs the four prefix bytes plus 21 more after i, so a record shorter than 25
	 * bytes yields nothing. Major and minor are read unsigned, and the UUID text is
	 * UUID.toString's lowercase form, giving keys such as <uuid>/1/2.
	 */
	private void onAdvertisement(int rssi, byte[] record) throws Exception {
		// iBeacon: 4C 00 02 15, 16 bytes UUID, 2 major, 2 minor, 1 signed measured power
		for (int i = 0; i + 25 <= record.length; i++) {
			if (record[i] == 0x4C && record[i + 1] == 0x00 && record[i + 2] == 0x02 && record[i + 3] == 0x15) {
				ByteBuffer buffer = ByteBuffer.wrap(record, i + 4, 21);
				String key = new UUID(buffer.getLong(), buffer.getLong()) + "/"
						+ (buffer.getShort() & 0xFFFF) + "/" + (buffer.getShort() & 0xFFFF);
				// Distance is 10^((measured power - rssi)/20); with -59 measured, rssi -65 gives
				// 10^0.3 ≈ 2.0 (near), -50 gives 10^-0.45 ≈ 0.35 (immediate) and -80 gives 10^1.05
				// ≈ 11.2 (far).
				double distance = Math.pow(10, (buffer.get() - rssi) / 20.0);
				this.onBeacon(key, distance < 0.5 ? "immediate" : distance < 4 ? "near" : "far");
				// Only the first matching prefix in a record is handled.
				return;
			}
		}
	}

	/**
	 * A new key starts a Visit and, if subscribed, sends REGION_ENTERED before any detection. An
	 * attempt is made only when the visit is new or the proximity differs from the last reading,
	 * and only while nothing is detected yet. Repeated readings at one distance therefore send one
	 * request, and a refused attempt is retried only after the proximity changes.
	 */
	private void onBeacon(String key, String proximity) throws Exception {
		Visit visit = this.visits.get(key);
		boolean changed = visit == null || !proximity.equals(visit.proximity);

		if (visit == null) {
			visit = new Visit();
			visit.entered = SystemClock.elapsedRealtime();
			// Unsubscribed keys are still tracked, with a null beacon, so they are not looked up
			// again until the visit ends, and their exit sends nothing.
			visit.beacon = this.findBeacon(key.split("/"));
			this.visits.put(key, visit);

			if (visit.beacon != null) {
				this.send(Manager.ACTION_ON_REGION_ENTERED, Manager.EVENT_REGION_ENTERED, visit.beacon, proximity, null);
			}
		}

		visit.seen = SystemClock.elapsedRealtime();
		visit.proximity = proximity;

		if (changed && !visit.detected) {
			this.attempt(visit, proximity);
		}
	}

	/**
	 * The three key parts bind to uuid, major and minor in that order, and the uuid matches
	 * regardless of case; the first matching row is returned, or null.
	 */
	private ContentValues findBeacon(String[] key) {
		Cursor cursor = this.database.getReadableDatabase().query(Database.TABLE_BEACON[0], null,
				"beacon_uuid = ? COLLATE NOCASE AND beacon_major = ? AND beacon_minor = ?", key, null, null, null);

		try {
			if (!cursor.moveToFirst()) {
				return null;
			}

			ContentValues beacon = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, beacon);
			return beacon;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Removes visits unseen for 10000 ms or more and reports seen minus entered as the value:
	 * sightings at 0, 1000 and 2000 ms give 2000, sent at the first check at or after 12000 ms.
	 */
	private Runnable exits = new Runnable() {
		public void run() {
			long now = SystemClock.elapsedRealtime();

			for (Iterator<Visit> i = visits.values().iterator(); i.hasNext();) {
				Visit visit = i.next();

				if (now - visit.seen >= 10000) {
					i.remove();

					if (visit.beacon != null) {
						send(Manager.ACTION_ON_REGION_EXITED, Manager.EVENT_REGION_EXITED,
								visit.beacon, visit.proximity, visit.seen - visit.entered);
					}
				}
			}

			// Reschedules itself until onDestroy clears the handler.
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Local checks come first, so a refused sighting costs no request. No stored row gives
	 * NOT_SUBSCRIBED. A reading farther than beacon_proximity, such as near against immediate (1 >
	 * 0), gives NOT_IN_PROXIMITY. With a positive beacon_daily_limit, that many detected rows for
	 * the token whose timestamp starts with today's getDate text give BEACON_REACH_DAILY_LIMIT.
	 */
	private void attempt(final Visit visit, final String proximity) throws Exception {
		final ContentValues beacon = visit.beacon;

		if (beacon == null) {
			this.sendError(ERROR_BEACON_NOT_SUBSCRIBED);
			return;
		}

		final String token = beacon.getAsString("beacon_token");
		// A missing or non-numeric beacon_daily_limit makes getAsInteger return null, and the
		// unboxing throws, which the scan runnable turns into ERROR_UNKNOWN.
		int limit = beacon.getAsInteger("beacon_daily_limit");

		if (PROXIMITIES.indexOf(proximity) > PROXIMITIES.indexOf(beacon.getAsString("beacon_proximity"))) {
			this.sendError(ERROR_NOT_IN_PROXIMITY);
		} else if (limit > 0 && DatabaseUtils.queryNumEntries(this.database.getReadableDatabase(), Database.TABLE_ACTIVITY[0],
				"activity_token = ? AND activity_type = 'detected' AND activity_timestamp LIKE ?",
				new String[] {token, Database.getDate(System.currentTimeMillis()) + "%"}) >= limit) {
			this.sendError(ERROR_BEACON_REACH_DAILY_LIMIT);
		} else {
			JSONObject request = new JSONObject();
			request.put("beacon", token);
			request.put("serial", beacon.getAsString("beacon_serial"));
			request.put("proximity", proximity);
			// The engagement setting must hold JSON object text; without it an empty object is
			// sent.
			request.put("engagement", new JSONObject(this.config.getString("engagement", "{}")));

			this.post("/detect", request, new Answer() {
				void onAnswer(JSONObject response) {
					ContentValues activity = new ContentValues();
					activity.put("activity_token", token);
					activity.put("activity_type", "detected");
					activity.put("activity_value", proximity);
					// Only a successful answer logs this row, which the daily-limit count above
					// reads, and marks the visit detected.
					activity.put("activity_timestamp", Database.getDateTime(System.currentTimeMillis()));
					database.getWritableDatabase().insert(Database.TABLE_ACTIVITY[0], null, activity);
					visit.detected = true;
					send(Manager.ACTION_ON_BEACON_DETECTED, Manager.EVENT_BEACON_DETECTED, beacon, proximity, null);
				}
			});
		}
	}

	/**
	 * Adds the saved token to every request; the url setting overrides the default server, which
	 * is how Host reaches its stub.
	 */
	private void post(String path, JSONObject request, Callback callback) throws Exception {
		request.put("token", this.config.getString("token", null));
		API.post(this, this.config.getString("url", "https://api.briletro.com"), path, request, callback);
	}

	/**
	 * Gives every API outcome exactly one path: no response is ERROR_API, a response with error is
	 * forwarded with the server's code and message, anything else goes to onAnswer, and an
	 * exception there becomes ERROR_UNKNOWN.
	 */
	private abstract class Answer extends Callback {
		@Override
		void onFinish(JSONObject response) {
			try {
				if (response == null) {
					sendError(ERROR_API);
				} else if (response.has("error")) {
					// optString gives an empty message when the server sends none.
					sendError(response.getInt("error"), response.optString("message"));
				} else {
					this.onAnswer(response);
				}
			} catch (Exception e) {
				sendError(ERROR_UNKNOWN);
			}
		}

		abstract void onAnswer(JSONObject response) throws Exception;
	}

	private Intent intent(String action) {
		// Limited to this app's package, so only its own receivers get the broadcast.
		return new Intent(action).setPackage(this.getPackageName()).putExtra("token", this.config.getString("token", null));
	}

	private void send(String action, String event, ContentValues beacon, String proximity, Long value) {
		// While Manager reports background, the EVENT_* action replaces the ACTION_* one; value is
		// present only for exits, as the milliseconds spent in range.
		Intent intent = this.intent(Manager.isOnBackground() ? event : action);
		intent.putExtra("serial", beacon.getAsString("beacon_serial"));
		intent.putExtra("proximity", proximity);

		if (value != null) {
			intent.putExtra("value", value.longValue());
		}

		this.sendBroadcast(intent);
	}

	private void sendError(Status status) {
		this.sendError(status.code, status.message);
	}

	private void sendError(int code, String message) {
		this.sendBroadcast(this.intent(Manager.ACTION_ON_ERROR).putExtra("code", code).putExtra("message", message));
	}
}
