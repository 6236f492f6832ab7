/**
 * Module tag of a log line.
 */
public enum LogModule {
	PROBE
}
