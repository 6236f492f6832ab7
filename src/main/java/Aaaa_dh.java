import java.util.Properties;

/**
 * The application's property store: the JVM's system properties.
 */
public class Aaaa_dh {

	public static Properties cr() {
		return System.getProperties();
	}
}
