/*
 * Opens SQL Server connections through the jTDS driver and tests a given connection URL with a
 * user and password. getConnection builds a jTDS URL from host, optional instance, port and
 * database, and returns null when loading the driver or connecting fails; callers must close what
 * it returns. Both methods are synchronized on the class, and testConnection leaves its latest
 * result in the public static status field.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class TmeaUtil {

	public static boolean status = false;

	public synchronized static boolean testConnection(String connectionUrl, String userName,
			String password, StringBuilder strbuilder) {

		// Empty credentials fail before any driver is loaded.
		if (CommonUtil.isEmpty(userName) || CommonUtil.isEmpty(password)) {
			Log.log(
					"CORLE_TMEAUTIL<COL>TESTCONNECTION<COL>_INSUFFICIENT_DATA",
					new Object[] {});
			if (strbuilder != null)
				strbuilder.append("Insufficient data");
			return false;
		}

		String proxoolDriverName = "org.logicalcobwebs.proxool.ProxoolDriver";
		Connection connection = null;
		// Reset before each attempt so a failure cannot report an earlier success.
		status = false;
		try {
			Class.forName(proxoolDriverName);
			connection = DriverManager.getConnection(connectionUrl, userName,
					password);
			
			// The password is masked as **** in the log.
			Log.log("CORLE_TMEACONNECTIONVERIFIER<COL>_DBURL_IS_%S_USER_%S_PASS_%S",new Object[]{connectionUrl,userName,"****"});
			status = true;
		} catch (Exception e) {

			Log.log(
					"CORLE_TMEACONNECTIONVERIFIER<COL>_ERROR_IN_TESTCONNECTION<COL>_%S",
					new Object[] { e.getMessage() });
		} finally {
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {

				Log.log(
						"CORLE_TMEACONNECTIONVERIFIER<COL>_UNABLE_TO_CLOSE_RESOURCES_IN_TESTCONNECTION<COL>_%S",
						new Object[] { e.getMessage() });
			}
		}
		return status;
	}

	public synchronized static Connection getConnection(String alias, String databaseName,
			String hostName, String userName, String password, int port)
			throws SQLException {
		Connection connection = null;

		String driverName = "net.sourceforge.jtds.jdbc.Driver";
		String proxoolDriverName = "org.logicalcobwebs.proxool.ProxoolDriver";
		String hostParts[] = null;
		String instName = null;
		// host may be given as "host\instance"
		hostParts = hostName.split("\\" + "\\");

		// Example: "db1\SQL01" splits into two parts and gives ";instance=SQL01"; a host with no
		// backslash, or with more than one, adds no instance.
		if (hostParts.length == 2) {
			instName = ";instance=" + hostParts[1];
		} else {
			instName = "";
		}

		String connectionUrl = "jdbc:jtds:sqlserver://" + hostParts[0] + ":"
				+ port + '/' + databaseName + instName;	

		// Only used in the failure trace; the connection itself uses connectionUrl.
		String proxoolUrl = "proxool." +alias + ":" + proxoolDriverName + ":"
				+ connectionUrl ;
			
		try {

			Class.forName(driverName);
			connection = DriverManager.getConnection(
					connectionUrl, userName, password);

		} catch (Exception e) {
			Log.trace(
					e,
					"TMEAUtil:getConnection: Got exception while getting connection",
					new Object[] { proxoolUrl, userName, "****" });
		}
		return connection;
	}
}
