package com.cs.core.web.wizard.data;

/**
 * The data of one repeated wizard step.
 */
public class WizardRepetitiveStepData {
}
