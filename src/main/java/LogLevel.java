/**
 * Log levels.
 */
public enum LogLevel {
	DEBUG, INFO, ERROR
}
