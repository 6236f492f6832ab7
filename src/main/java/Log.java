import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * The log: one line a call on standard output with the time, the level and the text.
 */
public class Log {

	public static void log(String key, Object... args) {
		log(LogModule.PROBE, LogLevel.INFO, key, args);
	}

	public static void log(LogModule module, LogLevel level, String text, Object... args) {
		System.out.println(new Timestamp(System.currentTimeMillis()) + " " + level + " " + format(text, args));
	}

	public static void trace(Throwable t, String text, Object... args) {
		log(LogModule.PROBE, LogLevel.ERROR, format(text, args) + "\n" + getStackTrace(t));
	}

	public static void trace(Throwable t, LogModule module, String text) {
		log(module, LogLevel.ERROR, text + "\n" + getStackTrace(t));
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * A call without args keeps the text as given; a text that holds no format, or does not
	 * format, is followed by its args.
	 */
	private static String format(String text, Object[] args) {
		if (args == null || args.length == 0)
			return text;
		try {
			if (text.contains("%"))
				return String.format(text, args);
		} catch (IllegalFormatException e) {
		}
		return text + " " + Arrays.toString(args);
	}
}
