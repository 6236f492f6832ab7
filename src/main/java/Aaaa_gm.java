/**
 * A collector thread that can be handed a probe's settings.
 */
public abstract class Aaaa_gm extends Aaaa_gt implements Aaaa_nz {

	public void ek() {
		Aaaa_bp.log(Aaaa_bu.eu, Aaaa_bs.eh, "%s: collection step ended", getClass().getName());
	}
}
