/**
 * Module tag of a log line.
 */
public enum Aaaa_bu {
	eu
}
