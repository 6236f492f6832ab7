/**
 * A collector thread that can be handed a probe's settings.
 */
public abstract class ConfigurableCollectorThread extends CollectorThread implements Aaaa_nz {

	public void logStepEnded() {
		Log.log(LogModule.PROBE, LogLevel.DEBUG, "%s: collection step ended", getClass().getName());
	}
}
