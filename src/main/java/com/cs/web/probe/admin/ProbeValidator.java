/*
 * Checks a wizard form on its own thread through two subclass hooks. run sets Running, calls the
 * step hook for each repeated step, then calls the main hook. It ends at Success unless a hook set
 * Failed itself or threw, and on a throw it keeps the exception's message. Callers join the thread
 * before reading status and message. hasProbeWithSameConfiguration separately compares the form
 * with the stored config files.
 */
package com.cs.web.probe.admin;

import com.cs.core.web.wizard.api.ValidatorStatusEnum;
import com.cs.core.web.wizard.data.WizardData;
import com.cs.core.web.wizard.data.WizardRepetitiveStepData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Checks a probe's wizard form in its own thread; status and message tell the result.
 */
public abstract class ProbeValidator extends Thread {

	protected String message;
	protected ValidatorStatusEnum status;

	private WizardData wizardData;
	private List<WizardRepetitiveStepData> repetitiveStepsData;
	private String[] keyFields;

	public ProbeValidator(WizardData wizardData, List<WizardRepetitiveStepData> repetitiveStepsData, int beginStep,
			String probeType, String[] keyFields) {
		this.wizardData = wizardData;
		this.repetitiveStepsData = repetitiveStepsData;
		this.keyFields = keyFields;
	}

	protected abstract void process() throws InterruptedException;

	protected abstract void process(WizardRepetitiveStepData repetitiveStepData) throws InterruptedException;

	public String getMessage() {
		return message;
	}

	public ValidatorStatusEnum getStatus() {
		return status;
	}

	protected String getFieldValue(String name) {
		return wizardData.getFieldValue(name);
	}

	public void run() {
		status = ValidatorStatusEnum.Running;
		try {
			if (repetitiveStepsData != null)
				for (WizardRepetitiveStepData step : repetitiveStepsData)
					process(step);
			process();
			// A hook may set Failed without throwing; this check keeps that result instead of
			// overwriting it with Success.
			if (status != ValidatorStatusEnum.Failed)
				status = ValidatorStatusEnum.Success;
		} catch (Exception e) {
			// Any exception, InterruptedException included, ends the run as Failed; the message
			// may be null when the exception has none.
			message = e.getMessage();
			status = ValidatorStatusEnum.Failed;
		}
	}

	/**
	 * True when a stored probe config in the folder of probe.conf.dir has the form's value for
	 * every key field, case and outer blanks aside.
	 */
	public boolean hasProbeWithSameConfiguration() {
		// The folder defaults to conf, relative to the working directory; listFiles gives null
		// when no such folder exists, which counts as no match.
		File[] files = new File(System.getProperty("probe.conf.dir", "conf")).listFiles();
		if (files == null)
			return false;
		for (File file : files) {
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (Exception e) {
				// An entry that cannot be read, such as a subfolder, is skipped rather than ending
				// the search.
				continue;
			}
			boolean same = true;
			for (String key : keyFields) {
				String stored = props.getProperty(key);
				String value = getFieldValue(key);
				// A key missing on either side counts as different; stored SQLServer=localhost
				// matches the form value " LOCALHOST ". With no key fields at all, the first
				// readable file matches.
				if (stored == null || value == null || !stored.trim().equalsIgnoreCase(value.trim()))
					same = false;
			}
			if (same)
				return true;
		}
		return false;
	}
}
