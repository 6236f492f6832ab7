package com.cs.core.web.wizard.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The wizard's form values by field name, and the validator started for them.
 */
public class WizardData {

	private Map<String, String> fields = new HashMap<String, String>();
	private Thread validator;

	public String getFieldValue(String name) {
		return fields.get(name);
	}

	public void setFieldValue(String name, String value) {
		fields.put(name, value);
	}

	public Thread getValidator() {
		return validator;
	}

	public void setValidator(Thread validator) {
		this.validator = validator;
	}
}
