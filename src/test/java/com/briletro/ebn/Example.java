/*
 * Runs one scripted session: start, sightings, stop and the recorded Callback lines. When run as a
 * service, a second round of sightings follows, caught by a registered receiver after the Manager
 * has stopped.
 */
package com.briletro.ebn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start: an app makes a Manager, starts it and prints what its Callback gets, with
 * Android, the radio and the API server played by Host. Inputs: -Ddata, -Dtoken, -DrunAsService and
 * -Dadvertisements ("UUID:major:minor:rssi" items separated by commas).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * With measured power -59, rssi -65 reads as near and -50 as immediate.
	 */
	private final String[] advertisements = System.getProperty("advertisements",
			"f0daba02-84b0-43ec-83a6-5fc0ce4b32b2:1:1:-65,00000000-0000-0000-0000-000000000001:1:1:-50").split(",");

	@Test
	public void run() throws Exception {
		String token = System.getProperty("token", "demo-app-token");
		boolean runAsService = Boolean.parseBoolean(System.getProperty("runAsService", "true"));
		Host host = new Host(System.getProperty("data", "stubs/apps.json"));
		host.manager(token).setRunAsService(runAsService);
		host.start();
		play(host);
		host.stop();
		host.events.forEach(System.out::println);
		// A Scanner run as a service is not destroyed by stop, so this second round reaches only
		// the receiver.
		if (runAsService) {
			List<String> received = host.receiver(token);
			play(host);
			received.forEach(line -> System.out.println("receiver: " + line));
		}
		host.server.stop();
	}

	/** Each advertisement three times, one second apart, then silence past the exit time. */
	private void play(Host host) throws Exception {
		for (int i = 0; i < 3; i++) {
			for (String advertisement : advertisements) {
				String[] parts = advertisement.split(":");
				host.see(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
			}
			host.advance(1000);
		}
		// After the last sighting the clock passes 10000 ms with no reading, so the exits check
		// ends each visit.
		host.advance(10000);
	}
}
