/*
 * Sets up every fake before a Manager is made: the adapter is enabled, LE and both Bluetooth
 * permissions are granted, and the Scanner's url preference points at the stub server, so
 * initialize passes its checks. Time moves only through advance and sightings only through see.
 * Both end in settle, which waits for the API threads, so events can be asserted right after each
 * call.
 */
package com.briletro.ebn;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ApiServer;

/**
 * The parts around the library, for the example and the tests: Robolectric as Android (a device with
 * Bluetooth LE, creating and stopping the Scanner), its shadow Bluetooth adapter as the radio, the
 * stub API server, and the app's Callback, which records a line for each call.
 */
class Host {
	final ApiServer server;
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final List<String> events = new ArrayList<String>();
	Manager manager;
	private ServiceController<Scanner> scanner;
	/**
	 * Incremented before each request thread starts and decremented when it ends, so zero means no
	 * answer is pending.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	Host(String dataFile) throws Exception {
		server = new ApiServer(dataFile);
		// API requests run on threads of their own, counted so that settle() can wait for them
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			requests.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					requests.decrementAndGet();
				}
			}).start();
		});
		adapter.enable();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		// The same preference file that Scanner.config opens, so Scanner posts to the stub's
		// address.
		activity.getSharedPreferences(Scanner.class.getName(), Context.MODE_PRIVATE).edit().putString("url", server.url()).commit();
	}

	Manager manager(String token) {
		manager = new Manager(activity, token);
		manager.setCallback(new Callback() {
			@Override
			public void onBeaconDetected(String action, String serial, String proximity, Long duration) {
				// Keeps the action's last dotted segment, so lines read like EVENT_REGION_ENTERED
				// EBN-0001 near null; duration is null except on exits.
				events.add(action.substring(action.lastIndexOf('.') + 1) + " " + serial + " " + proximity + " " + duration);
			}

			@Override
			public void onError(int code, String message) {
				events.add("error " + code + " " + message);
			}
		});
		return manager;
	}

	/** As the app: an EBNBroadcastReceiver subclass with the token, recording a line for each EVENT_* broadcast. */
	List<String> receiver(String token) {
		List<String> received = new ArrayList<String>();
		EBNBroadcastReceiver receiver = new EBNBroadcastReceiver() {
			@Override
			public void onBeaconDetected(Context context, Intent intent) {
				received.add(intent.getAction() + " " + intent.getStringExtra("serial") + " "
						+ intent.getStringExtra("proximity") + " token " + intent.hasExtra("token"));
			}
		};
		receiver.setToken(token);
		IntentFilter filter = new IntentFilter(Manager.EVENT_BEACON_DETECTED);
		filter.addAction(Manager.EVENT_REGION_ENTERED);
		filter.addAction(Manager.EVENT_REGION_EXITED);
		activity.registerReceiver(receiver, filter);
		return received;
	}

	/**
	 * Robolectric only records a started service, so when Manager asks for the Scanner, Host
	 * creates it and lists it as running; advance(500) then lets the /beacons round trip finish.
	 */
	void start() throws InterruptedException {
		manager.start();
		Intent intent = shadowOf(activity).getNextStartedService();
		if (intent != null) {
			scanner = Robolectric.buildService(Scanner.class, intent).create().startCommand(0, 1);
			running(true);
		}
		advance(500);
	}

	void stop() throws InterruptedException {
		manager.stop();
		// The Scanner is destroyed only if Manager asked to stop the service; otherwise it keeps
		// scanning.
		if (shadowOf(activity).getNextStoppedService() != null) {
			scanner.destroy();
			running(false);
		}
		settle();
	}

	/**
	 * Sets the ActivityManager's running-services list to the Scanner alone or to nothing, for
	 * code that asks which services run.
	 */
	private void running(boolean yes) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(activity, Scanner.class);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(yes ? List.of(info) : List.of());
	}

	/** Advances the clock and runs what came due on the Manager's thread and the main thread. */
	void advance(long millis) throws InterruptedException {
		// Runs the main-looper tasks due within millis, such as the exits check each second.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals(Scanner.class.getName()) && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		settle();
	}

	/** Idles the main looper until no API request is under way. */
	void settle() throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// At most 1000 rounds of 10 ms, about ten seconds; after that it returns without failing,
		// even if requests remain.
		for (int i = 0; i < 1000; i++) {
			main.idle();
			if (requests.get() == 0 && main.isIdle()) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/** As the radio: an iBeacon advertisement (measured power -59) to each LE scan callback. */
	void see(String uuid, int major, int minor, int rssi) throws InterruptedException {
		UUID id = UUID.fromString(uuid);
		// A flags structure (2, 1, 6), then a manufacturer structure (length 26, type 0xFF) whose
		// data starts with the four prefix bytes Scanner seeks, at offset 5; 9 + 16 + 2 + 2 + 1
		// fills all 30 bytes. Major and minor are cast to short, and Scanner reads them back
		// unsigned.
		byte[] record = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
				.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) -59).array();
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			// Called on the test thread; Scanner's callback only posts the work, so settle is what
			// runs it.
			callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, record);
		}
		settle();
	}
}
