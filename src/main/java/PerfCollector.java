import com.cs.core.AppProperties;
import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.ProbeController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PerfCollector extends CollectorThread {
	private int sequence = 1;
	private String rootDrive = "";
	private String siteName = "";
	private String perfFolderName = "";
	private String resourceName = "";
	private String databaseName = "";
	private String sqlServer = "";
	private String username = "";
	private String password = "";
	private int port = 1433;
	private String version = "10";
	private boolean encryptedOutput = false;

	private String probeLabel = "";
	private String probeNote = "";
	private List<PerfQuery> perfQueries;
	private List<ResourceData> resourceDatas;
	private String statusMessage = "";

	private volatile boolean stopRequested = false;
	private boolean running = false;

	// Offset for when to start gather perf data (in seconds)
	private int offsetSecs = 7;

	private PerfConfig perfConfig;
	private String lastTimeText;
	private Timestamp maxTime;
	private Timestamp minTime;
	private Timestamp windowEnd;
	private Timestamp windowStart;
	private Long firstInterval;

	private static int defaultIntervalSecs = 60;

	/**
	 * How frequently a metric is sampled (in seconds).
	 */
	private static int samplingIntervalSecs = 20;

	/**
	 * How frequently the metrics are collected and written out.
	 * Configured in seconds and kept here in milliseconds.
	 * This is also used in the main loop.
	 */
	private static int metricUpdateIntervalMs = 60;

	private boolean hasNewData = true;
	private ProbeConfig probeConfig;


	public PerfCollector(PerfConfig perfConfig) {
		this.perfConfig = perfConfig;

	}
    

	public PerfCollector(PerfConfig perfConfig, ProbeConfig config, Aaaa_nz objInsertProbe) {
		this.perfConfig = perfConfig;
		probeConfig = config;
	}

	public void requestStop() {
		stopRequested = true;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	public void onStopped() {
	}


	/**
	 * Logs a message tagged with the site and resource names
	 * @param pattern
	 * @param suppress
	 */
	private void logMessage(String pattern, boolean suppress) {
		// Logging failures are swallowed so that a log call can never stop collection.
		try {
			Log.log(LogModule.PROBE, LogLevel.DEBUG, "[%s] [%s] %s", siteName, resourceName, pattern);
		} catch (Exception ignored) {
		}
	}

	class ResourceData {
		public String resource;
		TreeMap<String, TreeMap<String, ArrayList<String>>> controller0Metrics;
		TreeMap<String, TreeMap<String, ArrayList<String>>> controller1Metrics;

		ResourceData(String resource, TreeMap<String, TreeMap<String, ArrayList<String>>> controller0Metrics,
				TreeMap<String, TreeMap<String, ArrayList<String>>> controller1Metrics) {
			this.resource = resource;
			// The copy is shallow. The inner maps and value lists are still shared with the
			// collector's working maps.
			this.controller0Metrics = new TreeMap<String, TreeMap<String, ArrayList<String>>>(controller0Metrics);
			this.controller1Metrics = new TreeMap<String, TreeMap<String, ArrayList<String>>>(controller1Metrics);
		}
	}

	class PerfQuery {
		public String resource;
		public String query;
		public String[] counters;

		PerfQuery(String r, String q, String[] c) {
			this.resource = r;
			this.query = q;
			this.counters = c;
		}
	}

	/****************************************************************************************
	 * Method Name    :  writeResultFiles
	 * Description    :  Writes the collected metrics into text files with a metadata header,
	 * 					 one file per metric key and resource type, then zips them up.
	 *  				 Each line holds the attribute name and its values.
	 ***************************************************************************************/

	private void writeResultFiles(Timestamp scriptRunTime) throws Exception {
		String bufferFile = "";

		String perfPath = rootDrive + "/" + siteName + "/" + resourceName + "/" + perfFolderName;
		bufferFile = perfPath + "/" + "temp";

		String curTime = PerfConfig.getTime(scriptRunTime.toString());

		String resourceType = null;
		// An unrecognised resource label keeps the type of the previous resource, or null on the
		// first one, and that value becomes the folder name.
		for (ResourceData r : resourceDatas) {
			if (r.resource.equals("dfHDP")) {
				resourceType = "DF DPPOOL";
			} else if (r.resource.equals("dfRG")) {
				resourceType = "DF RG";
			} else if (r.resource.equals("dfCachePart")) {
				resourceType = "DF CACHE PARTITION";
			} else if (r.resource.equals("dfCtl")) {
				resourceType = "DF CONTROLLER";
			} else if (r.resource.equals("dfLU")) {
				resourceType = "DF LU";
			} else if (r.resource.equals("dfLoop")) {
				resourceType = "DF LOOP";
			} else if (r.resource.equals("dfPort")) {
				resourceType = "DF PORT";
			} else if (r.resource.equals("dfProcessorCore")) {
				resourceType = "DF PROCESSOR CORE";
			} else if (r.resource.equals("dfDrv")) {
				resourceType = "DF DRIVE";
			}


			// Keys are "ctl0" plus the counter name, so each counter gets its own file inside the
			// folder of its resource type.
			Set<String> s = new TreeSet<String>(r.controller0Metrics.keySet());

			Iterator<String> i = s.iterator();
			while (i.hasNext())
			{
				String server = i.next();
				String folderName = bufferFile	+ "/" + PerfConfig.getTime(curTime) + "/" + resourceType + "/";

				try {
					new File(folderName).mkdirs();
				} catch (Exception e) {
				}

				String file = folderName + server + ".txt";

				// Files are opened for append. If a folder from an earlier cycle is still present,
				// for example after a failed zip, another %meta block is added to the file instead
				// of replacing it.
				BufferedWriter perfOutput = new BufferedWriter(new FileWriter(file, true));

				perfOutput.write("%meta");
				perfOutput.write("\nprobe_id:" + siteName);
				perfOutput.write("\nprobe_type:AMS");
				perfOutput.write("\nprobe_site:" + siteName);
				perfOutput.write("\nprobe_server:" + siteName);
				perfOutput.write("\nprobe_version:" + version);
				perfOutput.write("\ncollection_interval:" + samplingIntervalSecs);
				// The slots on each line: 900000 / (1000 * 60) = 15.
				perfOutput.write("\nnumber_of_samples:" + metricUpdateIntervalMs/(1000*samplingIntervalSecs));

				perfOutput.write("\n%meta\n");
				perfOutput.newLine();

				TreeMap<String, ArrayList<String>> serverEntry = r.controller0Metrics.get(server);
				Set<String> a = new TreeSet<String>(serverEntry.keySet());

				Iterator<String> j = a.iterator();

				while (j.hasNext())
				{
					String attrName = j.next();

					ArrayList<String> tempFinalValues = new ArrayList<String>(serverEntry.get(attrName));

					// Each line is resource#signature followed by the slot values for the whole
					// window.
					perfOutput.write(r.resource + "" + "#" + attrName + "," + PerfConfig.arrayToString(tempFinalValues.toArray()));
					perfOutput.newLine();
				}
				perfOutput.close();
			}/**********************************We are now writing the controller 1 attributes into other files*******************************/

			Set<String> b = new TreeSet<String>(r.controller1Metrics.keySet());

			i = b.iterator();
			while (i.hasNext())
			{
				String server = i.next();
				String folderName = bufferFile	+ "/" + PerfConfig.getTime(curTime) + "/" + resourceType + "/";

				try {
					new File(folderName).mkdirs();
				} catch (Exception e) {
					Log.log(LogModule.PROBE, LogLevel.ERROR,"folder already exists");
				}

				String file = folderName + server + ".txt";

				BufferedWriter perfOutput = new BufferedWriter(new FileWriter(file, true));

				perfOutput.write("%meta");
				perfOutput.write("\nprobe_id:" + siteName);
				perfOutput.write("\nprobe_type:AMS");
				perfOutput.write("\nprobe_site:" + siteName);
				perfOutput.write("\nprobe_server:" + siteName);
				perfOutput.write("\nprobe_version:" + version);
				perfOutput.write("\ncollection_interval:" + samplingIntervalSecs);
				perfOutput.write("\nnumber_of_samples:" + metricUpdateIntervalMs/(1000*samplingIntervalSecs));

				perfOutput.write("\n%meta\n");
				perfOutput.newLine();

				TreeMap<String, ArrayList<String>> serverEntry = r.controller1Metrics.get(server);
				Set<String> a = new TreeSet<String>(serverEntry.keySet());

				Iterator<String> j = a.iterator();

				while (j.hasNext())
				{
					String attrName = j.next();

					ArrayList<String> tempFinalValues = new ArrayList<String>(serverEntry.get(attrName));

					perfOutput.write(r.resource + "" + "#" + attrName + "," + PerfConfig.arrayToString(tempFinalValues.toArray()));
					perfOutput.newLine();
				}
				perfOutput.close();
			}
		}

		doZipCleanup(perfPath, bufferFile);
	}

	/**
	 * Children are removed first because File.delete() fails on a non-empty directory. A child
	 * that cannot be deleted is logged, and the rest are still tried.
	 */
	private boolean deleteRecursively(File rootDir) {
		if (rootDir.isDirectory()) {
			String[] children = rootDir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(rootDir, children[i]));
				if (!success) {
					Log.log(LogModule.PROBE, LogLevel.DEBUG,"Couldn't delete " + rootDir + "\n" , false);	
				}
			}
		}
		return rootDir.delete();
	}

	/**
	 * Zips the collected data files, optionally encrypts the archive and moves it to the data folder.
	 *
	 */

	private void doZipCleanup(String perfPath, String bufferFile) throws Exception {
		Log.log(LogModule.PROBE, LogLevel.DEBUG,"in doZipCleanup \n" , false);	

		// This is the same temp folder that writeResultFiles fills.
		String folderName = perfPath + "/" + "temp";
		// perfPath is rootDrive/site/resource/perfFolder, so three levels up is rootDrive, and the
		// archives go to rootDrive/data.
		String AmsFolder = perfPath       + "/../../../" + "data";
		String zipFileName = "";

		boolean zipSuccess = false;


		if (AppProperties.getBoolean("import.decrypt.raw.data.files", true)) {
			// The archive name uses windowStart, not the run time.
			zipFileName = "Perf" + PerfConfig.getTime(windowStart.toString()) + "_" + DataCipher.encrypt(siteName + "_" + resourceName) + ".zip";
		} else {
			zipFileName = "Perf" + PerfConfig.getTime(windowStart.toString()) + "_" + siteName + "_" + resourceName + ".zip";
		}
		try {
			Log.log(LogModule.PROBE, LogLevel.DEBUG,"Zipping " + bufferFile + " into " + zipFileName + "\n" , true);		

			// The archive is built in rootDrive first and moved to the data folder only after any
			// later steps succeed.
			PerfConfig.zipDirectory(rootDrive + "/" + zipFileName, bufferFile, true);
			zipSuccess = true;
		} catch (Exception e) {
			Log.log(LogModule.PROBE, LogLevel.DEBUG,"Exception " + e.toString() + " while zipping\n" , true);	
		}

		// On failure nothing is moved or deleted, so the temp files remain for the next cycle.
		if (zipSuccess == true) {
			new File(AmsFolder).mkdirs();

			if(AppProperties.getBoolean("import.decrypt.raw.data.files", true)){

				// The .enc file replaces the plain zip, and its name is the one recorded in the
				// list file.
				DataCipher.encryptFile(rootDrive + "/" + zipFileName, rootDrive + "/" + zipFileName + ".enc");
				new File(rootDrive + "/" + zipFileName).delete();
				zipFileName = zipFileName + ".enc";
				Log.log(LogModule.PROBE, LogLevel.DEBUG," Encrypted file: %s", zipFileName);		
			}

			CommonUtil.copyFile(rootDrive + "/" + zipFileName, AmsFolder + "/" + zipFileName);

			new File(rootDrive + "/" + zipFileName).delete();

			// The list file is written after the archive has been moved. It names only the archive
			// file, not a full path.
			String listOfFiles ="";
			if (AppProperties.getBoolean("import.decrypt.raw.data.files", true)) {
				listOfFiles = AmsFolder + "/ListOfFiles" + PerfConfig.getTime(windowStart.toString()) + "_" + DataCipher.encrypt(siteName + "_" + resourceName) + "_Perf.txt";
			} else {
				listOfFiles = AmsFolder + "/ListOfFiles" + PerfConfig.getTime(windowStart.toString()) + "_" + siteName + "_" + resourceName +	"_Perf.txt";
			}		
		
			BufferedWriter foldersName;
			foldersName = new BufferedWriter(new FileWriter(listOfFiles));

			foldersName.write(zipFileName);
			foldersName.newLine();

			foldersName.close();

			Log.log(LogModule.PROBE, LogLevel.DEBUG,"doZipCleanup : deleting " + folderName + "\n", false);
			// The temp folder is removed only after a successful zip and move.
			deleteRecursively(new File(folderName));		

		}
	}

	private void resetInstanceLists() throws Exception {
		Log.log(LogModule.PROBE, LogLevel.DEBUG,"resetInstanceLists : clearing instance lists to prepare for next cycle\n", false);

		resourceDatas.clear();
	}
		

	public void main(String[] args) throws Exception {

	}

	/****************************************************************************************
	 * Method Name       :  run
	 * Description       :  Polls the database for new performance samples once a full
	 *  					metric update interval of data is present, writes them into
	 *  					files, zips them and sleeps until the next interval.
	 ***************************************************************************************/

	public void run()
	{


		// Each pass of this loop rereads all settings. Any exception other than a stop leads back
		// here.
		do
		{
			setStatus("PADUL_DATA_COLLECTION_IS_STARTED", false, probeConfig);

			try
			{
				rootDrive = perfConfig.getPerfConfigVal("RootDrive", "C:");
				siteName = perfConfig.getPerfConfigVal("SiteName", "");

				perfFolderName = perfConfig.getPerfConfigVal("PerfFolderName", "Performance");

				encryptedOutput = Boolean.parseBoolean(perfConfig.getPerfConfigVal("WriteEncryptedOutput", "true"));
				version = (perfConfig.getPerfConfigVal("Version", "10") != null ? perfConfig.getPerfConfigVal("Version", "10"): version);

				try {
					databaseName = perfConfig.getPerfConfigVal("DatabaseName", "Apollo");
					sqlServer = perfConfig.getPerfConfigVal("SQLServer", "sqlserver.example");
					username = perfConfig.getPerfConfigVal("Username", "sa");
					password = DataCipher.decrypt(perfConfig.getPerfConfigVal("Password", "PASSWORD_PLACEHOLDER"));
					resourceName=sqlServer + "_" + databaseName;

					// resourceName is used as a folder name, so a backslash in the server name
					// would split the path. For example, host\inst and Apollo become
					// host-inst_Apollo.
					resourceName = resourceName.replace('\\', '-');

					port = Integer.parseInt(perfConfig.getPerfConfigVal("Port", "1433"));
				} catch (Exception e) {
					Log.log(LogModule.PROBE, LogLevel.ERROR,"Exception in getting database properties" +  e.toString(), true);
				}

				Log.log(LogModule.PROBE, LogLevel.INFO,"Starting Performance run for resource \n" +  resourceName, true);

				perfQueries = new ArrayList<PerfQuery>();
				// An empty resource list still splits into one empty label, which yields a
				// PerfQuery with an empty query.
				String[] modulesLabels = perfConfig.getPerfConfigVal("DFResource.perf.resources", "").split(",");
				for (int i = 0; i < modulesLabels.length; i++) {
					String moduleLabel = modulesLabels[i].trim();
					String[] counters = perfConfig.getPerfConfigVal("DFResource.perf." + moduleLabel + ".counters", "").split(",");
					String query = perfConfig.getPerfConfigVal("DFResource.perf." + moduleLabel + ".attrQuery", "").trim();
					perfQueries.add(new PerfQuery(moduleLabel, query, counters));
				}


				offsetSecs = Integer.parseInt(perfConfig.getPerfConfigVal("TMEASecondsOffsetToInitiateGather", "30"));
				// The setting is given in seconds and stored in milliseconds, so the default 900
				// becomes 900000.
				metricUpdateIntervalMs = 1000*Integer.parseInt(perfConfig.getPerfConfigVal("TMEAMetricUpdateIntervalInSecs", "900"));

				samplingIntervalSecs = Integer.parseInt(perfConfig.getPerfConfigVal("TMEASamplingIntervalInSecs", "60"));

				/**
				 * Query to get the min and max times from the data
				 * base. Compute diff time and and when greater than
				 * metric update interval, collect the data
				 */
				String minMaxSTimeQ = perfConfig.getPerfConfigVal("MinMaxSTimeQuery", "select min(histime),max(histime) from Hildevio");

				String perfFilesFolder = rootDrive + "/" + siteName + "/" + resourceName + "/" + perfFolderName;

				File perfFolder = new File(perfFilesFolder);
				perfFolder.mkdirs();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
				int firstTime=1;
				boolean skipSleep = true;
				// waitInterval is fixed for this configuration pass. The update interval only
				// changes after a restart of the outer loop.
				long waitInterval=metricUpdateIntervalMs;
				long monitoringEndTime = System.currentTimeMillis() + waitInterval;
				long sleepTime = 0;
				collection:
				do
				{
					if(!ProbeController.fp().e(probeConfig)){
						// Configured run time is over, stop collecting
						requestStop();
						Log.log(LogModule.PROBE, LogLevel.INFO, "PRBLI_[%S]_[%S]_PERFCOUNTERS_CONFIGURED_RUN_TIME_OVER._STOPPING_NOW.", siteName, resourceName);
						setStatus("PADUL_RUNTIME_OVER_DUE_TO_LICENSE_EXPIRATION", false, probeConfig);
						return;
					}

					if(skipSleep){
						boolean queryFailed = false;

						// The saved time takes priority over the database, so a restart resumes
						// where the last written window ended.
						boolean isPresent = (new File(rootDrive + "/" + siteName + "/" +resourceName+ "/"+ "lastPerftime.txt")).exists();
						//If lastPerftime.txt is present, continue from the time saved there
						if(isPresent){
							BufferedReader br = null;

							// Only the last line of the file counts. It must be in
							// Timestamp.toString() form, which is what the write below produces.
							// An empty or malformed file makes Timestamp.valueOf throw an
							// unchecked exception, which escapes to the outer catch and restarts
							// the cycle.
							try{
								FileInputStream fis = new FileInputStream(rootDrive + "/" + siteName + "/" +resourceName+ "/"+ "lastPerftime.txt");
								DataInputStream in = new DataInputStream(fis);
								br = new BufferedReader(new InputStreamReader(in));

								String strLine;          
								while ((strLine = br.readLine()) != null)   {

									lastTimeText = strLine;
								}
								//Close the input stream
								in.close();
								br.close();

								//read from file the last perf sample time
								windowStart = Timestamp.valueOf(lastTimeText);

								Log.log(LogModule.PROBE, LogLevel.INFO," Not the First run so reading time from file \n" + windowStart , true);     
							}catch (IOException e){
								//Catch exception if any
								Log.log(LogModule.PROBE, LogLevel.ERROR,"IOException reading from file. " + e.getMessage(), true);
							}
						}else if(firstTime==1){
							//This is the first run, compute the start time from the database
							Log.log(LogModule.PROBE, LogLevel.INFO,"First run \n" , true);	
							firstInterval = Long.parseLong(perfConfig.getPerfConfigVal("FirstCollectionInterval","864000"));


							Connection con = null;

							Statement stm = null;

							try {

								con = TmeaUtil.getConnection(resourceName, databaseName, sqlServer, username, password, port);
								stm = con.createStatement();
								// JDBC query timeouts are in seconds, so this allows 15 minutes.
								stm.setQueryTimeout(900);

								ResultSet r = stm.executeQuery(minMaxSTimeQ);
								while (r.next())
								{
									minTime = r.getTimestamp(1);
									maxTime = r.getTimestamp(2);

								}
								// the first sample time is computed back from the max time in the database

								Timestamp firstSampleTime = new Timestamp(Math.abs(maxTime.getTime() - firstInterval * 1000));


								// The first window starts firstInterval before the newest row but
								// never before the oldest row. firstInterval is in seconds, so the
								// default 864000 moves back ten days.
								if(firstTime==1){
									//Compare first sample time that needs to be collected with min start time of data in table

									if(firstSampleTime.getTime()< minTime.getTime()){
										windowStart = minTime;
										Log.log(LogModule.PROBE, LogLevel.INFO," First sample time to start collection with min time from database " + minTime + "\n" , true);												
									}else{
										Log.log(LogModule.PROBE, LogLevel.INFO," First sample time to start collection " + firstSampleTime + "\n" , true);												
										windowStart = firstSampleTime;
									}
								}else{
									windowStart = maxTime;
								}

							} catch (SQLException e) {
								Log.log(LogModule.PROBE, LogLevel.ERROR,"SQLException in getting first sample time. Timeout" +  e.toString(), true);										
								queryFailed = true;
							} catch (Exception e) {
								Log.log(LogModule.PROBE, LogLevel.ERROR,"Exception in getting first sample time" +  e.toString(), true);										
								queryFailed = true;
							}finally {
								try {
									if(con != null){
										con.close();
									}
								}catch (Exception ignoreme){

								}
							}

						}

						// This runs both after reading the file and on later passes, so every
						// collection first waits for enough new data.
						if(!queryFailed){
							//Poll the database until a full update interval of new data is available
							firstInterval = Long.parseLong(perfConfig.getPerfConfigVal("FirstCollectionInterval","864000"));


							//Keep on polling the DB for min and max start times
							Connection conn = null;
							Statement cs = null;

							try {

								conn = TmeaUtil.getConnection(resourceName , databaseName, sqlServer, username, password, port);
								cs = conn.createStatement();
								do{
									cs.setQueryTimeout(900);

									ResultSet rl = cs.executeQuery(minMaxSTimeQ);

									// Only the last row is kept; a min/max query returns one. On
									// an empty table the times are null, which makes the following
									// arithmetic throw, so the attempt ends as a failed query.
									while (rl.next())
									{
										minTime = rl.getTimestamp(1);
										maxTime = rl.getTimestamp(2);


									}

									// Collection waits until the database holds at least one full
									// update interval beyond windowStart.
									if(maxTime.getTime() - windowStart.getTime()  >= metricUpdateIntervalMs ){
										Log.log(LogModule.PROBE, LogLevel.DEBUG," Wake up for new perf data.. ");


										break;
									}else{
										//Sleep until a full update interval of data should be present
										sleepTime = (metricUpdateIntervalMs - (maxTime.getTime() - windowStart.getTime()));
										// endTime is a wall-clock deadline. For example, with a 900000 ms
										// interval and only 600000 ms of data present, it sleeps 300000 ms,
										// polling every 200 ms for a stop request.
										long endTime = System.currentTimeMillis() + sleepTime;
										Log.log(LogModule.PROBE, LogLevel.INFO,"Waiting for new entries of perf. Sleeping for sec: " + sleepTime/1000);


										while(System.currentTimeMillis() < endTime){

											if (isStopRequested()) {
												onStopped();

												setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);


												return;
											}else{
												setStatus("Waiting for new Performance Data in DB", false, probeConfig);


											}

											Thread.sleep(200);
										}

									}
								}while(true);
							} catch (SQLException e) {
								Log.log(LogModule.PROBE, LogLevel.ERROR,"SQL Exception.. query timeout" + e.toString(), true);											
								queryFailed = true;
							} catch (Exception e) {
								Log.log(LogModule.PROBE, LogLevel.ERROR,"Exception in getting min,max times" + e.toString(), true);											
								queryFailed = true;
							}finally {
								try {
									if(conn != null){
										conn.close();
									}
								} catch (Exception e) {}
							}
						}

						// A failed query leaves the inner loop. The outer loop then rereads the
						// whole configuration and starts again after the reconnect delay, unless
						// a stop was requested.
						if(queryFailed){
							if(isStopRequested()){
								onStopped();
								setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
								return;
							}
							//Start over with a fresh configuration after ReconnectDelayInSecs
							Thread.sleep(1000L * Integer.parseInt(perfConfig.getPerfConfigVal("ReconnectDelayInSecs", "10")));
							break collection;
						}

						//reset the first time
						firstTime=0;

						//Here we decide if the start time is greater than the maxtime in the database or not

						// The window end is the earlier of windowStart + interval and maxTime. For
						// example, with windowStart 10:00, a 15 min interval and maxTime 10:20 it is
						// 10:15. With maxTime 10:10 it is 10:10.
						if((windowStart.getTime() + metricUpdateIntervalMs) > maxTime.getTime()){
							windowEnd = maxTime;
							Log.log(LogModule.PROBE, LogLevel.INFO," End sample time is " + windowEnd + "\n" , true);

						}else{
							windowEnd = new Timestamp(Math.abs(windowStart.getTime() + metricUpdateIntervalMs ));
							Log.log(LogModule.PROBE, LogLevel.INFO," End sample time else " + windowEnd + "\n" , true);

						}

						// An empty or inverted window clears hasNewData, so the query and file
						// steps below are skipped.
						if((windowStart==windowEnd) || (windowStart.getTime() > windowEnd.getTime())){
							Log.log(LogModule.PROBE, LogLevel.INFO," No new perf data" , true);
							hasNewData=false;
						}

					}
					if( hasNewData){
						Log.log(LogModule.PROBE, LogLevel.INFO,"Perf main loop at " + PerfConfig.getTime(windowStart.toString()) , true);							
						resourceDatas = new ArrayList<ResourceData>();



						Iterator<PerfQuery> iq = perfQueries.iterator();

						ResultSet rs = null;
						Connection con2 = null;
						while (iq.hasNext()) {
							setStatus("PADUL_DATA_COLLECTION_IS_IN_PROGRESS", false, probeConfig);

							rs = null;		


							PerfQuery tq = iq.next();
							Log.log(LogModule.PROBE, LogLevel.INFO," Getting perf resource :"  + tq.resource + "\n" , true);
							try {
								con2 = TmeaUtil.getConnection(resourceName ,databaseName, sqlServer, username, password, port);
								// The statement is scrollable because the same result set is
								// scanned once per counter and rewound with beforeFirst() after
								// each pass. A forward-only result set could not be read again.
								PreparedStatement stmtSQL = con2.prepareStatement(tq.query, ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
								stmtSQL.setQueryTimeout(900);
								// Parameter 1 is the older bound of the window and parameter 2 the
								// newer one.
								stmtSQL.setTimestamp(1,windowStart);
								stmtSQL.setTimestamp(2,windowEnd);

								// These three resource queries take the window bounds twice, as
								// parameters 3 and 4. Any other query must use exactly two
								// placeholders.
								if((tq.resource.equals("dfHDP")) || (tq.resource.equals("dfRG")) || (tq.resource.equals("dfDrv"))) {
									stmtSQL.setTimestamp(3,windowStart);
									stmtSQL.setTimestamp(4,windowEnd);
								}
								Log.log(LogModule.PROBE, LogLevel.INFO,"Query startime :"  + windowStart + " endtime :" + windowEnd + "\n" , true);


								try {
									rs = stmtSQL.executeQuery();
									TreeMap<String, TreeMap<String, ArrayList<String>>> metrics0Controller = new TreeMap<String, TreeMap<String, ArrayList<String>>>();
									TreeMap<String, TreeMap<String, ArrayList<String>>> metrics1Controller = new TreeMap<String, TreeMap<String, ArrayList<String>>>();

									// Each counter is a column name read from the same rows. A
									// stop request is honoured between counters, so partial
									// results for this cycle are dropped and no file is written.
									for(int counterCount = 0; counterCount < tq.counters.length; counterCount++)
									{
										if(isStopRequested()){
											onStopped();

											setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);

											return;
										}

										String counter = tq.counters[counterCount].trim();

										Log.log(LogModule.PROBE, LogLevel.INFO,"Resource: %s , and metric: %s",  tq.resource, counter);
										String attr = "";


										TreeMap<String, ArrayList<String>> values0Controller = new TreeMap<String, ArrayList<String>>();
										TreeMap<String, ArrayList<String>> values1Controller = new TreeMap<String, ArrayList<String>>();
										ArrayList<String>tempFinalValues = null;

										HashMap<String, Timestamp> lastFlagMap0Controller = new HashMap<String, Timestamp>();
										HashMap<String, Timestamp> lastFlagMap1Controller = new HashMap<String, Timestamp>();

										long metricsCount = 0;
										int metricsPointer = 0;



										while (rs.next())
										{
											try
											{
												// Rows need the columns controller and signature,
												// and a timestamp in column 1. Rows whose controller
												// is neither "0" nor "1" are ignored.
												String controller=rs.getString("controller");

												Timestamp st = rs.getTimestamp(1);
												String signature = rs.getString("signature");	
											
												attr = rs.getString(counter);
												// SQL null and the text "null" become an empty slot,
												// and negative numbers are stored as "0".
												// Non-numeric text throws inside this try, so that
												// row is skipped for this counter only.
												if (attr != null && !(attr.equalsIgnoreCase("null")))
												{
													if(Double.parseDouble(attr)<0){
														attr = "0";
													}
												}
												else
												{
													attr = "";

												}



												if(controller.equals("0")){
													if((values0Controller != null) && (values0Controller.containsKey(signature))){

														if(values0Controller.containsKey(signature)){

															Timestamp prevTime = lastFlagMap0Controller.get(signature);
															// The row's distance from the previous sample of the
															// same signature, in sampling slots, decides how it
															// is stored. For example, with 60 s sampling, rows
															// at 10:01:00 and 10:04:00 give 180000 / 60000 = 3,
															// so two blanks are added and then the value.
															int missingEntries = (int) (st.getTime() - prevTime.getTime())/(samplingIntervalSecs*1000);
															tempFinalValues = values0Controller.get(rs.getString("signature"));

															// A slot count of 1 is the next consecutive sample.
															// A count of 0 means the same slot again, and that
															// row is dropped by continue before
															// lastFlagMap0Controller is updated. A negative
															// count, from an earlier row, pads nothing and just
															// appends the value.
															if(missingEntries == 1){
																tempFinalValues.add(attr);

															}else if(missingEntries == 0 ){
																//Sometimes two duplicate entries may exist for one time stamp hence skip.
																continue;
															}else{


																//Pad 1 less
																for(int pad=1;pad<missingEntries;pad++){
																	tempFinalValues.add("");
																}

																tempFinalValues.add(attr);

															}
															values0Controller.put(rs.getString("signature"), tempFinalValues);

														}
													}else{
														//First entry for this signature

														if(values0Controller == null){
															values0Controller = new TreeMap<String, ArrayList<String>>();
														}


														tempFinalValues = new ArrayList<String>();
														// The first row of a signature is placed relative to
														// windowStart, not relative to other
														// signatures. For example, a window starting
														// 10:00:00, a first row at 10:02:00 and 60 s
														// sampling give two leading blanks, so the value
														// lands at index 2.
														int missingEntries = (int) (st.getTime() - windowStart.getTime())/(samplingIntervalSecs*1000);

														if(missingEntries == 0 ){
															tempFinalValues.add(attr);
														}else{
															//Pad the missing leading entries
															for(int pad=0;pad<missingEntries;pad++){
																tempFinalValues.add("");
															}
															tempFinalValues.add(attr);

														}

														values0Controller.put(rs.getString("signature"), tempFinalValues);
													}
												

													//Put the last time in the map for next time
													lastFlagMap0Controller.put(signature, st);
												}else if(controller.equals("1")){
													// This branch does the same slot bookkeeping as
													// controller 0, but keeps its own maps so the two
													// controllers are timed independently.
													if((values1Controller != null) && (values1Controller.containsKey(signature))){

														if(values1Controller.containsKey(signature)){

															Timestamp prevTime = lastFlagMap1Controller.get(signature);
															int missingEntries = (int) (st.getTime() - prevTime.getTime())/(samplingIntervalSecs*1000);
															tempFinalValues = values1Controller.get(rs.getString("signature"));

															if(missingEntries == 1){
																tempFinalValues.add(attr);

															}else if(missingEntries == 0 ){
																//Sometimes two duplicate entries may exist for one time stamp hence skip.
																continue;
															}else{


																//Pad 1 less
																for(int pad=1;pad<missingEntries;pad++){
																	tempFinalValues.add("");
																}

																tempFinalValues.add(attr);

															}
															values1Controller.put(rs.getString("signature"), tempFinalValues);

														}
													}else{
														//First entry for this signature

														if(values1Controller == null){
															values1Controller = new TreeMap<String, ArrayList<String>>();
														}
														tempFinalValues = new ArrayList<String>();

														int missingEntries = (int) (st.getTime() - windowStart.getTime())/(samplingIntervalSecs*1000);

														if(missingEntries == 0){
															tempFinalValues.add(attr);
														}else{
															//Pad the missing leading entries
															for(int pad=0;pad<missingEntries;pad++){
																tempFinalValues.add("");
															}
															tempFinalValues.add(attr);
														}
														values1Controller.put(rs.getString("signature"), tempFinalValues);
													}
													//Put the last time in the map for next time
													lastFlagMap1Controller.put(signature, st);


												}
											}//try ends

											catch(ClassCastException e)
											{
												Log.trace(e, LogModule.PROBE, "ClassCastException in using result set in perf.");
											}
											catch(Exception e)
											{
												Log.trace(e, LogModule.PROBE, "exception in using result set in perf..");
											}

										}//while loop ends

										//Logic to pad the end with empty values for missing subsequent timestamps
										int expectedEntries = metricUpdateIntervalMs / (1000 * samplingIntervalSecs);
										ArrayList<String> temp;
										// Every list is padded at the end up to
										// metricUpdateIntervalMs / (1000 * samplingIntervalSecs)
										// entries, so each line in a file has the same number of
										// slots. For example, 900000 / 60000 = 15. Lists already
										// longer than this are left as they are.
										if(values0Controller != null){
											for(String s0: values0Controller.keySet()){
												temp = values0Controller.get(s0);
												int entrySize = temp.size();
												if (entrySize < expectedEntries){
													for (int pad0 = 0; pad0 < (expectedEntries - entrySize); pad0++){
														temp.add("");
													}
												}
											}
											metrics0Controller.put("ctl0"+counter, values0Controller);
										}
										if(values1Controller != null){
											for(String s1: values1Controller.keySet()){
												temp = values1Controller.get(s1);
												int entrySize = temp.size();
												if (entrySize < expectedEntries){
													for (int pad1 = 0; pad1 < (expectedEntries - entrySize); pad1++){
														temp.add("");
													}
												}
											}
											metrics1Controller.put("ctl1" + counter, values1Controller);
										}
										//Move resultset to Before First
										rs.beforeFirst();
									}
									// A resource whose query or result set failed adds nothing
									// here, so it produces no files this cycle.
									resourceDatas.add(new ResourceData(tq.resource, metrics0Controller,metrics1Controller));
								} catch (SQLException e) {
									Log.log(LogModule.PROBE, LogLevel.ERROR,"Exception in getting resultset " + e.toString(), true);												

								}
							}catch (SQLException e) {
								Log.log(LogModule.PROBE, LogLevel.ERROR,"SQL Exception in running perf query.. timeout " + e.toString(), true);											
								Log.trace(e, LogModule.PROBE, "");
							}catch (Exception e) {
								Log.log(LogModule.PROBE, LogLevel.ERROR,"Exception in running perf query " + e.toString(), true);											
								Log.trace(e, LogModule.PROBE, "");
							}finally {
								try {
									if(con2 != null){
										con2.close();
									}
								} catch (Exception e) {}
							}

						}
						// Files are written before the saved time is advanced. If writing throws,
						// the same window is collected again after the restart.
						writeResultFiles(windowStart);
						setStatus("PADUL_PERFORMANCE_FILE_HAS_BEEN_CREATED", false, probeConfig);

						logFileCreated(new Date(), probeConfig);

						// The resume time is saved only when every resource returned data.
						// Otherwise windowStart is unchanged and the same window is retried. This
						// check has to come before resetInstanceLists() empties the list.
						if(resourceDatas.size()==perfQueries.size()){
							try{
								String fileName=rootDrive + "/" + siteName + "/" +resourceName+ "/"+ "lastPerftime.txt";
								//write time to file
								Log.log(LogModule.PROBE, LogLevel.DEBUG,"Write the last sample time to file:::" + windowEnd + " filename" + fileName, true); 
								BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));

								bw.write(windowEnd.toString());

								bw.close();
							}catch (Exception e){
								Log.log(LogModule.PROBE, LogLevel.ERROR,"Error in saving last sample time to file" + PerfConfig.getStackTrace(e), true);											
							}


						}	

						resetInstanceLists();
					}

					if(isStopRequested()){
						onStopped();
						return;
					}



					logNextCollection(new Date(), (metricUpdateIntervalMs/1000), probeConfig);
					
					//Now as collection for latest data is done. Now compare maxtime from query with starttime.
					//If start time is lesser than maxTime that means there is more data that is yet to be done
					//So skip the sleep and continue to next run.
					if(windowEnd.getTime() >= maxTime.getTime()){
						// Once the window has reached maxTime, collection idles until
						// monitoringEndTime. That deadline is set one interval ahead when the loop
						// starts and again on each wake-up.
						while(true){
							if(System.currentTimeMillis() >= monitoringEndTime){
								Log.log(LogModule.PROBE, LogLevel.DEBUG," Wake up for new data " , true);
								monitoringEndTime = System.currentTimeMillis() + waitInterval;
								skipSleep = true;
								continue collection;
							}

							//instead of going to sleep for long, check for stop requested interleaved
							//this approach helps to shutdown gracefully if required.
							if (isStopRequested()) {
								onStopped();
								setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
								return;
							}

							Thread.currentThread().sleep(200);
						}
					}

					// start time < max time skip the sleep
					if(isStopRequested()){
						onStopped();
						setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
						return;
					}
					Log.log(LogModule.PROBE, LogLevel.DEBUG,"Skip sleep as more perf entries are present... continue perf collection");

					// The window stopped short of maxTime, so the next window is collected at once
					// without sleeping.
					skipSleep = true;
				}while(true);


			}
			catch (IOException e)
			{

				setStatus("PADUL_ERROR_IN_DATA_COLLECTION", true, probeConfig);
				Log.log(LogModule.PROBE, LogLevel.DEBUG,"IO Exception in perf thread..");
				Log.log(LogModule.PROBE, LogLevel.DEBUG,PerfConfig.getStackTrace(e));

			}
			catch (Exception e)
			{

				setStatus("PADUL_ERROR_IN_DATA_COLLECTION", true, probeConfig);
				Log.log(LogModule.PROBE, LogLevel.DEBUG,"Exception in perf thread..");
				Log.log(LogModule.PROBE, LogLevel.DEBUG,PerfConfig.getStackTrace(e));

			}
		}while(!isStopRequested());

		onStopped();
		setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);




	}
}
