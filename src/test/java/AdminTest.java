/*
 * Tests the admin wizard parts against a sample database that is built afresh for each test. It
 * covers the wizard action's duplicate check and its validator, the two stored-config verifiers,
 * and the connection-URL test. setUp points probe.conf.dir at conf, so conf/probe.conf is the
 * stored probe the duplicate check finds and the base that stored() edits. Each verifier assertion
 * checks both the boolean result and the exact message text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.core.web.wizard.api.ValidatorStatusEnum;
import com.cs.core.web.wizard.data.WizardActionResult;
import com.cs.core.web.wizard.data.WizardData;
import com.cs.web.probe.admin.ProbeValidator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The admin wizard's parts against the sample database in the SQL Server stand-in.
 */
public class AdminTest {

	/**
	 * A driver class name, a colon, then the JDBC URL; connectionUrlTest puts one more prefix in
	 * front.
	 */
	private static final String URL = "net.sourceforge.jtds.jdbc.Driver:jdbc:jtds:sqlserver://localhost:1433/Apollo";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Each test gets a new database in its own temporary folder, so no test sees another's
		// writes.
		SampleDatabase.create(tmp.newFolder("sqlserver"));
		System.setProperty("probe.conf.dir", "conf");
	}

	private static WizardData form(String sqlServer, String database, String port, String user, String password) {
		WizardData data = new WizardData();
		data.setFieldValue("SQLServer", sqlServer);
		data.setFieldValue("DatabaseName", database);
		data.setFieldValue("Port", port);
		data.setFieldValue("Username", user);
		data.setFieldValue("Password", password);
		return data;
	}

	private static ProbeValidator validate(WizardData data) throws Exception {
		WizardActionResult result = new TmeaWizardAction(data).process(Locale.ENGLISH);
		// The form must be accepted; only then is a validator expected on it.
		assertTrue(result.getStatus());
		ProbeValidator validator = (ProbeValidator) data.getValidator();
		// Waits at most ten seconds; a validator still running would return Running and fail the
		// caller's assertion.
		validator.join(10000);
		return validator;
	}

	@Test
	public void wizardActionRefusesAStoredProbeElseValidates() throws Exception {
		// The host in another case with outer blanks, and the database in lower case, are expected
		// to match the stored probe. So the action refuses the form and starts no validator.
		WizardData same = form(" LOCALHOST ", "apollo", "1433", "sa", "Sample-Pass1");
		WizardActionResult result = new TmeaWizardAction(same).process(Locale.ENGLISH);
		assertFalse(result.getStatus());
		assertEquals("PADUR_PROBE_WITH_SAME_DETAILS_IS_ALREADY_FOUND", result.getMessage());
		assertNull(same.getValidator());

		assertEquals(ValidatorStatusEnum.Success, validate(form("127.0.0.1", "Apollo", "1433", "sa", "Sample-Pass1")).getStatus());
	}

	@Test
	public void validatorFailsOnABadForm() throws Exception {
		// A non-numeric port must fail with exactly this message.
		ProbeValidator validator = validate(form("127.0.0.1", "Apollo", "x", "sa", "Sample-Pass1"));
		assertEquals(ValidatorStatusEnum.Failed, validator.getStatus());
		assertEquals("Invalid port number", validator.getMessage());
		// A wrong password and a null username must also fail, each during validation and not at
		// the action.
		assertEquals(ValidatorStatusEnum.Failed, validate(form("127.0.0.1", "Apollo", "1433", "sa", "wrong")).getStatus());
		assertEquals(ValidatorStatusEnum.Failed, validate(form("127.0.0.1", "Apollo", "1433", null, "Sample-Pass1")).getStatus());
	}

	private static Properties stored(String... settings) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("conf/probe.conf")) {
			props.load(in);
		}
		// Settings come in name/value pairs that override the file's values; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
			props.setProperty(settings[i], settings[i + 1]);
		return props;
	}

	private static void assertTest(Aaaa_dk verifier, boolean expected, String message, Properties props) {
		StringBuilder sb = new StringBuilder();
		// No Click context is passed; the verifiers must work without one.
		assertEquals(expected, verifier.test(new ProbeConfig(props), sb, null));
		assertEquals(message, sb.toString());
	}

	@Test
	public void storedConfigTests() throws Exception {
		Aaaa_dk[] verifiers = { new TmeaConnectionVerifier(), new TmeaValidator(new WizardData(), null, 1) };
		for (Aaaa_dk verifier : verifiers) {
			// The unchanged stored file must pass with an empty message. Null properties and a
			// blank username give Insufficient data. A plain-text password gives Password is
			// corrupt, so the stored password must be encrypted. Port 1434 has no server, so
			// connecting fails.
			assertTest(verifier, true, "", stored());
			assertTest(verifier, false, "Insufficient data", null);
			assertTest(verifier, false, "Insufficient data", stored("Username", " "));
			assertTest(verifier, false, "Password is corrupt", stored("Password", "Sample-Pass1"));
			assertTest(verifier, false, "Invalid port: abc", stored("Port", "abc"));
			assertTest(verifier, false, "Error in connecting to database", stored("Port", "1434"));
		}
	}

	@Test
	public void connectionUrlTest() throws Exception {
		StringBuilder message = new StringBuilder();
		// The URL with both prefixes must connect; an empty password is expected to give
		// Insufficient data, which is appended to the same buffer.
		assertTrue(TmeaUtil.testConnection("proxool.good:" + URL, "sa", "Sample-Pass1", message));
		assertFalse(TmeaUtil.testConnection("proxool.good:" + URL, "sa", "", message));
		assertEquals("Insufficient data", message.toString());
		// A null message buffer is passed, so the call must cope without one while failing on a
		// database that does not exist.
		assertFalse(TmeaUtil.testConnection("jdbc:jtds:sqlserver://localhost:1433/Missing", "sa", "Sample-Pass1", null));
	}
}
