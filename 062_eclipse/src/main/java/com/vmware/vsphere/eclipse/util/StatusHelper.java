/*
 * Builds ERROR-severity statuses tagged with the plug-in id and the fixed code 4, wrapping the
 * caller's message and exception.
 */
package com.vmware.vsphere.eclipse.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StatusHelper {
	/**
	 * Get an error status.
	 */
	public static IStatus getErrorStatus(final String message, final Exception exception) {
		final int severity = IStatus.ERROR;
		final int errorNumber = 4;
		return new Status(severity, "com.vmware.vsphere.plugin_creator", errorNumber, message, exception);
	}
}
