import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A probe's settings, loaded from properties files, and the file helpers of the collectors.
 */
public class PerfConfig {

	private Properties props = new Properties();

	/**
	 * Loads a properties file into these settings; a later file overrides earlier keys. False
	 * when the file can't be read.
	 */
	public boolean LoadConfig(String path) {
		try (InputStream in = new FileInputStream(path)) {
			props.load(in);
			return true;
		} catch (IOException e) {
			Log.log(LogModule.PROBE, LogLevel.ERROR, "Cannot load config %s: %s", path, e.toString());
			return false;
		}
	}

	public String getPerfConfigVal(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}

	/**
	 * The digits of a Timestamp.toString() text, or of a stamp already in this form, as
	 * yyyyMMdd_HHmmss.
	 */
	public static String getTime(String time) {
		String digits = time.replaceAll("\\D", "");
		return digits.substring(0, 8) + "_" + digits.substring(8, 14);
	}

	/**
	 * Zips the folder's files, entry names relative to the folder; subfolders only when recurse
	 * is true.
	 */
	public static void zipDirectory(String zipPath, String folder, boolean recurse) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			addToZip(zip, new File(folder), "", recurse);
		}
	}

	private static void addToZip(ZipOutputStream zip, File folder, String prefix, boolean recurse) throws IOException {
		File[] files = folder.listFiles();
		if (files == null)
			throw new IOException("Not a folder: " + folder);
		for (File f : files) {
			if (f.isDirectory()) {
				if (recurse)
					addToZip(zip, f, prefix + f.getName() + "/", true);
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				Files.copy(f.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	public static String arrayToString(Object[] values) {
		return join(values, ",");
	}

	public static String arrayToString(String name, Object[] values) {
		return name + "=" + join(values, ";");
	}

	private static String join(Object[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String getStackTrace(Throwable t) {
		return Log.getStackTrace(t);
	}
}
