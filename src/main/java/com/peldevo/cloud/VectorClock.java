package com.peldevo.cloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Version of a synchronised record: one counter per node (device or server) that changed it. In
 * JSON it is an object from node name to counter, e.g. {"device-1": 3, "server": 5}.
 */
public class VectorClock {

	private final Map<String, Long> mCounters = new HashMap<String, Long>();

	/**
	 * Reads a clock written by toJSON. Throws when a counter is not a number.
	 */
	public static VectorClock fromJSON(JSONObject json) throws JSONException {
		VectorClock clock = new VectorClock();
		Iterator<String> nodes = json.keys();
		while (nodes.hasNext()) {
			String node = nodes.next();
			clock.mCounters.put(node, json.getLong(node));
		}
		return clock;
	}

	public JSONObject toJSON() {
		return new JSONObject(mCounters);
	}
}
