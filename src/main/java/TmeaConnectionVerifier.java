import com.cs.core.probe.conf.ProbeConfig;

import java.sql.Connection;
import java.util.Properties;

import org.apache.click.Context;

/**
 * Checks a stored TMEA probe config by opening a connection and closing it at once. It returns
 * true only when a connection came back.
 */
public class TmeaConnectionVerifier implements Aaaa_dk {

	@Override
	public boolean test(ProbeConfig config, StringBuilder message, Context context) {
		boolean connected = false;
		Connection connection = null;
		String sqlServer;
		int port = 0;
		String databaseName;
		String userName;
		String password;

		Properties props = config.getProps();
		if (props == null) {
			if (message != null)
				message .append("Insufficient data");
			Log.log("CORLE_TMEACONNECTIONVERIFIER<COL>TEST<COL>_EMPTY_CONFIG_PROPERTIES",new Object[] {});
			return false;
		}

		databaseName = props.getProperty("DatabaseName");
		sqlServer = props.getProperty("SQLServer");
		userName = props.getProperty("Username");
		String dbUrl = sqlServer + "_" + databaseName;

		try{
			// The stored password goes through DataCipher.decrypt first, and any exception from it ends
			// the check as "Password is corrupt".
			password = DataCipher.decrypt(props.getProperty("Password"));
		}
		catch(Exception e){
			Log.log("CORLE_TMEACONNECTIONVERIFIER<COL>_ERROR_IN_DECRYPTING_PASSWORD<COL>_%S",new Object[]{e.getMessage()});
			if (message != null)
				message.append("Password is corrupt");
			return false;
		}


		String portStr = props.getProperty("Port");
		try {
			// A missing or non-numeric Port makes parseInt throw, so it fails here.
			port = Integer.parseInt(portStr);
		} catch (Exception e) {
			Log.log("CORLE_TMEACONNECTIONVERIFIER<COL>_INVALID_PORT<COL>_%S",
					new Object[] { portStr });
			if (message != null)
				message.append("Invalid port: " + portStr);
			return false;
		}

		// This runs after the password step, so it checks the value decrypt returned.
		if (CommonUtil.isEmpty(userName)
				|| CommonUtil.isEmpty(password)) {
			if (message != null)
				message.append("Insufficient data");
			Log.log("CORLE_TMEACONNECTIONVERIFIER<COL>TEST<COL>_INSUFFICIENT_DATA",
					new Object[] {});
			return false;
		}
		try{

			connection = TmeaUtil.getConnection(dbUrl, databaseName, sqlServer, userName, password, port);
			// getConnection catches its own connect errors and returns null. A failed connect
			// therefore usually returns false with "Error in connecting to database".
			if(connection != null){
				Log.log("In TMEAUtil, getting connection successful",new Object[]{});
				connected = true;
			}
			else if (message != null)
				message.append("Error in connecting to database");
			
		}
		catch(Exception e){
			Log.log("CORLE_ERROR_IN_CONNECTING_TO_DATABASE<COL>_%S",
					new Object[] { e.getMessage() });

			if (message != null)
				message.append("Error in connecting to database: " + e.getMessage());
		}
		finally{
			try{
				if(connection!=null)
					connection.close();
			}
			catch(Exception e){
				
			}
		}
		


		return connected;
	}
}
