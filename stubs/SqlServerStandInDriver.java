/*
 * STAND-IN FOR SQL SERVER, not part of the probe. SQL Server can't run here, so this JDBC driver
 * takes the jTDS URL jdbc:jtds:sqlserver://HOST:PORT/DATABASE[;...] and hands the SQL to the H2
 * file database <sqlserver.dir>/<DATABASE> (default target/sqlserver) in MSSQLServer mode. It
 * serves this machine only: HOST localhost or 127.0.0.1 and PORT equal to sqlserver.port
 * (default 1433); any other server, a missing database or a wrong login is refused.
 */
import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStandInDriver implements Driver {

	private static final Pattern URL = Pattern.compile("jdbc:jtds:sqlserver://([^:/;]+):(\\d+)/([^;]+)(;.*)?");

	static {
		try {
			DriverManager.registerDriver(new SqlServerStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches())
			return null;
		String host = m.group(1);
		int port = Integer.parseInt(m.group(2));
		if (!(host.equals("localhost") || host.equals("127.0.0.1")) || port != Integer.getInteger("sqlserver.port", 1433))
			throw new SQLException("No SQL Server answers at " + host + ":" + port);
		File db = new File(System.getProperty("sqlserver.dir", "target/sqlserver"), m.group(3));
		return DriverManager.getConnection("jdbc:h2:" + db.getAbsolutePath() + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
				+ "CASE_INSENSITIVE_IDENTIFIERS=TRUE;IFEXISTS=TRUE;AUTO_SERVER=TRUE", info);
	}

	public boolean acceptsURL(String url) {
		return URL.matcher(url).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
