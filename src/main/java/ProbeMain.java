/**
 * Starts the probe. It loads every config argument, retrying until all load in one pass, then
 * gives each argument after the first a fresh config built from the common file plus that file.
 * Each such config runs one PerfCollector and one ConfigurationCollector thread, and main waits
 * for them all. The static arrays are shared with a shutdown hook, which asks each listed thread
 * to stop.
 */
public class ProbeMain {
	static PerfCollector[] perfThreads = {};
	static ConfigurationCollector[] confThreads = {};
	public static void main(String args[]) {
		Runtime.getRuntime().addShutdownHook(new Thread() {
        	public void run() {
        		System.err.println("Running my shutdown hook");
        		// Until the arrays are replaced, these loops see the empty initial arrays and stop
        		// nothing.
        		for (int i=0;i<perfThreads.length;i++)
        			perfThreads[i].requestStop();
        		for (int i=0;i<confThreads.length;i++)
        			confThreads[i].requestStop();
        	}
        });

        boolean loaded = false;
        PerfConfig config = new PerfConfig();
		// Each pass retries every file; any failure waits 10 seconds and repeats.
		while (!loaded) {
			loaded = true;
	        for (int ii=0;ii < args.length ; ii++ ) {
	        	if (!config.LoadConfig(args[ii]))
	        		loaded = false;
	        }
			if (!loaded) {
				try {
					Thread.sleep(10000);
				} catch (Exception e) {}
			}
		}

		try {
			Aaaa_dh.cr().setProperty("DataCollectionTime", "262800");
			// args[0] is the common config, and each later argument gets one PerfCollector and one
			// ConfigurationCollector thread.
			perfThreads = new PerfCollector[args.length-1];
			confThreads = new ConfigurationCollector[args.length-1];
			for (int ii=1;ii < args.length; ii++) {
				PerfConfig perfConfig = new PerfConfig();
				perfConfig.LoadConfig(args[0]);
				perfConfig.LoadConfig(args[ii]);
				
				PerfCollector perf = new PerfCollector(perfConfig);
				perf.start();
				ConfigurationCollector conf = new ConfigurationCollector(perfConfig);
				conf.start();
				perfThreads[ii-1] = perf;
				confThreads[ii-1] = conf;
			}
			for (int ii=0;ii < perfThreads.length; ii++ ) {
				perfThreads[ii].join();
				confThreads[ii].join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
