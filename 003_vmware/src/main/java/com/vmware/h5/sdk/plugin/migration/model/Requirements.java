/*
 * Wraps a string-to-string map of requirements, storing and returning the caller's map reference
 * as is.
 */
package com.vmware.h5.sdk.plugin.migration.model;

import java.util.Map;

public class Requirements {

	private Map<String, String> requirementsMap;

	public Map<String, String> getRequirementsMap() {
		return requirementsMap;
	}

	public void setRequirementsMap(Map<String, String> requirementsMap) {
		this.requirementsMap = requirementsMap;
	}
}
