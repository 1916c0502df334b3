/*
 * Holds the event, task and server identifiers that ErrorReportService uses to build error
 * reports.
 */
package com.vmware.vsphere.client.common.error;

/**
 * Error report request arguments
 *
 */
public class ErrorReportArgs {
   public String eventId;
   public String taskId;
   public String parentTaskId;
   public String serverGuid; 
}
