/*
 * Wraps a Properties object as given; getProps returns that same object, even when it is null.
 */
package com.cs.core.probe.conf;

import java.util.Properties;

/**
 * A stored probe config.
 */
public class ProbeConfig {

	private Properties props;

	public ProbeConfig(Properties props) {
		this.props = props;
	}

	public Properties getProps() {
		return props;
	}
}
