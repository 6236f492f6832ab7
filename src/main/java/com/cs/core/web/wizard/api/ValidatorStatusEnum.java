/*
 * Validator states: Running while checking, then Success or Failed.
 */
package com.cs.core.web.wizard.api;

public enum ValidatorStatusEnum {
	Running, Success, Failed
}
