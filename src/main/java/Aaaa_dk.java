import com.cs.core.probe.conf.ProbeConfig;

import org.apache.click.Context;

/**
 * Tests a stored probe config; message gets the reason of a failure.
 */
public interface Aaaa_dk {

	boolean test(ProbeConfig config, StringBuilder message, Context context);
}
