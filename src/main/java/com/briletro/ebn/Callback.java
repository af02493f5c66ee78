/*
 * Base listener with empty defaults: API reports progress steps, errors and parsed JSON through
 * it, and Manager forwards beacon and region events to onBeaconDetected.
 */
package com.briletro.ebn;

import org.json.JSONObject;

public abstract class Callback {
	public enum Step {
		STARTING,
		CONNECTING, 
		CONNECTED,
		SENDING_REQUEST,
		REQUEST_SENT,		
		RECEIVING_RESPONDS,
		RESPONDS_RECEIVED,
		DISCONNECTING,
		DISCONNECTED,
		FINISH
	}
	
	public void onError(int code, String message) {}
	void onFinish(
		JSONObject response
	) {}
	
	void onProgress(
		Step step,
		int progress
	) {}

	public void onBeaconDetected(
			String action,
			String serial,
			String proximity,
			Long duration
	) {}
}
