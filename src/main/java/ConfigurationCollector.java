/*
 * Exports configuration rows from a database on a timer as snapshot files and ships them as
 * archives. run reads its settings from PerfConfig and finds the new configuration times in
 * HiSSConfig. It starts after the time in lastConftime.txt, or on a first run at the newest time
 * minus FirstCollectionInterval. For each new time it runs the configured attribute and relation
 * queries into ConfigEntry objects, which writeSnapshot writes as text. run then zips, optionally
 * encrypts and moves the folder into a data folder with a one-line list file, and records the time
 * so the next pass resumes after it. When no new time appears, the last entries are written again
 * under the current time, and between passes the thread polls once a second for requestStop or the
 * snapshot deadline.
 */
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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ConfigurationCollector extends ConfigurableCollectorThread {

    private String rootDrive = "";
    private String siteName = "";
    private String resourceName = "";
    private String label = "";
    private String configFolderName = "";
    /**
     * Used as seconds when the wake-up deadline is computed. run overwrites it from
     * FullSnapshotInterval, whose default there is "20", so this initial value is never used for a
     * deadline.
     */
    private int fullSnapshotInterval = 60 * 24;
    private int checkInterval = 60 * 24;
    private String url = "";
    private String tag = "";
    private String note = "";
    /**
     * Written into each snapshot's probe_version line and appended to the snapshot file name.
     */
    private String version = "10";
    private boolean writeEncrypted = false;
    private String snapshotFilePath = "";
    private String logFolderPath = "";
    private String confLogFilePath = "";
    /**
     * volatile so that a requestStop call from another thread is seen by the polling checks in run
     * without extra locking.
     */
    private volatile boolean stopRequested = false;
    /**
     * Set true when the sleep loop reaches the deadline and set false again as the archive step
     * starts.
     */
    private boolean snapshotPending = false;
    private boolean active = false;
	private PerfConfig perfConfig;
	private ProbeConfig probeConfig;
    private int reconnectDelaySecs = 10;
    private String databaseName = "";
    private String sqlServer = "";
    private String username = "";
    private String password = "";
    /**
     * Declared with a raw type and not read anywhere in this class.
     */
    private List pendingList;
    /**
     * Holds the entries for the configuration time being processed. It stays null until the first
     * time is processed, and both the restart branch and the re-dump branch in run test it for
     * null.
     */
    private List<ConfigEntry> configEntries;
    /**
     * Replaced with a new map for each result row. Each ConfigEntry copies it, so replacing it
     * does not change entries already stored.
     */
    public HashMap currentAttributes;
    /**
     * Not assigned anywhere in this class.
     */
    private Timestamp startTime;
    /**
     * The time that is written to lastConftime.txt. On a first run it is the newest time in the
     * table, and afterwards it is the last processed time whose folder held files when the archive
     * step ran.
     */
    private Timestamp lastConfTime;
    /**
     * The last line read from lastConftime.txt, used literally inside the SQL text of configQuery.
     */
    private String lastConfTimeText;
    /**
     * In seconds, and parsed from FirstCollectionInterval on each first-run pass.
     */
    private long firstCollectionInterval;
    /**
     * The query that lists the configuration times for a pass. It keeps its previous value when
     * building a new one fails, so the pass then reruns the last successful form.
     */
    private String configQuery;
    /**
     * Starts true so the first loop iteration runs a pass at once. After that it is true only when
     * the sleep loop reaches the deadline or a pass fails before clearing it.
     */
    private boolean wakeUpPending;
    private int port;
    /**
     * Set once the restart branch has reprocessed the recorded time. Nothing in this class sets it
     * back to false, so every later snapshot in the run checks lastDuplicateConftime.txt.
     */
    private boolean usedDuplicate = false;

    /**
     * Holds one row of an attribute query for one resource at one configuration time: its column
     * values, its signature and, for each relation name, the list of related values.
     */
    class ConfigEntry {

        public String resource;
        public Timestamp timestamp;
        public HashMap attributes;
        public String signature;
        Map<String, ArrayList<String>> relations;

        /**
         * Both maps are copied into new HashMaps, so later changes to the caller's maps do not
         * reach the entry. The copies are shallow, so the relation lists themselves are shared.
         */
        ConfigEntry(Timestamp t, String r, String s, HashMap a, Map<String, ArrayList<String>> rel) {
            this.timestamp = t;
            this.resource = r;
            this.signature = s;
            this.attributes = new HashMap(a);
            this.relations = new HashMap(rel);
        }
    }

    /**
     * Leaves probeConfig null, and run passes that null on to setStatus and to the loop condition.
     */
    public ConfigurationCollector(PerfConfig p) {
        perfConfig = p;
    }

	public ConfigurationCollector(PerfConfig p,
			ProbeConfig probeConfig) {
        perfConfig = p;
        this.probeConfig = probeConfig;
	}

	public boolean isActive() {
        return active;
    }

    @SuppressWarnings("unchecked")
    public void run()
    {
        // The run reports its status through setStatus with these fixed status keys at each stage:
        // started, in progress, stopped, error.
        setStatus("PADUL_DATA_COLLECTION_IS_STARTED", false, probeConfig);
        Log.log(LogModule.PROBE, LogLevel.INFO, "Configuration collection started");

        // These parses sit outside any try. A non-numeric FullSnapshotInterval or
        // ReconnectDelayInSecs throws out of run before the loop starts.
        rootDrive = perfConfig.getPerfConfigVal("RootDrive", "C:");
        siteName = perfConfig.getPerfConfigVal("SiteName", "Example Site");
        configFolderName = perfConfig.getPerfConfigVal("ConfigFolderName", "Configuration");
        fullSnapshotInterval = Integer.parseInt(perfConfig.getPerfConfigVal("FullSnapshotInterval", "20"));
        writeEncrypted = Boolean.parseBoolean(perfConfig.getPerfConfigVal("WriteEncryptedOutput", "true"));
        reconnectDelaySecs = Integer.parseInt(perfConfig.getPerfConfigVal("ReconnectDelayInSecs", "10"));
        wakeUpPending = true;
        try
        {
            databaseName = perfConfig.getPerfConfigVal("DatabaseName", "Apollo");
            sqlServer = perfConfig.getPerfConfigVal("SQLServer", "dbserver.example");
            username = perfConfig.getPerfConfigVal("Username", "sa");
            // The configured password is kept only after passing through DataCipher.decrypt.
            password = DataCipher.decrypt(perfConfig.getPerfConfigVal("Password", "<password>"));
            // The name becomes one path component of every folder and file below. For example,
            // server HOST\INST and database Apollo give HOST-INST_Apollo once the backslash is
            // replaced.
            resourceName = sqlServer + "_" + databaseName;
            resourceName = resourceName.replace('\\', '-');
            // Port defaults to 1433 and is passed with the other values to every
            // TmeaUtil.getConnection call.
            port = Integer.parseInt(perfConfig.getPerfConfigVal("Port", "1433"));
            Log.log(LogModule.PROBE, LogLevel.INFO, "Database: %s,  database Server: %s", databaseName, sqlServer);
        }
        catch (Exception e)
        {
            Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_IN_GETTING_DATABASE_PROPERTIES_%S", siteName, resourceName, e.toString());
        }

        // startTicks is assigned here and never read again.
        long startTicks = 0, curTicks;
        // The deadline is in milliseconds and counts from the start of run. With the default of 20
        // seconds it is now plus 20000 ms, and the first pass runs right away because
        // wakeUpPending is true.
        long updtSnapshotTicks = System.currentTimeMillis() + fullSnapshotInterval * 1000;
        Log.log(LogModule.PROBE, LogLevel.INFO, "PRBLI_[%S]_[%S]_SNAPSHOTWAKEUPTICKS_%D", siteName, resourceName, updtSnapshotTicks);
        String configFolderPath = null;
        // The loop runs while ProbeController.fp().e(probeConfig) returns true, and it tests that
        // only between passes. When the condition fails, the code after the loop marks the
        // collector stopped.
        while (ProbeController.fp().e(probeConfig))
        {
            if (isStopRequested())
            {
                cleanup();
                setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
                return;
            }
            if (wakeUpPending)
            {
            		Log.log(LogModule.PROBE, LogLevel.INFO, "inside wakeUpForNewConfiguration block.");
                    // With RootDrive C: and site S this is C:/S/<resourceName>/lastConftime.txt.
                    // Whether it exists decides between a resumed run and a first run.
                    File lastConfTimeFile = new File(rootDrive + "/" + siteName + "/" + resourceName + "/lastConftime.txt");
                    Connection connection = null;
                    if (lastConfTimeFile.exists())
                    {
                        try
                        {
                            FileInputStream in = null;
                            DataInputStream ds = null;
                            BufferedReader br = null;
                            String strLine = null;
                            in = new FileInputStream(rootDrive + "/" + siteName + "/" + resourceName + "/lastConftime.txt");

                            ds = new DataInputStream(in);
                            br = new BufferedReader(new InputStreamReader(ds));
                            // Only the last line of the file is kept. An empty file leaves
                            // lastConfTimeText unchanged from the previous pass.
                            while ((strLine = br.readLine()) != null )
                            {
                                lastConfTimeText = strLine;
                            }
                            ds.close();
                            br.close();
                            // The strict > skips the time already recorded, so each pass starts
                            // after the last finished snapshot. The file holds the
                            // Timestamp.toString() text written after each snapshot, compared here
                            // as a literal.
                            configQuery = "select distinct hictime from HiSSConfig where hictime >'" + lastConfTimeText + "'";
                            Log.log(LogModule.PROBE, LogLevel.INFO, "lastConftime file exists, reading lastCtime: " + lastConfTimeText);
                        }
                        catch(IOException ie)
                        {
                            Log.log(LogModule.PROBE, LogLevel.ERROR, "IOException in reading lastCtime from lastConftime.txt" + ie.getMessage());
                            Log.log(LogModule.PROBE, LogLevel.ERROR, PerfConfig.getStackTrace(ie));
                        }

                    }
                    else
                    {
                        Log.log(LogModule.PROBE, LogLevel.INFO, "PRBLI_[%S]_[%S]_FIRST_RUN", siteName, resourceName);
                        // The newest configuration time is the anchor; the first run then collects
                        // every time within FirstCollectionInterval before it.
                        String ctimeQuery = "select max(hictime) from HiSSConfig";
                        // The value is in seconds.
                        firstCollectionInterval = Long.parseLong(perfConfig.getPerfConfigVal("FirstCollectionInterval", "864000"));
                        try
                        {
                        	Log.log(LogModule.PROBE, LogLevel.INFO, "lastConftime file does not exist. Connecting Database.");
                            // This connection serves only the max query and is closed in the
                            // finally below, whether or not the query succeeded.
                            connection = TmeaUtil.getConnection(resourceName, databaseName, sqlServer, username, password, port);
                            Statement stt = connection.createStatement();
                            ResultSet rs = stt.executeQuery(ctimeQuery);
                            Log.log(LogModule.PROBE, LogLevel.INFO, "Connected. Executing query for getting all ctimes successful.");
                            // max() yields a single row, so this loop runs once.
                            while (rs.next())
                            {
                                lastConfTime = rs.getTimestamp(1);
                            }
                            // FirstCollectionInterval is in seconds, so the default 864000 reaches
                            // back ten days: a newest time of 12:00:00 on the 11th gives 12:00:00
                            // on the 1st. Math.abs keeps the result non-negative when the interval
                            // is larger than the epoch value. An empty table returns a single null
                            // max, which throws here and leaves configQuery as it was.
                            Timestamp oldestConfTime = new Timestamp(Math.abs(lastConfTime.getTime() - firstCollectionInterval * 1000));
                            Log.log(LogModule.PROBE, LogLevel.INFO, "PRBLI_[%S]_[%S]_OLDEST_CONFIGURATION_TIME_%S", siteName, resourceName, oldestConfTime.toString());
                            configQuery = "select distinct hictime from HiSSConfig where hictime >= '" + oldestConfTime + "'";
                        }
                        catch(Exception e)
                        {
                            Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_IN_GETTING_MAX_CFGTIME_%S", siteName, resourceName, Log.getStackTrace(e));
                        } finally
                        {
                            try
                            {
                                if (connection != null) connection.close();
                            }
                            catch(Exception e2) {}
                        }

                    }
                    
                // A second connection is opened for the rest of the pass, and the outer finally
                // closes it. The finally also runs when a continue leaves the pass early.
                Connection conn = null;
                try{
                    // Collects the configuration times found by configQuery for this pass.
                    List<Timestamp> list = new ArrayList<Timestamp>();
                    try {
                    	conn = TmeaUtil.getConnection(resourceName, databaseName, sqlServer, username, password, port);
                        Log.log(LogModule.PROBE, LogLevel.INFO, "Database connected ");
                        Statement statement = conn.createStatement();                            
                        // configQuery is either the strict "after" query built from the file or
                        // the "from" query built on a first run.
                        ResultSet rs = statement.executeQuery(configQuery);
                        Log.log(LogModule.PROBE, LogLevel.INFO, "PRBLI_[%S]_[%S]_EXECUTING_QUERY_FOR_GETTING_ALL_CTIMES", siteName, resourceName);

                        while (rs.next())
                        {
                            list.add(rs.getTimestamp(1));
                        }
                    } catch (Exception e)
                    {
                        Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_IN_GETTING_CFGTIMES_%S", siteName, resourceName, e.toString());
                        // continue leaves wakeUpPending true and skips the sleep loop, so a failed
                        // connection or query is retried after ReconnectDelayInSecs.
                        Thread.sleep(reconnectDelaySecs * 1000L);
                        continue;
                    }

                    //On a process restart with no pending conf time, reprocess the last existing timestamp as a duplicate entry
                    if(list.size()==0 && (configEntries==null) && lastConfTimeFile.exists())
                    {
                        // This branch runs only in a fresh process (configEntries still null) that
                        // found no newer times. It queries the recorded time with equality, so
                        // that time's snapshot is built and archived once more.
                        Log.log(LogModule.PROBE, LogLevel.INFO, "Process restarted, dumping last available conf as duplicate entry");
                        FileInputStream in2 = null;
                        DataInputStream ds = null;
                        BufferedReader br = null;
                        String strLine = null;
                        try
                        {
                            in2 = new FileInputStream(rootDrive + "/" + siteName + "/" + resourceName + "/lastConftime.txt");
                            ds = new DataInputStream(in2);
                            br = new BufferedReader(new InputStreamReader(ds));
                            while ((strLine = br.readLine()) != null )
                            {
                                lastConfTimeText = strLine;
                            }
                            // Only the last line is used, and an IOException here leaves
                            // configQuery as the strict "after" form, so the query below then
                            // finds nothing new.
                            ds.close();
                            br.close();
                            configQuery = "select distinct hictime from HiSSConfig where hictime ='" + lastConfTimeText + "'";
                            Log.log(LogModule.PROBE, LogLevel.DEBUG, "Executing query: " + configQuery);
                        }
                        catch(IOException ie)
                        {
                            Log.log(LogModule.PROBE, LogLevel.ERROR, "Exception in reading last conf time from file");
                        }
                        try 
                        {
                            Log.log(LogModule.PROBE, LogLevel.DEBUG, "Getting connection.. ");
                            // The pass connection is closed and reopened before the equality query
                            // is run. A failure in either step logs the error, waits
                            // ReconnectDelayInSecs and retries the whole pass.
                            conn.close();
                        	conn = TmeaUtil.getConnection(resourceName, databaseName, sqlServer, username, password, port);
                            Log.log(LogModule.PROBE, LogLevel.DEBUG, "Database connected.. ");
                            Statement statement = conn.createStatement();
                            ResultSet rs = statement.executeQuery(configQuery);

                            while (rs.next())
                            {
                                list.add(rs.getTimestamp(1));
                            }
                            // Set only after the equality query and row reads succeed.
                            usedDuplicate = true;
                        }
                        catch (Exception e)
                        {
                            Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_IN_GETTING_CFGTIMES_%S", siteName, resourceName, e.toString());
                            Thread.sleep(reconnectDelaySecs * 1000L);
                            continue;                          
                        }
                    }

                    // The database may return the times in any order.
                    Collections.sort(list);
                    // An empty list sends the pass to the re-dump branch further down instead of
                    // building new snapshots.
                    if(list.size()!=0)
                    {
		                    setStatus("PADUL_DATA_COLLECTION_IS_IN_PROGRESS", false, probeConfig);
		                    for (Iterator i = list.iterator(); i.hasNext();)
		                    {
		                        Timestamp timestamp = (Timestamp) i.next();
		                        Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_FOR_THE_CONFIGURATION_TIME_%S", siteName, resourceName, timestamp.toString());
		                        // A new list for each timestamp keeps each snapshot limited to
		                        // that timestamp's rows. Once set, the list stays non-null for the
		                        // rest of the run, which enables the re-dump branch below.
		                        configEntries = new ArrayList<ConfigEntry>();
		                        // The resources come from a comma-separated property, and each
		                        // name is trimmed. For example, "db, host" gives "db" and "host".
		                        // An empty property still yields one empty name, because split
		                        // returns a single empty string.
		                        String resourceList = perfConfig.getPerfConfigVal("DFResource.conf.resources", "");
		                        String resources[] = resourceList.split(",");
		                        for (int k = 0; k < resources.length; k++)
		                        {
		                            // A stop here returns mid-timestamp, so neither the snapshot
		                            // for this time nor lastConftime.txt is written.
		                            if (isStopRequested())
		                            {
		                                cleanup();
		                                setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
		                                return;
		                            }

		                            String resource = resources[k].trim();
		                            Log.log(LogModule.PROBE, LogLevel.INFO, "PRBLI_[%S]_[%S]_GETTING_THE_CONF_RESOURCE_%S", siteName, resourceName, resource);

		                            // For resource db and relation host, the keys read are
		                            // DFResource.conf.db.relations, DFResource.conf.db.attrQuery
		                            // and DFResource.conf.db.relQuery.host. With no relations
		                            // property, the relation loop runs once with an empty name.
		                            String relationList = perfConfig.getPerfConfigVal("DFResource.conf." + resource + ".relations", "");
		                            String relations[] = relationList.split(",");

		                            String attrQuery = perfConfig.getPerfConfigVal("DFResource.conf." + resource + ".attrQuery", "").trim();			 

		                            // prepareStatement and setTimestamp sit outside the try below.
		                            // A failure here goes to the pass's outer catch and ends it,
		                            // skipping the remaining timestamps and the sleep. Each
		                            // attrQuery takes the configuration time as its first
		                            // parameter.
		                            PreparedStatement pst = conn.prepareStatement(attrQuery);
		                            pst.setTimestamp(1, timestamp);

		                            try
		                            {
		                            	Log.log(LogModule.PROBE, LogLevel.INFO, "Running query: " + attrQuery);
		                                ResultSet resultSet = pst.executeQuery();
		                                Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_GETTING_RESULTSET_FOR_ATTRQUERY", siteName, resourceName);
		                                // Each row of the attribute query becomes one ConfigEntry
		                                // under this resource.
		                                while (resultSet.next())
		                                {
		                                    ResultSetMetaData metaData = resultSet.getMetaData();
		                                    Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_GETTING_METADATA_FOR_RESULTSET", siteName, resourceName);

		                                    String[] attributes = new String[metaData.getColumnCount()];
		                                    String[] columnLabels = new String[metaData.getColumnCount()];
		                                    
		                                    // A new map per row keeps the rows' attributes apart.
		                                    // The column count sizes its initial capacity.
		                                    currentAttributes = new HashMap(metaData.getColumnCount());
		                                    Map<String, ArrayList<String>> relData = new HashMap<String, ArrayList<String>>();
		                                    
		                                    // The first two columns are skipped as attributes.
		                                    // With five columns, j takes 2, 3 and 4, so columns 3,
		                                    // 4 and 5 are read into indexes 0, 1 and 2 and keyed
		                                    // by column name.
		                                    for (int i1 = 0, j = 2; j < metaData.getColumnCount(); i1++, j++)
		                                    {                                                        
		                                        attributes[i1] = resultSet.getString(j + 1);
		                                        columnLabels[i1] = metaData.getColumnName(j + 1);
		                                        currentAttributes.put(columnLabels[i1], attributes[i1]);
		                                    }
		                                    // These columns are read by name, so the attribute
		                                    // query must return probename and signature columns.
		                                    // If one is missing, the SQLException ends this
		                                    // timestamp's resource loop through the catch below.
		                                    String instance = resultSet.getString("probename");
		                                    String signature = resultSet.getString("signature");

		                                    //Write relations to a map
		                                    for (int l = 0; l < relations.length; l++)
		                                    {
		                                        String relation = relations[l].trim();

		                                        // A new list per relation, filled from the first
		                                        // column of every row the relation query returns.
		                                        ArrayList relationDataList = new ArrayList();

		                                        String relQuery = perfConfig.getPerfConfigVal("DFResource.conf." + resource + ".relQuery." + relation, "").trim();
		                                        Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_GETTING_RELQUERY_FOR_RELATION_%S", siteName, resourceName, relation);
		                                        // Relations with no configured query get no key in
		                                        // relData, so the snapshot has no r: part for them.
		                                        if (relQuery != null && relQuery.length() != 0)
		                                        {
		                                        	Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_GETTING_RELATION_QUERY_FOR_RESOURCE: %S", siteName, resourceName, relQuery);

		                                            PreparedStatement pstRel = null;
		                                            int paramCount = 0;
		                                            try
		                                            {
		                                                pstRel = conn.prepareStatement(relQuery);
		                                                // The parameter count decides whether the row's
		                                                // probename value is also bound as the second
		                                                // parameter.
		                                                paramCount = pstRel.getParameterMetaData().getParameterCount();
		                                                Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_GETTING_PARAMETER_METADATA_FOR_RELATION_QUERY_PARAM_COUNT_%S", siteName, resourceName, paramCount);
		                                            }
		                                            catch (SQLException se)
		                                            {
		                                            	Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_ERROR_IN_PARAMETER_METADATA_%S", siteName, resourceName, se.getMessage());
		                                                // break leaves the relation loop for this row only.
		                                                // The entry is still added below with the relations
		                                                // gathered before the error.
		                                                break;
		                                            }   
		                                            
		                                            // The configuration time is always the first
		                                            // parameter. A query with two or more parameters
		                                            // also gets the instance as the second, for example
		                                            // "... where t = ? and probename = ?".
		                                            pstRel.setTimestamp(1, timestamp);
		                                            if(paramCount>1)
		                                            {	
		                                            	pstRel.setString(2, instance);
		                                            }
		                                            try
		                                            {
		                                                ResultSet relResultSet = pstRel.executeQuery();
		                                                Log.log(LogModule.PROBE, LogLevel.DEBUG, " Getting resultset for relquery" + relResultSet);

		                                                while (relResultSet.next())
		                                                {
		                                                	// Only column 1 of each relation row is kept.
		                                                	relationDataList.add(relResultSet.getString(1));                                 
		                                                }
		                                                Log.log(LogModule.PROBE, LogLevel.DEBUG, " After Inserting into  relation datalist  " + relationDataList.size());
		                                                if(relationDataList!=null)
						                                	relData.put(relation, relationDataList);
		                                            }
		                                            catch (SQLException se)
		                                            {
		                                            	Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_ERROR_IN_RELATION_RESULTSET_%S", siteName, resourceName, se.getMessage());
		                                                // The relation whose query failed is not put into
		                                                // relData. The finally closes the statement before
		                                                // the break leaves the relation loop, and the row's
		                                                // entry is still added with the relations gathered
		                                                // before it.
		                                                break;
		                                            }
		                                            finally
		                                            {
		                                                pstRel.close();
		                                            }
		                                        }
		                                        else
		                                        {
		                                        	Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_NO_RELATION_QUERY_FOUND_FOR_%S", siteName, resourceName, resource);
		                                        }
		                                        
		                                    }                                                                      
		                                    
		                                    // The entry copies currentAttributes and relData.
		                                    // Entries from every resource at this time are added
		                                    // to the same list.
		                                    configEntries.add(new ConfigEntry(timestamp, resource, signature, currentAttributes, relData));
		                                }
		                            }
		                            catch (SQLException se)
		                            {
		                            	Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLI_[%S]_[%S]_ERROR_IN_ATTRIBUTE_RESULTSET_%S", siteName, resourceName, se.getMessage());
		                                // Either catch ends the resource loop for this time.
		                                // Resources after the failing one are skipped, and the
		                                // snapshot is still written with the entries gathered so
		                                // far. The finally still closes pst.
		                                break;
		                            }
		                            catch (Exception e)
		                            {
		                            	Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLI_[%S]_[%S]_EXCEPTION_IN_ATTRIBUTE_RESULTSET_%S", siteName, resourceName, e.getMessage());
		                                break;
		                            }
		                            finally
		                            {
		                                pst.close();
		                            }
		                        }
		                        // This stamp names the snapshot, archive and list files. The
		                        // comparison below parses it with yyyyMMdd_HHmmss.
		                        String stamp = PerfConfig.getTime(timestamp.toString());			  
		                        // logFolderPath and confLogFilePath are assigned here and not read
		                        // anywhere in this class.
		                        logFolderPath = rootDrive + "/" + siteName + "/" + resourceName + "/" + configFolderName + "/" + "logs" + "/" + stamp + "/";
		                        confLogFilePath = logFolderPath + "ConfLog" + stamp + ".txt";
		                        // The snapshot goes straight into this folder, for example
		                        // C:/S/R/Configuration. mkdirs creates the missing parent folders
		                        // too, because FileWriter does not create folders.
		                        configFolderPath = rootDrive + "/" + siteName + "/" + resourceName + "/" + configFolderName;
		                        File cfgPath = new File(configFolderPath);
		                        cfgPath.mkdirs();
		                        if (isStopRequested())
		                        {
		                            cleanup();
		                            setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
		                            return;
		                        }

				            	// When a re-dump stored a stamp later than this timestamp's
				            	// stamp, the current UTC time replaces stamp. The snapshot, archive
				            	// and list file names are then not dated before the re-dump. A
				            	// missing or unreadable lastDuplicateConftime.txt leaves stamp
				            	// unchanged.
				            	if(usedDuplicate)
				            	{
				            		String lastDupConfTime = null;
				                    FileInputStream in = null;
				                    DataInputStream ds = null;
				                    BufferedReader br = null;
				                    String strLine = null;
				                    Date currDate = null;
				            		   try
				            		      {
				            		            in = new FileInputStream(rootDrive + "/" + siteName + "/" + resourceName + "/lastDuplicateConftime.txt");
				            		            ds = new DataInputStream(in);
				            		            br = new BufferedReader(new InputStreamReader(ds));
				                            
				            		            // Only the last line is kept, and a missing file
				            		            // leaves lastDupConfTime null, so the comparison
				            		            // below is skipped.
				            		            while ((strLine = br.readLine()) != null )
				            		            {
				            		                lastDupConfTime = strLine;
				            		            }
				            		            ds.close();
				            		            br.close();                            
				            		        }
				            		        catch(IOException ie)
				            		        {
				            		        	Log.log(LogModule.PROBE, LogLevel.ERROR, "Exception in reading last conf time from file lastDuplicateConftime");
				            		        } 
				                    // The same pattern is used to parse both the stored re-dump
				                    // stamp and this timestamp's stamp, so the two are compared as
				                    // dates rather than as text.
				                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");

				                    if(lastDupConfTime!=null){
				                    	currDate = CommonUtil.parseDate(lastDupConfTime,formatter);
				                    }
				            		   // A positive compareTo means the re-dump stamp is the later
				            		   // of the two, and only then is stamp replaced.
				            		   if(currDate!=null && currDate.compareTo(CommonUtil.parseDate(stamp,formatter))>0)  
				            		   {
				            			   //if stamp is older than the last duplicate time, use the current UTC time
				            			   formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
				            			   Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				            			   stamp = formatter.format(utc.getTime());
				            		   }
				            	}

		                        // With site S, resource R and stamp <stamp>, the file is
		                        // S_R_snapshot_<stamp>_10.txt in the configuration folder.
		                        snapshotFilePath = configFolderPath + "/" + siteName + "_" + resourceName + "_" +  "snapshot" +  "_"  + stamp + "_" + version + ".txt";
		                        // writeSnapshot writes the current configEntries, which hold only
		                        // this time's rows, into snapshotFilePath.
		                        writeSnapshot(stamp);         
		                        int count = 0;
		                        File folder = new File(configFolderPath);
		                        // Only top-level files are counted, so subfolders alone never
		                        // trigger an archive.
		                        File[] listOfFiles = folder.listFiles();
		                        for (int n = 0; n < listOfFiles.length; n++) 
		                        {
		                            if(!listOfFiles[n].isDirectory()) {count++;}

		                        }                            
		                        // The whole top-level folder is archived, not only the snapshot
		                        // just written. Files are deleted below only after a successful
		                        // move, so files left by a failed pass go into the next archive.
		                        if(count>0)
		                        {
		                            String dataPath = rootDrive + "/" +siteName + "/" + resourceName + "/" + configFolderName;
		                            // The data folder is three levels above the configuration
		                            // folder. For example, C:/S/R/Configuration/../../../data
		                            // resolves to C:/data.
		                            String dataPathOutput = dataPath + "/../../../" + "data";
		                            boolean zipCall = false;                           

		                            String compressedFileName = null;
		                            // The archive name here, the encryption and the list
		                            // file name below each read this property with the same
		                            // default. They must agree for the list file to name the
		                            // archive that was moved.
		                            if(AppProperties.getBoolean("import.decrypt.raw.data.files", true))
		                            {
		                            	// When the property is true, the name uses
		                            	// DataCipher.encrypt of site_resource. Otherwise it is
		                            	// plain, for example ConfSTAMP_S_HOST-INST_Apollo.zip.
		                            	compressedFileName = "Conf" + stamp + "_" + DataCipher.encrypt(siteName + "_" + resourceName) + ".zip";
		                            }
		                            else
		                            {
		                            	compressedFileName = "Conf" + stamp + "_" + siteName + "_" + resourceName + ".zip";
		                            }
		                            String compressedFileNamePath = null;
		                            try
		                            {
		                                setSnapshotPending(false);
		                                Log.log(LogModule.PROBE, LogLevel.INFO, "Calling zip for folder " + dataPath + " into zip file " + compressedFileName);
		                                // The archive is built under rootDrive and moved into the
		                                // data folder afterwards.
		                                PerfConfig.zipDirectory(rootDrive + "/" + compressedFileName, dataPath, false);
		                                zipCall = true;
		                                compressedFileNamePath = compressedFileName;
		                                // Reached only when zipDirectory returned without
		                                // throwing.
		                                logFileCreated(new Date(), probeConfig);
		                                if(isStopRequested())
		                                {
		                                    cleanup();
		                                    setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
		                                    // break leaves the timestamp loop, skipping the
		                                    // remaining timestamps and the lastConftime.txt write
		                                    // for this one. The stop check after the pass then returns.
		                                    break;
		                                }
		                            }
		                            catch(Exception e){
		                            	Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_%S_IN_ZIPUTIL", siteName, resourceName, e.toString());
		                            }                            
		                            // Runs only after a successful zip. An exception in the move
		                            // step leaves the configuration folder's files in place.
		                            if (zipCall == true)
		                            {
		                                try
		                                {
		                                	Log.log(LogModule.PROBE, LogLevel.INFO, " Config Collection completed.");
		                                    setSnapshotPending(false);
		                                    File tempfile = new File(dataPathOutput);
		                                    tempfile.mkdirs();
		                                    if(AppProperties.getBoolean("import.decrypt.raw.data.files", true))
				                	        {
		                                    	// The plain zip is encrypted into a .enc copy and
		                                    	// then deleted. For example, ConfX.zip becomes
		                                    	// ConfX.zip.enc, and the copy, the delete and the
		                                    	// list file all use the .enc name.
		                                    	DataCipher.encryptFile(rootDrive + "/" + compressedFileNamePath, rootDrive + "/" + compressedFileNamePath + ".enc");
		                                    	File df = new File(rootDrive + "/" + compressedFileNamePath);
				                    	        df.delete();				                    	       
				                    	        compressedFileNamePath = compressedFileNamePath + ".enc";
				                    	        Log.log(LogModule.PROBE, LogLevel.INFO, " Encrypted file: %s", compressedFileNamePath);
				                	        }
		                                    // Copying and then deleting the source moves the
		                                    // archive from rootDrive into the data folder.
		                                    CommonUtil.copyFile(rootDrive + "/" + compressedFileNamePath, dataPathOutput + "/" + compressedFileNamePath);
		                                    File compressFile = new File(rootDrive + "/" + compressedFileNamePath);
		                                    compressFile.delete();

		                                    String listOfFiles2 ="";
				                	        if(AppProperties.getBoolean("import.decrypt.raw.data.files", true))
				                	        {
				                	        	// The list file uses the same stamp and name part as
				                	        	// the archive, so ListOfFilesSTAMP_..._Conf.txt
				                	        	// names ConfSTAMP_....zip or its .enc form.
				                	        	listOfFiles2 = dataPathOutput + "/ListOfFiles" + stamp  + "_" + DataCipher.encrypt(siteName+ "_" +resourceName) + "_Conf.txt";
				                	        }
				                	        else
				                	        {
				                	        	listOfFiles2 = dataPathOutput + "/ListOfFiles" + stamp  + "_" + siteName + "_" + resourceName + "_Conf.txt";
				                	        }
				                	        // The list file holds one line, the archive's bare
				                	        // file name without a folder.
				                	        BufferedWriter writerAMSC = new BufferedWriter(new FileWriter(listOfFiles2));                                            
				                	        writerAMSC.write( compressedFileNamePath );
				                	        writerAMSC.newLine();
				                	        writerAMSC.close();
		                                    // Only top-level files are deleted once the archive
		                                    // has been moved. Subfolders such as logs are kept.
		                                    File[] files = new File(configFolderPath).listFiles();
		                                    for (int i2 = 0; i2 < files.length; i2++)
		                                    {
		                                        if(!files[i2].isDirectory())
		                                        {
		                                            files[i2].delete();
		                                        }
		                                    }
		                                    if(isStopRequested())
		                                    {
		                                        cleanup();
		                                        setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
		                                        // As with the break after the zip, this leaves the
		                                        // timestamp loop before lastConftime.txt is written
		                                        // for this time.
		                                        break;
		                                    }
		                                }
		                                catch(Exception e)
		                                {
		                                	Log.log(LogModule.PROBE, LogLevel.ERROR, "Exception in encrypting conf. " + e.toString());
		                                }                                    
		                            }
		                            // This is called after every archive attempt, whether the zip
		                            // and the move succeeded or not.
		                            logStepEnded();
		                            // This runs whenever the folder held files, even if the zip or
		                            // the move failed. The checkpoint then moves past this time,
		                            // and the files left in the folder go into the next archive.
		                            lastConfTime = timestamp;
		                        }
	
	                        // lastConftime.txt is rewritten after every timestamp, so a stop or
	                        // restart partway through the list resumes after the last one
	                        // finished. It records lastConfTime, which the archive step advances only
	                        // when the folder held files; otherwise the earlier value is written again.
	                        if(timestamp!=null){
	                            try
	                            {						  
	                                String fName = rootDrive+"/"+siteName + "/" + resourceName +"/lastConftime.txt";
	                                Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_WRITE_THE_LAST_CFGTIME_TO_FILE<COL><COL><COL>%S_FILENAME_%S", siteName, resourceName, lastConfTime.toString(), fName);
	                                BufferedWriter writerLastCTime = new BufferedWriter(new FileWriter(fName));
	                                // The text written is Timestamp.toString(), which the next
	                                // pass splices into its strict "after" query.
	                                writerLastCTime.write(lastConfTime.toString());
	                                writerLastCTime.close();
	                            }
	                            catch(Exception ee)
	                            {
	                                Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_ERROR_IN_SAVING_LAST_CTIME_TO_FILE_%S", siteName, resourceName, PerfConfig.getStackTrace(ee));
	                            }
	                        }
		                    }
                    }	
                    else
                    {
                		// The re-dump below needs both a recorded time and entries built earlier
                		// in this process, so a first pass that finds nothing only logs this
                		// message.
                		Log.log(LogModule.PROBE, LogLevel.INFO, "PRBLI_[%S]_[%S]_NO_NEW_CONFIGURATION_", siteName, resourceName);
                        //When no new ctime is found, dump the last available configuration again
                        if(lastConfTimeFile.exists() && (configEntries!=null))
                        {
                            Log.log(LogModule.PROBE, LogLevel.INFO, "dumping last available conf, as no new conf available");
                            // The date is formatted from Calendar.getInstance(), which uses the
                            // JVM's default time zone.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                           
                            // writeSnapshot applies PerfConfig.getTime itself, so it is given
                            // the unconverted text, while the file names use dumpStamp.
                            String dateFormated = formatter.format(Calendar.getInstance().getTime());
							String dumpStamp = PerfConfig.getTime(dateFormated);
                            // configFolderPath still holds the folder set by the last new-snapshot
                            // pass, and the re-dump writes into that folder.
                            snapshotFilePath = configFolderPath + "/" + siteName + "_" + resourceName + "_" +  "snapshot" +  "_"  + dumpStamp + "_" + version + ".txt";
                            // The re-dump writes the entries of the last processed time again,
                            // with only the t: line and the file names carrying the new stamp.
                            writeSnapshot(dateFormated);

                            // The archive steps from here on repeat those of the new-snapshot
                            // branch, but use dumpStamp in the archive and list file names.
                            int count = 0;
                            File folder = new File(configFolderPath);
                            File[] listOfFiles = folder.listFiles();
                            for (int n = 0; n < listOfFiles.length; n++) 
                            {
                                if(!listOfFiles[n].isDirectory()) {count++;}

                            }
                            if(count>0)
                            {
                                String dataPath = rootDrive + "/" +siteName + "/" + resourceName + "/" + configFolderName;
                                String dataPathOutput = dataPath + "/../../../" + "data";
                                boolean zipCall = false;

                                
                                String compressedFileName="";
                                if(AppProperties.getBoolean("import.decrypt.raw.data.files", true))
                                {
                                	compressedFileName = "Conf" + dumpStamp + "_" + DataCipher.encrypt(siteName + "_" + resourceName) + ".zip";
                                }
                                else
                                {
                                	compressedFileName = "Conf" + dumpStamp + "_" + siteName + "_" + resourceName + ".zip";
                                }
                                String compressedFileNamePath=null;
                                try
                                {
                                    setSnapshotPending(false);
                                    Log.log(LogModule.PROBE, LogLevel.INFO, "Calling zip for folder " + dataPath + " into zip file " + compressedFileName);
                                    PerfConfig.zipDirectory(rootDrive + "/" + compressedFileName, dataPath, false);
                                    zipCall = true;
                                    compressedFileNamePath = compressedFileName;
                                    // Of the two branches, only this re-dump sets the
                                    // CONFIGURATION_FILE_HAS_BEEN_CREATED status.
                                    setStatus("PADUL_CONFIGURATION_FILE_HAS_BEEN_CREATED", false, probeConfig);
                                    logFileCreated(new Date(), probeConfig);
                                    if(isStopRequested())
                                    {
                                        cleanup();
                                        setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
                                        // Unlike the break for a new snapshot, a stop here returns at once, so
                                        // the lastDuplicateConftime.txt write is skipped.
                                        return;
                                    }
                                }
                                catch(Exception e){
                                	Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_%S_IN_ZIPUTIL", siteName, resourceName, e.toString());
                                }		                        
                                // As in the new-snapshot branch, the move runs only after a
                                // successful zip. A failure leaves the folder's files for the next
                                // archive.
                                if (zipCall == true)
                                {
                                    try
                                    {
                                    	Log.log(LogModule.PROBE, LogLevel.INFO, "Config Collection completed for duplicate conf");
                                        setSnapshotPending(false);
                                        File tempfile = new File(dataPathOutput);
                                        tempfile.mkdirs();
                                        if(AppProperties.getBoolean("import.decrypt.raw.data.files", true))
                                		{
                                			DataCipher.encryptFile(rootDrive + "/" + compressedFileNamePath, rootDrive + "/" + compressedFileNamePath + ".enc");
                                        	File df = new File(rootDrive + "/" + compressedFileNamePath);
                                        	df.delete();

                                        	compressedFileNamePath = compressedFileNamePath + ".enc";
                                        	Log.log(LogModule.PROBE, LogLevel.INFO, " Encrypted file: %s", compressedFileNamePath);
                                       
                                		}
                                        CommonUtil.copyFile(rootDrive + "/" + compressedFileNamePath, dataPathOutput + "/" + compressedFileNamePath);
                                        File compressFile = new File(rootDrive + "/" + compressedFileNamePath);
                                        compressFile.delete();

                                        String listOfFiles2 ="";
                		                if(AppProperties.getBoolean("import.decrypt.raw.data.files", true))
                		                {
                		                	listOfFiles2 = dataPathOutput + "/ListOfFiles" + dumpStamp  + "_" + DataCipher.encrypt(siteName+ "_" +resourceName) + "_Conf.txt";
                		                }
                		                else
                		                {
                		                	listOfFiles2 = dataPathOutput + "/ListOfFiles" + dumpStamp  + "_" + siteName + "_" + resourceName + "_Conf.txt";
                		                }
                		                BufferedWriter writerAMSC = new BufferedWriter(new FileWriter(listOfFiles2));                                            
                		                writerAMSC.write( compressedFileNamePath );
                		                writerAMSC.newLine();
                		                writerAMSC.close();  
                                        
                                        File[] files = new File(configFolderPath).listFiles();
                                        for (int i2 = 0; i2 < files.length; i2++)
                                        {
                                            if(!files[i2].isDirectory())
                                            {
                                                files[i2].delete();
                                            }
                                        }
                                        if(isStopRequested())
                                        {
                                            cleanup();
                                            setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
                                            return;
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                    	Log.log(LogModule.PROBE, LogLevel.ERROR, "Exception in encrypting duplicate conf." + e.toString());
                                    }                                                                            
                                }
                                // No checkpoint is advanced here, because the re-dump does not
                                // touch lastConfTime or lastConftime.txt.
                                logStepEnded();
                            }
                            // This write sits outside the count check, so dumpStamp is recorded
                            // even when no archive was made or the zip failed.
                            if(dumpStamp!=null){
                                try
                                {						  
                                    // This file holds the stamp of the latest re-dump. The new-snapshot branch
                                    // reads it to keep later real stamps from falling behind it.
                                    String fName2 = rootDrive+"/"+siteName + "/" + resourceName +"/lastDuplicateConftime.txt";
                                    Log.log(LogModule.PROBE, LogLevel.INFO, "PRBLI_[%S]_[%S]_WRITE_THE_LAST_CFGTIME_TO_FILE<COL><COL><COL>%S_FILENAME_%S", siteName, resourceName, dumpStamp, fName2);
                                    BufferedWriter writerLastCTime = new BufferedWriter(new FileWriter(fName2));
                                    writerLastCTime.write(dumpStamp);
                                    writerLastCTime.close();
                                }
                                catch(Exception ee)
                                {
                                	Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_ERROR_IN_SAVING_LAST_CTIME_TO_FILE_%S", siteName, resourceName, PerfConfig.getStackTrace(ee));
                                }
                            }
                        }
                    }
                    
					// Called once at the end of every pass, after the per-archive calls inside the
					// branches.
					logStepEnded();
                    // This is cleared before sleeping, and only the deadline check below sets it
                    // again.
                    wakeUpPending = false;
                    if (isStopRequested())
                    {
                        cleanup();
                        setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
                        return;
                    }
                    // Reports the next collection with fullSnapshotInterval, which is used as
                    // seconds elsewhere in run.
                    logNextCollection(new Date(), fullSnapshotInterval, probeConfig);
                    Log.log(LogModule.PROBE, LogLevel.DEBUG, "Conf thread sleeping");
                    // Polls once a second, so a stop request is noticed within about a second. If
                    // the pass overran the deadline, the first check passes at once and the next
                    // pass starts without sleeping.
                    while (true)
                    {
                        curTicks = System.currentTimeMillis();
                        if (curTicks >= updtSnapshotTicks)
                        {
                            Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_WAKE_FOR_NEW_CONFIGURATION_", siteName, resourceName);
                            setSnapshotPending(true);
                            // The new deadline counts from the wake-up moment, not from the end of
                            // the pass. With 20 seconds, waking at T gives T+20000 ms even if the
                            // pass then takes 25 seconds.
                            updtSnapshotTicks = System.currentTimeMillis() + fullSnapshotInterval * 1000;
                            wakeUpPending = true;
                            break;
                        }
                        else if (isStopRequested())
                        {
                            cleanup();
                            setStatus("PADUL_DATA_COLLECTION_HAS_BEEN_STOPPED", false, probeConfig);
                            return;
                        }

                        try
                        {
                            // sleep is static and always pauses the calling thread. An
                            // InterruptedException is caught and logged, and the polling
                            // continues.
                            Thread.currentThread().sleep(1000);
                        }
                        catch (Exception e)
                        {
                        	Log.log(LogModule.PROBE, LogLevel.ERROR, "Exception in sleep call in run method of Configuration thread");
                        }

                    }
                }catch(Exception e)
                {
                	setStatus("PADUL_ERROR_IN_DATA_COLLECTION", true, probeConfig);
                	Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLE_[%S]_[%S]_EXCEPTION_IN_MAIN_<COL>_%S", siteName, resourceName, PerfConfig.getStackTrace(e));                
                }
                finally
                {
                    try
                    {
                        // Closes the pass connection after a finished pass, an exception or a
                        // continue. Errors on close are ignored.
                        if (conn != null) conn.close();
                    }
                    catch(Exception e2) {}
                }
            }
        }
        // Reached only when the outer loop condition turns false. The collector then marks itself
        // stopped, logs, and reports the runtime-over status.
        requestStop();
        Log.log(LogModule.PROBE, LogLevel.DEBUG, "PRBLI_[%S]_[%S]_PERFCOUNTERS_CONFIGURED_RUN_TIME_OVER._STOPPING_NOW.", siteName, sqlServer);
        setStatus("PADUL_RUNTIME_OVER_DUE_TO_LICENSE_EXPIRATION", false, probeConfig);
    }

    /**
     * Only sets the flag. run notices it at its next check: before each pass, per resource, after
     * each folder setup, after each zip or move, at the end of a pass and once a second while
     * sleeping.
     */
    public void requestStop()
    {
        stopRequested = true;
    }

    public boolean isStopRequested()
    {
        return stopRequested;
    }

    /**
     * run clears this when an archive starts and sets it when the sleep deadline is reached. Other
     * code can read it through isSnapshotPending.
     */
    public void setSnapshotPending(boolean pending)
    {
        snapshotPending = pending;
    }

    public boolean isSnapshotPending()
    {
        return snapshotPending;
    }
    
    /**
     * run calls this at each stop point, just before it reports the stopped status and returns or
     * breaks.
     */
    public void cleanup()
    {
    }

    /**
     * Prefixes the message with the site and resource names in brackets and logs it at the given
     * level.
     */
    private void logStatus(LogLevel level, boolean errFlag, String message)
    {
        Log.log(LogModule.PROBE, level, "[%s] [%s] %s", siteName, resourceName, message);
    }

    /**
     * Writes configEntries to snapshotFilePath. ctimes goes through PerfConfig.getTime before it
     * is written. Exceptions are logged and not rethrown, so run goes on to the archive step with
     * whatever file exists.
     */
    private void writeSnapshot(String ctimes)
    {
        try
        {
            // FileWriter creates or truncates the snapshot file here, before any content is
            // written.
            BufferedWriter writerConfig = new BufferedWriter(new FileWriter(snapshotFilePath));

            if(configEntries!=null || configEntries.size()>0)
            {
                // The meta block is bracketed by two %meta lines. The id, site and server fields
                // all carry siteName.
                writerConfig.write("%meta");
                writerConfig.newLine();
                writerConfig.write("probe_id:" + siteName );
                writerConfig.newLine();
                writerConfig.write("probe_type:AMS");
                writerConfig.newLine();
                writerConfig.write("probe_site:" + siteName);
                writerConfig.newLine();
                writerConfig.write("probe_server:" + siteName);
                writerConfig.newLine();
                writerConfig.write("probe_version:" + version);
                writerConfig.newLine();
                writerConfig.write("%meta");
                writerConfig.newLine();

                // ctimes is passed through PerfConfig.getTime before it is written.
                writerConfig.write("t:" + PerfConfig.getTime(ctimes));

                writerConfig.newLine();

                // Each entry starts with a blank line and then R:resource#signature. For example,
                // resource db with signature s1 gives "R:db#s1", and an attribute size with value
                // 10 gives "a:size=10".
                for (ConfigEntry e : configEntries)
                {    
                    writerConfig.newLine();
                    
                    writerConfig.write( "R:" + e.resource + "#" + e.signature );
                    
                    writerConfig.newLine();

                    // The attribute lines follow HashMap iteration order, which is not the query's
                    // column order.
                    for(Object s : e.attributes.keySet()){
                        writerConfig.write( "a:" + s + "=" + e.attributes.get(s)) ;
                        writerConfig.newLine();
                    }
                    // All relations of an entry go on one line after a single r: prefix. Each is
                    // followed by a comma, and no newline ends the line, so the next entry's
                    // leading newLine closes it.
                    if(e.relations.keySet().size()>0)
                    {
                    	writerConfig.write("r:");
                    }
                    for (Object re: e.relations.keySet()){
                    	ArrayList tmp = new ArrayList(e.relations.get(re));
                    	writerConfig.write(PerfConfig.arrayToString(re.toString(),tmp.toArray())+",");
                    }
                }
                                     
                writerConfig.close();
            }
            
        }
        catch (Exception e)
        {
        	// Only the message is logged here. The stack trace goes to standard error through
        	// printStackTrace.
        	Log.log(LogModule.PROBE, LogLevel.ERROR, "PRBLE_[%S]_[%S]_EXCEPTION_IN_DUMPCONFIG_<COL>_%S", siteName, resourceName, e.getMessage());
            e.printStackTrace();
        }
    }

	/**
	 * Ignores both arguments and returns this collector itself.
	 */
	@Override
	public Aaaa_nz a(PerfConfig perfConfig, ProbeConfig probeConfig) {
		return this;
	}
}
