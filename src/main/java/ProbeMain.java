public class ProbeMain {
	static PerfCollector[] myThreads = {};
	static ConfigurationCollector[] mzThreads = {};
	public static void main(String args[]) {
		Runtime.getRuntime().addShutdownHook(new Thread() {
        	public void run() {
        		System.err.println("Running my shutdown hook");
        		for (int i=0;i<myThreads.length;i++)
        			myThreads[i].requestStop();
        		for (int i=0;i<mzThreads.length;i++)
        			mzThreads[i].requestStop();
        	}
        });

        boolean fix = false;
        PerfConfig uc = new PerfConfig();
		// Retries every 10 s until every argument's config loads. It waits indefinitely if one
		// never loads.
		while (!fix) {
			fix = true;
	        for (int ii=0;ii < args.length ; ii++ ) {
	        	if (!uc.LoadConfig(args[ii]))
	        		fix = false;
	        }
			if (!fix) {
				try {
					Thread.sleep(10000);
				} catch (Exception e) {}
			}
		}

		try {
			Aaaa_dh.cr().setProperty("DataCollectionTime", "262800");
			// args[0] is the common config, and each later argument gets one PerfCollector and one
			// ConfigurationCollector thread.
			myThreads = new PerfCollector[args.length-1];
			mzThreads = new ConfigurationCollector[args.length-1];
			for (int ii=1;ii < args.length; ii++) {
				PerfConfig c = new PerfConfig();
				// args[0] is loaded before the probe's own file.
				c.LoadConfig(args[0]);
				c.LoadConfig(args[ii]);
				
				PerfCollector my = new PerfCollector(c);
				my.start();
				ConfigurationCollector mz = new ConfigurationCollector(c);
				mz.start();
				myThreads[ii-1] = my;
				mzThreads[ii-1] = mz;
			}
			for (int ii=0;ii < myThreads.length; ii++ ) {
				// Joining keeps main alive until every thread ends.
				myThreads[ii].join();
				mzThreads[ii].join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
