package com.cs.probe;

import com.cs.core.probe.conf.ProbeConfig;

/**
 * Holds the probe's run-time limit: collection may go on while fewer than DataCollectionTime
 * minutes have passed since the controller was made.
 */
public class ProbeController {

	private static final ProbeController controller = new ProbeController();

	private final long created = System.currentTimeMillis();

	public static ProbeController fp() {
		return controller;
	}

	/**
	 * False once the run time is over, and when DataCollectionTime is missing or not a number.
	 */
	public boolean e(ProbeConfig probeConfig) {
		try {
			long minutes = Long.parseLong(System.getProperty("DataCollectionTime").trim());
			return System.currentTimeMillis() - created < minutes * 60000;
		} catch (Exception e) {
			return false;
		}
	}
}
