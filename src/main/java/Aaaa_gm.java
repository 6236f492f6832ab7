/**
 * A collector thread that can be handed a probe's settings.
 */
public abstract class Aaaa_gm extends Aaaa_gt implements Aaaa_nz {

	public void ek() {
		Log.log(LogModule.PROBE, LogLevel.DEBUG, "%s: collection step ended", getClass().getName());
	}
}
