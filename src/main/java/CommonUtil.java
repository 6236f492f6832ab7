import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Text, number, date and file helpers.
 */
public class CommonUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static int parseInt(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The parsed date, or null when the text does not parse.
	 */
	public static Date parseDate(String s, SimpleDateFormat format) {
		try {
			return format.parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies a file, replacing the target.
	 */
	public static void copyFile(String from, String to) throws IOException {
		Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
	}
}
