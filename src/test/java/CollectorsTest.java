/*
 * Runs the performance and configuration collectors, alone and through ProbeMain, against a fresh
 * sample database. It checks the archives written to the data folder under the probe root, the
 * list files that name them, and the last-collection times saved under the resource folder. setUp
 * sets import.decrypt.raw.data.files to false, under which plain .zip archives are expected. The
 * ProbeMain test clears that property and expects .zip.enc archives instead. Every collector is
 * stopped through requestStop and joined, and most waits poll with a timeout rather than sleep.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The collectors against the sample database in the SQL Server stand-in.
 */
public class CollectorsTest {

	/**
	 * The meta block expected at the head of every data file, giving the probe's identity fields.
	 */
	private static final String META = "%meta\nprobe_id:Site1\nprobe_type:AMS\nprobe_site:Site1\nprobe_server:Site1\nprobe_version:10\n";
	/**
	 * Name suffix of the plain archives: site, server and database joined by underscores.
	 */
	private static final String PLAIN = "_Site1_localhost_Apollo";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private File resource;
	private File data;

	@Before
	public void setUp() throws Exception {
		SampleDatabase.create(tmp.newFolder("sqlserver"));
		root = tmp.newFolder("probe");
		resource = new File(root, "Site1/localhost_Apollo");
		data = new File(root, "data");
		// Aaaa_dh.cr() is the system properties; 262800 minutes is 182.5 days, so
		// ProbeController's run-time limit never ends a test early.
		Aaaa_dh.cr().setProperty("DataCollectionTime", "262800");
		System.setProperty("import.decrypt.raw.data.files", "false");
	}

	private String probeConfig(String... lines) throws Exception {
		String[] all = new String[lines.length + 1];
		// Every added line follows the copied conf/probe.conf and so overrides the same key there;
		// RootDrive sends all output into this test's folder.
		all[0] = "RootDrive=" + root;
		System.arraycopy(lines, 0, all, 1, lines.length);
		return SampleDatabase.probeConfig(tmp.getRoot(), all);
	}

	private PerfConfig config(String... lines) throws Exception {
		PerfConfig c = new PerfConfig();
		// common.conf is loaded first so that the probe file's keys override it.
		c.LoadConfig("conf/common.conf");
		c.LoadConfig(probeConfig(lines));
		return c;
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A missing file reads as empty text, so await conditions on files not yet written
			// simply keep polling.
			return "";
		}
	}

	private static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Maps each entry name to its text until the stream ends; a repeated name keeps its
			// last text.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	private Map<String, String> unzip(String name) throws Exception {
		return unzip(Files.readAllBytes(new File(data, name).toPath()));
	}

	private int count(String prefix) {
		String[] names = data.list();
		int n = 0;
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].startsWith(prefix) && names[i].contains(".zip"))
				n++;
		return n;
	}

	private static void stop(Thread collector) throws Exception {
		// Only the two collector types are expected; any other thread fails with
		// ClassCastException.
		if (collector instanceof PerfCollector)
			((PerfCollector) collector).requestStop();
		else
			((ConfigurationCollector) collector).requestStop();
		collector.join(5000);
		// The collector must end within five seconds of the stop request.
		assertFalse(collector.isAlive());
	}

	@Test
	public void probeMainWritesEncryptedArchivesWithTheirLists() throws Exception {
		// Without this property the archives are expected to be encrypted and their names to carry
		// the encrypted identity.
		System.clearProperty("import.decrypt.raw.data.files");
		String[] args = { "conf/common.conf", probeConfig() };
		Thread main = new Thread(() -> ProbeMain.main(args));
		main.start();
		// Waits for four performance archives and two configuration archives before stopping the
		// threads ProbeMain keeps in its arrays.
		assertTrue(SampleDatabase.await(() -> count("Perf") == 4 && count("Conf") == 2, 20000));
		stop(ProbeMain.perfThreads[0]);
		stop(ProbeMain.confThreads[0]);
		main.join(5000);
		assertFalse(main.isAlive());

		// The identity part of encrypted names is DataCipher.encrypt of site_server_database, in
		// lower-case hex.
		String name = "_" + DataCipher.encrypt("Site1_localhost_Apollo");
		assertEquals("Conf20261201_101000" + name + ".zip.enc\n", read(new File(data, "ListOfFiles20261201_101000" + name + "_Conf.txt")));
		String perf = "Perf20261201_100000" + name + ".zip.enc";
		assertEquals(perf + "\n", read(new File(data, "ListOfFiles20261201_100000" + name + "_Perf.txt")));
		// Decrypts with its own cipher setup, not through DataCipher, so a change of DataCipher's
		// algorithm or key fails this test.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex("3ac1d2f1dc9f7e89371b1a7fb4dfbc15"), "AES"));
		Map<String, String> files = unzip(cipher.doFinal(Files.readAllBytes(new File(data, perf).toPath())));
		assertEquals(4, files.size());
		// Entries sit under a folder named by the window's start stamp, then under the resource
		// kind.
		assertTrue(files.containsKey("20261201_100000/DF CONTROLLER/ctl0iops.txt"));
	}

	@Test
	public void perfWritesEachCounterPerWindowAndResumesFromTheSavedTime() throws Exception {
		File last = new File(resource, "lastPerftime.txt");
		PerfCollector perf = new PerfCollector(config());
		perf.start();
		// FirstCollectionInterval counts seconds: ten days back reaches the oldest row.
		assertTrue(SampleDatabase.await(() -> read(last).equals("2026-12-01 10:20:00.0"), 20000));
		// No database session may stay open between windows.
		assertEquals(0, SampleDatabase.openSessions());
		stop(perf);

		// Each file states a 60-second interval and 5 samples, so one archive spans a five-minute
		// window, with one column per sample.
		String head = META + "collection_interval:60\nnumber_of_samples:5\n%meta\n\n";
		// An archive is named by its window's start stamp, and the folder inside it carries the
		// same stamp.
		Map<String, String> files = unzip("Perf20261201_100500" + PLAIN + ".zip");
		// 10:08 is missing for LDEV-01, 10:09 is null for LDEV-002.
		assertEquals(head + "dfCtl#LDEV-002,58,68,78,88,\ndfCtl#LDEV-01,57,67,77,,97\n",
				files.get("20261201_100500/DF CONTROLLER/ctl0iops.txt"));
		// A negative value is 0; the missing last sample is padded.
		assertEquals(head + "dfCtl#LDEV-002,2.50,2.50,2.50,2.50,\ndfCtl#LDEV-01,2.50,2.50,0,2.50,2.50\n",
				files.get("20261201_100500/DF CONTROLLER/ctl1resptime.txt"));
		// The list file of the newest window names only that window's archive.
		assertEquals("Perf20261201_101500" + PLAIN + ".zip\n", read(new File(data, "ListOfFiles20261201_101500" + PLAIN + "_Perf.txt")));

		for (File f : data.listFiles())
			f.delete();
		perf = new PerfCollector(config());
		perf.start();
		// A fixed wait is used because success here means that nothing appears.
		Thread.sleep(2000);
		stop(perf);
		// With the saved time already at the newest data, a restart writes nothing and leaves the
		// saved time as it was.
		assertEquals(0, data.list().length);
		assertEquals("2026-12-01 10:20:00.0", read(last));

		// A window where one resource's query fails is not passed: its time is not saved.
		last.delete();
		// dfLU's attribute query reads a table that does not exist, so that resource fails in
		// every window while dfCtl still succeeds.
		perf = new PerfCollector(config("DFResource.perf.resources=dfCtl,dfLU", "DFResource.perf.dfLU.attrQuery=select * from Missing where histime >= ? and histime < ?"));
		perf.start();
		assertTrue(SampleDatabase.await(() -> count("Perf20261201_100000") == 1, 20000));
		// Gives any time-saving that follows the archive the chance to happen before the check
		// below.
		Thread.sleep(500);
		stop(perf);
		assertFalse(last.exists());
	}

	@Test
	public void confWritesOneSnapshotPerTimeAndDumpsTheLastAgain() throws Exception {
		// 600 s before the newest time 10:15 takes in 10:10 too.
		ConfigurationCollector conf = new ConfigurationCollector(config("FullSnapshotInterval=1", "FirstCollectionInterval=600"));
		conf.start();
		// Three Conf archives are expected from this run.
		assertTrue(SampleDatabase.await(() -> count("Conf") == 3, 20000));
		// Up to one session may be open here, unlike the perf test, which needs zero.
		assertTrue(SampleDatabase.openSessions() <= 1);
		stop(conf);

		String snapshot = unzip("Conf20261201_101000" + PLAIN + ".zip").get("Site1_localhost_Apollo_snapshot_20261201_101000_10.txt");
		// The expected layout is the meta block, a t: line with the snapshot stamp, a blank line,
		// then R:, a: and r: lines.
		assertTrue(snapshot, snapshot.startsWith(META + "%meta\nt:20261201_101000\n\nR:dfStorage#SS1-410001\n"));
		assertTrue(snapshot.contains("\na:model=VSP\n") && snapshot.contains("\na:microcode=90-01\n"));
		assertTrue(snapshot.contains("\nR:dfPool#SS1-POOL1\na:capacity=2048\nr:dfStorage=SS1-410001,"));
		assertEquals("Conf20261201_101500" + PLAIN + ".zip\n", read(new File(data, "ListOfFiles20261201_101500" + PLAIN + "_Conf.txt")));
		// The saved configuration time is the newest snapshot time.
		assertEquals("2026-12-01 10:15:00.0", read(new File(resource, "lastConftime.txt")));
		// Archives from other days must carry the later microcode value.
		for (String name : data.list())
			if (name.startsWith("Conf2026") && !name.startsWith("Conf20261201"))
				assertTrue(unzip(name).values().iterator().next().contains("\na:microcode=90-02\n"));

		// A restart dumps the last snapshot again.
		for (File f : data.listFiles())
			f.delete();
		// A restart with the saved time already at the newest data must still write one archive,
		// holding the newest snapshot.
		conf = new ConfigurationCollector(config());
		conf.start();
		assertTrue(SampleDatabase.await(() -> count("Conf") == 1, 10000));
		assertTrue(SampleDatabase.openSessions() <= 1);
		stop(conf);
		// data may also hold a list file, so the Conf archive is taken from the first two names.
		String name = data.list()[0].startsWith("Conf") ? data.list()[0] : data.list()[1];
		assertTrue(unzip(name).values().iterator().next().contains("\na:capacity=4096\n"));
		assertEquals("2026-12-01 10:15:00.0", read(new File(resource, "lastConftime.txt")));
	}

	@Test
	public void bothCollectorsWaitTheReconnectDelayWhileNoDatabaseAnswers() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures standard output, where Log writes, so that connection-failure lines can be
		// counted.
		System.setOut(new PrintStream(log, true));
		// Nothing listens on port 1434, so every connect attempt fails; the one-second reconnect
		// delay must space the attempts apart.
		PerfCollector perf = new PerfCollector(config("Port=1434", "ReconnectDelayInSecs=1"));
		ConfigurationCollector conf = new ConfigurationCollector(config("Port=1434", "ReconnectDelayInSecs=1"));
		try {
			perf.start();
			conf.start();
			Thread.sleep(1500);
			stop(perf);
			stop(conf);
		} finally {
			System.setOut(out);
		}
		// Splitting with limit -1 gives one more part than there are matches. At most ten parts
		// allows nine failure lines from both collectors in 1.5 seconds, which collectors retrying
		// without a delay would exceed.
		assertTrue(log.toString().split("Got exception while getting connection", -1).length <= 10);
	}

	@Test
	public void bothCollectorsEndAtOnceWhenTheRunTimeIsOver() throws Exception {
		// Zero minutes makes ProbeController's run-time check false from the start, so both
		// collectors must end without collecting.
		Aaaa_dh.cr().setProperty("DataCollectionTime", "0");
		PerfCollector perf = new PerfCollector(config());
		ConfigurationCollector conf = new ConfigurationCollector(config());
		perf.start();
		conf.start();
		perf.join(5000);
		conf.join(5000);
		assertFalse(perf.isAlive() || conf.isAlive());
		// No data folder may be created when the run ends before any collection.
		assertFalse(data.exists());
	}
}
