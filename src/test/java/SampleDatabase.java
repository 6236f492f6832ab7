import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.function.BooleanSupplier;

import org.h2.tools.RunScript;

/**
 * Test helper: the sample database in the SQL Server stand-in, and a probe config for it.
 */
public class SampleDatabase {

	/**
	 * Creates the sample database afresh under dir and points the stand-in at it.
	 */
	public static void create(File dir) throws Exception {
		System.setProperty("sqlserver.dir", dir.getPath());
		RunScript.execute("jdbc:h2:" + dir.getAbsolutePath() + "/Apollo;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE",
				"sa", "Sample-Pass1", "stubs/sample-sqlserver.sql", StandardCharsets.UTF_8, false);
	}

	/**
	 * conf/probe.conf with the given lines added, written under dir.
	 */
	public static String probeConfig(File dir, String... lines) throws Exception {
		File file = new File(dir, "probe.conf");
		try (FileWriter w = new FileWriter(file)) {
			w.write(new String(Files.readAllBytes(new File("conf/probe.conf").toPath()), StandardCharsets.UTF_8));
			for (String line : lines)
				w.write(line.replace('\\', '/') + "\n");
		}
		return file.getPath();
	}

	/**
	 * The database's open connections, this one aside.
	 */
	public static int openSessions() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:jtds:sqlserver://localhost:1433/Apollo", "sa", "Sample-Pass1");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			return rs.getInt(1) - 1;
		}
	}

	public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(100);
		}
		return true;
	}
}
