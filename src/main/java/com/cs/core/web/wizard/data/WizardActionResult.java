/*
 * Carries an action's outcome: a status that stays false until set, and a message that stays null
 * until set.
 */
package com.cs.core.web.wizard.data;

/**
 * What a wizard action gives back.
 */
public class WizardActionResult {

	private String message;
	private boolean status;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
