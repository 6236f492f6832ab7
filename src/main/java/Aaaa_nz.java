import com.cs.core.probe.conf.ProbeConfig;

/**
 * A collector that can be handed a probe's settings.
 */
public interface Aaaa_nz {

	Aaaa_nz a(PerfConfig perfConfig, ProbeConfig probeConfig);
}
