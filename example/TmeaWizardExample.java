/*
 * Runs one of three admin checks, chosen by the first argument, and prints each result. The wizard
 * path fills a form from the arguments and runs the wizard action on it. It then waits for any
 * validator thread the action left in the form and prints that thread's outcome. The config path
 * loads a properties file into a ProbeConfig and tests it with both stored-config verifiers,
 * sharing one message buffer. Any first argument other than wizard or config takes the url path.
 */
import com.cs.core.probe.conf.ProbeConfig;
import com.cs.core.web.wizard.data.WizardActionResult;
import com.cs.core.web.wizard.data.WizardData;
import com.cs.web.probe.admin.ProbeValidator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Plays the part of the admin web wizard, which is not in this project, for the admin jobs:
 *   wizard SQLSERVER DATABASE PORT USERNAME PASSWORD   (a missing field stays empty)
 *   config PROBE_CONFIG_FILE
 *   url CONNECTION_URL USERNAME PASSWORD
 */
public class TmeaWizardExample {

	public static void main(String[] args) throws Exception {
		if (args[0].equals("wizard")) {
			WizardData wizardData = new WizardData();
			String[] fields = { "SQLServer", "DatabaseName", "Port", "Username", "Password" };
			// Stops at the shorter of the field list and the arguments, so with only "wizard host
			// db" the Port, Username and Password fields are never set and read back as null.
			for (int i = 0; i < fields.length && i + 1 < args.length; i++)
				wizardData.setFieldValue(fields[i], args[i + 1]);
			WizardActionResult result = new TmeaWizardAction(wizardData).process(Locale.getDefault());
			System.out.println("action: " + result.getStatus() + " " + result.getMessage());
			// Null when the action started no validator, so there is nothing to wait for.
			ProbeValidator validator = (ProbeValidator) wizardData.getValidator();
			if (validator != null) {
				// Joins without a timeout so that status and message are final when printed.
				validator.join();
				System.out.println("validator: " + validator.getStatus() + " " + validator.getMessage());
			}
		} else if (args[0].equals("config")) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(args[1])) {
				props.load(in);
			}
			ProbeConfig config = new ProbeConfig(props);
			StringBuilder message = new StringBuilder();
			System.out.println("TmeaConnectionVerifier: " + new TmeaConnectionVerifier().test(config, message, null) + " " + message);
			// Empties the shared buffer so the second verifier's message is not appended to the
			// first one's.
			message.setLength(0);
			System.out.println("TmeaValidator: " + new TmeaValidator(new WizardData(), null, 1).test(config, message, null) + " " + message);
		} else {
			StringBuilder message = new StringBuilder();
			System.out.println("testConnection: " + TmeaUtil.testConnection(args[1], args[2], args[3], message) + " " + message);
		}
	}
}
