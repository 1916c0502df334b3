package com.vmware.vise.core.model.monitor;

/**
 * The state of a task shown to the user.
 */
public enum TaskState {
   QUEUED, RUNNING, SUCCESS, ERROR, CANCELED
}
