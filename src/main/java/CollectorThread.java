/*
 * Base for collector threads: setStatus logs a status only when its text changes, at ERROR or
 * INFO, and the other two helpers log a file time and the next collection time.
 */
import com.cs.core.probe.conf.ProbeConfig;

import java.util.Date;

/**
 * A collector thread with a status that is logged when it changes.
 */
public abstract class CollectorThread extends Thread {

	private String status;

	public void setStatus(String status, boolean error, ProbeConfig probeConfig) {
		// A repeated status is not logged again; a null status throws NullPointerException here.
		if (status.equals(this.status))
			return;
		this.status = status;
		Log.log(LogModule.PROBE, error ? LogLevel.ERROR : LogLevel.INFO, getClass().getName() + ": " + status);
	}

	public void logFileCreated(Date created, ProbeConfig probeConfig) {
		Log.log(LogModule.PROBE, LogLevel.INFO, "%s: file made at %s", getClass().getName(), created);
	}

	public void logNextCollection(Date now, int seconds, ProbeConfig probeConfig) {
		// Multiplying by 1000L keeps the sum in long; 90 seconds adds 90000 ms.
		Log.log(LogModule.PROBE, LogLevel.INFO, "%s: next collection at %s", getClass().getName(),
				new Date(now.getTime() + seconds * 1000L));
	}
}
