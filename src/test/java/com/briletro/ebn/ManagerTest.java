/*
 * Each test builds a fresh Host over the stub server's data file and starts a Manager for one
 * token. It drives sightings and the clock through Host, then compares the Callback lines or the
 * stub's stored detections with the expected sequence. The expected strings follow from Scanner's
 * rules with measured power -59: rssi -50 is immediate, -65 near and -80 far.
 */
package com.briletro.ebn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library's jobs, driven from Manager as an app drives it, against the stub API server. */
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	private static final String TOKEN = "demo-app-token";
	private static final String UUID = "f0daba02-84b0-43ec-83a6-5fc0ce4b32b2";
	/**
	 * The line Scanner sends after each successful initialize.
	 */
	private static final String ENABLED = "error 8 Region monitored enabled";
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host("stubs/apps.json");
	}

	@After
	public void tearDown() {
		host.server.stop();
	}

	private void assertEvents(String... events) {
		assertEquals(List.of(events), host.events);
	}

	private int scans() {
		return shadowOf(host.adapter).getLeScanCallbacks().size();
	}

	private void start() throws Exception {
		host.manager(TOKEN);
		host.start();
	}

	@Test
	public void startFetchesBeaconsAndScansOnce() throws Exception {
		start();
		// Rows in the beacon table after the first /beacons answer.
		assertEquals(3, DatabaseUtils.queryNumEntries(new Database(host.activity).getReadableDatabase(), "t_beacon"));
		host.manager.setDebugMode(false);
		host.advance(500);
		// Expects the setDebugMode broadcast to lead to a second initialize: a second ENABLED, but
		// still one scan callback, because the scanning flag guards it.
		assertEvents(ENABLED, ENABLED);
		assertEquals(1, scans());
		assertTrue(Security.getInstance().isReady());
	}

	@Test
	public void detectsSubscribedBeaconInProximityOnceWithEngagement() throws Exception {
		host.manager(TOKEN).setEngagement(Collections.singletonMap("campaign", "winter"));
		host.start();
		host.see(UUID, 1, 1, -65);
		// Moving to immediate changes the proximity, but the visit is already detected, so no
		// second request reaches the server.
		host.see(UUID, 1, 1, -50);
		assertEvents(ENABLED, "EVENT_REGION_ENTERED EBN-0001 near null", "EVENT_BEACON_DETECTED EBN-0001 near null");
		JSONObject detection = host.server.detections.get(0);
		assertEquals("beacon-token-1 EBN-0001 near {\"campaign\":\"winter\"} 1", detection.get("beacon") + " "
				+ detection.get("serial") + " " + detection.get("proximity") + " " + detection.get("engagement") + " "
				+ host.server.detections.size());
	}

	@Test
	public void regionExitsTenSecondsAfterLastSightingWithTimeInRange() throws Exception {
		start();
		for (int i = 0; i < 3; i++) {
			host.see(UUID, 1, 3, -80);
			host.advance(1000);
		}
		// Sightings at t, t+1000 and t+2000 leave the clock at t+3000. At t+11000 only 9000 ms
		// have passed since the last sighting; the check at t+12000 reaches 10000 and exits with
		// 2000 in range.
		host.advance(8000);
		assertEquals(3, host.events.size());
		host.advance(1000);
		assertEvents(ENABLED, "EVENT_REGION_ENTERED EBN-0003 far null", "EVENT_BEACON_DETECTED EBN-0003 far null",
				"EVENT_REGION_EXITED EBN-0003 far 2000");
	}

	@Test
	public void stopStopsScanner() throws Exception {
		start();
		host.stop();
		assertEquals(0, scans());
	}

	@Test
	public void backgroundEventsReachReceiverWithoutToken() throws Exception {
		List<String> received = host.receiver(TOKEN);
		host.manager(TOKEN).setRunAsService(true);
		host.start();
		// The Scanner survives this stop, so the next sighting still arrives, as EVENT_*
		// broadcasts while Manager counts as on background, reaching the receiver and not the
		// Callback.
		host.stop();
		host.see(UUID, 1, 1, -65);
		assertEquals(List.of(Manager.EVENT_REGION_ENTERED + " EBN-0001 near token false",
				Manager.EVENT_BEACON_DETECTED + " EBN-0001 near token false"), received);
		assertEvents(ENABLED);
	}

	@Test
	public void apiRoundTripIsEncryptedOnceKeyIsKnown() throws Exception {
		List<JSONObject> answers = new ArrayList<JSONObject>();
		Callback callback = new Callback() {
			@Override
			void onFinish(JSONObject response) {
				answers.add(response);
			}
		};
		API.post(host.activity, host.server.url(), "/beacons", new JSONObject().put("token", TOKEN), callback);
		host.settle();
		assertEquals(3, answers.get(0).getJSONArray("beacons").length());
		Security.getInstance().setKey(answers.get(0).getString("key"));
		API.post(host.activity, host.server.url(), "/detect", new JSONObject().put("token", TOKEN), callback);
		host.settle();
		// After setKey the request body no longer starts with {, so it went encrypted, and the
		// answer still decodes to {}.
		assertEquals("{} false 1", answers.get(1) + " " + host.server.lastRequest.startsWith("{") + " " + host.server.detections.size());
	}

	@Test
	public void deviceChecksFailInOrder() throws Exception {
		shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
		host.adapter.disable();
		// Each initialize reports only its first failing check, so fixing one cause per round
		// shows 11, then 10, then 5.
		start();
		shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		host.manager.setDebugMode(false);
		host.advance(500);
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
		host.manager.setDebugMode(false);
		host.advance(500);
		assertEvents("error 11 Needs Bluetooth LE", "error 10 Needs BLUETOOTH and BLUETOOTH_ADMIN", "error 5 Bluetooth disabled");
		assertEquals(0, scans());
	}

	@Test
	public void detectionIsRefusedByItsRules() throws Exception {
		start();
		host.see("00000000-0000-0000-0000-000000000001", 1, 1, -50);
		host.see(UUID, 1, 2, -65);
		host.see(UUID, 1, 2, -50);
		// The unknown key gives error 3. EBN-0002 at near is refused (7), then detected at
		// immediate. 11000 ms later both visits end, EBN-0002 with 0 since both of its sightings
		// shared one clock value. Re-entering it hits its local daily limit (4), and EBN-0001 is
		// detected. EBN-0003 passes the local checks, but the server refuses the app's third
		// detection of the day (2).
		host.advance(11000);
		host.see(UUID, 1, 2, -50);
		host.see(UUID, 1, 1, -65);
		host.see(UUID, 1, 3, -80);
		assertEvents(ENABLED, "error 3 Beacon not subscribed",
				"EVENT_REGION_ENTERED EBN-0002 near null", "error 7 Not in proximity",
				"EVENT_BEACON_DETECTED EBN-0002 immediate null", "EVENT_REGION_EXITED EBN-0002 immediate 0",
				"EVENT_REGION_ENTERED EBN-0002 immediate null", "error 4 Beacon reached its daily limit",
				"EVENT_REGION_ENTERED EBN-0001 near null", "EVENT_BEACON_DETECTED EBN-0001 near null",
				"EVENT_REGION_ENTERED EBN-0003 far null", "error 2 App reached its daily limit");
	}

	@Test
	public void noAnswerFromServerIsApiError() throws Exception {
		host.server.stop();
		start();
		// With the server down the response is null, which Answer maps to error 1, and no scan
		// starts.
		assertEvents("error 1 No answer from the API server");
		assertEquals(0, scans());
	}
}
