/**
 * Log levels: eh debug, ei info, ek error.
 */
public enum Aaaa_bs {
	eh("DEBUG"), ei("INFO"), ek("ERROR");

	private final String label;

	Aaaa_bs(String label) {
		this.label = label;
	}

	public String toString() {
		return label;
	}
}
