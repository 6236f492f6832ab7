/*
 * Checks TMEA SQL Server settings in two ways. process(), run once the wizard action starts the
 * validator, reads the form fields and sets message and status. test() reads a saved ProbeConfig's
 * properties and reports to a StringBuilder. Both build the alias from server and database, pass
 * the values to TmeaUtil.getConnection and close any connection it returns. A returned connection
 * counts as success, and then process() leaves message and status as they were.
 */
import com.cs.core.probe.conf.ProbeConfig;
import com.cs.core.web.wizard.api.ValidatorStatusEnum;
import com.cs.core.web.wizard.data.WizardData;
import com.cs.core.web.wizard.data.WizardRepetitiveStepData;
import com.cs.web.probe.admin.ProbeValidator;

import java.sql.Connection;
import java.util.List;
import java.util.Properties;

import org.apache.click.Context;

public class TmeaValidator extends ProbeValidator implements Aaaa_dk {
	private String[] fileNameAttributes = { "TMEA", "SQLServer", "DatabaseName" };

	/**
	 * Passes ProbeValidator the type name TMEA and the field names SQLServer and DatabaseName.
	 */
	public TmeaValidator(WizardData wizardData, List<WizardRepetitiveStepData> repetitiveStepsData, int beginStep) {
		super(wizardData, repetitiveStepsData, beginStep, "TMEA", new String[] { "SQLServer",
				"DatabaseName" });
	}

	/**
	 * Per-step processing does nothing; all checks happen in process().
	 */
	@Override
	protected void process(WizardRepetitiveStepData repetitiveStepData)
			throws InterruptedException {
	}

	@Override
	protected void process() throws InterruptedException {

		String databaseName = getFieldValue("DatabaseName").trim();
		String sqlServer = getFieldValue("SQLServer").trim();
		String userName = getFieldValue("Username").trim();		
		// The form password is used as typed, unlike test(), which passes it through DataCipher.decrypt.
		String password = getFieldValue("Password").trim();
		// CommonUtil.parseInt is given -1 as its fallback, so a port it cannot read fails the
		// check below, as does a typed negative port.
		int port = CommonUtil.parseInt(getFieldValue("Port").trim(),-1);
		Connection connection=null;
		// Alias example: server db1 and database Tm give db1_Tm.
		String dbUrl = sqlServer + "_" + databaseName;
		
		if (port < 0) {
			message = "Invalid port number";
			status = ValidatorStatusEnum.Failed;
			return;
		}
		try{

			connection = TmeaUtil.getConnection(dbUrl,databaseName, sqlServer, userName, password, port);
			// On a null connection, status becomes Failed; getConnection has logged the cause.
			if(connection == null){
				message = "Error in connecting to database";
				status = ValidatorStatusEnum.Failed;
			}
			else{
				// On success nothing is set here; the finally block still closes the connection.
				return;
			}
			
		}
		catch(Exception e){
			Log.log("CORLE_ERROR_IN_CONNECTING_TO_DATABASE<COL>_%S",
					new Object[] { e.getMessage() });
			message = "Error in connecting to database: " + e.getMessage();
			status = ValidatorStatusEnum.Failed;
		}
		finally{
			// Close errors are ignored so they cannot change the outcome.
			try{
				if(connection!=null)
					connection.close();
			}
			catch(Exception e){
				
			}
		}
		
	}
	
	
	
	@Override
	public boolean test(ProbeConfig config, StringBuilder message, Context context) {
		boolean connected = false;
		String sqlServer;
		int port = 0;
		String databaseName;
		String userName;
		String password;
		Connection connection = null;

		Properties props = config.getProps();
		// Without properties there is nothing to check, so the test fails at once.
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
			// Any exception from decrypt fails the test.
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
			// A null or non-numeric Port throws here, and the raw value goes into the message.
			port = Integer.parseInt(portStr);
		} catch (Exception e) {
			Log.log("CORLE_TMEACONNECTIONVERIFIER<COL>_INVALID_PORT<COL>_%S",
					new Object[] { portStr });
			if (message != null)
				message.append("Invalid port: " + portStr);
			return false;
		}

		// Checked after decrypt, so an empty decrypted password also counts as insufficient data.
		if (CommonUtil.isEmpty(userName)
				|| CommonUtil.isEmpty(password)) {
			if (message != null)
				message.append("Insufficient data");
			Log.log("CORLE_TMEACONNECTIONVERIFIER<COL>TEST<COL>_INSUFFICIENT_DATA",
					new Object[] {});
			return false;
		}
		try{

			// A null connection leaves connected false with a message; getConnection seldom throws.
			connection = TmeaUtil.getConnection(dbUrl, databaseName, sqlServer, userName, password, port);
			if(connection != null){
				Log.log("In TMEAUtil, getting connection successful",new Object[]{});
				connected = true;
			}
			else if (message != null)
				message.append("Error in connecting to database");
			
		}
		catch(Exception e){
			// Reached if getConnection throws, for example when the SQLServer property is absent
			// and the host split gets null.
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
		


		// True only when a connection opened; each failure path appends one reason to message when
		// message is not null.
		return connected;
	
	}
}
